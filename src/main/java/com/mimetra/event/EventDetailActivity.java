/*
 * Displays a single event, chosen by the EventID extra, and lets the user record check information
 * for it. getData reads the Event row as positional values, clears its IsNew flag, and resolves
 * the type name and an address from the room, building and person tables. It then shows the photo
 * and sets the layout by EventPropertyID. Value 1 shows the source line and the EventCheck records
 * through CheckListAdapter, and value 2 shows the stored CheckInfo. The reply button writes
 * CheckInfo to the local table, updates the view and adds the raw text to UploadQueue.
 * findviewbyid must run before getData, because getData writes into the view fields it sets.
 */
package com.mimetra.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.personal.PersonalDetailActivity;
import com.mimetra.baseinfo.RoomDetailActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class EventDetailActivity extends Activity  {
	private TextView d_source;
	private TextView d_createtime;
	private TextView d_eventtype;
	private TextView d_eventname;
	private TextView d_checkinfo;
	private LinearLayout l_checkinfo,l_eventcheck;
	private RelativeLayout replycheckinfo;
	private EditText reply_checkinfo;
	private Button btnDetail,replycheckinfo_btu;
	
	/**
	 * Positional values in the order of getData's select: 0 RoomID, 1 PersonalID, 2 IsNew, 3
	 * EventPropertyID, 4 EventTypeID, 5 EventName, 6 CheckInfo, 7 CreateTime, 8 PhotoFile, 9
	 * PersonalNames.
	 */
	private List<String> eventlist;
	private String EventID;
	private List<Map<String, Object>> eventchecklist;
	private String PicturePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_detail);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Parsing and re-stringifying normalizes the id, so " 007 " becomes "7", and a non-numeric
		// extra throws before any query concatenates EventID.
		EventID = String.valueOf(Integer.parseInt(bundle.getString("EventID").trim()));
		
		initLoginTitle();
        findviewbyid();
        
        getData();
	}
	
	private void initLoginTitle(){
		//初始化导航
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn  = (MMImageButton) findViewById(R.id.title_btn1);
		ImageView logoView = (ImageView) findViewById(R.id.title_logo);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("返回");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rightBtn.setVisibility(View.INVISIBLE);
		
		title_info2.setVisibility(View.GONE);
		title_info .setText("事件信息");
	}
	
	private void findviewbyid(){
		d_source = (TextView)findViewById(R.id.d_source);
		d_createtime = (TextView)findViewById(R.id.d_createtime);
		d_eventtype = (TextView)findViewById(R.id.d_eventtype);		
		d_eventname = (TextView)findViewById(R.id.d_eventname);
		d_checkinfo = (TextView)findViewById(R.id.d_checkinfo);
		
		l_checkinfo = (LinearLayout)findViewById(R.id.l_checkinfo);
		l_eventcheck = (LinearLayout)findViewById(R.id.l_eventcheck);
		
		replycheckinfo = (RelativeLayout)findViewById(R.id.replycheckinfo);
		btnDetail = (Button)findViewById(R.id.btnDetail);
		
		reply_checkinfo = (EditText)findViewById(R.id.reply_checkinfo);
		replycheckinfo_btu = (Button)findViewById(R.id.replycheckinfo_btu);
		replycheckinfo_btu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The unescaped text is kept for display and for the upload queue; only the SQL
				// literal gets quotes doubled.
				String ReplyContent = reply_checkinfo.getText().toString();
				DatabaseHelper dal = new DatabaseHelper(EventDetailActivity.this);
				// 单引号转义，防止拼接SQL出错
				dal.executeSQL("update Event set CheckInfo='"+ReplyContent.replace("'", "''")+"' where EventID="+EventID);
				dal.close();
				d_checkinfo.setText(ReplyContent);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_checkinfo.getWindowToken(), 0); //隐藏键盘
				
				// The queue receives the EventID as an int and the original text, for example
				// "it's done" rather than "it''s done".
				UploadQueue.UploadQueueApp.AddQueue("EventCheckInfo", Integer.parseInt(EventID), ReplyContent);
				reply_checkinfo.setText("");
			}
		});
	}
	
	private void getData(){
		String EventType = "";
		String EventAddress="";
		 DatabaseHelper dal = new DatabaseHelper(this);
		    
		 eventlist = dal.executeScalarArray("select RoomID,PersonalID,IsNew,EventPropertyID,EventTypeID,EventName,CheckInfo,CreateTime,PhotoFile,PersonalNames from Event where EventID="+EventID);
		 eventchecklist = dal.executeScalarTable("select * from EventCheck where EventID="+EventID);
		 int isnew = Integer.parseInt(eventlist.get(2));
		 // Viewing the event clears its IsNew flag in the database.
		 if(isnew==1){
			 dal.executeSQL("update Event set IsNew = 0 where EventID="+EventID);
		 }
		 
		 int RoomID = Integer.parseInt(eventlist.get(0).toString());
		 int PersonalID = Integer.parseInt(eventlist.get(1).toString());
		 int EventPropertyID = Integer.parseInt(eventlist.get(3).toString());
		 int EventTypeID = Integer.parseInt(eventlist.get(4).toString());
		 // Resolves the type name within the GridEvent_EventTypeID code group.
		 EventType =dal.executeScalarString("select CodeName from SysCode where CodeNo = '"+ EventTypeID +"' and CodeFlag = 'GridEvent_EventTypeID'");
		 
		// An event tied only to a person takes its room from that person's GridPersonal row, so
		// the address can still be built.
		if (RoomID == 0 && PersonalID > 0){
			RoomID = dal.executeScalarInt("select RoomID from GridPersonal where PersonalID="+PersonalID);
		}		
		 
		if (RoomID > 0) {
			 String RoomAddress = dal.executeScalarString("select RoomAddress from GridRoom where RoomID="+RoomID);
			 int BuildingID = dal.executeScalarInt("select BuildingID from GridRoom where RoomID="+RoomID);
			 String BuildingAddress = dal.executeScalarString("select BuildingAddress from GridBuilding where BuildingID="+BuildingID); 				 
			 // The address is the building followed by the room, with the person's name appended
			 // below, for example "A" + "101" + "X" gives "A101X".
			 EventAddress = BuildingAddress+RoomAddress;
		}
		
		if (PersonalID > 0){
			String PersonalName = dal.executeScalarString("select PersonalName from GridPersonal where PersonalID="+PersonalID);			
			EventAddress = EventAddress+PersonalName;
		}
		
		dal.close();
		
		// PhotoFile is appended to baseinfo.CityDirector; decodeFile returns null when the file is
		// missing or cannot be decoded, which leaves the ImageView empty.
		String PhotoPath = baseinfo.CityDirector+eventlist.get(8);
		Bitmap bmpDefaultPic = BitmapFactory.decodeFile(PhotoPath, null);
      	ImageView im=(ImageView)findViewById(R.id.d_event_pic);
      	im.setImageBitmap(bmpDefaultPic);
		
		d_eventtype.setText(EventType);
		d_createtime.setText(Utilities.getTimeInfo(eventlist.get(7).toString()));
		d_eventname.setText(eventlist.get(5).toString());
		
		// A linked person takes priority over a room, so the room button is offered only when
		// PersonalID is 0.
		if (PersonalID > 0){
			btnDetail.setVisibility(View.VISIBLE);
			btnDetail.setText("查看孕妇信息");
			btnDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventDetailActivity.this, PersonalDetailActivity.class);
					intent.putExtra("personalid", eventlist.get(1).toString());
					startActivity(intent);
				}
			});
		}else if(RoomID > 0 && PersonalID == 0){
			btnDetail.setVisibility(View.VISIBLE);
			btnDetail.setText("查看房屋信息");
			btnDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EventDetailActivity.this, RoomDetailActivity.class);
					intent.putExtra("roomid", eventlist.get(0).toString());
					startActivity(intent);
				}
			});
		}
		
		// Property 1 hides the editable check-info section and shows the source line and the
		// EventCheck history instead.
		if(EventPropertyID == 1){	
			l_checkinfo.setVisibility(View.GONE);
			replycheckinfo.setVisibility(View.GONE);
			// For EventTypeID 60 the source line joins the address with PersonalNames (index 9)
			// when that is non-empty, or with a fixed phrase otherwise.
			if (EventTypeID == 60 && eventlist.get(9).length()>0){
				d_source.setText(EventAddress+"和"+eventlist.get(9)+"有矛盾");
			} else if (EventTypeID == 60 && eventlist.get(9).length()<=0){
				d_source.setText(EventAddress+"和别人有矛盾");
			}else if(!EventAddress.equals("")){
				d_source.setText(EventAddress);
			}else{
				d_source.setVisibility(View.GONE);
			}
			
			if (eventchecklist.size()==0) {
				// The check-history section is hidden when there are no EventCheck rows, but the
				// adapter is still attached below.
				l_eventcheck.setVisibility(View.GONE);
			}
			new NoScrollListView(this,null);
			NoScrollListView checklist = (NoScrollListView)findViewById(R.id.checklist);
	 	    CheckListAdapter checkAdapter = new CheckListAdapter();		   
	 	    checklist.setAdapter(checkAdapter);
		
		}else if(EventPropertyID == 2){
			// Property 2 puts the raw EventTypeID (index 4) in the source line rather than the
			// resolved type name, and shows the stored CheckInfo (index 6) for editing.
			d_source.setText(eventlist.get(4).toString());
			l_eventcheck.setVisibility(View.GONE);
			d_checkinfo.setText(eventlist.get(6).toString());
		}
		
	}	
	
	private class CheckListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return eventchecklist.size();
		}

		@Override
		public Object getItem(int position) {
			return eventchecklist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each EventCheck row must have non-null DeptName, CheckDate and CheckText, because
			// toString is called on each.
			String deptname = eventchecklist.get(position).get("DeptName").toString();
			String checkdate = Utilities.getTimeInfo(eventchecklist.get(position).get("CheckDate").toString());
			String checktext = eventchecklist.get(position).get("CheckText").toString();
			
			// Each call inflates a new row view and does not reuse convertView.
			View view = LayoutInflater.from(EventDetailActivity.this).inflate(R.layout.checklist_item, null);


			TextView d_deptname = (TextView) view.findViewById(R.id.d_deptname);
			d_deptname.setText(deptname);
			TextView d_checkdate = (TextView) view.findViewById(R.id.d_checkdate);
			d_checkdate.setText(checkdate);
			TextView d_checktext = (TextView) view.findViewById(R.id.d_checktext);
			d_checktext.setText(checktext);
		
			return view;
		}
	}

}
