/*
 * Lists every event type defined in SysCode under 'GridEvent_EventTypeID' with a summary of its
 * events, and opens EventListActivity for the tapped type. LoadEventInfo rebuilds event_list on
 * each onResume and on "Get Event" or "Upload Event" broadcasts. For each type it stores ID, name
 * and Reserve, three counts, a preview of the newest event and its time, and EventAdapter turns
 * these into rows. A click passes EventTypeID, EventType and Reserve from the same list to
 * EventListActivity, which uses Reserve to pick its row layout and add screen.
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

public class EventMainActivity extends Activity{
	
    private ListView interviewlist;
    /**
     * One map per event type, in SysCode CodeNo order; counts are stored as strings and parsed
     * back by the adapter.
     */
    private List<Map<String, Object>> event_list;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.interview);
        initLoginTitle();
        
    	interviewlist = (ListView)findViewById(R.id.interview_list);
    	interviewlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The map holds Integers here, so the toString and parseInt round trip gives back
				// the same values.
				int EventTypeID = Integer.parseInt(event_list.get(position).get("EventTypeID").toString());
				int Reserve = Integer.parseInt(event_list.get(position).get("Reserve").toString());
				String EventType = event_list.get(position).get("EventType").toString();
				
				Intent insp = new Intent(getApplicationContext(), EventListActivity.class);
				insp.putExtra("EventTypeID", EventTypeID);
				insp.putExtra("EventType", EventType);
				insp.putExtra("Reserve", Reserve);
				startActivity(insp);
			}
		});
    }
    
	/**
	 * Registered only while resumed, matching the onResume and onPause pair below.
	 */
	public MessageReceiver messageReceiver=new MessageReceiver();
    @Override  
    protected void onResume() {
        super.onResume();  
        IntentFilter filter=new IntentFilter();
        filter.addAction("Get Event");
        filter.addAction("Upload Event");
        registerReceiver(messageReceiver, filter);
        LoadEventInfo();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }
	
    /**
     * The right button is hidden, so this screen has no add action, and the title is fixed.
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
        rightBtn.setVisibility(View.INVISIBLE);
        title_info.setText("事件上报");
        title_info2.setVisibility(View.GONE);
    }
    
    private void LoadEventInfo(){
    	// A new list on each call makes a reload replace the rows instead of appending to them.
    	event_list = new ArrayList<Map<String, Object>>();
    	
    	DatabaseHelper myDBHelper = new DatabaseHelper(getBaseContext());
        // Row order follows CodeNo, and Reserve must be integer text for the parse below.
        List<Map<String, Object>> eventTypelist = myDBHelper.executeScalarTable("select CodeNo,CodeName,Reserve from SysCode where CodeFlag='GridEvent_EventTypeID' order by CodeNo");
        for(int i=0; i< eventTypelist.size(); i++){
        	int EventTypeID = Integer.parseInt(eventTypelist.get(i).get("CodeNo").toString());
        	int Reserve = Integer.parseInt(eventTypelist.get(i).get("Reserve").toString());
        	String EventType = eventTypelist.get(i).get("CodeName").toString();
        	
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("EventTypeID", EventTypeID);
            item.put("EventType", EventType); 
            item.put("Reserve", Reserve);
            
            // AllCount counts every EventPropertyID=1 event of the type. OverCount counts those
            // with at least one EventCheck reply. IsNewCount counts replied events still marked
            // IsNew=1.
            int AllCount = myDBHelper.executeScalarInt("select count(1) from Event where EventPropertyID=1 and EventTypeID=" + EventTypeID);
            int OverCount = myDBHelper.executeScalarInt("select count(1) from Event where EventPropertyID=1 and EventTypeID=" + EventTypeID + " and (select count(1) from EventCheck where EventID=Event.EventID)>0");
            int IsNewCount = myDBHelper.executeScalarInt("select count(1) from Event where EventPropertyID=1 and EventTypeID=" + EventTypeID + " and IsNew=1 and (select count(1) from EventCheck where EventID=Event.EventID)>0");
            
            // Only the newest event by CreateTime is fetched. Index 0 is RoomID, 1 is EventName
            // and 2 is CreateTime, following the select column order.
            List<String> strArry = myDBHelper.executeScalarArray("select RoomID,EventName,CreateTime from Event where EventPropertyID=1 and EventTypeID=" + EventTypeID + " order by CreateTime desc limit 1");
            String RoomAddress = "";
            String CreateTime = "";
            
            // With RoomID above 0 the preview is "【building name + room address】" followed by the
            // event name. If the event name is empty, the first resident by PersonalNo follows
            // instead. For example "A", "101" and an empty name give "【A101】" plus the resident's
            // name. With RoomID 0 or less it is the event name alone.
            if (strArry.size() > 0) {
            	int RoomID = Integer.parseInt(strArry.get(0));
            	if(RoomID > 0) {
            		RoomAddress = myDBHelper.executeScalarString("Select RoomAddress from GridRoom where RoomID=" + RoomID);
        			String BuildingID = myDBHelper.executeScalarString("Select BuildingID from GridRoom where RoomID=" + RoomID);
        			String BuildingName = myDBHelper.executeScalarString("Select BuildingName from GridBuilding where BuildingID=" + BuildingID);
            		RoomAddress = "【" + BuildingName + RoomAddress + "】";
        			// 有事件名称时显示事件名称
        			if(!TextUtils.isEmpty(strArry.get(1))) {
        				RoomAddress += strArry.get(1);
        			} else {
        				// 楼盘地址后面显示住户主名字
            			String PersonalName = myDBHelper.executeScalarString("select PersonalName from GridPersonal where RoomID=" + RoomID + " order by PersonalNo limit 1");
            			RoomAddress += PersonalName;
        			}
        		} else {
        			RoomAddress = strArry.get(1);
        		}
            	// CreateTime stays empty when the type has no events, and the adapter uses that to
            	// show "(无记录)".
            	CreateTime = Utilities.getTimeInfo(strArry.get(2));
            }
            // Counts are stored as strings and parsed again in getView.
            item.put("AllCount", String.valueOf(AllCount));
            item.put("OverCount", String.valueOf(OverCount));
            item.put("RoomAddress", RoomAddress);
            item.put("CreateTime", CreateTime);
            item.put("IsNewCount", String.valueOf(IsNewCount));
            event_list.add(item);
        }
        // A fresh adapter makes the list redraw from the new event_list.
        interviewlist.setAdapter(new EventAdapter());
    }
    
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
			// Reads one type's summary and inflates a new row view on every call.
			String EventType = event_list.get(position).get("EventType").toString();
			int AllCount = Integer.parseInt(event_list.get(position).get("AllCount").toString());
			int OverCount = Integer.parseInt(event_list.get(position).get("OverCount").toString());
			int IsNewCount = Integer.parseInt(event_list.get(position).get("IsNewCount").toString());
			
			String RoomAddress = event_list.get(position).get("RoomAddress").toString().trim();
			String CreateTime = event_list.get(position).get("CreateTime").toString().trim();
			
			View mv = LayoutInflater.from(EventMainActivity.this).inflate(R.layout.check_menu_item, null);
			
			// No events at all shows "(无记录)". Events with an empty preview show "(无补充信息)".
			if(TextUtils.isEmpty(CreateTime)){
				RoomAddress = "(无记录)";
			} else if(TextUtils.isEmpty(RoomAddress)) {
				RoomAddress = "(无补充信息)";
			}
			
			((TextView)mv.findViewById(R.id.ws_title)).setText(EventType);
			// Unreplied events are the total minus the replied ones. For example AllCount 5 and
			// OverCount 3 give "共5条2条未回复", while NoReply 0 gives only "共5条". With AllCount 0,
			// ws_time keeps its layout default.
			int NoReply = AllCount - OverCount;
			if (AllCount > 0) {
				String msg = "共" + AllCount + "条";
				if(NoReply > 0){
					msg += NoReply + "条未回复";
				}
				((TextView)mv.findViewById(R.id.ws_time)).setText(msg);
				((TextView)mv.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
			}
			((TextView)mv.findViewById(R.id.ws_left)).setText(RoomAddress);
			((TextView)mv.findViewById(R.id.ws_right)).setText(CreateTime);
			

			TextView is_new = (TextView)mv.findViewById(R.id.ws_new_flag);
			// The flag shows when any replied event of the type is still marked new; its text is
			// whatever the layout sets.
			if (IsNewCount >= 1){
				is_new.setVisibility(View.VISIBLE);
			}

			return mv;
		}
    }
    
	/**
	 * Both actions trigger the same full reload of the type summaries.
	 */
	public class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action=intent.getAction();
			
			if(action.equals("Get Event")){
				LoadEventInfo();
			} else if(action.equals("Upload Event")){
				LoadEventInfo();
			}
		}
	}

}
