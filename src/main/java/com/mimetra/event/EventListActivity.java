/*
 * Shows the events of one event type from the local Event table and lets the user open one or
 * report a new one. onCreate reads EventTypeID, EventType and Reserve from the launching intent.
 * Reserve decides which add screen CreateEvent opens and how LoadEventInfo builds each row's title
 * and left text. LoadEventInfo turns query rows into display maps in event_list and gives that
 * list to EventAdapter, and item clicks read EventID back from the same list by position. The list
 * is rebuilt on every onResume, on a positive result from an add screen, and on "Get Event" or
 * "Upload Event" broadcasts received while resumed.
 */
package com.mimetra.event;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventListActivity extends Activity {

	private ListView eventlist;
	private TextView empty_eventlist;
    /**
     * Rows built by LoadEventInfo, shared by the adapter and the click listener; list positions
     * and adapter positions are the same indexes.
     */
    private List<Map<String, Object>> event_list;
    
	/**
	 * Request code for the add screens, matched again in onActivityResult.
	 */
	private int CREATE_EVENT= 100;
    
    private int EventTypeID = 0;
    private int Reserve = 0;
    private String EventType = "";
    
	/**
	 * Registered only between onResume and onPause, so broadcasts sent while paused are not seen
	 * here; the onResume reload covers them.
	 */
	public MessageReceiver messageReceiver=new MessageReceiver();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.event_list);
        
        // A missing int extra reads as 0, and a Reserve outside 1 to 3 makes the report button
        // start nothing and gives rows the generic layout.
        EventTypeID = getIntent().getExtras().getInt("EventTypeID");
        EventType = getIntent().getExtras().getString("EventType");
        Reserve = getIntent().getExtras().getInt("Reserve");
        
    	eventlist = (ListView)findViewById(R.id.event_list);
    	empty_eventlist = (TextView)findViewById(R.id.empty_eventlist);
    	
    	eventlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// EventID is copied unchanged from the query row, so it stays in the type the
				// database helper returned.
				String EventID = (String) event_list.get(position).get("EventID");
				Intent insp = new Intent(getApplicationContext(), EventDetailActivity.class);
				insp.putExtra("EventID", EventID);
				startActivity(insp);
			}
		});
    	
        initLoginTitle();
    }
    
    /**
     * All three add screens get the same extras and request code, so onActivityResult treats them
     * alike.
     */
    private void CreateEvent(){
    	if(Reserve == 1) { //个人信息
    		Intent intent = new Intent(EventListActivity.this,EventAddPersonalActivity.class);
    		intent.putExtra("EventTypeID", EventTypeID);
    		intent.putExtra("EventType", EventType);
    		startActivityForResult(intent, CREATE_EVENT);
    	} else if(Reserve == 2){ //楼盘事件
    		Intent intent = new Intent(EventListActivity.this,EventAddRoomActivity.class);
    		intent.putExtra("EventTypeID", EventTypeID);
    		intent.putExtra("EventType", EventType);
    		startActivityForResult(intent, CREATE_EVENT);
    	} else if(Reserve == 3){ //社区环境
    		Intent intent = new Intent(EventListActivity.this,EventAddCityActivity.class);
    		intent.putExtra("EventTypeID", EventTypeID);
    		intent.putExtra("EventType", EventType);
    		startActivityForResult(intent, CREATE_EVENT);
    	}
    }
    
    @Override  
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Both actions lead to the same full reload in MessageReceiver.
        filter.addAction("Get Event");
        filter.addAction("Upload Event");
        registerReceiver(messageReceiver, filter);
        // Runs after registering so changes made while paused show on return.
        LoadEventInfo();
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }
	
    /**
     * The back button finishes the activity and the report button calls CreateEvent; the title
     * shows the type name passed in.
     */
    private void initLoginTitle() {
        MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
        MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
        ImageView logoView = (ImageView)findViewById(R.id.title_logo);
        TextView title_info = (TextView)findViewById(R.id.title);
        TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
        
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setTitle("返回");
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setTitle("报告");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CreateEvent();
            }
        });
        
        title_info.setText(EventType);
        title_info2.setVisibility(View.GONE);
    }
    
    private void LoadEventInfo(){
    	DatabaseHelper myDBHelper=new DatabaseHelper(getBaseContext());
        // Only EventPropertyID=1 rows of this type are listed, new events first and then newest
        // CreateTime first within each group.
        String sql = "select * from Event where EventPropertyID=1 and EventTypeID=" + EventTypeID + " order by IsNew desc,CreateTime desc";
        List<Map<String, Object>> str_lst = myDBHelper.executeScalarTable(sql);
        myDBHelper.close();
        
        if(str_lst.size() > 0){
        	event_list = new ArrayList<Map<String, Object>>();
    		for(int i=0;i<str_lst.size();i++){
    			String EventName = str_lst.get(i).get("EventName").toString();
    			// Number of reply rows in EventCheck for this event, shown in ws_right.
    			int CheckCount = myDBHelper.executeScalarInt("select count(1) from EventCheck where EventID=" + str_lst.get(i).get("EventID"));
    			
    			// The ws_ keys match the view IDs the adapter fills; EventUpload, PhotoUpload and
    			// IsNew are copied raw for the row flag.
    			Map<String, Object> map = new HashMap<String, Object>();
    			map.put("EventID", str_lst.get(i).get("EventID"));
    			
    			// The title is the linked person's name, or a placeholder when PersonalID is 0 or
    			// less. The address follows GridPersonal to RoomID, GridRoom to RoomAddress and
    			// BuildingID, then GridBuilding to BuildingAddress. The result is building address
    			// followed by room address.
    			if(Reserve == 1){
    				int PersonalID = Integer.parseInt(str_lst.get(i).get("PersonalID").toString());
    				String PersonalName = "(无人员信息)";
    				if (PersonalID > 0){
    					PersonalName = myDBHelper.executeScalarString("select PersonalName from GridPersonal where PersonalID=" + PersonalID);
    				}
					
    				map.put("ws_title", PersonalName);
    				
    				//楼盘地址和房间地址组成显示的地址
    				String RoomID = myDBHelper.executeScalarString("select RoomID from GridPersonal where PersonalID=" + PersonalID);
    				String RoomAddress = myDBHelper.executeScalarString("select RoomAddress from GridRoom where RoomID=" + RoomID);
    				int BuildingID = myDBHelper.executeScalarInt("select BuildingID from GridRoom where RoomID=" + RoomID);
    				String BuildingAddress = myDBHelper.executeScalarString("select BuildingAddress from GridBuilding where BuildingID=" + BuildingID);
    				String ws_left = BuildingAddress + RoomAddress;
    				map.put("ws_left", ws_left);
    			} else if(Reserve == 2){
    				int RoomID = Integer.parseInt(str_lst.get(i).get("RoomID").toString());
    				String RoomAddress = str_lst.get(i).get("EventName").toString();
    				String PersonalName = "(无住户信息)";
    				if (RoomID > 0){
    					RoomAddress = myDBHelper.executeScalarString("Select RoomAddress from GridRoom where RoomID=" + RoomID);
    					String BuildingID = myDBHelper.executeScalarString("Select BuildingID from GridRoom where RoomID=" + RoomID);
    					String BuildingName = myDBHelper.executeScalarString("Select BuildingName from GridBuilding where BuildingID=" + BuildingID);
    					String ownerName = myDBHelper.executeScalarString("select PersonalName from GridPersonal where RoomID=" + RoomID + " order by PersonalNo limit 1");
    					RoomAddress = BuildingName +  RoomAddress;
    					if(!TextUtils.isEmpty(ownerName)){
    						PersonalName = "原户主:" + ownerName;
    					}
    				}
    				
    				map.put("ws_title", RoomAddress);
    				
    				if(TextUtils.isEmpty(EventName)) {
    					map.put("ws_left", PersonalName);
    				} else {
    					map.put("ws_left", EventName);
    				}
    			} else{
    				// Any other Reserve value shows the type name as title and the event name on
    				// the left.
    				map.put("ws_title", EventType);
    				map.put("ws_left", str_lst.get(i).get("EventName").toString());
    			}
    			
    			// For example 3 replies gives "回复3条". Zero gives an empty string rather than no
    			// entry, because the adapter calls toString on this value.
    			if (CheckCount > 0){
				    map.put("ws_right", "回复" + CheckCount + "条");
			    } else{
			  	    map.put("ws_right", "");
			    }
    			
    			map.put("ws_time", Utilities.getTimeInfo((String)str_lst.get(i).get("CreateTime")) );
    			
    			map.put("EventUpload", str_lst.get(i).get("EventUpload"));
    			map.put("PhotoUpload", str_lst.get(i).get("PhotoUpload"));
    			map.put("IsNew", str_lst.get(i).get("IsNew"));
    			
    			event_list.add(map);
    		}
    		// Exactly one of the list and the empty-state text is visible at a time.
    		empty_eventlist.setVisibility(View.GONE);
    		eventlist.setVisibility(View.VISIBLE);
    		eventlist.setAdapter(new EventAdapter());
        } else{
        	eventlist.setVisibility(View.GONE);
        	empty_eventlist.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Only a positive result code reloads here, which excludes RESULT_CANCELED (0) and
		// RESULT_OK (-1). The onResume reload still runs when this activity comes back.
		if(requestCode == CREATE_EVENT && resultCode > 0) {
			LoadEventInfo();
		}
    }
    
    /**
     * Serves event_list to the list and inflates a new row view on every getView call.
     */
    private class EventAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return event_list.size();
		}

		@Override
		public Object getItem(int position) {
			return event_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// IsNew and PhotoUpload must hold integer text or parseInt throws.
			int IsNew = Integer.parseInt(event_list.get(position).get("IsNew").toString());
			int PhotoUpload = Integer.parseInt(event_list.get(position).get("PhotoUpload").toString());
			
			View mv = LayoutInflater.from(EventListActivity.this).inflate(R.layout.check_menu_item, null);
			
			((TextView)mv.findViewById(R.id.ws_title)).setText(event_list.get(position).get("ws_title").toString());
			((TextView)mv.findViewById(R.id.ws_left)).setText(event_list.get(position).get("ws_left").toString());
			((TextView)mv.findViewById(R.id.ws_right)).setText(event_list.get(position).get("ws_right").toString());
			((TextView)mv.findViewById(R.id.ws_time)).setText(event_list.get(position).get("ws_time").toString());
			((TextView)mv.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
			
			TextView is_new = (TextView)mv.findViewById(R.id.ws_new_flag);
			// "new" takes priority over the upload mark. For example IsNew 0 with PhotoUpload 0
			// shows "上传". IsNew not 1 with a negative PhotoUpload leaves the flag as the layout
			// sets it.
			if (IsNew == 1){
				is_new.setVisibility(View.VISIBLE);
				is_new.setText("new");
			} else if(PhotoUpload >= 0) {
				is_new.setVisibility(View.VISIBLE);
				is_new.setText("上传");
			}

			return mv;
		}
    }
    
	/**
	 * Both actions trigger the same full reload of the list.
	 */
	public class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(action.equals("Get Event")){
				LoadEventInfo();
			} else if(action.equals("Upload Event")){
				LoadEventInfo();
			}
		}
	}
}
