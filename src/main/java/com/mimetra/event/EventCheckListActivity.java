/*
 * Shows the locally stored events whose EventPropertyID is 2, with rows of IsNew 1 first, and
 * opens EventDetailActivity for the tapped row. LoadEventTable queries the Event table and adds
 * each row's property name from SysCode and a formatted time. LoadEventInfo rebuilds that list
 * only on first use or when baseinfo.NewEventCheck is positive, then binds it through
 * EventAdapter. The list is refreshed in onResume and when a "Get EventCheck" broadcast arrives,
 * and the receiver is only registered between onResume and onPause.
 */
package com.mimetra.event;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCheckListActivity extends Activity{
	
	private MMImageButton rightBtn;
	private MMImageButton leftBtn;
	private TextView title;
	private ListView event_checklist;
	private TextView empty_checklist;
	private TextView title_info2;
	private List<Map<String, Object>> event_list;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
	 * activity is in the foreground.
	 */
	public  MessageReceiver messageReceiver = new MessageReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_check_list);
		
		initLoginTitle();
		// onResume runs LoadEventInfo again right after this, but that second call skips the
		// database query because event_list is already set, unless NewEventCheck was raised in
		// between.
		LoadEventInfo();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter i = new IntentFilter();
		// The sender must use exactly this action string for the refresh to happen.
		i.addAction("Get EventCheck");
		EventCheckListActivity.this.registerReceiver(messageReceiver, i);
		
		LoadEventInfo();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the register call in onResume, because Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		unregisterReceiver(messageReceiver);
	}
	
	private void initLoginTitle(){
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		title = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE);
    	title.setText("事件落实");
    	rightBtn.setVisibility(View.INVISIBLE);
    	leftBtn.setVisibility(View.VISIBLE);
    	leftBtn.setTitle("返回");
    	leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
    	leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
	}
	
	private void LoadEventInfo(){
		// The counter is reset before the reload, so NewEventCheck = 3 causes one query and the
		// next call reuses the cached list.
		if(event_list == null || baseinfo.NewEventCheck>0){
			baseinfo.NewEventCheck = 0;
			LoadEventTable();	
		}
		event_checklist = (ListView)findViewById(R.id.event_checklist);
		empty_checklist = (TextView)findViewById(R.id.empty_checklist);
		
		// The empty-state text is only hidden when at least one row was loaded.
		if(event_list != null && event_list.size() != 0){
			empty_checklist.setVisibility(View.GONE);
		}
		
		// A new adapter is attached on every call, so the ListView rereads event_list after a
		// reload.
		event_checklist.setAdapter(new EventAdapter());
		
		event_checklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes event_list directly, which matches the adapter's order, and
				// EventDetailActivity parses this EventID string back to an int.
				String EventIDStr = (String) event_list.get(position).get("EventID");	
				   
				Intent i = new Intent(getApplicationContext(),
						 EventDetailActivity.class);
				i.putExtra("EventID", EventIDStr);
				startActivity(i);
			}
		});

	}
	
	private void LoadEventTable(){
		DatabaseHelper dal = new DatabaseHelper(getBaseContext());
	    // Ordering by IsNew descending puts unread events at the top of the list.
	    String sqlstr = "select * from Event where EventPropertyID=2 order by IsNew desc";
		
	    List<Map<String, Object>> mlist=dal.executeScalarTable(sqlstr);
	    dal.close();
	    event_list = new ArrayList<Map<String, Object>>();
	    	
		if(mlist.size()>0 )
		{
				for (int i = 0; i < mlist.size(); i++) {
				
			    DatabaseHelper codedal = new DatabaseHelper(getBaseContext());
				// Looks up the name for the row's EventPropertyID within the
				// GridEvent_EventPropertyID code group, opening a separate helper for each row.
				String EventProperty=codedal.executeScalarString("select CodeName from SysCode where CodeNo = '"+mlist.get(i).get("EventPropertyID")+"' and CodeFlag = 'GridEvent_EventPropertyID'");
				codedal.close();
				
				 // EventAdapter.getView calls toString on these values, so each key read there
				 // must hold a non-null value.
				 Map<String, Object> map = new HashMap<String, Object>();
				 map.put("EventID", mlist.get(i).get("EventID"));
				 map.put("EventName", mlist.get(i).get("EventName"));
				 map.put("EventProperty", EventProperty); 
				 map.put("CreateTime", Utilities.getTimeInfo((String) mlist.get(i).get("CreateTime")));
				 map.put("IsNew", mlist.get(i).get("IsNew"));
				 map.put("EventUpload", mlist.get(i).get("EventUpload"));
				 event_list.add(map);
		       }
	    }
		
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("Get EventCheck")){	
				// The reload is only attempted after the first load, and it still queries only if
				// NewEventCheck is positive.
				if (EventCheckListActivity.this.event_list != null){
					LoadEventInfo();		
				}
			}
		}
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
			
			String EventName = event_list.get(position).get("EventName").toString();
			String CreateTime = event_list.get(position).get("CreateTime").toString().trim();
			String EventType = event_list.get(position).get("EventProperty").toString();
			// IsNew and EventUpload are parsed as ints, so a non-numeric stored value throws
			// NumberFormatException while the row is drawn.
			int IsNew = Integer.parseInt(event_list.get(position).get("IsNew").toString());
			int EventUpload = Integer.parseInt(event_list.get(position).get("EventUpload").toString());
			
			// A fresh row view is inflated on every call and convertView is not reused.
			View view = LayoutInflater.from(EventCheckListActivity.this).inflate(R.layout.event_item, null);
			
			TextView eventname = (TextView) view.findViewById(R.id.eventname);
			// The eventname view shows the property name and the eventtype view shows the event
			// name.
			eventname.setText(EventType);
			TextView createtime = (TextView) view.findViewById(R.id.createtime);
			createtime.setText(CreateTime);
			TextView eventtype = (TextView) view.findViewById(R.id.eventtype);
			eventtype.setText(EventName);
			TextView is_new = (TextView)view.findViewById(R.id.event_is_new);
			
			// IsNew takes precedence: with IsNew 1 and EventUpload 0 the badge reads "new", and a
			// row with neither flag keeps the badge's layout visibility.
			if (IsNew==1){
				is_new.setVisibility(View.VISIBLE);
				is_new.setText("new");
			} else if(EventUpload==0){
				is_new.setVisibility(View.VISIBLE);
				is_new.setText("上传");
			}
				
			return view;
		}
	}
	
}
