/*
 * Plain holder of seven public string fields for one user record.
 */
package com.mimetra.data;

public class users {

	public String UserID;
	public String UserNo;
	public String UserName;
	public String PrivID;
	public String DeptID;
	public String Mobile;
	public String DvcID;

}
