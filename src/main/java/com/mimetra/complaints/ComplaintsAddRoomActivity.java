/*
 * Records a new rented-house complaint for the current grid worker and queues it for upload. On
 * opening, the screen immediately starts a chain of pickers: grid (only when the user has no
 * grid), then estate, building and room. onActivityResult receives each pick and launches the
 * next, keeping the names so the final room can be shown as one label. The save handler needs a
 * chosen room. It writes the row in two SQL steps, triggers the uploader, and closes with result
 * code 20.
 */
package com.mimetra.complaints;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

//新增出租房屋事件
public class ComplaintsAddRoomActivity extends Activity{
	
	/**
	 * Request codes that let onActivityResult tell apart the grid, estate, building, room and
	 * preset-phrase pickers; each must be distinct.
	 */
	private int CHOOSE_GRID_ID = 110;
	private int CHOOSE_CELL_ID = 120;
	private int CHOOSE_BUILDING_ID = 130;
	private int CHOOSE_ROOM_ID = 140;
	private int EVENT_ROOM_WORDS = 150;         //选择预置短语
	
	/**
	 * Zero means no grid yet, which makes SelectRoom open the grid picker first.
	 */
	private int GridID = 0;
	private int EventTypeID = 0;
	private String EventType = "";
	/**
	 * Stays 0 until the room picker returns; the save handler refuses to save while it is 0.
	 */
	private int RoomID=0;

	/**
	 * Kept from the estate and building picks so the room step can build the
	 * "estate-building-room" label.
	 */
	private String CellName="";
	
	private String BuildingName = "";
	private String RoomAddress="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the general event-entry layout; the photo button and picture area are repurposed
		// or hidden further down.
		setContentView(R.layout.event_city_add);//布局
		
		Bundle bundle = getIntent().getExtras(); //取值
		// The caller must pass EventTypeID and EventType extras; bundle is dereferenced without a
		// check.
		EventTypeID = bundle.getInt("EventTypeID");
		EventType = bundle.getString("EventType");
		((TextView)findViewById(R.id.add_eventproperty)).setText(EventType);
	
