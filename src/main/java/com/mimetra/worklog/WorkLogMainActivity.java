/*
 * Shows a month calendar of day cells for the current grid, moves between months, and marks days
 * that already have a stored work log. cur_year and cur_month hold the displayed month; onCreate
 * sets them to today. onResume calls LoadData, which rebuilds the day list and attaches a new
 * adapter, so returning from the add screen refreshes the marks. Tapping a day opens
 * WorkLogDetailActivity for that day, and the title's right button opens WorkLogAddActivity for
 * today's date.
 */
package com.mimetra.worklog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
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

public class WorkLogMainActivity extends Activity {

	private GridView workloglist;
	/**
	 * One map per day of the displayed month, holding the Integer day number under "date".
	 * LoadData replaces it on every call.
	 */
	private List<Map<String, Object>> work_log_list = null;
	/**
	 * cur_month stays within 1 to 12 because the month buttons wrap 0 to 12 and 13 to 1, changing
	 * the year as they do.
	 */
	private int cur_year, cur_month;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.work_log);
		initLoginTitle();

		workloglist = (GridView) findViewById(R.id.worklog_grid);
		workloglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Cells start at day 1 with no leading blanks, so position 0 is always day 1
				// whatever weekday the month starts on.
				String day = work_log_list.get(position).get("date").toString();
				// This key is built the same way as in WorkLogAdapter.getView, so a tapped cell
				// opens the same date its highlight was checked against.
				String date = String.valueOf(cur_year) + "-"
						+ Utilities.NumberFormat(cur_month, "00") + "-"
						+ Utilities.NumberFormat(Float.parseFloat(day), "00");

				Intent intent = new Intent();
				intent.putExtra("Date", date);
				intent.setClass(WorkLogMainActivity.this,
						WorkLogDetailActivity.class);
				startActivity(intent);
			}
		});

		((Button) findViewById(R.id.btn_pre_month))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						cur_month--;

						// Stepping back from January gives December of the previous year, and then
						// the grid is rebuilt for that month.
						if (cur_month == 0) {
							cur_month = 12;
							cur_year--;
						}
						LoadData();
					}
				});

		((Button) findViewById(R.id.btn_next_month))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						cur_month++;

						// Stepping forward from December gives January of the next year, and then
						// the grid is rebuilt.
						if (cur_month == 13) {
							cur_month = 1;
							cur_year++;
						}
						LoadData();
					}
				});

		// The month is only set here. It is first drawn in onResume, which runs after onCreate.
		cur_year = Integer.parseInt(Utilities.getCurDate("yyyy"));
		cur_month = Integer.parseInt(Utilities.getCurDate("MM"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume makes the marks show logs saved in WorkLogAddActivity once
		// the user comes back.
		LoadData();
	}

	private void initLoginTitle() {

		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		ImageView view1 = (ImageView) findViewById(R.id.title_logo);

		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("录入");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				// A new entry is always for today, whichever month the calendar is showing.
				intent.putExtra("Date", Utilities.getCurDate("yyyy-MM-dd"));
				intent.setClass(WorkLogMainActivity.this,
						WorkLogAddActivity.class);
				startActivity(intent);
			}
		});

		title_info.setText("工作日志");
		title_info2.setVisibility(View.GONE);
	}

	private void LoadData() {
		work_log_list = new ArrayList<Map<String, Object>>();

		// Number of days in the displayed month
		int month_number;
		// Gregorian leap rule: 2000 gets 29 days in February because it is divisible by 400. 1900
		// gets 28 because it is divisible by 100 but not by 400.
		if (cur_month == 2 && (cur_year % 4 == 0 && cur_year % 100 != 0 || cur_year % 400 == 0)) {
			month_number = 29;
		} else if (cur_month == 2) {
			month_number = 28;
		} else if (cur_month == 4 || cur_month == 6 || cur_month == 9
				|| cur_month == 11) {
			month_number = 30;
		} else {
			month_number = 31;
		}

		for (int i = 1; i <= month_number; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("date", i);
			work_log_list.add(map);
		}

		// A new adapter is set on each load, so the grid redraws every cell and reruns its
		// per-cell count queries.
		workloglist.setAdapter(new WorkLogAdapter());

		TextView top_date = (TextView) findViewById(R.id.Top_Date);
		// The header uses the raw numbers, so March shows as 3 without padding.
		top_date.setText(String.valueOf(cur_year) + "年" + String.valueOf(cur_month) + "月");
	}

	public class WorkLogAdapter extends BaseAdapter {
		public int getCount() {
			return work_log_list.size();
		}

		public Object getItem(int position) {
			return work_log_list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			String WorkLogDay = work_log_list.get(position).get("date")
					.toString();

			convertView = LayoutInflater.from(WorkLogMainActivity.this)
					.inflate(R.layout.work_log_grid_item, null);
			TextView work_log_day = (TextView) convertView
					.findViewById(R.id.work_log_day);
			work_log_day.setText(WorkLogDay);

			String date = String.valueOf(cur_year) + "-"
					+ Utilities.NumberFormat(cur_month, "00") + "-"
					+ Utilities.NumberFormat(Float.parseFloat(WorkLogDay), "00");

			// Highlight days that already have a log entry
			DatabaseHelper db = new DatabaseHelper(WorkLogMainActivity.this);
			// One query runs per cell as it is drawn. The count includes only this grid's logs
			// for that date.
			int count = db
					.executeScalarInt("select count(1) from WorkLog where GridID = '"
							+ baseinfo.GridID + "' and WorkLogDate = '" + date + "'");
			db.close();

			// Days with no entry keep the layout's default color and background. No reset is
			// needed because every cell is a newly inflated view.
			if (count > 0) {
				work_log_day.setTextColor(Color.RED);
				work_log_day.setBackgroundResource(R.drawable.work_log);
			}

			return convertView;
		}
	}
}
