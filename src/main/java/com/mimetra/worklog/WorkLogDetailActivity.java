/*
 * Loads the work log content the current grid stored for the date in the Date extra and shows it
 * beside that date, with no way to edit it. The query matches GridID and WorkLogDate exactly, so
 * the extra must use the same format WorkLogAddActivity stored. From WorkLogMainActivity that
 * format is yyyy-MM-dd, built from the tapped calendar cell.
 */
package com.mimetra.worklog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

/**
 * Read-only view of the log the current grid stored for one day.
 */
public class WorkLogDetailActivity extends Activity {
	private String WorkLogDate = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.work_log_detail);

		Intent intent = getIntent();
		// The same date string is the query key, the body's date label and the title's subtitle.
		WorkLogDate = intent.getExtras().getString("Date");

		DatabaseHelper db = new DatabaseHelper(WorkLogDetailActivity.this);
		String WorkLogContent = db.executeScalarString("select WorkLogContent from WorkLog where GridID='"
				+ baseinfo.GridID + "' and WorkLogDate='" + WorkLogDate + "'");
		db.close();

		TextView content = (TextView) findViewById(R.id.worklog_content);
		content.setText(WorkLogContent);

		TextView date = (TextView) findViewById(R.id.worklog_date);
		date.setText(WorkLogDate);

		initLoginTitle();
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

		// INVISIBLE hides the unused button but keeps its space in the title bar.
		rightBtn.setVisibility(View.INVISIBLE);

		title_info.setText("工作日志");
		title_info2.setText(WorkLogDate);
	}
}
