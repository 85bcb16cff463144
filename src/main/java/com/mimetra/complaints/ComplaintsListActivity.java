/*
 * Shows the complaints of one event type, read from the local Complaints table, and lets the user
 * open one or file a new one. The type ID and name arrive as intent extras. LoadEventInfo turns
 * the matching rows into display maps in event_list, which EventAdapter renders. The list reloads
 * on every resume, on the two broadcast actions while the screen is resumed, and when a create
 * form returns a positive result code. A tap passes the row's ComplaintsID to
 * ComplaintsDetailActivity, and the title bar's right button opens a create form chosen by type
 * ID.
 */
package com.mimetra.complaints;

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

public class ComplaintsListActivity extends Activity{

	/**
	 * Request code for the create forms; onActivityResult reloads only when this code comes back.
	 */
	private int CREATE_EVENT = 100;
	private int EventTypeID=0;
    private String  EventType="";
    private ListView eventlist;
    private TextView empty_eventlist;
    /**
     * One map per complaint, in the order EventAdapter shows them. It is replaced only when a
     * query returns rows, so after an empty result it keeps its old contents while the list is
     * hidden.
     */
    private List<Map<String, Object>> event_list;
    public MessageReceiver messageReceiver = new MessageReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.check_menu_list);
	
		
		Intent intent = getIntent();	
		// getExtras() returns null when the launching intent carries no extras, so both extras
		// must be set, as ComplaintsMainActivity does. A missing int reads as 0, which CreateEvent
		// routes to the shared form.
		EventTypeID = intent.getExtras().getInt("EventTypeID");
		EventType = intent.getExtras().getString("EventType");
	

        eventlist = (ListView) findViewById(R.id.check_list);
        empty_eventlist = (TextView) findViewById(R.id.check_empty);
        eventlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes event_list directly because the adapter serves event_list
				// in the same order. LoadEventInfo stored the ID as a String, so the cast holds.
				String ComplaintsID = (String) event_list.get(position).get("ComplaintsID");

				// 启动響應活動
				Intent intent = new Intent(getApplicationContext(),ComplaintsDetailActivity.class);
				intent.putExtra("ComplaintsID", ComplaintsID);

				startActivity(intent);				
			}
        });

        initLoginTitle();

	}

	/**
	 * Picks the create form by type ID and starts it for a result under CREATE_EVENT, passing the
	 * same two extras each time. IDs 10, 20 and 50 share one form, and 40, 30 and 60 each have
	 * their own. Any other value, such as 90, goes to ComplaintsAddEventActivity.
	 */
	private void CreateEvent() {
		//第一步，判斷事件類型
		
		if (EventTypeID == 10 || EventTypeID == 20 || EventTypeID == 50) {
	
			//公共设施,背街,社区突发事件
			Intent intent = new Intent(ComplaintsListActivity.this,ComplaintsAddCityActivity.class);
			intent.putExtra("EventTypeID", EventTypeID);
			intent.putExtra("EventType", EventType);
			startActivityForResult(intent,CREATE_EVENT);
		}
		else if (EventTypeID == 40) {

			//出租房
			Intent intent = new Intent(ComplaintsListActivity.this,ComplaintsAddRoomActivity.class);
			intent.putExtra("EventTypeID", EventTypeID);
			intent.putExtra("EventType", EventType);
			startActivityForResult(intent,CREATE_EVENT);
			
		}
		else if (EventTypeID == 30) {
			//新增孕妇
			Intent intent = new Intent(ComplaintsListActivity.this,ComplaintsAddPersonalActivity.class);
			intent.putExtra("EventTypeID", EventTypeID);
			intent.putExtra("EventType", EventType);
			startActivityForResult(intent,CREATE_EVENT);			
		}
		else if (EventTypeID == 60) {
			//邻里纠纷矛盾
			Intent intent = new Intent(ComplaintsListActivity.this,ComplaintsAddContradictionActivity.class);
			intent.putExtra("EventTypeID", EventTypeID);
			intent.putExtra("EventType", EventType);
			startActivityForResult(intent,CREATE_EVENT);		
		}
		else
		{
			//共用页
			Intent intent = new Intent(ComplaintsListActivity.this,ComplaintsAddEventActivity.class);
			intent.putExtra("EventTypeID", EventTypeID);
			intent.putExtra("EventType", EventType);
			startActivityForResult(intent,CREATE_EVENT);	
		}
	}

	@Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the receiver only hears broadcasts while
        // the screen is resumed. The two calls must stay paired, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Get Complaints");
        filter.addAction("Upload Complaints info");
		registerReceiver(messageReceiver, filter);	
		

		// Reloading on every resume also picks up changes made while the screen was paused and the
		// receiver was not listening.
		LoadEventInfo();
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
			// Both actions trigger the same full reload from the database.
			if (action.equals("Get Complaints")) {
				LoadEventInfo();
			}
			else	if (action.equals("Upload Complaints info")) {
				LoadEventInfo();
			}
		}
	 }
   /**
    * Sets up the shared title bar: the left button closes the screen, the right button starts
    * CreateEvent, and the title shows the type name. It must run after EventType is read from the
    * intent.
    */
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

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("上报");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	CreateEvent();
			}
		});
		title_info.setText(EventType);	
		title_info2.setVisibility(View.GONE);

	}
	   /**
	    * Rebuilds event_list from every complaint of this type with ComplaintsID above 0. New rows
	    * come first (IsNew desc), and within each group the newest AcceptDate comes first. Each
	    * row gets ws_title, ws_left, ws_right and ws_time strings for the adapter, plus flag
	    * fields that the adapter parses as integers. How the title and left text are built depends
	    * on the type ID.
	    */
	   private void LoadEventInfo () {
			//读取本地离线数据
		    String sql;
			sql = "select * from Complaints where ComplaintsID>0 and EventTypeID=" + EventTypeID + 
					" order by IsNew desc,AcceptDate desc";			
			DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());
			List<Map<String, Object>> query_list = dbHelper.executeScalarTable(sql);
			dbHelper.close();
			if (query_list.size() > 0) {	
				event_list = new ArrayList<Map<String, Object>>();
					
				for(int i=0;i<query_list.size();i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("ComplaintsID", query_list.get(i).get("ComplaintsID").toString());
					map.put("IsComplete",query_list.get(i).get("IsComplete").toString());
					map.put("IsNew",query_list.get(i).get("IsNew").toString());
					map.put("IsReply",query_list.get(i).get("IsReply").toString());
					
					// For type 40 with a RoomID above 0, the title is the building name followed
					// by the room address. The left text becomes "原户主:" plus the first resident by
					// PersonalNo, if one exists. With RoomID 0, the title stays the row's
					// RequSubject and the left text stays the placeholder.
					if (EventTypeID == 40) {
						//出租房
						String ws_left = "(无住户信息)";
						int RoomID = Integer.parseInt(query_list.get(i).get("RoomID").toString());
						String ws_title = query_list.get(i).get("RequSubject").toString();
						
				         if (RoomID > 0) {
					      	ws_title = dbHelper.executeScalarString("Select RoomAddress from GridRoom where RoomID=" + RoomID);		
					      	String BuildingID = dbHelper.executeScalarString("Select BuildingID from GridRoom where RoomID=" + RoomID);		
					      	String BuildingName = dbHelper.executeScalarString("Select BuildingName from GridBuilding where BuildingID=" + 
									                                 BuildingID);	

					      	//原户主成员
			      			String ownerName =dbHelper.executeScalarString("select PersonalName from GridPersonal where RoomID=" + 
			                          RoomID + " order by PersonalNo limit 1");
			      			ws_title = BuildingName + ws_title;
			      			if(!TextUtils.isEmpty(ownerName)){
			      				ws_left = "原户主:" +  ownerName;
			      			}
				         }
						map.put("ws_title", ws_title);
						map.put("ws_left", ws_left);	
						
					} else if (EventTypeID == 30 || EventTypeID == 60) {
						//人员
						int PersonalID = 0;
						// An empty PersonalID column counts as 0, which keeps the placeholder
						// title.
						if (query_list.get(i).get("PersonalID").toString().length() > 0) {
							PersonalID = Integer.parseInt(query_list.get(i).get("PersonalID").toString());
						}
						
						String ws_title = "(无人员信息)";

						if (PersonalID > 0) {
							ws_title = dbHelper.executeScalarString("select PersonalName from GridPersonal where PersonalID=" + PersonalID);
						}
						map.put("ws_title", ws_title);						

			      	  //地址(楼栋+户)
					      String RoomID=dbHelper.executeScalarString("select RoomID from GridPersonal where PersonalID="+PersonalID);
					      String RoomAddress=dbHelper.executeScalarString("select RoomAddress from GridRoom where RoomID="+RoomID);
					      int BuildingID=dbHelper.executeScalarInt("select BuildingID from GridRoom where RoomID="+RoomID);
					      String BuildingAddress=dbHelper.executeScalarString("select BuildingAddress from GridBuilding where BuildingID="+BuildingID);
	 		      	   	  String ws_left=BuildingAddress+RoomAddress;
		      		      map.put("ws_left", ws_left);	
					      				
					} else {
						// Other types show the stored subject and requesting user as they are.
						map.put("ws_title", query_list.get(i).get("RequSubject").toString());
						map.put("ws_left", query_list.get(i).get("RequUser").toString());		
					}
					
					map.put("ws_time",Utilities.getTimeInfo(query_list.get(i).get("AcceptDate").toString()));
					map.put("ws_right", query_list.get(i).get("Status").toString());
					map.put("IsUpload",query_list.get(i).get("IsUpload").toString());
					// Replaces the IsNew string set earlier with the raw column value. The adapter
					// reads it through toString, so either form parses.
					map.put("IsNew", query_list.get(i).get("IsNew"));
					event_list.add(map);					
				}
							
				empty_eventlist.setVisibility(View.GONE);
				eventlist.setVisibility(View.VISIBLE);
				// A new adapter is set on each load, so the list redraws from the rebuilt
				// event_list.
				eventlist.setAdapter(new EventAdapter());

				
			} else {
				eventlist.setVisibility(View.GONE);
				empty_eventlist.setVisibility(View.VISIBLE);
			}		
	    	
	    }
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	
	        // RESULT_OK (-1) and RESULT_CANCELED (0) do not trigger this reload; only a positive
	        // code set by the create form does. onResume still reloads when this screen comes
	        // back.
	        if (requestCode == CREATE_EVENT && resultCode > 0) {       	


				LoadEventInfo();
	        }	
	    }	   
		private class EventAdapter extends BaseAdapter {
			   public int getCount() {
			    return event_list.size();
			   }
			   
			   public Object getItem(int position) {
			    return event_list.get(position);
			   }
			   
			   public long getItemId(int position) {
			    return position;
			   }
			   /**
			    * Inflates a fresh row on each call without reusing convertView. IsNew, IsUpload
			    * and IsReply go through Integer.parseInt, so those columns must hold integer text.
			    */
			   public View getView(int position, View convertView, ViewGroup parent) {	   
				   int IsNew = Integer.parseInt(event_list.get(position).get("IsNew").toString());

				   	int IsUpload = Integer.parseInt(event_list.get(position).get("IsUpload").toString());
				   	int IsReply = Integer.parseInt(event_list.get(position).get("IsReply").toString());
			   		View view = LayoutInflater.from(ComplaintsListActivity.this).inflate(R.layout.check_menu_item,null);
			   		
			   	   ((TextView) view.findViewById(R.id.ws_title)).setText(event_list.get(position).get("ws_title").toString());
			   	   ((TextView) view.findViewById(R.id.ws_left)).setText(event_list.get(position).get("ws_left").toString());			   	   
			   	   ((TextView) view.findViewById(R.id.ws_right)).setText(event_list.get(position).get("ws_right").toString());
			   	   ((TextView) view.findViewById(R.id.ws_time)).setText(event_list.get(position).get("ws_time").toString());
			   	   ((TextView) view.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
			   	   
			   	   TextView is_new = ((TextView) view.findViewById(R.id.ws_new_flag));
			   	   // The flag shows "new" when IsNew is 1. Otherwise it shows "上传" when IsUpload
			   	   // is 0 or more, or when IsReply is 1 to 9. For example, IsNew 0, IsUpload -1,
			   	   // IsReply 5 shows "上传", while IsNew 0, IsUpload -1, IsReply 0 leaves the flag
			   	   // as the layout sets it.
			   	   if (IsNew == 1) {
			   		   
			   		   is_new.setVisibility(View.VISIBLE);
			   		   is_new.setText("new");	   		   
			   	   } else {
			               if (IsUpload >= 0 || (IsReply > 0 && IsReply < 10)) {
			            	   
			            	   is_new.setVisibility(View.VISIBLE);
				               is_new.setText("上传");   
			               }
			   	   }
				   return view;		
			   }
		}

}
