/*
 * Plain record for one GridRoom row. IDs, codes, counts and flags are int, while the lease date,
 * addresses, parameters and area values are text.
 */
package com.mimetra.data;

public class gridroom {
	public int RoomID;
	public int GridID;
	public int CellID;
	public int BuildingID;
	public int LayerID;
	public int RoomNo;
	public int AccountTypeID;
	public int RoomSourceID;
	public int PeopleTypeID;
	public int PersonalTypeID;
	public int PeopleCount;
	public int IsLease;
	public String LeaseDate;
	public String RoomAddress;
	public String RoomParameter;
	public String PeopleArea;
	public String AreaNumber;
	public String OriginAddress;
	public int LayerNumber;
	public int IsMap;

}
