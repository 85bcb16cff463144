/*
 * Shows one notice from the Notify table, marks it read, and lets the user store a reply to it.
 * onCreate first finds the views, then reads the notice id from the launching intent's "notifyid"
 * extra, sets up the title bar and loads the row. The views have to be found before getDetailData
 * fills them. A reply is written back to the same row, shown in the reply views, and handed to
 * UploadQueue under the "Notify" name.
 */
package com.mimetra.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class NotifyDetailActivity extends Activity {
	
	private TextView title;
    private MMImageButton leftBtn;
    private MMImageButton rightBtn;
    private TextView title_info2;
    
    /**
     * Holds the notice id as a decimal string taken from the intent. It is parsed to int before
     * each SQL use, so a non-numeric value throws NumberFormatException.
     */
    private String notifyid;
    private TextView notify_title;
	private TextView notify_info;
	private TextView nfsender;
	private TextView nfsend_time;
	private TextView notify_reply_content;
	private TextView notify_reply_date;
	private EditText notify_reply;
	private Button reply;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.notify_detail);
    	     
    	findviewbyid(); 
    	
    	Intent intent = getIntent();
    	// getExtras() must be non-null here, so the activity expects to be started with the
    	// "notifyid" extra, as the list screen does.
    	notifyid = intent.getExtras().getString("notifyid");
        
    	initLoginTitle();   
    	    	
    	getDetailData();
    }
    
    
    private void initLoginTitle()
    {
    	rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
        leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
        title = (TextView) findViewById(R.id.title);
        title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
        title_info2.setVisibility(View.GONE);
                
        title.setText("通知公告");
        rightBtn.setVisibility(View.INVISIBLE);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setTitle("返回");
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();								
			}					 
        });	
        
    }
    
	 
	private void findviewbyid()
	{
		notify_title = (TextView)findViewById(R.id.notify_title);
	    notify_info = (TextView)findViewById(R.id.notify_info);
	    nfsender = (TextView)findViewById(R.id.nfsender);
	    nfsend_time = (TextView)findViewById(R.id.nfsend_time);
	    notify_reply_content = (TextView)findViewById(R.id.notify_reply_content);
	    notify_reply_date = (TextView)findViewById(R.id.notify_reply_date);
	    notify_reply = (EditText)findViewById(R.id.replytext);
	    reply = (Button)findViewById(R.id.reply);
	    
	    reply.setOnClickListener(new replyOnClickListener());
	}
	
	/**
	 * Reads the row by position from select *, so the indexes used below (2 sender, 3 send time, 4
	 * title, 5 body, 6 reply, 7 reply date, 8 IsNew) follow the table's column order.
	 */
	private void getDetailData()
	{	
		int id = Integer.parseInt(notifyid);
		DatabaseHelper db = new DatabaseHelper(this);
		List<String> list0 = db.executeScalarArray(
				"select * from Notify where NotifyId="+id
			);
		
		// 未读公告在打开时标记为已读
		int isnew = Integer.parseInt(list0.get(8));
		// IsNew 0 means unread. The flag is set to 1 before the connection closes, so the list
		// shows the notice as read when it reloads on resume.
		if(isnew==0)
		{
			db.executeSQL("update Notify set IsNew = 1 where NotifyId="+id);
		}
		db.close();
		
		notify_title.setText(list0.get(4));
		notify_info.setText(list0.get(5));
		nfsender.setText(list0.get(2));
		nfsend_time.setText(Utilities.getTimeInfo(list0.get(3)));
		notify_reply_content.setText(list0.get(6));
		notify_reply_date.setText(list0.get(7));
	}
	
	/**
	 * Saves the typed reply and today's date into the notice row, updates the on-screen reply,
	 * clears the input and queues the row for upload.
	 */
	class replyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0) {
								
			String ReplyContent = notify_reply.getText().toString();
			// 转义单引号，避免破坏SQL语句
			String escapedContent = ReplyContent.replace("'", "''");
			int id = Integer.parseInt(notifyid);
			
			DatabaseHelper db = new DatabaseHelper(NotifyDetailActivity.this);
			// Only the SQL literal gets the escaped text: for example, it's is stored through
			// 'it''s'. The views below show the unescaped text, and an empty input stores an empty
			// string.
			db.executeSQL("update Notify set ReplyContent='"+escapedContent+"',ReplyDate = '"+Utilities.getCurDate("y年M月d日")+"' where NotifyId="+id);
			
			notify_reply_date.setText(Utilities.getCurDate("y年M月d日"));
			notify_reply_content.setText(ReplyContent);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(notify_reply.getWindowToken(), 0); 
			
			notify_reply.setText("");
			db.close();
			
			// Enqueued after the local update and db.close(), so the row already holds the reply.
			// It passes the table name, the numeric id and the same id as a string.
			UploadQueue.UploadQueueApp.AddQueue("Notify", id, notifyid);
			
			Toast.makeText(NotifyDetailActivity.this, "已回复", Toast.LENGTH_LONG).show();
			
		}
	}
    
    
}
