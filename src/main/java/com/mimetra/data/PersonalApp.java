/*
 * Computes the next PersonalID and per-device RecID for a GridPersonal row.
 */
package com.mimetra.data;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;

public class PersonalApp {
    /*
    * 增加网格员
    * */
    private  void addpersonal(DatabaseHelper db) {
       int PersonalID = db.executeScalarInt("select max(PersonalID) from GridPersonal") + 1;
        // PersonalID is max+1, raised to baseinfo.MINNEWRECORD when that is lower.
        if (PersonalID < baseinfo.MINNEWRECORD) {PersonalID = baseinfo.MINNEWRECORD ; }
       // RecID is numbered separately for each DvcID.
       int RecID=db.executeScalarInt("select max(RecID) from GridPersonal where DvcID='"+ baseinfo.DvcID +"'")+1;
       String s = "insert into GridPersonal(PersonalID,DvcID,RecID) values("+PersonalID+","+baseinfo.DvcID+","+RecID+")";
    }
}
