/*
 * Keeps server notifications in the local Notify table and records the user's replies to them. An
 * incoming comma-separated message either inserts a new row or refreshes an existing one, keyed by
 * NotifyId. A reply is stored on its row and then queued for upload under the "Notify" type.
 */
package com.mimetra.data;

import android.text.TextUtils;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.service.UploadQueue;

import java.util.Arrays;

public class NotifyApp {
    /**
     * Returns the NotifyId, or 0 if the write fails. At least 5 fields are needed; for example
     * "7,Hi,a,b,U,T,S" gives Content "a,b", UserName U, TypeName T and SendTime S.
     */
    public static int ReceiveNotifyInfo(DatabaseHelper db, String acceptmsg){
        //NotifyId,Subject,Content,UserName,TypeName,SendTime: 正文可含逗号,后三项从末尾取
        String[] parts= acceptmsg.split(",", -1);
        // copyOf pads to 6 with nulls, but slots 2 to 5 are overwritten below.
        String[] msg= Arrays.copyOf(parts, 6);
        msg[2]= TextUtils.join(",", Arrays.copyOfRange(parts, 2, parts.length - 3));
        System.arraycopy(parts, parts.length - 3, msg, 3, 3);
        // A non-numeric id throws NumberFormatException to the caller.
        int NotifyId = Integer.parseInt(msg[0]);
        String Subject = sqlText(msg[1]);
        String Content = sqlText(msg[2]);
        String UserName = sqlText(msg[3]);
        String TypeName = sqlText(msg[4]);
        String SendTime = sqlText(msg[5]);

        int count1=db.executeScalarInt("select count(1) from Notify where NotifyId="+NotifyId);
        String sqlupdate ;
        if (count1==0)
        {
            // New rows start with an empty reply and IsNew 0; the update branch leaves
            // ReplyContent and IsNew unchanged.
            sqlupdate="insert into Notify(NotifyId,TypeName,UserName,SendTime,Subject,Content,ReplyContent,IsNew) values(" + NotifyId + ",'" + TypeName + "','" + UserName + "','" + SendTime + "','" + Subject + "','" + Content + "','',0)";
        }
        else
        {
            sqlupdate="update Notify set TypeName='" + TypeName + "',UserName='" + UserName + "',SendTime='" + SendTime + "',Subject='" + Subject + "',Content='" + Content + "' where NotifyId=" + NotifyId;
        }
        if (!db.executeSQL(sqlupdate)) {NotifyId=0;}
        return NotifyId;
    }

    public static void ReplyNotify(DatabaseHelper db, int NotifyId, String ReplyContent){
        db.executeSQL("update Notify set ReplyContent='"+ReplyContent.replace("'", "''")+"' where NotifyId="+NotifyId);
        String message=String.valueOf(NotifyId);
        // The queued message is just the id as text.
        UploadQueue.UploadQueueApp.AddQueue("Notify",NotifyId,message);
    }

    private static String sqlText(String s) {
        return s == null ? null : s.replace("'", "''");
    }
}
