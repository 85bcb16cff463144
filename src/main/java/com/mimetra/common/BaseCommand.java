/*
 * Saves the settings held in baseinfo's static fields to config.txt in baseinfo.PhotoDirector as
 * key=value lines, and loads them back. SaveSetup rewrites the whole file, and LoadSetup assigns
 * each recognized key to its field. The two sides are not mirrors: imei is written but never read,
 * basedeptid is read but never written, serverip and webserver are written but skipped on load,
 * and vercode loads into vercodeold.
 */
package com.mimetra.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class BaseCommand {

	public static void SaveSetup() {
		String name = baseinfo.PhotoDirector + "config.txt";
		File mFile = new File(name);
		// The old file is removed first because the stream below opens in append mode; otherwise
		// each save would add a second copy of every line.
		if (mFile.exists()) {
			mFile.delete();
		}

		FileOutputStream fileOut = null;
		OutputStreamWriter writer = null;
		try {
			fileOut = new FileOutputStream(mFile, true);
			// Both this writer and LoadSetup's FileReader use the platform default charset.
			writer = new OutputStreamWriter(fileOut);

			writer.write("debug=" + baseinfo.debug + "\r\n");
			writer.write("databasedebug=" + baseinfo.databasedebug + "\r\n");
			writer.write("networkdebug=" + baseinfo.networkdebug + "\r\n");

			writer.write("photosize=" + baseinfo.photosize + "\r\n");
			writer.write("photoquality=" + baseinfo.photoquality + "\r\n");
			writer.write("messagesoundclose=" + baseinfo.messagesoundclose + "\r\n");
			writer.write("hidemessagecompair=" + baseinfo.hidemessagecompair + "\r\n");
			
			writer.write("fileuploadwifi=" + baseinfo.fileuploadwifi + "\r\n");
			writer.write("isdutypromptsound=" + baseinfo.isdutypromptsound + "\r\n");
			

			writer.write("serverip=" + baseinfo.serverip + "\r\n");
			writer.write("serverport=" + baseinfo.serverport + "\r\n");
			writer.write("serverdataport=" + baseinfo.serverdataport + "\r\n");
			writer.write("webserver=" + baseinfo.webserver + "\r\n");

			writer.write("imei=" + baseinfo.IMEI + "\r\n");
			
			writer.write("userid=" + baseinfo.UserId + "\r\n");

			writer.write("vercode=" + baseinfo.verCode + "\r\n");

			// Any exception is printed and swallowed, so a failed save can leave a partial or
			// missing file with no sign to the caller.
			writer.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the file is missing, nothing changes and every field keeps its current value; unknown
	 * keys are ignored.
	 */
	public static void LoadSetup() {
		String name = baseinfo.PhotoDirector + "config.txt";
		File mFile = new File(name);
		if (mFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(mFile));
				String tempString = null;

				while ((tempString = reader.readLine()) != null) {
					// For example, "photosize=800" splits into two parts and is used. A value
					// containing "=" gives more parts, and an empty value like "debug=" gives one
					// part, so both lines are skipped.
					String[] strtemp = tempString.split("=");
					if (strtemp.length == 2) {
						if (strtemp[0].equals("debug")) {
							// A non-numeric value throws NumberFormatException, which the
							// IOException catch does not handle. It leaves the method, fields set
							// from earlier lines keep their new values, and the finally block
							// still closes the reader.
							baseinfo.debug = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("databasedebug")) {
							baseinfo.databasedebug = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("networkdebug")) {
							baseinfo.networkdebug = Integer.parseInt(strtemp[1]);
							continue;
						}

						if (strtemp[0].equals("basedeptid")) {
							baseinfo.BaseDeptID = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("photosize")) {
							baseinfo.photosize = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("photoquality")) {
							baseinfo.photoquality = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("messagesoundclose")) {
							baseinfo.messagesoundclose = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("hidemessagecompair")) {
							baseinfo.hidemessagecompair= Integer.parseInt(strtemp[1]);
							continue;
						}
						
						if (strtemp[0].equals("fileuploadwifi")) {
							baseinfo.fileuploadwifi= Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("isdutypromptsound")) {
							baseinfo.isdutypromptsound= Integer.parseInt(strtemp[1]);
							continue;
						}
						
						// Saved server addresses are recognized but not applied, so the in-memory
						// values stay in force.
						if (strtemp[0].equals("serverip")) {
							continue;
						}
						if (strtemp[0].equals("serverport")) {
							baseinfo.serverport = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("serverdataport")) {
							baseinfo.serverdataport = Integer.parseInt(strtemp[1]);
							continue;
						}
						if (strtemp[0].equals("webserver")) {
							continue;
						}

						if (strtemp[0].equals("userid")) {
							baseinfo.UserId = strtemp[1].trim();
							continue;
						}
						
						
						
						if (strtemp[0].equals("vercode")) {
							// The saved code goes to vercodeold rather than verCode, so the code
							// from the last save is available alongside the running one.
							baseinfo.vercodeold = Integer.parseInt( strtemp[1]);
							continue;
						}
					}
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}
}
