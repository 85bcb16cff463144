/*
 * Plain record for one GridPersonal row. Every column, IDs and dates included, is kept as raw text
 * from the XML, so filling it parses no numbers.
 */
package com.mimetra.data;

public class gridpersonal {
	public String PersonalID;
	public String DvcID;
	public String RecID;
	public String RoomID;
	public String PersonalNo;
	public String PersonalName;
	public String Sex;
	public String Notional;
	public String PersonalNumber;
	public String Birthday;
	public String Relation;
	public String Mobile;
	public String Company;
	public String DeformityLevelID;
	public String OldAgeServiceID;
	public String CommunistTypeID;
	public String PersonalTypeID;
	public String DifficultID;

	public gridpersonal() {
	}
}
