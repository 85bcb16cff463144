/*
 * Lists every event type with its complaint count and latest complaint, read from the local
 * Complaints table, and opens ComplaintsListActivity for the tapped type. EventTypeIDs and
 * EventTypes are parallel arrays indexed by list position, so their order and length must match.
 * LoadComplaintsInfo builds one summary map per type into complaints_list and sets a new
 * EventAdapter. It runs on every resume and on the two broadcast actions while the screen is
 * resumed.
 */
package com.mimetra.complaints;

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
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplaintsMainActivity  extends Activity{
	private ListView complaints_gridlist;	
    private String[] EventTypes = new String[] {"公共设施损坏", "背街小巷不洁", "新增孕妇","居民房屋出租", 
    		 "社区突发事件", "邻里纠纷矛盾","其他"};
    /**
     * Same order as EventTypes: index 3, for example, pairs ID 40 with "居民房屋出租".
     */
    private int[] EventTypeIDs = new int[] {10,20,30,40,50,60,90};
    private List<Map<String, Object>> complaints_list;
    public MessageReceiver messageReceiver = new MessageReceiver();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.interview);
		
        initLoginTitle();
        
        complaints_gridlist = (ListView) findViewById(R.id.interview_list);
        complaints_gridlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps into both arrays because complaints_list is built in array
				// order, one entry per type, and the adapter shows it in that order.
				int EventTypeID = EventTypeIDs[position];
				String EventType = EventTypes[position];
				
				// 启动響應活動
				Intent intent = new Intent(getApplicationContext(),ComplaintsListActivity.class);
				intent.putExtra("EventTypeID", EventTypeID);
				intent.putExtra("EventType", EventType);
				startActivity(intent);				
			}
        });

        EventTypeIDs = new int[] {10,20,30,40,50,60,90};
        EventTypes = new String[] {"公共设施损坏", "背街小巷不洁", "新增孕妇","居民房屋出租", 
       		 "社区突发事件", "邻里纠纷矛盾","其他"};      

	}	

	@Override
    protected void onResume() {
        super.onResume();

        // Paired with unregistering in onPause, so broadcasts are only handled while the screen is
        // resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Get Complaints");
        filter.addAction("Upload Complaints info");
		registerReceiver(messageReceiver, filter);	
		

		LoadComplaintsInfo();
    }
    @Override
    protected void onPause() {
        super.onPause();
    	unregisterReceiver(messageReceiver);
    }   
    public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Get Complaints")) {
				LoadComplaintsInfo();
			}
			// Two separate checks, but an action can equal only one of the two strings, so at most
			// one reload runs per broadcast.
			if (action.equals("Upload Complaints info")) {
				LoadComplaintsInfo();
			}
		}
	 }
   private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("返回");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// INVISIBLE hides the right button but keeps its space in the layout.
		rightBtn.setVisibility(View.INVISIBLE);

		title_info.setText("事件上报");
		title_info2.setVisibility(View.GONE);

	}     	   
   	/**
   	 * Rebuilds complaints_list from scratch with one entry per type, even for types with no
   	 * complaints, so the list always has EventTypeIDs.length rows. One DatabaseHelper serves every
   	 * query and is closed after the loop.
   	 */
   	private void LoadComplaintsInfo() {
   		complaints_list = new ArrayList<Map<String, Object>>();
	    String sql;
		DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());  
		for (int i=0;i<EventTypeIDs.length;i++) {
			int EventTypeID = EventTypeIDs[i];
			String EventType = EventTypes[i];
			
			sql = "select count(1) from Complaints where ComplaintsID>0 and EventTypeID=" + EventTypeID;
			int AllCount = dbHelper.executeScalarInt(sql);	

	   		Map<String, Object> map = new HashMap<String, Object>();
   			map.put("EventTypeID", EventTypeID);
	   		map.put("EventType", EventType);
	   		map.put("AllCount", AllCount);
	   		
			// The result is read by index, so indices 0 to 5 follow this column order. Changing
			// the select list means changing the reads below.
			sql = "select ComplaintsID,RequSubject,AcceptDate,RequUser,Status,IsComplete from Complaints where" +
			      " ComplaintsID>0 and EventTypeID=" + EventTypeID + " order by IsNew desc,AcceptDate desc limit 1";
			List<String> eventinfo = dbHelper.executeScalarArray(sql);	
   			String ComplaintsID = "0";
   			String RequSubject = "";
   			String AcceptDate = "";
   			String RequUser = "";
   			String Status = "";
   			String IsComplete = "";
   			int IsNewCount = 0;
   			// When a type has no rows, the defaults stay: ComplaintsID "0", empty strings and an
   			// IsNewCount of 0. The new-count query is skipped.
   			if (eventinfo.size() > 0) {
   				// Counts every new complaint of the type, not just the one row fetched above.
   				sql = "select count(1) from Complaints where EventTypeID=" + EventTypeID +" and IsNew=1 and ComplaintsID>0";
   				IsNewCount = dbHelper.executeScalarInt(sql);

                ComplaintsID =eventinfo.get(0);
                RequSubject = eventinfo.get(1);
                AcceptDate =Utilities.getTimeInfo(eventinfo.get(2));
                RequUser = eventinfo.get(3);
                Status = eventinfo.get(4);	
                IsComplete = eventinfo.get(5);
   			}
   			

	   		// IsNewCount is stored as a String and AllCount as an Integer; the adapter parses both
	   		// through toString.
	   		map.put("IsNewCount", String.valueOf(IsNewCount));
	   		map.put("ComplaintsID", ComplaintsID);
	   		map.put("RequSubject", RequSubject);
	   		map.put("AcceptDate", AcceptDate);
	   		map.put("RequUser", RequUser);
	   		map.put("Status", Status);
	   		map.put("IsComplete", IsComplete);
	   		complaints_list.add(map); 

		}
		dbHelper.close();
		  complaints_gridlist.setAdapter(new EventAdapter());	   
   	}
	private class EventAdapter extends BaseAdapter {
		   public int getCount() {
		    return complaints_list.size();
		   }
		   
		   public Object getItem(int position) {
		    return complaints_list.get(position);
		   }
		   
		   public long getItemId(int position) {
		    return position;
		   }
		   /**
		    * Inflates a new row on each call. The left text is the latest subject and the right
		    * text is its formatted accept date.
		    */
		   public View getView(int position, View convertView, ViewGroup parent) {

			   int IsNewCount = Integer.parseInt(complaints_list.get(position).get("IsNewCount").toString());
			   int AllCount = Integer.parseInt(complaints_list.get(position).get("AllCount").toString());
		   		View view = LayoutInflater.from(ComplaintsMainActivity.this).inflate(R.layout.check_menu_item,null);
		   	   ((TextView) view.findViewById(R.id.ws_title)).setText(complaints_list.get(position).get("EventType").toString());
		   	   // Shows "共N条" only for types with at least one complaint; AllCount 3, for example,
		   	   // gives "共3条". At 0 the time view stays as the layout sets it.
		   	   if (AllCount > 0) {
		   		   ((TextView) view.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
		   		   ((TextView) view.findViewById(R.id.ws_time)).setText("共" + AllCount + "条");
		   	   }		   	   		   	   
		   	   ((TextView) view.findViewById(R.id.ws_left)).setText(complaints_list.get(position).get("RequSubject").toString());
		   	   ((TextView) view.findViewById(R.id.ws_right)).setText(complaints_list.get(position).get("AcceptDate").toString());  
		   	   // The flag is only made visible, keeping the layout's text, when at least one
		   	   // complaint of the type has IsNew 1.
		   	   if (IsNewCount >= 1) {
		   		   ((TextView) view.findViewById(R.id.ws_new_flag)).setVisibility(View.VISIBLE);	   		   
		   	   }
			   return view;		
		   }
	}

}
