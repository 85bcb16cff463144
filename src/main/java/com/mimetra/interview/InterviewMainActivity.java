/*
 * Shows one row per household category with counts of households and their visits, the latest
 * visit and an unread-reply marker, then sends a tap to the right next screen. The rows are
 * rebuilt from the local database through DatabaseHelper on every resume. They are stored as maps
 * in interview_list, which the adapter reads to draw each row. The click listener reads the same
 * list by position, so the list order must match the three parallel category arrays. A tap on a
 * row with unread replies opens the newest unread reply; any other tap opens the visit list for
 * one grid or a grid picker.
 */
package com.mimetra.interview;

import android.app.Activity;
import android.content.Intent;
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

public class InterviewMainActivity extends Activity {

	private ListView interviewlist;
	private List<Map<String, Object>> interview_list;
	/**
	 * Display labels for the rows. Index i in this array, PersonalTypeIDs and PersonalTypeCmds
	 * always describes the same category, and the list position equals that index.
	 */
	private String[] PersonalTypes = new String[] { "困难群众", "空巢老人", "留守儿童", "残疾家庭",
			"流动党员", "失业人员", "其他情况走访" };
	
	/**
	 * Only zero versus non-zero matters here: zero marks the last, catch-all category, which is
	 * matched by PersonalTypeID=0 and counted over the whole year instead of the month.
	 */
	private int[] PersonalTypeIDs = new int[]{ 1, 2 , 3 , 4 , 5 , 6 , 0 };
	/**
	 * Bit flags tested with a bitwise AND against GridRoom.PersonalTypeID, so one household can be
	 * in several categories; a stored value of 5 (1|4) is counted under both the first and the
	 * third row.
	 */
	private int[] PersonalTypeCmds = new int[]{ 1, 2 , 4 , 8 , 16 , 32 , 64 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interview);

		initLoginTitle();

		interviewlist = (ListView) findViewById(R.id.interview_list);
		// The position indexes both interview_list and the arrays, which holds because
		// getinterviewlist adds rows in array order.
		interviewlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				int ReplyCount = Integer.parseInt(interview_list.get(position)
						.get("ReplyCount").toString());
				// Any unread reply in this row opens the newest interview that has a reply and is
				// unread, chosen from the whole InterView table and not only from this category.
				if (ReplyCount > 0) {
					DatabaseHelper db = new DatabaseHelper(InterviewMainActivity.this);
					String InterViewID = db.executeScalarString("select InterViewID from InterView where IsReply = 1 and IsRead =0 order by ReplyDate desc limit 1");
					db.close();
					
					Intent intent = new Intent();
					intent.putExtra("InterViewID", InterViewID);
					intent.setClass(InterviewMainActivity.this,
							InterviewDetailActivity.class);
					startActivity(intent);
				} else {
					
					String PersonalType = PersonalTypes[position] ;
					int PersonalTypeID = PersonalTypeIDs[position] ;

					int PersonalTypeCmd = PersonalTypeCmds[position] ;
					
					// A positive baseinfo.GridID skips the grid picker and opens this grid's visit
					// list directly; otherwise InteviewGridListActivity lists every grid. Both
					// paths pass the same category extras and a Months value of "1".
					if (baseinfo.GridID > 0) {
						Intent intent = new Intent(getApplicationContext(),
								InterviewListActivity.class);
						intent.putExtra("PersonalType", PersonalType);
						intent.putExtra("PersonalTypeID", PersonalTypeID);
						intent.putExtra("PersonalTypeCmd", PersonalTypeCmd);
						intent.putExtra("Months", "1");
						intent.putExtra("GridID", baseinfo.GridID);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getApplicationContext(),
								InteviewGridListActivity.class);
						intent.putExtra("PersonalType", PersonalType);
						intent.putExtra("PersonalTypeID", PersonalTypeID);
						intent.putExtra("PersonalTypeCmd", PersonalTypeCmd);
						intent.putExtra("Months", "1");
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Rebuilding here, not in onCreate, lets counts and the reply marker reflect visits or
		// replies recorded on screens opened from this one.
		getinterviewlist();
		super.onResume();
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
		title_info.setText("入户走访");
		title_info2.setVisibility(View.GONE);
	}

