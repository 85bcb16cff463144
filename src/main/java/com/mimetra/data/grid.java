/*
 * Mutable holder for one grid row, filled and stored by gridapp.
 */
package com.mimetra.data;

public class grid {
	    public int GridID; 
	    public int DeptID;
	    public String GridName;
	    public int GridNo;
	    public String GridGps;
	    public int GpsCount;
	    public int IsEdit;
	    public String GridGpsCenter;
}
