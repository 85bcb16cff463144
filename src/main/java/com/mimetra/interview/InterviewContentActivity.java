/*
 * Lists the recorded visits for one room in InterViewDate order, under a title made from the
 * building and room address. The room id arrives as the "RoomID" string extra. LoadData parses it,
 * looks up the addresses and rows through DatabaseHelper, and keeps the rows in interview_list,
 * which both the adapter and the item click listener read. Tapping a row opens
 * InterviewDetailActivity with that row's InterViewID.
 */
package com.mimetra.interview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class InterviewContentActivity extends Activity
{
	private String RoomID = "";
	/**
	 * One map per InterView row, keyed by column name. List positions match the rows shown in the
	 * ListView.
	 */
	private  List<Map<String,Object>> interview_list;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.check_worksection);        
        Bundle extras = getIntent().getExtras();
        // This expects the starting intent to carry RoomID as a string extra.
        RoomID = extras.getString("RoomID");
        initLoginTitle();
        LoadData();
    }
	private void initLoginTitle()
	{					
		MMImageButton leftBtn =  (MMImageButton)findViewById(R.id.title_btn4);	
		MMImageButton rightBtn =  (MMImageButton)findViewById(R.id.title_btn1);					
		ImageView view1=(ImageView)findViewById(R.id.title_logo);
		TextView title_info =  (TextView)findViewById(R.id.title);
		TextView title_info2 =  (TextView)findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);	
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);	
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				InterviewContentActivity.this.finish();
			}
		});		
		
		rightBtn.setVisibility(View.INVISIBLE);		
	
		title_info.setText("历史记录");
		title_info2.setVisibility(View.GONE);
	}
    public void LoadData()
    {
    	// Parsing to long means only a number is joined into the SQL below; a value that is not a
    	// number throws NumberFormatException here.
    	long roomId = Long.parseLong(RoomID.trim());
    	DatabaseHelper db=new DatabaseHelper(this);
    	String RoomAddress=db.executeScalarString("select RoomAddress from GridRoom where RoomID="+roomId);
    	// The room's BuildingID is the link used to fetch the building address in the next query.
    	int BuildingID=db.executeScalarInt("select BuildingID from GridRoom where RoomID="+roomId);
    	String BuildingAddress=db.executeScalarString("select BuildingAddress from GridBuilding where BuildingID="+BuildingID);
    	// The two addresses are joined with no separator: building "B2" and room "301" give
    	// "B2301".
    	String ws_title=BuildingAddress+RoomAddress;
    	((TextView) findViewById(R.id.title)).setText(ws_title);
    	String sql="select * from InterView where RoomID="+roomId+" order by InterViewDate";
    	interview_list =db.executeScalarTable(sql);
    	db.close();
    	// With no rows, no adapter or click listener is attached and the empty-conversation text
    	// stays visible.
    	if(interview_list.size()>0)
    	{
    		ListView interviewlist=(ListView)findViewById(R.id.check_worksection_lv);	
    		interviewlist.setAdapter(new WorksectionAdapter());
    		interviewlist.setOnItemClickListener(new OnItemClickListener()
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int index,long id)
    			{ 
    				// The tapped index is used directly as the list position, which holds because
    				// the adapter serves interview_list in the same order.
    				String InterViewID=interview_list.get(index).get("InterViewID").toString();
    				Intent intent = new Intent(getApplicationContext(), InterviewDetailActivity.class);
					intent.putExtra("InterViewID",InterViewID );
	        		startActivity(intent);
    			}
    		});
    		((TextView) findViewById(R.id.empty_conversation_tv)).setVisibility(View.GONE);
    	}
    }
    /**
     * Adapter over interview_list. Each row shows the content, the visit and next-visit times, a
     * text badge and a coloured flag.
     */
    private class WorksectionAdapter extends BaseAdapter {
    	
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
			// The item id is just the position; the click handler looks rows up by index instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String IsNormal=interview_list.get(position).get("IsNormal").toString();
			String IsUpload=interview_list.get(position).get("IsUpload").toString();
			String InterViewDate =Utilities.getTimeInfo(interview_list.get(position).get("InterViewDate").toString());
			String NextInterViewDate =Utilities.getTimeInfo(interview_list.get(position).get("NextInterViewDate").toString());
			String IsRead=interview_list.get(position).get("IsRead").toString();            
            View view= LayoutInflater.from(InterviewContentActivity.this).inflate(
            		R.layout.check_worksection_item, null);
			((TextView) view.findViewById(R.id.ws_title)).setText(interview_list.get(position).get("InterViewContent").toString());
			((TextView) view.findViewById(R.id.ws_left)).setText(InterViewDate);
			((TextView) view.findViewById(R.id.ws_right)).setText(NextInterViewDate);
			// Both checks write the same badge. When IsUpload and IsRead are both "0", the read
			// check runs second, so "new" replaces the upload text.
			if(IsUpload.equals("0"))
			{
				((TextView) view.findViewById(R.id.ws_new_flag)).setVisibility(View.VISIBLE);	
				((TextView) view.findViewById(R.id.ws_new_flag)).setText("上传");	
			}
			if(IsRead.equals("0"))
			{
				((TextView) view.findViewById(R.id.ws_new_flag)).setVisibility(View.VISIBLE);	
				((TextView) view.findViewById(R.id.ws_new_flag)).setText("new");	
			}            
			
            Bitmap bitmap=null;
            // The flag colour follows IsNormal: "0" is blue, "1" is red, and any other value is
            // yellow.
            if(IsNormal.equals("0"))
            {
           	      bitmap = BitmapFactory.decodeResource(InterviewContentActivity.this.getResources(), R.drawable.fleg_blue);
     	    }
     	    else if(IsNormal.equals("1"))
     	    {
     	   	     bitmap = BitmapFactory.decodeResource(InterviewContentActivity.this.getResources(), R.drawable.fleg_red);
     		}
     		else
     		{
     		   	  bitmap = BitmapFactory.decodeResource(InterviewContentActivity.this.getResources(), R.drawable.fleg_yellow);
     		}
     		((ImageView) view.findViewById(R.id.ws_work_over_fleg)).setImageBitmap(bitmap);
     		    	
			return view;
		}	
	}	
}
