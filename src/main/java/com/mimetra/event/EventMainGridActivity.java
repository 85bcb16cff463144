package com.mimetra.event;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

public class EventMainGridActivity extends Activity {
	
	private GridView grid;
	
	private String[] griditem_name = { "信息上报","信息落实"};

	private int[] griditem_img = { R.drawable.event_commit,R.drawable.event_check};
	
	private int[] isnew = new int[2];
    
    public MessageReceiver messageReceiver = new MessageReceiver();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_grid);
		initLoginTitle();
        LoadData();
	}
	
    private void initLoginTitle() {
        final MMImageButton leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
        final MMImageButton rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
        final ImageView view1 = (ImageView)findViewById(R.id.title_logo);
        final TextView title_info = (TextView)findViewById(R.id.title);
        final TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
        
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setTitle("返回");
        leftBtn.setOnClickListener(new View.OnClickListener() {            
        	@Override
            public void onClick(View v) {	
        		EventMainGridActivity.this.finish();
        	}
        });
        rightBtn.setVisibility(View.INVISIBLE);
        title_info.setText("信息比对");
        title_info2.setVisibility(View.GONE);
    }
	
	private void LoadData()
	{
		//获取上报信息未读总数
        DatabaseHelper db = new DatabaseHelper(this);
        isnew[0] = db.executeScalarInt("select count(1) from Event where EventPropertyID=1 and IsNew=1");
        isnew[1] = db.executeScalarInt("select count(1) from Event where EventPropertyID=2 and IsNew=1");
        db.close();
        
        //初始化主页面Grid
		grid = (GridView) findViewById(R.id.main_gridview);
		EventGridAdapter gridadapter = new EventGridAdapter();
		grid.setAdapter(gridadapter);

		// 添加事件监听
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
				Intent intent = new Intent();
				switch(position)
				{	
				   case 0:
					intent.setClass(EventMainGridActivity.this, EventMainActivity.class);
					break;
				   case 1:
					intent.setClass(EventMainGridActivity.this, ReplyMainActivity.class);
					break;
				}
				startActivity(intent);
			}
		});
	}
	
	private  class EventGridAdapter extends BaseAdapter {

		public int getCount() {
			return griditem_name.length;
		}

		public Object getItem(int position) {
			return griditem_name[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view=LayoutInflater.from(EventMainGridActivity.this).inflate(R.layout.main_griditem, null);
			TextView gridname=(TextView)view.findViewById(R.id.main_griditem_name);
			gridname.setText(griditem_name[position]);
			Bitmap bitmap=BitmapFactory.decodeResource(getResources(), griditem_img[position]);
			ImageView img= (ImageView)view.findViewById(R.id.main_item_image);
			img.setImageBitmap(bitmap);
			
			if(isnew[position]>0){
				((TextView)view.findViewById(R.id.main_item_tipcnt)).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.main_item_tipcnt)).setText(String.valueOf(isnew[position]));
			}else
				((TextView)view.findViewById(R.id.main_item_tipcnt)).setVisibility(View.GONE);
			return view;
		}
	}
	
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
        IntentFilter filter = new IntentFilter();
        filter.addAction("Get EventCheck");
        filter.addAction("Get Event");  
        registerReceiver(messageReceiver, filter);
        LoadData();
    }
    
    @Override
    protected void onPause()
    { 	    
        super.onPause();
        unregisterReceiver(messageReceiver);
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
        		LoadData();
        	}
        	if(action.equals("Get EventCheck")){
        		LoadData();
        	}
        }
    }
}
