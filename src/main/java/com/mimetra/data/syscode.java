/*
 * Plain holder for one code row: five strings and an integer Reserve.
 */
package com.mimetra.data;

public class syscode {

	public String CodeID;
	public String CodeNo;
	public String CodeName;
	public String CodeFlag;
	public String FuncCode;
	public int Reserve;

}
