/*
 * Lists pending upload items and local complaint records. From this screen the user can start an
 * upload or delete a local complaint with a long press, and upload status messages are shown while
 * the screen is in front. onCreate builds the list through getqueuelist and sets up the title bar.
 * onResume registers messageReceiver for five actions and onPause unregisters it, so the status
 * line changes only while the screen is resumed. A confirmed delete calls getqueuelist again,
 * which queries the database once more and sets a new adapter.
 */
package com.mimetra.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class UploadQueueActivity extends Activity{
    private List<Map<String, Object>> queuelist;
	private TextView textstatus;
	/**
	 * Keeps the id picked by the last long press, so the confirm callback, which runs later, knows
	 * which row to delete.
	 */
	private int ComplaintsID;
	@Override    
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);        
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //隐藏标题 
		setContentView(R.layout.common_list);
        textstatus = (TextView) this.findViewById(R.id.item_name);
        // The item_name view serves as the status line that the broadcast messages overwrite.
        textstatus.setVisibility(TextView.VISIBLE);
        getqueuelist();  
        initLoginTitle();		
    }
	private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		TextView title_info = ((TextView) findViewById(R.id.title));
		TextView title_info2 = ((TextView) findViewById(R.id.chat_WarnNote));	
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("上传");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Progress from this upload reaches the screen only as the broadcasts handled by
				// MessageReceiver.
				ComplaintsUpload.ComplaintsUploadApp.startUpload();
			}
		});
		title_info.setText("队列信息");
		title_info2.setVisibility(View.GONE);
	}
    
	public  void getqueuelist(){
	   String sql ="";
       DatabaseHelper db = new DatabaseHelper(this);
       // UNION ALL makes both queries fill the same two columns. Queue rows give Flag and IsOver,
       // and complaint rows put their subject in Flag and their id in IsOver, which is why the
       // long-press handler reads an id from IsOver. Only complaints with an id above 1000001 are
       // listed.
       sql="select Flag,IsOver from OnlineQueue where IsOver=0";
       sql=sql+" UNION ALL ";
       sql=sql+"select RequSubject as Flag,ComplaintsID as IsOver from Complaints where ComplaintsID>1000001";
       queuelist =db.executeScalarTable(sql);
       db.close();
	   ListView queuelistview = (ListView) findViewById(R.id.common_listview);	   
	   // The keys Flag and IsOver fill the two text views of each row, in that order.
	   SimpleAdapter queueAdapter = new SimpleAdapter(getApplicationContext(), queuelist, R.layout.common_list_item,
		    	new String[] { "Flag", "IsOver"},
		    	new int[] { R.id.common_item_name, R.id.common_item_info });				      
        queuelistview.setAdapter(queueAdapter);
				   
		queuelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String message = (String) queuelist.get(position).get(
						"Flag");

				Toast.makeText(UploadQueueActivity.this, "message=" + message,
						Toast.LENGTH_LONG).show();
			}
		});
		queuelistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The cast needs executeScalarTable to return column values as strings. Queue rows
				// carry IsOver 0 and complaint rows carry their id, so only ids above
				// baseinfo.MINNEWRECORD open the delete dialog.
				ComplaintsID= Integer.parseInt((String) queuelist.get(position).get(
						"IsOver"));
				if(ComplaintsID>baseinfo.MINNEWRECORD){
		       AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueueActivity.this);				
		       builder.setTitle("删除记录")
		       .setMessage("是否确认删除此记录？")
		       .setPositiveButton("确定", new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
				DatabaseHelper db = new DatabaseHelper(UploadQueueActivity.this);
				db.executeSQL("delete from Complaints where ComplaintsID="+ComplaintsID);
				db.close();
				// Reloading rebuilds the list without the deleted row and attaches the click
				// listeners again.
				getqueuelist();
				}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();						
					}
				}).show();
				}				
				return false;
			}
			
		});		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registerReceiver in onResume; each pause follows a resume, so the receiver
		// is always registered when this runs.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter i = new IntentFilter();
		i.addAction("Upload Ok");
		i.addAction("Upload Server Ok");
		i.addAction("Upload Progress");
		i.addAction("Upload Message");
		i.addAction("Upload Complaints info");
		registerReceiver(messageReceiver, i);
	}

	/**
	 * One instance per activity, so the same object is registered and later unregistered.
	 */
	public UploadQueueActivity.MessageReceiver messageReceiver = new UploadQueueActivity.MessageReceiver();

	/**
	 * Each of the four branches writes the extras' "message" string into the status line; they
	 * differ only in the action they match, and other actions are ignored.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message = "";
			if (action.equals("Upload Message")) {
				message = intent.getExtras().getString("message");
				textstatus.setText(message);
			} else if (action.equals("Upload Complaints info") || action.equals("Upload Ok")) {
				message = intent.getExtras().getString("message");
				textstatus.setText(message);
			} else if (action.equals("Upload Server Ok")) {
				message = intent.getExtras().getString("message");
				textstatus.setText(message);
			} else if (action.equals("Upload Progress")) {
				message = intent.getExtras().getString("message");
				textstatus.setText(message);
			}
		}
	}
}
