/*
 * Mutable holder for one building row; gridbuildingapp's parser fills every field and inserts it
 * into GridBuilding.
 */
package com.mimetra.data;

public class gridbuilding {
	    public int BuildingID; 
	    public int GridID;
	    public int CellID;
	    public int BuildingNo;
	    public int UserTypeID;
	    public String BuildingName;
	    public String BuildingAddress;
	    public String BuildingGps;
	    public String BuildingGpsCenter;
	    public String BuildingMap;
}
