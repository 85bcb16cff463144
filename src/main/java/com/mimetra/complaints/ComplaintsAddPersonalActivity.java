package com.mimetra.complaints;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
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
import com.mimetra.personal.PersonalDetailActivity;
import com.mimetra.baseinfo.PersonalListActivity;
import com.mimetra.baseinfo.RoomListActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class ComplaintsAddPersonalActivity extends Activity {
	/**
	 * Each request code marks one step of the picker chain, or the phrase picker, in
	 * onActivityResult; they must all differ.
	 */
	private int CHOOSE_GRID_ID=110,CHOOSE_CELL_ID=120,CHOOSE_BUILDING_ID=130,CHOOSE_ROOM_ID=140,CHOOSE_PERSONAL_ID=150,EVENT_PERSONAL_WORDS=160;
	private int EventTypeID=0;
	private String EventType="";
	/**
	 * GridID is filled from baseinfo.GridID in onCreate; a PersonalID of 0 means no one has been
	 * chosen yet, and the save button refuses in that case.
	 */
	private int GridID=0,PersonalID=0;
	/**
	 * Kept only to build the header text "cell-building-room-person" once the person is chosen.
	 */
	private String CellName="",BuildingName="",RoomAddress="",PersonalName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_city_add);
		// Precondition: the launching intent must carry extras, otherwise getExtras() returns null
		// and these lines throw.
		EventTypeID=this.getIntent().getExtras().getInt("EventTypeID");
		EventType=this.getIntent().getExtras().getString("EventType");
		TextView add_eventproperty=(TextView)this.findViewById(R.id.add_eventproperty);
		add_eventproperty.setText(EventType);
		
		Button button1=(Button)this.findViewById(R.id.event_bnt_photo);
		// The photo button now restarts the whole picker chain; earlier choices stay until a new
		// person is picked.
		button1.setText("选择人员");
		button1.setOnClickListener(
		new Button.OnClickListener(){
			public void onClick(View v){
				SelectPersonal();
			}
		});
		
		TextView EventCityWords=(TextView)this.findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		EventCityWords.setOnClickListener( new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent();
				intent.putExtra("codeflag","GridEvent_EventName");
				intent.putExtra("titlename","事件上报预置短语");
				intent.putExtra("reserve",String.valueOf(EventTypeID));	
				intent.setClass(ComplaintsAddPersonalActivity.this,ChooseActivity.class);
				ComplaintsAddPersonalActivity.this.startActivityForResult(intent,EVENT_PERSONAL_WORDS);
			}
		 });
		
		Button button2=(Button)this.findViewById(R.id.event_bnt_save);
		button2.setOnClickListener(
		new Button.OnClickListener(){
			public void onClick(View v){
				// Saving is blocked until the chain has produced a person.
				if(PersonalID==0){
					Toast.makeText(ComplaintsAddPersonalActivity.this,"请选择怀孕人员!",Toast.LENGTH_SHORT).show();
				}else{
					EditText add_eventname=(EditText)ComplaintsAddPersonalActivity.this.findViewById(R.id.add_eventname);
					// quotes are doubled so the text can be placed inside an SQL string literal
					String EventName=add_eventname.getText().toString().replace("'","''");
					String RequestTypeID = "4";
					int ComplaintsID=0,RecID=0;
					DatabaseHelper db=new DatabaseHelper(ComplaintsAddPersonalActivity.this);
					// Columns come back in query order, and the indexes below rely on it: 0 Sex, 1
					// Birthday, 2 PersonalNumber, 3 Mobile, 4 RoomID, 5 PersonalName.
					List<String> KeyList=db.executeScalarArray("select Sex,Birthday,PersonalNumber,Mobile,RoomID,PersonalName from GridPersonal where PersonalID="+PersonalID);					
					// This local variable hides the field, so RequUser takes the name stored in
					// the database rather than the name the picker returned.
					String PersonalName=KeyList.get(5).toString();
					// RoomID goes into the insert as a bare number, so it must hold a numeric
					// value.
					String RoomID=KeyList.get(4).toString();					  	
					ComplaintsID=db.executeScalarInt("select max(ComplaintsID) from Complaints");
					ComplaintsID+=1;
					// locally created complaints get IDs above 1000001
					if(ComplaintsID<baseinfo.MINNEWRECORD) ComplaintsID=1000002;
					RecID=db.executeScalarInt("select max(RecID) from Complaints where DvcID='"+sqlText(baseinfo.DvcID)+"'");
					RecID+=1;
					// This screen never takes a photo, so the size is 0, the file is empty and
					// GpsCenter is stored as ''.
					int PhotoSize=0;
					String PhotoFile="";
					// Unlike the event screen, this row carries the person's RoomID and PersonalID
					// and uses RequestTypeID 4.
					String sql="insert into Complaints(ComplaintsID, DvcID, RecID," 
						+"GridID, EventTypeID, AcceptDate, RequUser, RequSubject, RequContent, GpsCenter, RequestTypeID,"
						+" RoomID, PersonalID, IsNew,IsUpload,IsReply,IsComplete,PhotoUpload, PhotoSize, PhotoFile) values("
						+ComplaintsID+",'"+sqlText(baseinfo.DvcID)+"',"+RecID+","						
						+GridID+","+EventTypeID+",'"+Utilities.getCurDate()+"','"+sqlText(PersonalName)+"','"+sqlText(EventType)+"','"+EventName+"','',"
						+RequestTypeID
						+","+RoomID+","+PersonalID+",0,0,0,0,0,"+PhotoSize+",'"+PhotoFile+"')";
					// If the insert fails, nothing else is written and the screen stays open so
					// the user can retry.
					if(!db.executeSQL(sql)){
						db.close();
						Toast.makeText(ComplaintsAddPersonalActivity.this,"保存基本信息失败!",Toast.LENGTH_SHORT).show();
					}else{
						// The second step fills the requester columns of the row just inserted; if
						// it fails, only a toast is shown, and the upload still starts and the
						// screen still closes.
						String Status="受理";
						String DataSource="网格管理员";
						String StepName="网格接办";
						String ComplaintsNo="";
						int RequTogetherID=0;
						String RequTogether="";
						String HostDept="";
						
						// RequSex is written as this fixed value; the Sex column read at index 0
						// is not used.
						String sex="女";
						// Age is worked out from the Birthday text at index 1.
						int iAge=Utilities.getAge(KeyList.get(1).toString());
						String PersonalNumber=KeyList.get(2).toString();
						String Mobile=KeyList.get(3).toString();
						// The address is the building's BuildingAddress followed by the room's
						// RoomAddress with nothing between them, e.g. "5 Main St" plus "301" gives
						// "5 Main St301".
						List<String> ListRoom=db.executeScalarArray("select BuildingID,RoomAddress from GridRoom where RoomID="+RoomID);
						String BuildingID=ListRoom.get(0).toString();
						String RequAddress=db.executeScalarString("select BuildingAddress from GridBuilding where BuildingID="+BuildingID);
						RequAddress+=ListRoom.get(1).toString();
						String ReplyContent="";
						int ReplyUpload=0;
						String RsplyPhoto="";
						// Unlike the event screen, RequTogetherID is written unquoted here.
						sql="update Complaints set Status='"+Status+"',DataSource='"+DataSource+"',StepName='"+StepName+"',ComplaintsNo='"+ComplaintsNo+"',"
							+"RequTogetherID="+RequTogetherID+",RequTogether='"+RequTogether+"',HostDept='"+HostDept+"',"
							+"RequSex='"+sex+"',RequAge="+iAge+",RequID='"+sqlText(PersonalNumber)+"',RequAddress='"+sqlText(RequAddress)+"',"
							+"RequMobil='"+sqlText(Mobile)+"',ReplyContent='"+ReplyContent+"',ReplyUpload="+ReplyUpload+",RsplyPhoto='"+RsplyPhoto+"'"
							+" where ComplaintsID="+ComplaintsID;
						if(!db.executeSQL(sql)){
							Toast.makeText(ComplaintsAddPersonalActivity.this,"保存附属信息失败!",Toast.LENGTH_SHORT).show();
						}
						db.close();
						ComplaintsUpload.ComplaintsUploadApp.startUpload();
						Intent intent = new Intent();
						// Result code 20 tells the caller a complaint was saved.
						setResult(20,intent);
						ComplaintsAddPersonalActivity.this.finish();
					}
				}
			}
		});
		// The photo area is hidden because complaints about a person carry no picture.
		LinearLayout event_pic=(LinearLayout) this.findViewById(R.id.event_pic);
		event_pic.setVisibility(View.GONE);
		initLoginTitle();
		
		// GridID must be set before SelectPersonal, because it decides whether the chain starts at
		// the grid picker or the cell picker.
		GridID=baseinfo.GridID;
		SelectPersonal();
	}

	private void initLoginTitle(){    	
		MMImageButton leftBtn=(MMImageButton)findViewById(R.id.title_btn4);
		MMImageButton rightBtn=(MMImageButton)findViewById(R.id.title_btn1);
		TextView title_info=(TextView)findViewById(R.id.title);
		TextView title_info2=(TextView)findViewById(R.id.chat_WarnNote);				
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View c){				
				ComplaintsAddPersonalActivity.this.finish();		        			        			
			}
		});
        rightBtn.setVisibility(View.INVISIBLE);
		title_info.setText("新增");
		title_info2.setVisibility(View.GONE);
	}
	
	// quotes are doubled so the text can be placed inside an SQL string literal
	private static String sqlText(Object value){
		// String.valueOf turns null into the text "null" instead of throwing; e.g. a'b becomes
		// a''b.
		return String.valueOf(value).replace("'","''");
	}
	
	private void SelectPersonal(){
		// A user who already has a grid skips the grid picker and goes straight to choosing a
		// cell.
		if(GridID>0){
			Intent intentCell=new Intent(ComplaintsAddPersonalActivity.this,CellListActivity.class);
			intentCell.putExtra("GridID", GridID);
			startActivityForResult(intentCell,CHOOSE_CELL_ID);
		}else{
	        Intent intentCell=new Intent(ComplaintsAddPersonalActivity.this,GridSelectActivity.class);
	        startActivityForResult(intentCell,CHOOSE_GRID_ID);
		}
	}
	
	/**
	 * Only positive result codes move the chain on; cancelling at any step stops the chain and
	 * keeps the earlier PersonalID.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		if(requestCode==CHOOSE_GRID_ID){
			if(resultCode>0){
	        	Bundle bundle = data.getExtras(); 
	        	// After a grid is picked the chain goes on to the cell list for that grid.
	        	GridID=bundle.getInt("GridID");	        	
	        	Intent intentCell=new Intent(ComplaintsAddPersonalActivity.this,CellListActivity.class);
				intentCell.putExtra("GridID", GridID);
				startActivityForResult(intentCell,CHOOSE_CELL_ID);
			}
		}else if(requestCode==CHOOSE_CELL_ID){
	        if(resultCode>0) {  
	        	Bundle bundle = data.getExtras();
	        	// The cell ID is kept as text and passed to the building list; the name is kept
	        	// for the header.
	        	String CellID = bundle.getString("cellid");  
	        	CellName = bundle.getString("cellname");	        	
    			Intent intentBuilding= new Intent(ComplaintsAddPersonalActivity.this,BuildingListActivity.class);
				intentBuilding.putExtra("cellid",CellID);
				startActivityForResult(intentBuilding,CHOOSE_BUILDING_ID);	
	        }  
		}else if(requestCode==CHOOSE_BUILDING_ID){
	        if(resultCode>0) {  
	        	Bundle bundle = data.getExtras();
	        	String BuildingID = bundle.getString("buildingid");
	        	BuildingName = bundle.getString("buildingname");	        	
    			Intent intentRoom= new Intent(ComplaintsAddPersonalActivity.this,RoomListActivity.class);
				intentRoom.putExtra("buildingid", BuildingID);
				startActivityForResult(intentRoom,CHOOSE_ROOM_ID);	
	        }  
		}else if(requestCode==CHOOSE_ROOM_ID){
	        if(resultCode>0) {
	        	Bundle bundle = data.getExtras();
	        	// The room ID goes to the person list together with IsNewPersonal=2; the room
	        	// address is kept for the header.
	        	String roomid = bundle.getString("roomid");	        		        		
	        	RoomAddress = bundle.getString("roomaddress");
				Intent intentPersonal= new Intent(ComplaintsAddPersonalActivity.this,PersonalListActivity.class);
				intentPersonal.putExtra("IsNewPersonal", 2);
				intentPersonal.putExtra("roomid", roomid);
				startActivityForResult(intentPersonal,CHOOSE_PERSONAL_ID);
	        }
		}else if(requestCode==CHOOSE_PERSONAL_ID){
			if(resultCode>0){
	        	Bundle bundle = data.getExtras(); 
	        	// The person ID arrives as text; a missing or non-numeric value makes parseInt
	        	// throw NumberFormatException.
	        	PersonalID=Integer.parseInt(bundle.getString("personalid"));
	        	PersonalName=bundle.getString("personalname");
	        	TextView eventproperty=(TextView)this.findViewById(R.id.add_eventproperty);
	        	eventproperty.setText(CellName+"-"+BuildingName+"-"+RoomAddress+"-"+PersonalName);
	        	// The detail button appears only once a positive ID is chosen; its listener reads
	        	// PersonalID when clicked, so it always opens the latest choice.
	        	if(PersonalID>0){
		        	Button add_PersonalDetail=(Button)this.findViewById(R.id.add_personalDetail);
		        	add_PersonalDetail.setVisibility(View.VISIBLE);
					add_PersonalDetail.setText("查看孕妇信息");
					add_PersonalDetail.setOnClickListener( new Button.OnClickListener(){
						public void onClick(View v){
				            Intent intent=new Intent(ComplaintsAddPersonalActivity.this,PersonalDetailActivity.class);
				            intent.putExtra("personalid",String.valueOf(PersonalID));
				            ComplaintsAddPersonalActivity.this.startActivity(intent);		            
						}
					 });
	        	}
			}
		}else if(requestCode==EVENT_PERSONAL_WORDS){
			if(resultCode>0){
	        	Bundle bundle = data.getExtras(); 
	        	String event_personal_words=bundle.getString("codename");	        	
	        	((EditText)this.findViewById(R.id.add_eventname)).setText(((EditText)this.findViewById(R.id.add_eventname)).getText().toString()+event_personal_words);
			}
		}
	}

}
