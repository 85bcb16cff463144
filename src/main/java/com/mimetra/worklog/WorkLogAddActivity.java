/*
 * Edits the current grid's (baseinfo.GridID) work log for the date given in the Date extra.
 * onCreate loads any stored content into the editor. Saving deletes the existing row for that grid
 * and date, inserts a new row under the next WorkLogID, and passes that ID to UploadQueue before
 * the activity finishes. After a save, at most one entry exists for that grid and day. Empty text
 * is refused with a toast and nothing is written.
 */
package com.mimetra.worklog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

public class WorkLogAddActivity extends Activity {
	/**
	 * Holds the date key in whatever format the caller sends, which is yyyy-MM-dd when launched
	 * from WorkLogMainActivity. It is used in every query here and shown as the title subtitle.
	 */
	private String WorklogDay = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.work_log_add);

		Intent intent = getIntent();
		WorklogDay = intent.getExtras().getString("Date");

		DatabaseHelper db = new DatabaseHelper(WorkLogAddActivity.this);
		// Prefills the editor with the content this grid already stored for this date.
		String WorkLogContent = db.executeScalarString("select WorkLogContent from WorkLog where GridID='"
				+ baseinfo.GridID + "' and WorkLogDate='" + WorklogDay + "'");
		db.close();

		final EditText edit_work_log_content = (EditText) findViewById(R.id.edit_work_log_content);
		edit_work_log_content.setText(WorkLogContent);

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

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("保存");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText edit_work_log_content = (EditText) findViewById(R.id.edit_work_log_content);
				String strWorkLogContent = edit_work_log_content.getText()
						.toString();
				// isEmpty is true for null or zero-length text. Text made only of whitespace
				// passes this check and is saved.
				if (TextUtils.isEmpty(strWorkLogContent)) {
					Toast.makeText(WorkLogAddActivity.this, "请输入日志内容",
							Toast.LENGTH_LONG).show();
				} else {

					// Replace any existing entry for this grid and day
					DatabaseHelper db = new DatabaseHelper(
							WorkLogAddActivity.this);
					// Deleting first means a second save for the same grid and day replaces the
					// entry instead of adding another row.
					db
							.executeSQL("delete from WorkLog where GridID='"
									+ baseinfo.GridID + "' and WorkLogDate='"
									+ WorklogDay + "'");

					// The new ID is the current maximum plus one, so with a largest WorkLogID of
					// 40 the row gets 41. A replaced entry therefore gets a new ID instead of
					// keeping its old one.
					int WorkLogID = db
							.executeScalarInt("select max(WorkLogID) from WorkLog") + 1;

					// Single quotes in the user's text are doubled so they stay inside the SQL
					// string literal; for example, it's becomes it''s.
					String sql = "insert into WorkLog (WorkLogID,GridID,WorkLogDate,WorkLogContent)values('"
							+ WorkLogID
							+ "','"
							+ baseinfo.GridID
							+ "','"
							+ WorklogDay + "','" + strWorkLogContent.replace("'", "''") + "')";

					db.executeSQL(sql);

					db.close();

					// Queues the new row's ID under the WorkLog table name with a text label. This
					// happens only after the insert and close have completed.
					UploadQueue.UploadQueueApp.AddQueue("WorkLog", WorkLogID, "工作日志");
					finish();
				}
			}
		});

		title_info.setText("工作日志");
		title_info2.setText(this.WorklogDay);
	}
}
