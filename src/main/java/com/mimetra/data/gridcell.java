/*
 * Mutable holder for one cell row: integer CellID, GridID, CellNo and IsEdit, plus text name,
 * address, GPS, company and leader fields.
 */
package com.mimetra.data;

public class gridcell {
	    public int CellID; 
	    public int GridID;
	    public int CellNo;
	    public String CellName;
	    public String CellAddress;
	    public String CellGps;
	    public String CompanyName;
	    public String LeaderName;
	    public String LeaderMobil;
	    public String LeaderTel;
	    public int IsEdit;
	    public String CellCenter;
}
