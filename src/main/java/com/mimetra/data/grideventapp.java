/*
 * Reads this device's highest RecID from the server's GridEvent and GridInterView tables and
 * stores each one in a placeholder row in the local Event and InterView tables. Returns -1 if
 * either query reports an error, otherwise 2, one per inserted row.
 */
package com.mimetra.data;

import android.text.TextUtils;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.baseinfo;

public class grideventapp {

	public static int Download(DatabaseHelper db) {
		int result;
		String sql1 = "select max(RecID) from GridEvent where DvcID='"
				+ baseinfo.DvcID + "'";
		String sql2 = "select max(RecID) from GridInterView where DvcID='"
				+ baseinfo.DvcID + "'";
		DbsWebserver download = new DbsWebserver();
		String recid1 = download.ExecuteScalarString(sql1);
		// The error flag is read after each query and the two readings are combined, so a failure
		// in either query returns -1 before anything is inserted.
		boolean iserror = download.iserror;
		String recid2 = download.ExecuteScalarString(sql2);
		iserror = iserror || download.iserror;
		if (iserror) {
			result = -1;
		} else {
			// An empty result, as when this device has no rows yet, falls back to 1; a result of
			// '37' parses to 37.
			int sregid1 = 1;
			int sregid2 = 1;
			if (!TextUtils.isEmpty(recid1))
				sregid1 = Integer.parseInt(recid1);
			if (!TextUtils.isEmpty(recid2))
				sregid2 = Integer.parseInt(recid2);
			String sqlupdate1 = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) values(0,'"
					+ baseinfo.DvcID
					+ "',"
					+ sregid1
					+ ",0,'',0,'',0,0,'','',0,'','',-1,-1,0,'')";
			db.executeSQL(sqlupdate1);
			String sqlupdate2 = "insert into InterView(InterViewID, DvcID, RecID, RoomID ,PersonalTypeID, InterViewDate,NextInterViewDate,InterViewContent,IsNormal,IsUpload,IsReply,IsRead,ReplyUserName,ReplyContent,ReplyDate)values(0,'"
					+ baseinfo.DvcID
					+ "',"
					+ sregid2
					+ ",0,0,'','','',0,-1,0,1,'','','')";
			db.executeSQL(sqlupdate2);
			result = 2;
		}
		return result;
	}

}
