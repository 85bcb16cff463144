/*
 * Lets the user file an event about a room: a chain of pickers chooses grid, cell, building and
 * room, and saving inserts one row into the local Event table. onCreate reads the event type from
 * the launching intent and calls SelectRoom, which skips the grid picker when baseinfo already
 * holds a grid. onActivityResult stores each pick and opens the next picker until a room is
 * chosen, then shows the address and a room detail button. Saving requires a nonzero RoomID,
 * starts the upload and returns result code 20 to the caller.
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
import com.mimetra.baseinfo.RoomDetailActivity;
import com.mimetra.baseinfo.RoomListActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.EventUpload;
import com.mimetra.wtgrid2.R;

public class EventAddRoomActivity extends Activity {
	/**
	 * Request codes for the four pickers and the phrase chooser; onActivityResult dispatches on
	 * them, so they must stay distinct.
	 */
	private int CHOOSE_GRID_ID = 110;
	private int CHOOSE_CELL_ID = 120;
	private int CHOOSE_BUILDING_ID = 130;
	private int CHOOSE_ROOM_ID = 140;
	private int EVENT_ROOM_WORDS = 150;
	
	/**
	 * Picks collected along the chain, where zero or empty means not chosen yet. The names only
	 * build the address line shown after the room is picked.
	 */
	private int GridID = 0;
	private int EventTypeID = 0;
	private String EventType = "";
	private int RoomID = 0;
	private String CellName = "";
	private String BuildingName = "";
	private String RoomAddress = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_city_add);
		
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws.
        EventTypeID = this.getIntent().getExtras().getInt("EventTypeID");
        EventType = this.getIntent().getExtras().getString("EventType");
		
		TextView tv = (TextView) findViewById(R.id.add_eventproperty);
		// Shows the event type until a room is picked, when the address replaces it.
		tv.setText(EventType);		
		
		//选择按钮
		Button bnt_photo = (Button) findViewById(R.id.event_bnt_photo);
		bnt_photo.setText("选择房屋");
		bnt_photo.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Restarts the chain; earlier picks stay in the fields until each step overwrites
        		// them.
        		SelectRoom();
        	}
        });
		
		//事件的预置短语的链接事件
		TextView EventCityWords = (TextView)findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		EventCityWords.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				Intent intent = new Intent();
 				intent.putExtra("codeflag", "GridEvent_EventName");
 			    intent.putExtra("titlename", "事件上报预置短语");
				// The event type id is passed to the phrase chooser as a string.
				intent.putExtra("reserve",String.valueOf(EventTypeID));
 				intent.setClass(EventAddRoomActivity.this, ChooseActivity.class);
 				startActivityForResult(intent, EVENT_ROOM_WORDS);
 			}
		 });
		
		Button btnOK = (Button)findViewById(R.id.event_bnt_save);
		btnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {

				// RoomID gates the save, and a chain cancelled before the room step leaves it 0.
				if (RoomID==0){
					Toast.makeText(EventAddRoomActivity.this, "请选择出租房屋!", Toast.LENGTH_SHORT).show();
					return;
				}
				
		        // Doubling quotes keeps the name inside the SQL literal, so it's becomes it''s.
		        EditText edt = (EditText)findViewById(R.id.add_eventname);
		        //转义单引号
		        String eventname = edt.getText().toString().replace("'", "''");
		       
		        DatabaseHelper db = new DatabaseHelper(EventAddRoomActivity.this);
				// The maximum EventID plus one, lifted to MINNEWRECORD + 1 when below
				// MINNEWRECORD. For example, a maximum of 5 with a MINNEWRECORD of 1000 gives
				// 1001.
				int EventID = db.executeScalarInt("select max(EventID) from Event") + 1;
				if (EventID < baseinfo.MINNEWRECORD)
					EventID = baseinfo.MINNEWRECORD + 1;
				//-----save-----------
				int RecID = db.executeScalarInt("select max(RecID) from Event where DvcID='"+baseinfo.DvcID+"'") + 1;
				// RecID is the per-device maximum plus one. RoomID is written as a quoted literal
				// and PersonalID as '0', since no person is chosen on this screen.
				String sql = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) " +
						"values("+EventID+",'"+baseinfo.DvcID+"',"+RecID+",'"+RoomID+"','','0','',1,"+EventTypeID+",'"+Utilities.getCurDate()+"','"+eventname+"',0,'','',0,0,0,'')";
				// The helper is closed on both paths, and on failure the screen stays open for
				// another try.
				if (db.executeSQL(sql)==false){
					db.close();
					Toast.makeText(EventAddRoomActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				db.close();
				// Upload starts only after a successful insert.
				EventUpload.EventUploadApp.startUpload();
				
				Toast.makeText(EventAddRoomActivity.this, "已保存", Toast.LENGTH_LONG).show();
				
				//-----返回结果并关闭--------
				Intent outintent = new Intent();
				// Success returns code 20, while the back button returns RESULT_CANCELED.
				EventAddRoomActivity.this.setResult(20, outintent);
				EventAddRoomActivity.this.finish();	
				
			}
		});

        //隐藏照片区域
        LinearLayout photo_lyt = (LinearLayout) findViewById(R.id.event_pic);
        // Photo area hidden; the row stores empty photo fields.
        photo_lyt.setVisibility(View.GONE);		        
        
		initLoginTitle();
		
		// Must be set before SelectRoom; a value above 0 skips the grid picker.
		GridID = baseinfo.GridID;
		SelectRoom();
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
				EventAddRoomActivity.this.finish();
			}
		});
		
		//保存
		rightBtn.setVisibility(View.INVISIBLE);
		rightBtn.setTitle("保存");
		rightBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View view) {		
				
				if (RoomID==0){
					Toast.makeText(EventAddRoomActivity.this, "请选择出租房屋!", Toast.LENGTH_SHORT).show();
					return;
				}
				
		        EditText edt = (EditText)findViewById(R.id.add_eventname);
		        //转义单引号
		        String eventname = edt.getText().toString().replace("'", "''");
		       
		        DatabaseHelper db = new DatabaseHelper(EventAddRoomActivity.this);
				int EventID = db.executeScalarInt("select max(EventID) from Event") + 1;
				if (EventID < baseinfo.MINNEWRECORD)
					EventID = baseinfo.MINNEWRECORD + 1;
				//-----save-----------
				int RecID = db.executeScalarInt("select max(RecID) from Event where DvcID='"+baseinfo.DvcID+"'") + 1;
				String sql = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,EventUpload,PhotoUpload,PhotoSize,PhotoFile) " +
						"values("+EventID+",'"+baseinfo.DvcID+"',"+RecID+",'"+RoomID+"','','0','',1,"+EventTypeID+",'"+Utilities.getCurDate()+"','"+eventname+"',0,'','',0,0,0,'')";
				if (db.executeSQL(sql)==false){
					db.close();
					Toast.makeText(EventAddRoomActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
					return;
				}
				db.close();
				EventUpload.EventUploadApp.startUpload();
				
				Toast.makeText(EventAddRoomActivity.this, "已保存", Toast.LENGTH_LONG).show();
				
				//-----返回结果并关闭--------
				Intent outintent = new Intent();
				EventAddRoomActivity.this.setResult(20, outintent);
				EventAddRoomActivity.this.finish();	
			}
		});
				
		//修改标题名
		title_info.setText("事件报告");
		title_info2.setVisibility(TextView.GONE);
	}

	
	//选中房屋
	private void SelectRoom(){
		// A known grid goes straight to the cell picker; otherwise the grid branch of
		// onActivityResult continues there.
		if (GridID>0){
			Intent intentCell = new Intent(EventAddRoomActivity.this,CellListActivity.class);
			intentCell.putExtra("GridID", GridID);
			startActivityForResult(intentCell, CHOOSE_CELL_ID);
		}else{
			Intent intentCell = new Intent(EventAddRoomActivity.this, GridSelectActivity.class);
		    startActivityForResult(intentCell, CHOOSE_GRID_ID);
		}
	}

	//--------子窗口返回后处理----------

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//-----选择网格返回后处理------
		if (requestCode == CHOOSE_GRID_ID){ 
			// Only positive result codes continue; RESULT_OK (-1) and RESULT_CANCELED (0) both end
			// the chain.
			if (resultCode<=0) return;
			
			//选中网格ID
			GridID = data.getExtras().getInt("GridID");		
		    
			//-----跳到选择小区--------
			Intent intentCell = new Intent(EventAddRoomActivity.this,CellListActivity.class);
			intentCell.putExtra("GridID", GridID);
			// Each branch opens the next picker and returns.
			startActivityForResult(intentCell, CHOOSE_CELL_ID);

			return;
		}
		
		//-----选择小区返回后处理------
		if (requestCode == CHOOSE_CELL_ID) { 
			if (resultCode<=0) return;
			
			//选中小区ID
			String CellID = data.getExtras().getString("cellid");		
			//选中小区名
		    CellName = data.getExtras().getString("cellname");
		    
		    //-----跳到选择楼栋--------
		    Intent intentBuilding = new Intent(EventAddRoomActivity.this,BuildingListActivity.class);
		    // The cell id is used only to open the building picker.
		    intentBuilding.putExtra("cellid", CellID);
		    startActivityForResult(intentBuilding, CHOOSE_BUILDING_ID);

			return;
		}		
			
		
		//-----选择楼栋返回后处理------
		if (requestCode == CHOOSE_BUILDING_ID) { 
			if (resultCode<=0) return;
			
			//选中楼栋ID
			String BuildingID = data.getExtras().getString("buildingid");
			//选中楼栋名
		    BuildingName = data.getExtras().getString("buildingname");
		    
		    //-----跳到选择房间--------
		    Intent intentRoom = new Intent(EventAddRoomActivity.this,RoomListActivity.class);
		    intentRoom.putExtra("buildingid", BuildingID);
		    startActivityForResult(intentRoom, CHOOSE_ROOM_ID);
			return;
		}		
		
		//-----选择房间返回后处理------
		if (requestCode == CHOOSE_ROOM_ID) { 
			if (resultCode<=0) return;
			
			//选中房间ID
			String roomid = data.getExtras().getString("roomid");		
			// Non-numeric room text throws NumberFormatException here.
			RoomID = Integer.parseInt(roomid);
			RoomAddress = data.getExtras().getString("roomaddress");
			
			//显示地址
		    TextView tvaddr = (TextView) findViewById(R.id.add_eventproperty);
			// For example, cell A, building 3 and room 101 give A-3-101.
			tvaddr.setText(CellName+"-"+BuildingName+"-"+RoomAddress);		
			
		    //显示查看详情按钮
		    if (RoomID>0){
			    Button btn = (Button) findViewById(R.id.add_personalDetail);
		        btn.setVisibility(View.VISIBLE);
		        btn.setText("查看房屋信息");
		        // The listener reads RoomID when clicked, so it shows the latest room, and the
		        // button stays visible afterwards.
		        btn.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		                Intent intent = new Intent(EventAddRoomActivity.this,RoomDetailActivity.class);
		                intent.putExtra("roomid", String.valueOf(RoomID));
		                startActivity(intent);
		        	}
		        });
		    }
		    return;
		}		
		
		//-----选择事件预制短语后处理------
		if (requestCode == EVENT_ROOM_WORDS){ 
			if (resultCode<=0) return;
			
			//选中的短语
			String event_room_words = data.getExtras().getString("codename");
			
			EditText aedit = (EditText) findViewById(R.id.add_eventname);
			String content = aedit.getText().toString();

			// The phrase is appended directly to the existing text without a separator.
			aedit.setText(content + event_room_words);
			
			return;
		}
	}	

}