		Button bnt1 = (Button)findViewById(R.id.event_bnt_photo);
		// The photo button is relabelled to restart the room-picking chain instead.
		bnt1.setText("选择房屋");
		bnt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectRoom();  //选择房屋操作
			}
		});
		
		// 预置短语
		TextView EventCityWords = (TextView) findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		EventCityWords.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent EventRoomWordsIntent = new Intent();
				EventRoomWordsIntent.putExtra("codeflag", "GridEvent_EventName");
				EventRoomWordsIntent.putExtra("titlename", "事件上报预置短语");
				// Passes the event type as "reserve" so the chooser can narrow the phrases to this
				// type; the phrase comes back under request code EVENT_ROOM_WORDS.
				EventRoomWordsIntent.putExtra("reserve", String.valueOf(EventTypeID));
				EventRoomWordsIntent.setClass(ComplaintsAddRoomActivity.this, ChooseActivity.class);
				startActivityForResult(EventRoomWordsIntent, EVENT_ROOM_WORDS);
			}
		});
		
		//保存信息
		final Button EventRoomSave = (Button) findViewById(R.id.event_bnt_save);		
		EventRoomSave.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				//判断是否已选择房屋
                if (RoomID == 0) {
					Toast.makeText(ComplaintsAddRoomActivity.this, "请选择出租房屋!", Toast.LENGTH_SHORT).show(); 
				} else {	
					String eventname = ((EditText) findViewById(R.id.add_eventname)).getText().toString();
					// 7 is the request type stored for rented-house events.
					String RequestTypeID = "7"; //出租房屋标记
					
					//获取流水号
					DatabaseHelper db = new DatabaseHelper(ComplaintsAddRoomActivity.this);
					// New ID is the table maximum plus one, e.g. 1000010 becomes 1000011. If the
					// result is below baseinfo.MINNEWRECORD, it is forced to 1000002 instead, so
					// locally created IDs stay in that range.
					int ComplaintsID = db.executeScalarInt("select max(ComplaintsID) from Complaints") + 1;
					if (ComplaintsID < baseinfo.MINNEWRECORD)
					{
						ComplaintsID = 1000002; //网格生成的ID大于1000000
					}
					// RecID counts records per device: the highest RecID already stored for
					// baseinfo.DvcID, plus one.
					int RecID = db.executeScalarInt("select max(RecID) from Complaints where DvcID='" + baseinfo.DvcID + "'") + 1;
					
					// 输入内容中的单引号需转义
					String sql = "insert into Complaints(ComplaintsID, DvcID, RecID,GridID, EventTypeID, " 
							+ "AcceptDate, RequUser, RequSubject, RequContent, GpsCenter, RequestTypeID, "
							+ "RoomID, PersonalID, IsNew,IsUpload,IsReply,IsComplete,PhotoUpload, PhotoSize, PhotoFile) "
							+ "values(" + ComplaintsID + ",'" + baseinfo.DvcID + "'," + RecID + "," + GridID + "," + EventTypeID +
							",'" + Utilities.getCurDate() + "','" + baseinfo.UserName + "','" + EventType.replace("'", "''") + "','" + eventname.replace("'", "''") + "','',"+
							RequestTypeID+","+RoomID+",0,0,0,0,0,0,0,'')";
					// On insert failure the database is closed and the screen stays open, so the
					// user can retry.
					if (!db.executeSQL(sql))
					{
						db.close();
						Toast.makeText(ComplaintsAddRoomActivity.this, "保存基本信息失败!", Toast.LENGTH_SHORT).show(); 
					}
					else 
					{
						// Second step fills the remaining columns of the row just inserted,
						// matched by ComplaintsID. A failure here only shows a toast; the row is
						// still kept, uploaded and the screen closed.
						sql = "update Complaints set Status='受理',DataSource='网格管理员',StepName='网格接办',ComplaintsNo='',RequTogetherID=0,RequTogether='',HostDept='',"
								+"RequSex='',RequAge=0,RequID='',RequAddress='"+baseinfo.GridName+"',RequMobil='"+baseinfo.Mobile+"',ReplyContent='',ReplyUpload=0,RsplyPhoto='' where ComplaintsID="+ComplaintsID;
						if (!db.executeSQL(sql))
						{
							Toast.makeText(ComplaintsAddRoomActivity.this, "保存附属信息失败!", Toast.LENGTH_SHORT).show(); 
						}

						db.close();
						//立即上传
						ComplaintsUpload.ComplaintsUploadApp.startUpload();

						// 返回结果
						Intent intent = new Intent();
						// Result code 20 tells the caller that a record was saved; the back button
						// finishes without setting a result.
						setResult(20, intent);
						finish();
					}					
				}
            }
        });
	
		//出租房屋事件不提交图片信息
		LinearLayout pic = (LinearLayout)findViewById(R.id.event_pic);
		// Rented-house events carry no photos, so the picture area is hidden.
		pic.setVisibility(View.GONE);
		
		initLoginTitle();
		
		// Set after the listeners but before SelectRoom, so a user already bound to a grid skips
		// straight to the estate list.
		GridID = baseinfo.GridID;
		
		SelectRoom();  //选择房屋操作
	}

	//初始化顶部
	private void initLoginTitle() {
		MMImageButton left_btn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton right_btn = (MMImageButton) findViewById(R.id.title_btn1);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);

		// 左键
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setBackgroundResource(R.drawable.mm_title_btn_back);
		left_btn.setTitle("返回");
		left_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ComplaintsAddRoomActivity.this.finish();
			}
		});

		right_btn.setVisibility(View.INVISIBLE);

		title_info.setText("新增");
		title_info2.setVisibility(View.GONE);
	}
	
	//选择出租房屋
	private void SelectRoom()
	{
		// A positive GridID means the grid is known, so picking starts at the estate list for that
		// grid.
		if (GridID > 0)
		{
			Intent CellListIntent = new Intent(this,CellListActivity.class);
			CellListIntent.putExtra("GridID", GridID);
			startActivityForResult(CellListIntent, CHOOSE_CELL_ID);
		}
		else
		{
			Intent CellListIntent = new Intent(this,GridSelectActivity.class);
			startActivityForResult(CellListIntent, CHOOSE_GRID_ID);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_GRID_ID)
		{//网格选择返回
			// Every step only continues on a positive result code, so cancelling any picker ends
			// the chain and leaves earlier values as they were.
			if (resultCode > 0)
			{ 
				GridID = data.getExtras().getInt("GridID");
				
				Intent CellListIntent = new Intent(this,CellListActivity.class);
				CellListIntent.putExtra("GridID", GridID);
				startActivityForResult(CellListIntent, CHOOSE_CELL_ID);				
			}
		}
		else if (requestCode == CHOOSE_CELL_ID)
		{//小区选择返回
			if (resultCode > 0)
			{ 
				// The estate ID is only forwarded to the building list; the name is kept for the
				// label.
				String CellID = data.getExtras().getString("cellid");
				CellName = data.getExtras().getString("cellname");

				Intent BuildingListIntent = new Intent(this,BuildingListActivity.class);
				BuildingListIntent.putExtra("cellid", CellID);
				startActivityForResult(BuildingListIntent, CHOOSE_BUILDING_ID);				
			}
		}
		else if (requestCode == CHOOSE_BUILDING_ID)
		{//楼栋选择返回
			if (resultCode > 0)
			{ 
				String BuildingID =data.getExtras().getString("buildingid");
				BuildingName = data.getExtras().getString("buildingname");

				Intent RoomListIntent = new Intent(this,RoomListActivity.class);
				RoomListIntent.putExtra("buildingid", BuildingID);
				startActivityForResult(RoomListIntent, CHOOSE_ROOM_ID);				
			}
		}
		else if (requestCode == CHOOSE_ROOM_ID)
		{//房间选择返回
			if (resultCode > 0)
			{ 
				// The room ID arrives as a string and is parsed to int; the label then becomes
				// e.g. "A-3-201" for estate A, building 3, room address 201.
				this.RoomID = Integer.parseInt(data.getExtras().getString("roomid"));
				this.RoomAddress = data.getExtras().getString("roomaddress");
				((TextView)findViewById(R.id.add_eventproperty)).setText(CellName+"-"+BuildingName+"-"+RoomAddress);
				// The "view house details" button only appears once a positive room ID is known.
				// Its listener reads RoomID when clicked, so it follows later re-picks.
				if (this.RoomID > 0)
				{
					final Button bnt = (Button) findViewById(R.id.add_personalDetail);
					bnt.setVisibility(View.VISIBLE);
					bnt.setText("查看房屋信息");
					bnt.setOnClickListener(new OnClickListener() { //显示房屋信息
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ComplaintsAddRoomActivity.this, RoomDetailActivity.class);
							intent.putExtra("roomid", String.valueOf(RoomID));
							startActivity(intent);
						}
					});
				}
			}
		}
		// 预置短语事件上报
		else if (requestCode == EVENT_ROOM_WORDS)
		{
			// The chosen phrase is appended to the existing text rather than replacing it, so
			// several phrases can be combined.
			if (resultCode > 0) {
				String event_room_words = data.getExtras().getString("codename");
				((EditText) findViewById(R.id.add_eventname))
						.setText(((EditText) findViewById(R.id.add_eventname))
								.getText().toString() + event_room_words);
			}
		}
	}
	
}
