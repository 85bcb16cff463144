/*
 * Plain record for one GridHouse row, filled by gridhouseapp's parser.
 */
package com.mimetra.data;

public class gridhouse {
	public int HouseID;
	public String HouseTypeID;
	public String HouseContent;
	public String HousePnt;
	public String HousePeople;
	public String Mobile;
	public String HouseNote;

	public gridhouse() {
	}

}
