/*
 * Collects a new complaint about one resident, chosen through a chain of picker screens, and saves
 * it into the local Complaints table. onCreate starts the chain at once. Each result in
 * onActivityResult opens the next picker: grid, then cell, building, room and person. The shared
 * field CHOOSE_C_ID decides whether the person fills the main slot (cp1, PersonalID) or the second
 * slot (cp2, RequTogetherID). The Save button inserts the row, then updates it with the person's
 * details, starts the upload service and finishes with result code 20.
 */
package com.mimetra.complaints;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.baseinfo.BuildingListActivity;
import com.mimetra.baseinfo.CellListActivity;
import com.mimetra.baseinfo.GridSelectActivity;
import com.mimetra.baseinfo.PersonalListActivity;
import com.mimetra.baseinfo.RoomListActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class ComplaintsAddContradictionActivity extends Activity {

	/**
	 * Target slot for the next completed person pick: 0 means the main person, 1 means the second
	 * person. It is set by the click handlers before the chain starts and read when the room and
	 * person results come back.
	 */
	private int CHOOSE_C_ID = 0;
	private int CHOOSE_GRID_ID = 110;//网格ID
	private int CHOOSE_CELL_ID = 120;//小区ID
	private int CHOOSE_BUILDING_ID = 130;//楼栋ID
	private int CHOOSE_ROOM_ID = 140;//房屋ID
	private int CHOOSE_PERSONAL_ID = 150;//人员ID
	/**
	 * Request code for the phrase picker, kept apart from the selection chain's codes 110 to 150.
	 */
	private int EVENT_CONTRADICTION_WORDS = 160;
	
	private LinearLayout choose_cp1;
	private ImageView choose_cp2;
	
	private TextView cp1;
	private EditText cp2;
	private EditText add_c_reason;
	private int GridID = 0;
	private int EventTypeID = 0;
	private String EventType = "";
	private int PersonalID = 0;
	private int RequTogetherID = 0;
	private int RoomID = 0;
	private String CellName = "";
	private String BuildingName = "";
	private String RoomAddress = "";
	private String PersonalName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_add_contradiction);
		
		// The launching intent must carry extras, because getExtras() is dereferenced directly for
		// EventTypeID and EventType.
		EventTypeID = this.getIntent().getExtras().getInt("EventTypeID");
		EventType = this.getIntent().getExtras().getString("EventType");
		
		findviewbyid();
		initLoginTitle();
		
		choose_cp1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CHOOSE_C_ID = 0;
				SelectPersonal();
			}
		});
		
		choose_cp2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CHOOSE_C_ID = 1;
				SelectPersonal();
			}
		});
		
		TextView EventContradictionWords = (TextView) this.findViewById(R.id.EventContradictionWords);
		EventContradictionWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		EventContradictionWords.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("codeflag", "GridEvent_EventName");
				intent.putExtra("titlename","事件上报预置短语");
				intent.putExtra("reserve",String.valueOf(EventTypeID));
				intent.setClass(ComplaintsAddContradictionActivity.this,ChooseActivity.class);
				startActivityForResult(intent,EVENT_CONTRADICTION_WORDS);
			}
		});
		
		//默认使用登录时的网格
		GridID = baseinfo.GridID;
		
		// Opens the chain for the main person right away, since CHOOSE_C_ID still holds its
		// initial 0.
		SelectPersonal();
	}
	
	/**
	 * 标题栏设置
	 */
	private void initLoginTitle() {
		final MMImageButton leftBtn, rightBtn;
		TextView title_info,title_info2;
		leftBtn = (MMImageButton) this.findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton) this.findViewById(R.id.title_btn1);
		title_info = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("保存");
		rightBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Only the main person is required; a second person may stay unset, and
				// RequTogetherID then stays 0.
				if(PersonalID==0){
					Toast.makeText(ComplaintsAddContradictionActivity.this, "请选择人员!", Toast.LENGTH_SHORT).show();
					return;
				}
				//转义单引号，避免拼接SQL出错
				String eventname = sqlText(add_c_reason.getText().toString());
				
				String RequestTypeID = "7"; 
				String RequTogether = sqlText(cp2.getText().toString());
				
				DatabaseHelper db = new DatabaseHelper(ComplaintsAddContradictionActivity.this);
				// The columns are read back by position: 0 Sex, 1 Birthday, 2 PersonalNumber, 3
				// Mobile, 4 RoomID, 5 PersonalName. The get() calls below depend on this order.
				List<String> personal = db.executeScalarArray("select Sex,Birthday,PersonalNumber,Mobile,RoomID,PersonalName from GridPersonal where PersonalID=" + PersonalID);
				String PersonalName = personal.get(5).toString();
				
				// The next ID is the table's highest ID plus one, so a maximum of 1000005 gives
				// 1000006.
				int ComplaintsID=db.executeScalarInt("select max(ComplaintsID) from Complaints")+1;
				// If that next ID is below baseinfo.MINNEWRECORD, numbering jumps to the fixed
				// starting value.
				if(ComplaintsID<baseinfo.MINNEWRECORD){
					ComplaintsID = 1000002;//编号小于1000001时从1000002开始
				}
				String dvcID = sqlText(String.valueOf(baseinfo.DvcID));
				// RecID counts separately per device: it is the highest RecID among this DvcID's
				// rows plus one.
				int RecID=db.executeScalarInt("select max(RecID) from Complaints where DvcID='" + dvcID + "'")+1;
				String sql = "insert into Complaints(" +
						"ComplaintsID, DvcID, RecID, GridID, EventTypeID, AcceptDate, " +
						"RequUser, RequSubject, RequContent, GpsCenter, RequestTypeID, " +
						"RoomID, PersonalID, IsNew,IsUpload,IsReply,IsComplete,PhotoUpload, PhotoSize, PhotoFile) values(" +
						ComplaintsID + ",'" + dvcID + "'," + RecID + "," + GridID + "," + EventTypeID + ",'" + sqlText(Utilities.getCurDate()) + "','" +
						sqlText(PersonalName) + "','" + sqlText(EventType) + "','" + eventname + "','',"
						+ RequestTypeID + "," + RoomID + "," + PersonalID + ",0,0,0,0,0,0,'')" ;
				
				boolean flag = db.executeSQL(sql);
				if(!flag){
					db.close();
					Toast.makeText(ComplaintsAddContradictionActivity.this, "保存基本信息失败!", Toast.LENGTH_SHORT).show();
				}else{
					// The row gets its remaining columns in a second statement, keyed by the
					// ComplaintsID the insert just used, so the insert must succeed first.
					sql = "update Complaints set "  +
						"Status='受理',DataSource='网格管理员',StepName='网格接办',ComplaintsNo=''" +
						",RequTogetherID=" + RequTogetherID + ",RequTogether='" + RequTogether + "',HostDept='',ReplyContent=''" 
						;
					String sex = personal.get(0).toString();
					// Maps the stored sex code to a label: "1" and "2" each get one, and any other
					// value becomes an empty string.
					if(sex.equals("1")){
						sex = "男";
					}else if(sex.equals("2")){
						sex = "女";
					}else{
						sex = "";
					}
					int iAge = Utilities.getAge(personal.get(1).toString());
					String PersonalNumber = personal.get(2).toString();
					String Mobile = personal.get(3).toString();
					// This local RoomID is the person's stored room from GridPersonal and is used
					// only to look up the address. The inserted row took the RoomID field set
					// during selection.
					String RoomID = personal.get(4).toString();
					List<String> room = db.executeScalarArray("select BuildingID,RoomAddress from GridRoom where RoomID=" + RoomID);
					String RequAddress = db.executeScalarString("select BuildingAddress from GridBuilding where BuildingID=" + room.get(0).toString());
					// The address is the building address followed directly by the room address,
					// with no separator. For example, "No.5 East Rd" and "3-201" give "No.5 East
					// Rd3-201".
					RequAddress += room.get(1).toString();
					
					sql += ",RequSex='" + sqlText(sex) + "'" +
						",RequAge=" + iAge + "" +
						",RequID='" + sqlText(PersonalNumber) + "'" +
						",RequAddress='" + sqlText(RequAddress) + "'" +
						",RequMobil='" + sqlText(Mobile) + "'";
					
					sql += ",ReplyUpload=0,RsplyPhoto='' where ComplaintsID=" + ComplaintsID;
					flag = db.executeSQL(sql);
					// If this update fails, only a toast is shown. The code still closes the
					// database, starts the upload and finishes, so the inserted row stays as the
					// insert left it.
					if(!flag){
						Toast.makeText(ComplaintsAddContradictionActivity.this, "保存附属信息失败!", Toast.LENGTH_SHORT).show();
					}
					//关闭数据连接
					db.close();
					//启动申告信息上传服务
					ComplaintsUpload.ComplaintsUploadApp.startUpload();
					//返回上一界面
					Intent intent = new Intent(); 
					ComplaintsAddContradictionActivity.this.setResult(20, intent); 
	                finish();
				}
			}
		});
		title_info.setText("新增");
		title_info2.setVisibility(View.GONE);
	}
		
	/**
	 * Doubles each single quote so the value fits inside a quoted SQL literal, e.g. O'Neil becomes
	 * O''Neil. A null input is returned as null.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
		
	private void findviewbyid() {
		choose_cp1 = (LinearLayout)this.findViewById(R.id.choose_cp1);
		choose_cp2 = (ImageView)this.findViewById(R.id.choose_cp2);
		cp1 = (TextView)this.findViewById(R.id.cp1);
		cp2 = (EditText)this.findViewById(R.id.cp2);
		add_c_reason = (EditText)this.findViewById(R.id.add_c_reason);
	}
		

	/**
	 * Starts the selection chain. With a grid already known it skips the grid picker and opens the
	 * cell list for that grid.
	 */
	private void SelectPersonal(){
		if (GridID>0){
			Intent intentCell = new Intent(ComplaintsAddContradictionActivity.this, CellListActivity.class);
			intentCell.putExtra("GridID", GridID);
			ComplaintsAddContradictionActivity.this.startActivityForResult(intentCell,CHOOSE_CELL_ID);
		}else{
			Intent intentCell = new Intent(ComplaintsAddContradictionActivity.this, GridSelectActivity.class);
			ComplaintsAddContradictionActivity.this.startActivityForResult(intentCell,CHOOSE_GRID_ID);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CHOOSE_GRID_ID){
			// Only a positive result code continues the chain. Activity.RESULT_OK is -1 and
			// RESULT_CANCELED is 0, so the picker screens must return a positive code for the next
			// step to open.
			if(resultCode>0){
				//选择网格信息
				GridID =data.getExtras().getInt("GridID");
				
				Intent intentCell = new Intent(ComplaintsAddContradictionActivity.this, CellListActivity.class);
				intentCell.putExtra("GridID", GridID);
				ComplaintsAddContradictionActivity.this.startActivityForResult(intentCell,CHOOSE_CELL_ID);
			}
		}else if(requestCode == CHOOSE_CELL_ID){
			if(resultCode>0){
				//选择小区信息
				String CellID=data.getExtras().getString("cellid");
				CellName=data.getExtras().getString("cellname");
				
				Intent intentBuilding = new Intent(ComplaintsAddContradictionActivity.this, BuildingListActivity.class);
				intentBuilding.putExtra("cellid",CellID);
				ComplaintsAddContradictionActivity.this.startActivityForResult(intentBuilding, CHOOSE_BUILDING_ID);
			}
		}else if(requestCode == CHOOSE_BUILDING_ID){
			if(resultCode>0){
				//选择楼栋信息
				String BuildingID=data.getExtras().getString("buildingid");
				BuildingName=data.getExtras().getString("buildingname");
				
				Intent intentRoom = new Intent(ComplaintsAddContradictionActivity.this, RoomListActivity.class);
				intentRoom.putExtra("buildingid", BuildingID);
				ComplaintsAddContradictionActivity.this.startActivityForResult(intentRoom, CHOOSE_ROOM_ID);
			}
		}else if(requestCode == CHOOSE_ROOM_ID){
			if(resultCode>0){
				//选择房屋信息
				String roomid=data.getExtras().getString("roomid");
				// Only a pick for the main person updates RoomID. A second-person pick still shows
				// its room in the text but leaves RoomID unchanged.
				if(CHOOSE_C_ID==0){
					RoomID = Integer.parseInt(roomid);
				}
				RoomAddress=data.getExtras().getString("roomaddress");
				
				Intent intentPersonal = new Intent(ComplaintsAddContradictionActivity.this,PersonalListActivity.class);
				intentPersonal.putExtra("roomid", roomid);
				ComplaintsAddContradictionActivity.this.startActivityForResult(intentPersonal, CHOOSE_PERSONAL_ID);
			}
		}else if(requestCode == CHOOSE_PERSONAL_ID){
			if(resultCode>0){
				//选择人员信息
				int personalid = Integer.parseInt(data.getExtras().getString("personalid"));
				PersonalName = data.getExtras().getString("personalname");
				
				// The same cell, building and room names are joined with dashes as the display
				// text for whichever slot CHOOSE_C_ID selects.
				if(CHOOSE_C_ID==0){
					cp1.setText(CellName + "-" + BuildingName + "-" + RoomAddress + "-" + PersonalName);
					PersonalID = personalid;
				}else if(CHOOSE_C_ID==1){
					cp2.setText(CellName + "-" + BuildingName + "-" + RoomAddress + "-" + PersonalName);
					RequTogetherID = personalid;
				}
			}
		}else if(requestCode == EVENT_CONTRADICTION_WORDS){
			if(resultCode>0){
				String event_c_words = data.getExtras().getString("codename");
				String text = add_c_reason.getText().toString();
				// The chosen phrase is appended to the current reason text without a separator, so
				// picking twice concatenates both phrases.
				add_c_reason.setText(text + event_c_words);
			}
		}
	}

}
