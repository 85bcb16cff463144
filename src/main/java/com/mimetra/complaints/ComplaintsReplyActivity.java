/*
 * Lets the user reply to one complaint. Opening the screen launches PhotoActivity at once, and the
 * returned photo is shown as a preview. Either reply button stamps that photo with user, unit and
 * status text, then writes the reply text and photo name into the local Complaints row. It then
 * starts the upload service and closes the screen. ComplaintsID comes from the launching intent,
 * while PhotoFile is set only by onActivityResult and is read later by SaveData.
 */
package com.mimetra.complaints;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.PhotoCompress;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

import java.io.File;

public class ComplaintsReplyActivity extends  Activity {
    /**
     * Request code given to startActivityForResult and matched in onActivityResult to recognise
     * the photo result.
     */
    private  int  CREATE_PHOTO = 110 ;
    /**
     * Key of the row SaveData updates; onCreate requires the launching intent to carry extras with
     * this value.
     */
    private String ComplaintsID = "";
    /**
     * Photo name relative to baseinfo.CityDirector; stays empty until a photo result arrives.
     */
    private String PhotoFile = "" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.complaints__reply);
        Bundle extras = getIntent().getExtras();
        ComplaintsID = extras.getString("ComplaintsID");
        initLoginTitle();
        // Capture starts immediately, so this screen sits under the photo activity until it
        // returns.
        CreatePhoto();

        // reply_ok saves with IsReply=1 and reply_cancle saves with 2; both buttons save and
        // finish, and only the title back button leaves without saving.
        Button button = (Button) findViewById(R.id.reply_ok);
        button.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                SaveData(1);
            }
        });
        button = (Button) findViewById(R.id.reply_cancle);
        button.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                SaveData(2);
            }
        });
    }

    /**
     * isok is written as IsReply and also picks the status line: 1 gives the finished text, any
     * other value the unfinished one.
     */
    private void SaveData(int isok) {
        String fromFile = baseinfo.CityDirector + PhotoFile ;  //原始照片地址
        // The stamped copy sits in the same directory with an "R" prefix, e.g. "a.jpg" becomes
        // "Ra.jpg"; the same name goes into the reply text.
        String toFile = baseinfo.CityDirector + "R" + PhotoFile ;  //新生成的图片地址
        String msg1 = baseinfo.UserName  ;
        // The first stamp line reads "name(mobile) MM-dd HH:mm:ss", and the bracket part is
        // dropped when no mobile is set.
        if (!TextUtils.isEmpty(baseinfo.Mobile)) {msg1 = msg1 + "("+baseinfo.Mobile+")" ; }
        msg1 = msg1  + " "+Utilities.getCurDate("MM-dd HH:mm:ss");
        String msg2 = "" ;
        // Users assigned to a grid (GridID > 0) are labelled by grid name, all others by
        // department name.
        if (baseinfo.GridID > 0) {msg2 = baseinfo.GridName ; } else {msg2 = baseinfo.DeptName ; }
        String msg3 = "" ;
        if (isok==1) {msg3 = "回复:已处理完毕" ;} else {msg3 = "回复:未处理完毕" ;}
        PhotoCompress.CreateBaseImage(this, fromFile, toFile, msg1, msg2, msg3);

        File from=new File(fromFile);
        // The unstamped original is removed, so only the stamped copy remains for upload.
        from.delete();
        File file = new File(toFile);
        // File.length() is 0 when the file does not exist, so a failed stamp leaves no photo
        // reference.
        long PhotoSize = file.length() ;
        String replyinfo = ((EditText) findViewById(R.id.reply_edit)).getText().toString() ;
        // ReplyContent is "text|Rname" with a photo, otherwise "text|", so the separator is always
        // present.
        if (PhotoSize > 0) {  replyinfo = replyinfo + "|R" + PhotoFile ;  } else {replyinfo=replyinfo+"|";}


        DatabaseHelper db=new DatabaseHelper(this);
        db.executeSQL("update Complaints set IsReply=" + String.valueOf(isok)
                + ",ReplyContent='" + replyinfo.replace("'", "''") + "' where ComplaintsID=" + ComplaintsID );
        db.close();
        // Upload starts only after the local row is written, so it picks up this reply.
        ComplaintsUpload.ComplaintsUploadApp.startUpload();  //启动事件上传
        finish();
    }

    /**
     * PhotoActivity gets the target directory as "picpath" and is expected to return the file name
     * under "picfile".
     */
    private void CreatePhoto () {
        Intent intentPic = new Intent(this, PhotoActivity.class);
        intentPic.putExtra("picpath", baseinfo.CityDirector);
        startActivityForResult(intentPic, CREATE_PHOTO);
    }


    /**
     * Sets up the shared title bar; its back button finishes without saving a reply.
     */
    private void initLoginTitle() {
        MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
        MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
        ImageView view1 = (ImageView) findViewById(R.id.title_logo);
        TextView title_info = (TextView) findViewById(R.id.title);
        TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);

        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setTitle("返回");
        leftBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // INVISIBLE keeps the button's space in the layout, while GONE below removes the note
        // entirely.
        rightBtn.setVisibility(View.INVISIBLE);
        title_info.setText("事件办结找反馈");
        title_info2.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is -1 and RESULT_CANCELED is 0, so only positive result codes from
        // PhotoActivity count as a photo.
        if (requestCode == CREATE_PHOTO && resultCode > 0) {
            // Any positive result must carry data with a "picfile" extra.
            PhotoFile = data.getExtras().getString("picfile");
            String AllPath = baseinfo.CityDirector + PhotoFile;
            try {
                Uri uri = Uri.parse(AllPath);
                ((ImageView) findViewById(R.id.event_picture)).setImageURI(uri);
            } catch (Exception e) {
                // A failed preview is only logged; PhotoFile is already set, so saving still uses
                // the photo.
                e.printStackTrace();
            }
        }
    }

}