	/**
	 * Runs several scalar queries per category and stores the results as string values in a fresh
	 * list, then replaces the adapter so the ListView redraws from the new list.
	 */
	public void getinterviewlist() {
		interview_list = new ArrayList<Map<String, Object>>();
		DatabaseHelper db = new DatabaseHelper(this.getBaseContext());
		String iYearMonth = Utilities.getCurDate("yyyy-MM");
		String iYear = Utilities.getCurDate("yyyy");
		
		for (int i=0;i<PersonalTypeIDs.length;i++) {
			int PersonalTypeID = PersonalTypeIDs[i];
			String PersonalType = PersonalTypes[i];
			
			int RoomCount = 0;
			int InterviewCount = 0;
			int NoInterview = 0;

			if(PersonalTypeID > 0)
			{
				// Households in this category: the AND with the category bit is non-zero only when
				// that flag is set.
				RoomCount = db.executeScalarInt("select count(1) from GridRoom where PersonalTypeID & " + PersonalTypeCmds[i] + ">0");
				// Counts households from the first query that have at least one visit whose
				// InterViewDate text starts with the current year-month prefix, so each household
				// counts once however many visits it had.
				InterviewCount = db.executeScalarInt("select count(1) from GridRoom where PersonalTypeID & " + PersonalTypeCmds[i] + ">0 and RoomID in (select RoomID from InterView where InterViewDate like '" + iYearMonth + "%')");
				NoInterview = RoomCount - InterviewCount;
			}
			else
			{
				//当年走访
				RoomCount = db.executeScalarInt("select count(1) from GridRoom where PersonalTypeID=0");
				// The catch-all row uses the year prefix, so its visited count covers the current
				// year, matching the yearly wording the adapter shows for this row.
				InterviewCount = db.executeScalarInt("select count(1) from GridRoom where PersonalTypeID=0 and RoomID in (select RoomID from InterView where InterViewDate like '" + iYear + "%')");
				NoInterview = RoomCount - InterviewCount;
			}
			
			String InterViewDate ="";
			String InterViewContent ="";
			if(PersonalTypeID > 0)
			{
				// The list holds the columns of the newest matching row: index 0 is the date,
				// passed through Utilities.getTimeInfo for display, and index 1 is the content.
				// When no row matches, both fields stay empty strings.
				List<String> lastInterView = db.executeScalarArray("select InterViewDate,InterViewContent from InterView where (PersonalTypeID & "+ PersonalTypeCmds[i] +")>0 Order by InterViewDate desc limit 1");
				if(lastInterView.size()>0)
				{
					InterViewDate = Utilities.getTimeInfo(lastInterView.get(0));
					InterViewContent = lastInterView.get(1);
				}
			}
			else
			{
				List<String> lastInterView = db.executeScalarArray("select InterViewDate,InterViewContent from InterView where PersonalTypeID=0 Order by InterViewDate desc limit 1");
				if(lastInterView.size()>0)
				{
					InterViewDate = Utilities.getTimeInfo(lastInterView.get(0));
					InterViewContent = lastInterView.get(1);
				}				
			}
				
			// The catch-all row matches PersonalTypeID=0 here too, as its households are listed.
			String TypeFilter = PersonalTypeID > 0 ? "PersonalTypeID & " + PersonalTypeCmds[i] + ">0" : "PersonalTypeID=0";
			// Counts visit rows, not households, and always uses the current month, including for
			// the catch-all row.
			int MonthCount = db.executeScalarInt("select count(1) from InterView where " + TypeFilter + " and InterViewDate like '" + iYearMonth + "%'");
			
			//未读的回复
			int ReplyCount = db.executeScalarInt("select count(1) from GridRoom where " + TypeFilter + " and RoomID in (select RoomID from InterView where IsRead=0)");
			
			db.close();
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PersonalTypeID", PersonalTypeID);
			map.put("PersonalType", PersonalType);
			// Counts are stored as strings; the adapter and the click listener turn them back into
			// numbers with Integer.parseInt.
			map.put("RoomCount", String.valueOf(RoomCount));
			map.put("InterviewCount", String.valueOf(InterviewCount));
			map.put("NoInterview", String.valueOf(NoInterview));
			map.put("MonthCount", String.valueOf(MonthCount));
			map.put("InterViewDate", InterViewDate);
			map.put("InterViewContent", InterViewContent);
			// ReplyCount is the number of households in this category with any unread interview;
			// it drives both the "new" marker and the click branch.
			map.put("ReplyCount", String.valueOf(ReplyCount));

			interview_list.add(map);
		}
		interviewlist.setAdapter(new InterviewAdapter());
	}
	
	private class InterviewAdapter extends BaseAdapter {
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
			// The ID was stored as an Integer, so the catch-all row is detected by comparing its
			// text with "0".
			String PersonalTypeID = interview_list.get(position).get("PersonalTypeID").toString();
			String PersonalType = interview_list.get(position).get("PersonalType").toString();
			int RoomCount = Integer.parseInt(interview_list.get(position)
					.get("RoomCount").toString());
			int InterviewCount = Integer.parseInt(interview_list.get(position)
					.get("InterviewCount").toString());
			String InterViewDate = interview_list.get(position).get("InterViewDate").toString();
			String InterViewContent = interview_list.get(position).get("InterViewContent").toString();
			int MonthCount = Integer.parseInt(interview_list.get(position).get("MonthCount").toString());
			int ReplyCount = Integer.parseInt(interview_list.get(position).get("ReplyCount").toString());
			
			LayoutInflater inflater = LayoutInflater
					.from(InterviewMainActivity.this);
			// Each call inflates a new row view, so every field is set from the map on every call.
			View v = inflater.inflate(R.layout.check_menu_item, null);

			((TextView) v.findViewById(R.id.ws_title)).setText(PersonalType);
			// The household line stays in its layout default unless the category has households;
			// its wording follows the yearly window for the catch-all row and the monthly window
			// otherwise.
			if(RoomCount > 0){
				((TextView) v.findViewById(R.id.ws_time)).setVisibility(View.VISIBLE);
				if(PersonalTypeID.equals("0"))
				{
					((TextView) v.findViewById(R.id.ws_time))
					.setText("共" + RoomCount + "户当年走访" + InterviewCount + "户");
				}
				else
				{
					((TextView) v.findViewById(R.id.ws_time))
					.setText("共" + RoomCount + "户当月走访" + InterviewCount + "户");
				}
					
			}
			((TextView) v.findViewById(R.id.ws_left)).setText(InterViewDate+InterViewContent);

			// The visit-count text is set only when there were visits this month.
			if(MonthCount > 0)
				((TextView) v.findViewById(R.id.ws_right)).setText("共走访" + MonthCount + "次");

			if(ReplyCount > 0)
			{
				((TextView) v.findViewById(R.id.i_reply_isread)).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.i_reply_isread)).setText("new");
			}

			return v;
		}
	}


}
