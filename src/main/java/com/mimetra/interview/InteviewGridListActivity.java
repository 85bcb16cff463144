/*
 * Lists every grid for one household category chosen on the previous screen, with per-grid
 * household counts, visits, the latest visit and an unread-reply marker. The category label, ID,
 * bit flag and month setting arrive as Intent extras in onCreate; they drive the queries and are
 * passed on when a grid is tapped to open that grid's visit list. LoadData builds the rows once at
 * creation. After that, a broadcast receiver that is registered only between onResume and onPause
 * reloads them when an upload broadcast arrives.
 */
package com.mimetra.interview;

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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteviewGridListActivity extends Activity {

	private ListView interviewlist;
	private List<Map<String, Object>> interview_list;
	/**
	 * The four values below are copied from the launching Intent and forwarded unchanged to
	 * InterviewListActivity.
	 */
	private String PersonalType = "";
	private String Months = "";
	private int PersonalTypeID = 0;
	private int PersonalTypeCmd = 0;
	// 广播接收器
	public MessageReceiver messageReceiver = new MessageReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interview);

		// getExtras() is dereferenced directly, so the launching Intent must carry these extras,
		// as InterviewMainActivity supplies them.
		PersonalType = getIntent().getExtras().getString("PersonalType");
		Months = getIntent().getExtras().getString("Months");
		PersonalTypeID = getIntent().getExtras().getInt("PersonalTypeID");
		PersonalTypeCmd = getIntent().getExtras().getInt("PersonalTypeCmd");
		
		interviewlist = (ListView) findViewById(R.id.interview_list);
		interviewlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				int GridID = Integer.parseInt(interview_list.get(position)
						.get("GridID").toString());

				Intent intent = new Intent(getApplicationContext(),
						InterviewListActivity.class);
				intent.putExtra("GridID", GridID);
				intent.putExtra("PersonalType", PersonalType);
				intent.putExtra("PersonalTypeID", PersonalTypeID);
				intent.putExtra("PersonalTypeCmd", PersonalTypeCmd);
				intent.putExtra("Months", Months);
				startActivity(intent);

			}
		});

		initLoginTitle();
		// The only load outside the receiver; returning to this screen does not reload by itself.
		LoadData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 动态注册广播接收器 由接收上传数据的广播而改变UI
		IntentFilter filter = new IntentFilter();
		filter.addAction("Upload InterView info");
		filter.addAction("Upload InterView Reply");
		// Registration here and unregistration in onPause keep the receiver active only while the
		// screen is in the foreground.
		registerReceiver(messageReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must stay paired with the registerReceiver call in onResume; unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(messageReceiver);

	}

	private void initLoginTitle() {
		MMImageButton leftBtn = ((MMImageButton) findViewById(R.id.title_btn4));
		MMImageButton rightBtn = ((MMImageButton) findViewById(R.id.title_btn1));

		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		rightBtn.setVisibility(View.INVISIBLE);
		title_info.setText(PersonalType);
		title_info2.setVisibility(View.GONE);
	}

	/**
	 * For each grid, runs the same set of counts as the category screen, but restricted to that
	 * grid's households, and installs a new adapter over the rebuilt list.
	 */
	public void LoadData() {
		interview_list = new ArrayList<Map<String, Object>>();
		String iYearMonth = Utilities.getCurDate("yyyy-MM");
		String iYear = Utilities.getCurDate("yyyy");
		// The catch-all category is listed with PersonalTypeID=0, so it is counted that way too,
		// with its visits over the year as its label says.
		String TypeFilter = PersonalTypeID == 0 ? "GridRoom.PersonalTypeID=0" : "GridRoom.PersonalTypeID & " + PersonalTypeCmd + ">0";

		DatabaseHelper db = new DatabaseHelper(InteviewGridListActivity.this);
		// One row per grid, ordered by GridNo; with no grids the list stays empty and the adapter
		// shows nothing.
		String SQL = "select GridID,GridName from ComplaintsGrid order by GridNo";
		List<Map<String, Object>> gridList = db.executeScalarTable(SQL);
		if (gridList.size() > 0) {
			for (int i = 0; i < gridList.size(); i++) {
				String GridID = gridList.get(i).get("GridID").toString();
				String GridName = gridList.get(i).get("GridName").toString();
				// GridID comes from the previous query as text and is inserted straight into the
				// SQL as a number.
				int RoomCount = db.executeScalarInt("select count(1) from GridRoom where GridID="+GridID+" and " + TypeFilter);
				// The prefix is the year for the catch-all category and the year-month otherwise,
				// the same window the row label describes.
				int InterviewCount = db.executeScalarInt("select count(1) from GridRoom where GridID="+GridID+" and " + TypeFilter + " and RoomID in (select RoomID from InterView where InterViewDate like '" + (PersonalTypeID == 0 ? iYear : iYearMonth) + "%')");
				int NoInterview = RoomCount - InterviewCount;
				String InterViewDate ="";
				String InterViewContent ="";
				
				// The join ties each visit to its household, so the newest visit is limited to
				// this grid and category.
				List<String> lastInterView = db.executeScalarArray("select InterViewDate,InterViewContent from InterView inner join GridRoom on GridRoom.RoomID=InterView.RoomID where GridID="+GridID+" and "+ TypeFilter +" Order by InterViewDate desc limit 1");
				if(lastInterView.size()>0)
				{
					InterViewDate = Utilities.getTimeInfo(lastInterView.get(0));
					InterViewContent = lastInterView.get(1);
				}
				// Counts visit rows in this grid and category for the current month only, whatever
				// the category.
				int MonthCount = db.executeScalarInt("select count(1) from InterView inner join GridRoom on GridRoom.RoomID=InterView.RoomID where GridID="+GridID+" and "+TypeFilter+" and InterViewDate like '" + iYearMonth + "%'");
				
				//未读的回复
				int ReplyCount = db.executeScalarInt("select count(1) from GridRoom where GridID="+GridID+" and " + TypeFilter + " and RoomID in (select RoomID from InterView where IsRead=0)");
				
				db.close();
				
				Map<String, Object> map = new HashMap<String, Object>();
				// Kept as a string; the click listener parses it back to an int before passing it
				// on.
				map.put("GridID", GridID);
				map.put("GridName", GridName);
				map.put("RoomCount", String.valueOf(RoomCount));
				map.put("InterviewCount", String.valueOf(InterviewCount));
				map.put("NoInterview", String.valueOf(NoInterview));
				map.put("MonthCount", String.valueOf(MonthCount));
				map.put("InterViewDate", InterViewDate);
				map.put("InterViewContent", InterViewContent);
				map.put("ReplyCount", String.valueOf(ReplyCount));

				interview_list.add(map);

			}
		}

		db.close();

		interviewlist.setAdapter(new WorksectionAdapter());
	}

	/**
	 * Whole calendar days between two dates: both are moved to midnight before subtracting, so
	 * 23:00 on one day to 01:00 two days later gives 2, and an earlier end date gives a negative
	 * count.
	 */
	public int getGapCount(Date startDate, Date endDate) {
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

		// The divisor is the number of milliseconds in a day (86,400,000); integer division drops
		// any remainder.
		return (int) ((toCalendar.getTime().getTime() - fromCalendar.getTime()
				.getTime()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * 广播接收器
	 * 
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String s = intent.getAction();
			// Both upload actions trigger the same full reload, so new visits and new replies
			// update every grid row.
			if (s.equals("Upload InterView info")) {
				LoadData();
			} else if (s.equals("Upload InterView Reply")) {
				LoadData();
			}
		}
	}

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String GridID = interview_list.get(position).get("GridID")
					.toString();
			String GridName = interview_list.get(position).get("GridName")
					.toString();
			int RoomCount = Integer.parseInt(interview_list.get(position)
					.get("RoomCount").toString());
			int InterviewCount = Integer.parseInt(interview_list.get(position)
					.get("InterviewCount").toString());
			String InterViewDate = interview_list.get(position).get("InterViewDate").toString();
			String InterViewContent = interview_list.get(position).get("InterViewContent").toString();
			int MonthCount = Integer.parseInt(interview_list.get(position).get("MonthCount").toString());
			int ReplyCount = Integer.parseInt(interview_list.get(position).get("ReplyCount").toString());
			
			LayoutInflater inflater = LayoutInflater
					.from(InteviewGridListActivity.this);
			View v = inflater.inflate(R.layout.check_menu_item, null);

			((TextView) v.findViewById(R.id.ws_title)).setText(GridName);
			// The household line appears only for grids that have households in this category,
			// with yearly wording for the catch-all category.
			if(RoomCount > 0){
				((TextView) v.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
				
				if(PersonalTypeID==0)
				{
					((TextView) v.findViewById(R.id.ws_time))
					.setText("共" + RoomCount + "户当年走访" + InterviewCount + "户");
				}
				else{
					
					((TextView) v.findViewById(R.id.ws_time))
					.setText("共" + RoomCount + "户当月走访" + InterviewCount + "户");
				}
					
			}
			((TextView) v.findViewById(R.id.ws_left)).setText(InterViewDate+InterViewContent);

			if(MonthCount > 0)
				((TextView) v.findViewById(R.id.ws_right)).setText("共走访" + MonthCount + "次");

			// Any household in this grid with an unread interview shows the "new" marker.
			if(ReplyCount > 0)
			{
				((TextView) v.findViewById(R.id.i_reply_isread)).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.i_reply_isread)).setText("new");
			}

			return v;
		}
	}


}
