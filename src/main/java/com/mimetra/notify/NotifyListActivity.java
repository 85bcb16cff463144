/*
 * Lists every notice in the Notify table, ordered by send time, and opens NotifyDetailActivity for
 * the tapped one. Rows are reloaded in onResume rather than onCreate, so read flags and replies
 * changed on the detail screen appear when the user comes back. notify_list holds the loaded rows
 * and is shared by the click listener and NotifyAdapter, which both index it by list position. An
 * empty result hides the list and shows a placeholder text instead.
 */
package com.mimetra.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.List;
import java.util.Map;

public class NotifyListActivity extends Activity {
	
	private ListView notifylist;
	private TextView empty_notifylist;
	/**
	 * Holds the rows as column-name-to-value maps. The list is replaced on each resume, and the
	 * adapter and click handler always read the current one.
	 */
	private List<Map<String,Object>> notify_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.notify_list);
        
    	initLoginTitle();    	
    	
    }
	
	protected void onResume()
    {
    	LoadNotifyInfo();	   
    	super.onResume();   	
    }
	
	
    private void initLoginTitle()
    {
    	MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
        MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
        ImageView logo = (ImageView) findViewById(R.id.title_logo);
        TextView title = (TextView) findViewById(R.id.title);
        TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
        
        
        leftBtn.setVisibility(View.VISIBLE);
        
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setTitle("返回");
          
        leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{	
				finish();
			}					 
        });
        
        rightBtn.setVisibility(View.INVISIBLE);
        
        
        title.setText("公告通知");
        
        title_info2.setVisibility(View.GONE);
        
    }
    
    
    /**
     * Queries first, then binds the views. ORDER BY SendTime has no DESC, so the earliest notice
     * comes first.
     */
    private void LoadNotifyInfo()
    {
    	DatabaseHelper db = new DatabaseHelper(getBaseContext());
    	notify_list = db.executeScalarTable("select * from Notify order by SendTime");
    	db.close();
    	
    	notifylist = (ListView)findViewById(R.id.notify_list);
    	empty_notifylist = (TextView)findViewById(R.id.empty_notifylist);
    	
    	notifylist.setOnItemClickListener(new ListView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position equals the index in notify_list because the adapter serves
				// rows in list order. The cast requires NotifyId to be stored as a String,
				// otherwise it throws ClassCastException, and the detail screen parses that string
				// back to int.
				String notifyid = (String) notify_list.get(position).get("NotifyId");
								
				Intent intent = new Intent();
				intent.putExtra("notifyid", notifyid);
				intent.setClass(NotifyListActivity.this, NotifyDetailActivity.class);						
				startActivity(intent);
			}
			
		});
    	
    	// With no rows the adapter is not set at all, and the placeholder TextView takes the
    	// list's place.
    	if(notify_list.size() == 0)
    	{
    		empty_notifylist.setVisibility(View.VISIBLE);
    		notifylist.setVisibility(View.GONE);
    	}
    	else
    	{    		
    		empty_notifylist.setVisibility(View.GONE);
    		notifylist.setVisibility(View.VISIBLE);
    		notifylist.setAdapter(new NotifyAdapter());
    	}
    }
    
    
    private class NotifyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return notify_list.size();
		}

		@Override
		public Object getItem(int position) {
			return notify_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, so the id passed to onItemClick is the
			// position, not NotifyId.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each column value is read with toString(), which throws NullPointerException if the
			// row lacks that key or holds null there.
			String sendtime = Utilities.getTimeInfo(notify_list.get(position).get("SendTime").toString());
			
			// A fresh row view is inflated on every call, and convertView is not reused.
			View v = LayoutInflater.from(NotifyListActivity.this).inflate(R.layout.notify_item, null);
			
			TextView notify_subject = (TextView)v.findViewById(R.id.notify_subject);
			notify_subject.setText(notify_list.get(position).get("Subject").toString());
			
			TextView notify_content = (TextView)v.findViewById(R.id.notify_content);
			notify_content.setText(notify_list.get(position).get("Content").toString());
			
			TextView notify_username = (TextView)v.findViewById(R.id.notify_username);
			notify_username.setText(notify_list.get(position).get("UserName").toString());
			
			TextView notify_sendtime = (TextView)v.findViewById(R.id.notify_sendtime);
			notify_sendtime.setText(sendtime);
			
			// IsNew is compared as text: "0" (unread) shows the new badge and any other value
			// hides it. Both branches set the visibility explicitly.
			if(notify_list.get(position).get("IsNew").toString().equals("0"))
			{
				ImageView is_new = (ImageView)v.findViewById(R.id.is_new);
				is_new.setVisibility(View.VISIBLE);
			}
			else
			{
				ImageView is_new = (ImageView)v.findViewById(R.id.is_new);
				is_new.setVisibility(View.GONE);
			}
			return v;
		}
    	
    }
    
}
