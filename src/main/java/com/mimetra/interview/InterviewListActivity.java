/*
 * Shows the rooms of one personal type as a list, each row built from the rooms, their buildings,
 * their residents and their latest interview in the local database. onCreate reads the intent
 * extras, wires the tap and long-press handlers and calls LoadData. LoadData rebuilds
 * interview_list and installs a fresh WorksectionAdapter that renders from that list. LoadData
 * runs again when either upload broadcast arrives while the screen is resumed, and when a started
 * screen returns a result. The filter fields GridID, CellID and BuildingID are shared state that
 * onActivityResult updates before it reloads.
 */
package com.mimetra.interview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.baseinfo.BuildingListActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterviewListActivity extends Activity{
    
    /**
     * One map per room row, replaced as a whole by LoadData. The click handlers and the adapter
     * all index it by list position, so positions match the ListView rows because each load also
     * installs a new adapter.
     */
    private List<Map<String, Object>> interview_list;
    private ListView interviewlist;
	
	/**
	 * Request codes that onActivityResult tells apart. VIEW_DATA is used for both the detail
	 * screen and the modify screen, so returning from either one reloads the list.
	 */
	private int CHOOSE_GRID_ID = 110;
	private int CHOOSE_CELL_ID = 120;
	private int CHOOSE_BUILDING_ID = 130;
	private int VIEW_DATA=140;
	
	/**
	 * Optional query filters: a GridID of 0 and an empty CellID or BuildingID add no condition in
	 * LoadData.
	 */
	private int GridID = 0;
	private String CellID="";
	private String BuildingID="";
	
	/**
	 * Filled from the intent extras. A PersonalTypeID of 0 selects rooms with no type, and any
	 * other value selects rooms by masking with PersonalTypeCmd.
	 */
	private String PersonalType="";
	private String Months="";
	private int PersonalTypeID = 0;
	private int PersonalTypeCmd = 0;
		
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.interview_list);
                
        // The starting intent must carry extras, or getExtras() returns null here. getInt returns
        // 0 for an absent key, which means no grid filter or untyped rooms.
        PersonalType = getIntent().getExtras().getString("PersonalType");
        Months =  getIntent().getExtras().getString("Months");
        PersonalTypeID = getIntent().getExtras().getInt("PersonalTypeID");
        PersonalTypeCmd = getIntent().getExtras().getInt("PersonalTypeCmd");
        GridID = getIntent().getExtras().getInt("GridID");
        
        interviewlist = (ListView)findViewById(R.id.interview_personallist);
        interviewlist.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			  // The count is stored as a string in the row map and parsed back here. Rows without
			  // an interview store "0", so they take the modify branch.
			  int newreplycount = Integer.parseInt(interview_list.get(position).get("newReplyCount").toString());
			  
			  if(newreplycount>0){
				  
				  DatabaseHelper db = new DatabaseHelper(InterviewListActivity.this);
				  // The newest unread reply of the tapped room, whose unread count the row shows.
				  String InterViewID = db.executeScalarString("select InterViewID from InterView where RoomID="+interview_list.get(position).get("RoomID")+" and IsReply = 1 and IsRead =0 order by ReplyDate desc limit 1");
				  db.close();
				  
				  
				  Intent intent = new Intent();
				  intent.putExtra("InterViewID",InterViewID);
				  intent.setClass(InterviewListActivity.this,InterviewDetailActivity.class);
				  // Started for a result so the list reloads on return, which lets the unread
				  // count of this row drop once the reply has been read.
				  startActivityForResult(intent,VIEW_DATA);
			  }else{
			    // Rooms with no unread reply open the edit screen with the room and the Months
			    // value passed in by the caller.
			    String RoomID = interview_list.get(position).get("RoomID").toString();
			    Intent intent = new Intent();
				intent.putExtra("RoomID",RoomID);
				intent.putExtra("Months",Months);
				intent.setClass(InterviewListActivity.this,ModifyInterviewActivity.class);
				startActivityForResult(intent,VIEW_DATA);
			  }
			}
			
		});
        interviewlist.setOnItemLongClickListener(new OnItemLongClickListener(){
        
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
	        		long id) {
	        	String RoomID = interview_list.get(pos).get("RoomID").toString();
	        	
	        	String InterViewID = interview_list.get(pos).get("InterViewID").toString();
	        	// "0" is the InterViewID that LoadData stores for rooms with no interview, so
	        	// those rows open no history. A row that opens its history consumes the long
	        	// click, so the item click does not open a second screen.
	        	if(!InterViewID.equals("0")){
	        	  Intent intent = new Intent();
				  intent.putExtra("RoomID",RoomID);
				  intent.setClass(InterviewListActivity.this,InterviewContentActivity.class);
				  startActivity(intent);
				  return true;
	        	}
				return false;
			}
	  
        });
            
		LoadData();

		initLoginTitle();

    }
    
    /**
     * Reloads the list for either of the two upload actions and ignores any other action.
     */
    public class MessageReceiver extends BroadcastReceiver{

	 public void onReceive(Context context,Intent intent){
			String action = intent.getAction();    
			if(action.equals("Upload InterView info")){
				LoadData();
			}else if(action.equals("Upload InterView Reply")){
			    LoadData();
			}	
	  }
   }
    
   /**
    * One instance, registered in onResume and unregistered in onPause, so broadcasts only reload
    * the list while the screen is in the foreground. The two calls must stay paired, because
    * unregistering a receiver that is not registered throws IllegalArgumentException.
    */
   public MessageReceiver messageReceiver=new MessageReceiver();
   @Override
   protected void onResume(){
	 super.onResume();
	 IntentFilter i = new IntentFilter();
	 i.addAction("Upload InterView info");
	 i.addAction("Upload InterView Reply");
     registerReceiver(messageReceiver, i);    
   }
    
   @Override
   protected void onPause(){
	    super.onPause();
	    unregisterReceiver(messageReceiver);
   }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a positive result code counts as a choice, so the returning screen must set one
    	// such as RESULT_FIRST_USER. RESULT_CANCELED (0) and RESULT_OK (-1) both take the else
    	// branch. With no grid chosen, the screen closes.
    	if(requestCode == CHOOSE_GRID_ID){
    		if(resultCode>0){
    			GridID = data.getExtras().getInt("GridID");
    			LoadData();
    		}else{
    			this.finish();
    		}
    	}else if(requestCode == CHOOSE_CELL_ID){
    		// A chosen cell chains straight into building selection. A cancelled cell choice
    		// reloads with the filters that are already set.
    		if(resultCode>0){
    			CellID = data.getExtras().getString("cellid");
    			Intent intentBuilding = new Intent(this,BuildingListActivity.class);
				intentBuilding.putExtra("cellid",CellID);
				startActivityForResult(intentBuilding,CHOOSE_BUILDING_ID);
    		}else{
    			LoadData();
    		}
    	}else if(requestCode == CHOOSE_BUILDING_ID){
    		// BuildingID changes only on a positive result, but the list reloads either way.
    		if(resultCode>0){
    			BuildingID = data.getExtras().getString("buildingid");
    		}
    		LoadData();
    	}else if(requestCode == VIEW_DATA){
    		LoadData();
    	}
        	
    }
    
    /**
     * Sets up the title bar: the left button is a back button ("返回") that finishes the screen, the
     * right button is hidden, and the title shows the PersonalType extra.
     */
    private void initLoginTitle() {

		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		TextView title_info = (TextView)findViewById(R.id.title);
		TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		rightBtn.setVisibility(View.INVISIBLE);
		title_info.setText(PersonalType);
		title_info2.setVisibility(View.GONE);
	}
      
    
    public void LoadData(){
    	DatabaseHelper db = new DatabaseHelper(this);
    	
    	String iYearMonth;
    	
    	// The period that counts as current: the year for untyped rooms, otherwise year and month.
    	// Later it is compared with the same number of leading characters of the latest
    	// InterViewDate, so with the "yyyy-MM" pattern a seven-character prefix decides
    	// ws_new_flag.
    	if(PersonalTypeID==0) iYearMonth = Utilities.getCurDate("yyyy");
    	else{
    		iYearMonth = Utilities.getCurDate("yyyy-MM");
    	}
    	    	
    	interview_list = new ArrayList<Map<String, Object>>();
    	
    	// The subqueries add, for each room, its number of residents, its number of unread
    	// replies, and the name of the resident whose Relation is '户主' (household head). The inner
    	// join leaves out rooms whose BuildingID has no GridBuilding row.
    	String sql = "select GridRoom.*,GridBuilding.BuildingAddress,(select count(1) from GridPersonal where RoomID=GridRoom.RoomID) as PersonalCount,(select count(1) from InterView where RoomID=GridRoom.RoomID and IsReply=1 and IsRead=0) as newReplyCount,(select PersonalName from GridPersonal where RoomID=GridRoom.RoomID and Relation='户主') as PersonalName from GridRoom inner join GridBuilding on GridBuilding.BuildingID=GridRoom.BuildingID ";
    	// PersonalTypeID is a bit mask; PersonalTypeCmd selects the bits of the chosen type
    	if(PersonalTypeID==0) sql += "where GridRoom.PersonalTypeID=0 " ;
    	else sql += "where (GridRoom.PersonalTypeID & "+PersonalTypeCmd+")>0";
    	// Each optional filter is appended with "and" after the type condition, which always opens
    	// the where clause.
    	if(GridID>0) sql += " and GridRoom.GridID="+GridID;
    	if(!TextUtils.isEmpty(CellID))sql += " and GridRoom.CellID="+CellID;
    	if(!TextUtils.isEmpty(BuildingID))sql+=" and GridRoom.BuildingID="+BuildingID;
    	
    	List<Map<String,Object>> roomList=db.executeScalarTable(sql);
    	
    	if(roomList.size()>0){
    		for(int i=0;i<roomList.size();i++){
    			
    			String RoomID = roomList.get(i).get("RoomID").toString();
    			String RoomAddress = roomList.get(i).get("RoomAddress").toString();
    			String BuildingAddress = roomList.get(i).get("BuildingAddress").toString();
    			int newReplyCount = Integer.parseInt(roomList.get(i).get("newReplyCount").toString());
    			int PersonalCount =Integer.parseInt(roomList.get(i).get("PersonalCount").toString());
    			String PersonalName = "";
    			// PersonalName stays empty when the room has no household head, and the adapter
    			// then leaves ws_left unchanged.
    			if(roomList.get(i).get("PersonalName")!=null){PersonalName = roomList.get(i).get("PersonalName").toString();}
    			    			
    			String ws_title = BuildingAddress + RoomAddress;
    			
    			Map<String, Object> map = new HashMap<String, Object>();
    			
    			map.put("RoomID",RoomID);
    			map.put("ws_title", ws_title);
    			map.put("ws_left",  PersonalName);
    			// The right-hand text reads "共N人", meaning N people in total; for example, 3
    			// residents give "共3人" and none gives an empty string.
    			if(PersonalCount>0) map.put("ws_right", "共"+PersonalCount+"人");
    			else  map.put("ws_right", "");
    			
    			// Only the room's latest interview by InterViewDate. The returned values follow
    			// the select order, so index 0 is InterViewDate, 2 is InterViewContent, 3 is
    			// IsUpload, 4 is InterViewID, and 5 to 8 are IsNormal, IsReply, ReplyContent and
    			// ReplyDate.
    			List<String> inter = db.executeScalarArray("select InterViewDate,NextInterViewDate,InterViewContent,IsUpload,InterViewID,IsNormal,IsReply,ReplyContent,ReplyDate,IsRead from InterView where RoomID="+RoomID+" order by InterViewDate desc limit 1");

    			if(inter.size()>0){
    				
    				map.put("InterViewID", inter.get(4));
    				map.put("InterViewDate", inter.get(0));
    				map.put("ws_time", Utilities.getTimeInfo(inter.get(0))+"走访");
    				map.put("ws_warninfo", inter.get(2));
                    // InterViewDate must be at least as long as iYearMonth for substring to
                    // succeed. Flag "1" marks an interview in the current period, "0" an older one
                    // and "2" no interview; the adapter acts only on "1".
                    if(inter.get(0).substring(0,iYearMonth.length()).equals(iYearMonth)){
            	      map.put("ws_new_flag", "1");
                    }else{
            	      map.put("ws_new_flag", "0");
                    }
                    map.put("IsUpload", inter.get(3));
                    
                    map.put("IsNormal",inter.get(5));        			
        			map.put("IsReply", inter.get(6));
        			map.put("ReplyContent", inter.get(7));
        			map.put("ReplyDate", inter.get(8));
        			map.put("newReplyCount", String.valueOf(newReplyCount));
    			}else{
    				
    				// Placeholders for a room never visited: InterViewID "0" disables the
    				// long-press history, IsUpload "-1" shows no upload badge, and IsNormal "2"
    				// selects the yellow flag.
    				map.put("InterViewID", "0");
    				map.put("InterViewDate", "");
    				map.put("ws_time", "未走访");
    				map.put("ws_warninfo", "");
    				map.put("ws_new_flag", "2");
    				map.put("IsUpload", "-1");
                    map.put("IsNormal","2");        			
        			map.put("IsReply", "0");
        			map.put("ReplyContent", "");
        			map.put("ReplyDate", "");
        			map.put("newReplyCount", "0");
    				
    			}
    			interview_list.add(map);
    		}
    	}
    	
    	db.close();
    	
    	if(interview_list.size()>0){
    		((TextView)findViewById(R.id.empty_interview_personallist)).setVisibility(View.GONE);
    	}else{
    		((TextView)findViewById(R.id.empty_interview_personallist)).setVisibility(View.VISIBLE);
    	}
    	// A new adapter on every load, instead of a change notification, ties the rows to the list
    	// object that was just built.
    	interviewlist.setAdapter(new WorksectionAdapter());
    }
    
    /*****************
     * 计算两个日期相隔几天
     * @param startDate
     * @param endDate
     * @return number of whole days from startDate to endDate
     */
    public int getGapCount(Date startDate,Date endDate){
        // Both dates are truncated to midnight, so the time of day does not count. For example,
        // 23:00 on one day to 01:00 the next gives 1, and an end before the start gives a negative
        // count.
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);
        
        return (int)((toCalendar.getTime().getTime() - fromCalendar.getTime()
                .getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Renders straight from interview_list; getItemId is just the position, and no database id is
     * involved.
     */
    private class WorksectionAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return interview_list.size();
		}

		@Override
		public Object getItem(int position) {
			return interview_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String ws_time = interview_list.get(position).get("ws_time").toString();
			String ws_warninfo = interview_list.get(position).get("ws_warninfo").toString();

			String ws_new_flag = interview_list.get(position).get("ws_new_flag").toString();
			String IsUpload = interview_list.get(position).get("IsUpload").toString();
			String IsNormal = interview_list.get(position).get("IsNormal").toString();
			
			String IsReply = interview_list.get(position).get("IsReply").toString();
						
			int newReplyCount = Integer.parseInt(interview_list.get(position).get("newReplyCount").toString());
			
			// A new row view is inflated on every call and convertView is ignored. The optional
			// fields are only ever switched to VISIBLE, so the state of any field not shown comes
			// from the freshly inflated layout.
			View view = LayoutInflater.from(InterviewListActivity.this).inflate(R.layout.check_worksection_item, null);
			((TextView)view.findViewById(R.id.ws_title)).setText(interview_list.get(position).get("ws_title").toString());
			if(!interview_list.get(position).get("ws_left").toString().equals("")) 
				((TextView)view.findViewById(R.id.ws_left)).setText("户主:"+interview_list.get(position).get("ws_left").toString());
			((TextView)view.findViewById(R.id.ws_right)).setText(interview_list.get(position).get("ws_right").toString());
			if(!TextUtils.isEmpty(ws_time)){
			   ((TextView)view.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
			   ((TextView)view.findViewById(R.id.ws_time)).setText(ws_time);
			}
			// The warning text shows only for interviews marked abnormal (IsNormal "1"), the same
			// case that draws the red flag.
			if(!TextUtils.isEmpty(ws_warninfo) && IsNormal.equals("1")){
			   ((TextView)view.findViewById(R.id.ws_warninfo)).setVisibility(View.VISIBLE);
			   ((TextView)view.findViewById(R.id.ws_warninfo)).setText(ws_warninfo);
			}
			// Both this block and the next write ws_new_flag, so the unread count wins. For
			// example, IsUpload "0" with 2 unread replies shows "2", not "上传" ("upload").
			if(IsUpload.equals("0")) {
			   ((TextView)view.findViewById(R.id.ws_new_flag)).setVisibility(View.VISIBLE);
			   ((TextView)view.findViewById(R.id.ws_new_flag)).setText("上传");
			}
			if(newReplyCount>0){
				((TextView)view.findViewById(R.id.ws_new_flag)).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.ws_new_flag)).setText(String.valueOf(newReplyCount));
			}
			
			Bitmap bitmap;
			
			// "0" draws a blue flag, "1" a red flag, and anything else, including the "2"
			// placeholder, a yellow flag.
			if(IsNormal.equals("0")) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fleg_blue);
			else if(IsNormal.equals("1")) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fleg_red);
			else bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fleg_yellow);
		    ((ImageView)view.findViewById(R.id.ws_work_over_fleg)).setImageBitmap(bitmap);
			// Rooms interviewed in the current period get their right-hand text in red.
			if(ws_new_flag.equals("1")){
			    ((TextView)view.findViewById(R.id.ws_right)).setTextColor(Color.RED);
			}
			return view;
		}
    	
    	
    }
}
