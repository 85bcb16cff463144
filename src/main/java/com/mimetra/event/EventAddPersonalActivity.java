/*
 * Lets the user file an event about one person by walking a chain of picker screens and then
 * inserting one row into the local Event table. onCreate reads the event type from the launching
 * intent, wires the buttons and at once calls SelectPersonal, so a picker opens as soon as the
 * screen appears. onActivityResult stores each pick in fields and opens the next picker in the
 * fixed order grid, cell, building, room, person. Saving requires a nonzero PersonalID, writes the
 * row with the chosen RoomID and PersonalID, starts the upload and hands result code 20 back to
 * the caller.
 */
package com.mimetra.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.baseinfo.BuildingListActivity;
import com.mimetra.baseinfo.CellListActivity;
import com.mimetra.baseinfo.GridSelectActivity;
import com.mimetra.personal.PersonalDetailActivity;
import com.mimetra.baseinfo.PersonalListActivity;
import com.mimetra.baseinfo.RoomListActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.EventUpload;
import com.mimetra.wtgrid2.R;

public class EventAddPersonalActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult which picker answered; they must stay distinct from
	 * one another.
	 */
	private int CHOOSE_GRID_ID = 110;
	private int CHOOSE_CELL_ID = 120;
	private int CHOOSE_BUILDING_ID = 130;
	private int CHOOSE_ROOM_ID = 140;
	private int CHOOSE_PERSONAL_ID = 150;
	private int EVENT_PERSONAL_WORDS = 160;
	
	/**
	 * Picks collected along the chain, where zero or empty means not chosen yet. GridID is seeded
	 * from baseinfo.GridID in onCreate. The three names only feed the address line shown once a
	 * person is picked.
	 */
	private int GridID = 0;
	private int EventTypeID = 0;
	private String EventType = "";
	private int PersonalID = 0;
	private int RoomID = 0;
	private String CellName = "";
	private String BuildingName = "";
	private String RoomAddress = "";
    private String PersonalName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_city_add);
		
        // The launching intent must carry extras, otherwise getExtras() returns null and this line
        // throws; a missing EventTypeID key yields 0.
        EventTypeID = this.getIntent().getExtras().getInt("EventTypeID");
        EventType = this.getIntent().getExtras().getString("EventType");
		
		TextView tv = (TextView) findViewById(R.id.add_eventproperty);
		// This label first shows the event type and is overwritten with the address and name after
		// a person is picked.
		tv.setText(EventType);		
		
		//选择按钮
		Button bnt_photo = (Button) findViewById(R.id.event_bnt_photo);
		bnt_photo.setText("选择人员");
		bnt_photo.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
    			// Restarts the whole chain. Fields from an earlier run keep their values until
    			// each step overwrites them.
    			SelectPersonal();
        	}
        });
		
		//事件的预置短语的链接事件
		TextView EventCityWords = (TextView)findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		EventCityWords.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				Intent intent = new Intent();
 				// The chooser gets the phrase list key and title, and reserve passes the event
 				// type id as a string.
 				intent.putExtra("codeflag", "GridEvent_EventName");
 			    intent.putExtra("titlename", "事件上报预置短语");
				intent.putExtra("reserve",String.valueOf(EventTypeID));
 				intent.setClass(EventAddPersonalActivity.this, ChooseActivity.class);
 				startActivityForResult(intent, EVENT_PERSONAL_WORDS);
 			}
		 });
		
		Button btnOK = (Button)findViewById(R.id.event_bnt_save);
		btnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Only PersonalID gates the save, so a chain cancelled before the person step
				// leaves it 0 and the prompt is shown instead.
				if (PersonalID==0){
					Toast.makeText(EventAddPersonalActivity.this, "请选择怀孕人员!", Toast.LENGTH_SHORT).show();
					return;
				}
				
		        // Doubling each quote keeps the typed name inside the SQL string literal, so it's
		        // becomes it''s.
		        EditText edt = (EditText)findViewById(R.id.add_eventname);
		        //转义单引号
		        String eventname = edt.getText().toString().replace("'", "''");
		       
		        DatabaseHelper db = new DatabaseHelper(EventAddPersonalActivity.this);
				// EventID is the table-wide maximum plus one, raised to MINNEWRECORD + 1 when that
				// sum is below MINNEWRECORD. For example, a maximum of 5 with a MINNEWRECORD of
				// 1000 gives 1001, while a maximum of 1500 gives 1501.
				int EventID = db.executeScalarInt("select max(EventID) from Event") + 1;
				if (EventID < baseinfo.MINNEWRECORD)
					EventID = baseinfo.MINNEWRECORD + 1;
				//-----save-----------
				int RecID = db.executeScalarInt("select max(RecID) from Event where DvcID='"+baseinfo.DvcID+"'") + 1;
				// RecID counts separately per device: it is the largest RecID stored for
				// baseinfo.DvcID plus one. The insert sets EventPropertyID to 1, sets IsNew and
				// the upload and photo counters to 0, and leaves the text columns empty.
				String sql = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) " +
						"values("+EventID+",'"+baseinfo.DvcID+"',"+RecID+","+RoomID+",'',"+PersonalID+",'',1,"+EventTypeID+",'"+Utilities.getCurDate()+"','"+eventname+"',0,'','',0,0,0,'')";
				// On failure the helper is closed before the early return, and the screen stays
				// open so the user can try again.
				if (db.executeSQL(sql)==false){
					db.close();
					Toast.makeText(EventAddPersonalActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				db.close();
				// The upload is started only after the insert succeeded and the helper is closed.
				EventUpload.EventUploadApp.startUpload();
				
				Toast.makeText(EventAddPersonalActivity.this, "已保存", Toast.LENGTH_LONG).show();
				
				//-----返回结果并关闭--------
				Intent outintent = new Intent();
				// The caller sees result code 20 on success, while the back button finishes
				// without a result and so reports RESULT_CANCELED.
				EventAddPersonalActivity.this.setResult(20, outintent);
				EventAddPersonalActivity.this.finish();	
				
			}
		});

        //隐藏照片区域
        LinearLayout photo_lyt = (LinearLayout) findViewById(R.id.event_pic);
        // The shared layout's photo area is hidden, and the insert always stores empty photo
        // fields.
        photo_lyt.setVisibility(View.GONE);		        
        
		initLoginTitle();
		
		// GridID must be set before SelectPersonal runs: a value above 0 lets it skip the grid
		// picker.
		GridID = baseinfo.GridID;
		SelectPersonal();
	}
	
	private void initLoginTitle(){
		//定义页面元素
		MMImageButton leftBtn  = (MMImageButton)findViewById(R.id.title_btn4);
		MMImageButton rightBtn  = (MMImageButton)findViewById(R.id.title_btn1);
		ImageView Images = (ImageView)findViewById(R.id.title_logo);
		TextView title_info = (TextView)findViewById(R.id.title);
		TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
		
		//返回
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {
				EventAddPersonalActivity.this.finish();
			}
		});
		
		//保存
		rightBtn.setVisibility(View.INVISIBLE);
		rightBtn.setTitle("保存");
		rightBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {		
				
				if (PersonalID==0){
					Toast.makeText(EventAddPersonalActivity.this, "请选择怀孕人员!", Toast.LENGTH_SHORT).show();
					return;
				}
				
		        EditText edt = (EditText)findViewById(R.id.add_eventname);
		        //转义单引号
		        String eventname = edt.getText().toString().replace("'", "''");

		        //-----save-----------
		        DatabaseHelper db = new DatabaseHelper(EventAddPersonalActivity.this);
				int EventID = db.executeScalarInt("select max(EventID) from Event") + 1;
				if (EventID < baseinfo.MINNEWRECORD)
					EventID = baseinfo.MINNEWRECORD + 1;
				int RecID = db.executeScalarInt("select max(RecID) from Event where DvcID='"+baseinfo.DvcID+"'") + 1;
				String sql = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) " +
						"values("+EventID+",'"+baseinfo.DvcID+"',"+RecID+","+RoomID+",'',"+PersonalID+",'',1,"+EventTypeID+",'"+Utilities.getCurDate()+"','"+eventname+"',0,'','',0,0,0,'')";
				if (db.executeSQL(sql)==false){
					db.close();
					Toast.makeText(EventAddPersonalActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				db.close();
				EventUpload.EventUploadApp.startUpload();
				
				Toast.makeText(EventAddPersonalActivity.this, "已保存", Toast.LENGTH_LONG).show();
				
				//-----返回结果并关闭--------
				Intent outintent = new Intent();
				EventAddPersonalActivity.this.setResult(20, outintent);
				EventAddPersonalActivity.this.finish();	
			}
		});
				
		//修改标题名
		title_info.setText("事件报告");
		// Hides the note line of the shared title bar.
		title_info2.setVisibility(TextView.GONE);
	}

	//选中人员
	private void SelectPersonal(){
		// With a known grid the chain starts at the cell picker. Otherwise the grid picker opens
		// first, and the CHOOSE_GRID_ID branch continues to the cell picker.
		if (GridID>0){
			Intent intentCell = new Intent(EventAddPersonalActivity.this,CellListActivity.class);
			intentCell.putExtra("GridID", GridID);
			startActivityForResult(intentCell, CHOOSE_CELL_ID);
		}else{
			Intent intentCell = new Intent(EventAddPersonalActivity.this, GridSelectActivity.class);
		    startActivityForResult(intentCell, CHOOSE_GRID_ID);
		}
	}

	//--------子窗口返回后处理----------

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//-----选择网格返回后处理------
		if (requestCode == CHOOSE_GRID_ID){ 
			// Only positive result codes continue the chain. RESULT_CANCELED (0) and RESULT_OK
			// (-1) both stop it, so each picker must answer with a positive code.
			if (resultCode<=0) return;
			
			//选中网格ID
			GridID = data.getExtras().getInt("GridID");		
		    
			//-----跳到选择小区--------
			Intent intentCell = new Intent(EventAddPersonalActivity.this,CellListActivity.class);
			intentCell.putExtra("GridID", GridID);
			// Each branch launches the next picker and returns, so only one picker is waiting at a
			// time.
			startActivityForResult(intentCell, CHOOSE_CELL_ID);

			return;
		}
		
		//-----选择小区返回后处理------
		if (requestCode == CHOOSE_CELL_ID) { 
			if (resultCode<=0) return;
			
			//选中小区ID和小区名
			String CellID = data.getExtras().getString("cellid");		
			// The cell id stays local and is only handed to the building picker, while the name is
			// kept for the address line.
			CellName = data.getExtras().getString("cellname");
		    
		    //-----跳到选择楼栋--------
		    Intent intentBuilding = new Intent(EventAddPersonalActivity.this,BuildingListActivity.class);
		    intentBuilding.putExtra("cellid", CellID);
		    startActivityForResult(intentBuilding, CHOOSE_BUILDING_ID);

			return;
		}		
			
		
		//-----选择楼栋返回后处理------
		if (requestCode == CHOOSE_BUILDING_ID) { 
			if (resultCode<=0) return;
			
			//选中楼栋ID
			String BuildingID = data.getExtras().getString("buildingid");
			BuildingName = data.getExtras().getString("buildingname");
		    
		    //-----跳到选择房间--------
		    Intent intentRoom = new Intent(EventAddPersonalActivity.this,RoomListActivity.class);
		    intentRoom.putExtra("buildingid", BuildingID);
		    startActivityForResult(intentRoom, CHOOSE_ROOM_ID);
			return;
		}		
		
		//-----选择房间返回后处理------
		if (requestCode == CHOOSE_ROOM_ID) { 
			if (resultCode<=0) return;
			
			//选中房间ID
			String roomid = data.getExtras().getString("roomid");		
			// The room id arrives as text and is parsed here, so non-numeric text throws
			// NumberFormatException. The raw string is passed on to the person picker.
			RoomID = Integer.parseInt(roomid);
			RoomAddress = data.getExtras().getString("roomaddress");
		    
		    //-----跳到选择人员--------
		    Intent intentPersonal = new Intent(EventAddPersonalActivity.this,PersonalListActivity.class);
		    // The person picker receives IsNewPersonal as 2 along with the room id string.
		    intentPersonal.putExtra("IsNewPersonal", 2);
		    intentPersonal.putExtra("roomid", roomid);
		    startActivityForResult(intentPersonal, CHOOSE_PERSONAL_ID);
		    return;
		}		
		
		//-----选择人员返回后处理------
		if (requestCode == CHOOSE_PERSONAL_ID){ 
			if (resultCode<=0) return;
			
			//选中人员ID
			String personalid = data.getExtras().getString("personalid");		
			// Non-numeric text throws here. A parsed 0 keeps the save guard blocking and leaves
			// the detail button hidden.
			PersonalID = Integer.parseInt(personalid);
		    PersonalName = data.getExtras().getString("personalname");

			//显示地址和人员
		    TextView tvaddr = (TextView) findViewById(R.id.add_eventproperty);
			// For example, cell A, building 3, room 101 and person P give A-3-101-P.
			tvaddr.setText(CellName+"-"+BuildingName+"-"+RoomAddress+"-"+PersonalName);		
			
		    //显示查看详情按钮
		    if (PersonalID>0){
			    Button btn = (Button) findViewById(R.id.add_personalDetail);
		        btn.setVisibility(View.VISIBLE);
		        btn.setText("查看孕妇信息");
		        // The listener reads the PersonalID field at click time, so it opens the latest
		        // pick. Once shown, the button is never hidden again.
		        btn.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		                Intent intent = new Intent(EventAddPersonalActivity.this,PersonalDetailActivity.class);
		                intent.putExtra("personalid", String.valueOf(PersonalID));
		                startActivity(intent);
		        	}
		        });
		    }
		    return;
		}		
		
		//-----选择事件预制短语后处理------
		if (requestCode == EVENT_PERSONAL_WORDS){ 
			if (resultCode<=0) return;
			
			//选中的短语
			String event_personal_words = data.getExtras().getString("codename");
			
			// The chosen phrase is appended right after the current text with no separator, so abc
			// plus def gives abcdef.
			EditText aedit = (EditText) findViewById(R.id.add_eventname);
			String content = aedit.getText().toString();

			aedit.setText(content + event_personal_words);
			
			return;
		}
	}	
}
