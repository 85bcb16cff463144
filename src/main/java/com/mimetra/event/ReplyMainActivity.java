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

public class ReplyMainActivity extends Activity {

	private List<Map<String, Object>> event_list;
	private TextView empty_eventlist;
	private ListView eventlist;
	public MessageReceiver messageReceiver = new MessageReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_list);
		
		eventlist = (ListView) findViewById(R.id.event_list);
		empty_eventlist = (TextView) findViewById(R.id.empty_eventlist);

		eventlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				String EventID = (String)(event_list.get(position).get("EventID"));
				
				Intent intent = new Intent(getApplicationContext(), EventDetailActivity.class);
				intent.putExtra("EventID", EventID);
				ReplyMainActivity.this.startActivity(intent);
			}
		});

		this.initLoginTitle();
	}

	@Override
    protected void onResume()
    {
    	super.onResume();
    	
    	IntentFilter filter = new IntentFilter();
        filter.addAction("Get Event");
        filter.addAction("Get EventCheck"); 
        filter.addAction("Upload Event");
        registerReceiver(messageReceiver, filter);
        
        LoadEventInfo();
    }
	
	@Override
    protected void onPause()
    { 	    
        super.onPause();
        unregisterReceiver(messageReceiver);
    }	
	
	 private void initLoginTitle() {
		   
	        final MMImageButton leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
	        final MMImageButton rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
	        final ImageView title_logo = (ImageView)findViewById(R.id.title_logo);
	        final TextView title_info = (TextView)findViewById(R.id.title);
	        final TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
	        
	        leftBtn.setVisibility(View.VISIBLE);
	        leftBtn.setTitle("返回");
	        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
	        leftBtn.setOnClickListener(new View.OnClickListener() {            
	        	@Override
	            public void onClick(View v) {	
	        		ReplyMainActivity.this.finish();
	        	}
	        });
	        
	        rightBtn.setVisibility(View.INVISIBLE);
	        title_info.setText("事件落实");
	        title_info2.setVisibility(View.GONE);
	    }
	
	 private void LoadEventInfo() {
			
			DatabaseHelper db = new DatabaseHelper(getBaseContext());
			List<Map<String, Object>> list = db.executeScalarTable("select * from Event where EventPropertyID=2 order by IsNew desc,CreateTime desc");
			db.close();
		
			if (list.size() > 0) {
				event_list = new ArrayList<Map<String, Object>>();
				
				for (int i=0;i<list.size();i++)
				{
					DatabaseHelper db2=new DatabaseHelper(getBaseContext());
					String EventType = db2.executeScalarString("select CodeName from SysCode where CodeNo = '"+list.get(i).get("EventTypeID")+"' and CodeFlag = 'GridEvent_EventTypeID'");
					db2.close();
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("EventID",list.get(i).get("EventID"));
					map.put("EventName",list.get(i).get("EventName"));
					map.put("EventType",EventType);
					map.put("EventUpload",list.get(i).get("EventUpload"));
					map.put("CheckInfo",list.get(i).get("CheckInfo"));
					
					map.put("CreateTime",Utilities.getTimeInfo((String)list.get(i).get("CreateTime")));
					map.put("IsNew",list.get(i).get("IsNew"));
					
					event_list.add(map);
				}
				//创建事件列表适配器
				empty_eventlist.setVisibility(View.GONE);
				eventlist.setVisibility(View.VISIBLE);
				eventlist.setAdapter(new EventAdapter());
			} else {
				//信息置空
				eventlist.setVisibility(View.GONE);
				empty_eventlist.setVisibility(View.VISIBLE);
			}
		}
	 
	 private class EventAdapter extends BaseAdapter{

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
			String EventType = event_list.get(position).get("EventType").toString();
			
			String CheckInfo = event_list.get(position).get("CheckInfo").toString();
			
			if(TextUtils.isEmpty(EventName))
				EventName = "(无说明)";
			
			int IsNew = Integer.parseInt(event_list.get(position).get("IsNew").toString());
			int EventUpload = Integer.parseInt(event_list.get(position).get("EventUpload").toString());

			View view=LayoutInflater.from(ReplyMainActivity.this).inflate(R.layout.check_menu_item, null);
			TextView event_title=(TextView)view.findViewById(R.id.ws_title);
			event_title.setText(EventType);				
			((TextView)view.findViewById(R.id.ws_time)).setText(CreateTime);
			((TextView)view.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
			TextView event_info=(TextView)view.findViewById(R.id.ws_left);
			event_info.setText(EventName);
			
			if(!TextUtils.isEmpty(CheckInfo))
			{
				((TextView)view.findViewById(R.id.ws_right)).setText("已回复");
			}
			
			
			//new标记
			TextView is_new=(TextView)view.findViewById(R.id.ws_new_flag);
			if(IsNew==1)
			{
				is_new.setVisibility(View.VISIBLE);
				is_new.setText("new");
			}
			else if(EventUpload>=0)//上传标记
			{
				is_new.setVisibility(View.VISIBLE);
				is_new.setText("上传");
			}
			return view;
		}
		 
	 }
	 
	 /*
	     * 消息接收
	     */
	    public class MessageReceiver extends BroadcastReceiver {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	//接收消息                    
	        	String action = intent.getAction();
	        	if(action.equals("Get Event")){
	        		LoadEventInfo();
	        		
	        	}
	        	else if(action.equals("Get EventCheck")){
	        		LoadEventInfo();
	        		
	        	}//接收到Upload Event
	        	else if(action.equals("Upload Event")){
	        		LoadEventInfo();
	        	}
	        		
	        }
	    }
}
