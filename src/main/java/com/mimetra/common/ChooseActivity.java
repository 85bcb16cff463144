/*
 * Shows a pick list of SysCode rows for the code flag passed in the starting intent, optionally
 * narrowed to a list of Reserve values, and returns the chosen row's code number and name to the
 * caller. onCreate reads the extras, setData queries through DatabaseHelper and binds the list
 * only when rows come back, then initLoginTitle wires the title bar. The right title button
 * downloads codes for the same flag on a worker thread and posts a toast back through the shared
 * handler; the list already on screen is not reloaded.
 */
package com.mimetra.common;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.data.syscodeeventapp;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class ChooseActivity extends Activity {

	private List<Map<String, Object>> list;
	private String codeflag;
	private String titlename;
	private String reserve = "";
	/**
	 * Built together with the activity, so Runnables posted from the update thread run on the
	 * thread that created the activity, where showing a Toast is allowed.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose);
		Intent intent = getIntent();
		// getExtras() must not be null, so the caller has to supply extras; reserve may be absent,
		// which TextUtils.isEmpty below treats like an empty string.
		codeflag = intent.getExtras().getString("codeflag");
		titlename = intent.getExtras().getString("titlename");
		reserve = intent.getExtras().getString("reserve");
		setData();
		initLoginTitle();
	}

	private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		ImageView title_logo = (ImageView) findViewById(R.id.title_logo);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("取消");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("更新");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download runs off the UI thread, and the helper is closed on that same
				// thread once the download call returns.
				Thread s = new Thread() {
					@Override
					public void run() {
						DatabaseHelper sqliteHelper = new DatabaseHelper(
								ChooseActivity.this);
						syscodeeventapp.Download(sqliteHelper, codeflag);
						sqliteHelper.close();
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"更新完毕,请退出后重新打开.", Toast.LENGTH_SHORT)
										.show();
							}
						});
					}
				};
				s.start();
			}
		});
		title_info.setText(titlename);
		title_info2.setVisibility(View.GONE);
	}

	private void setData() {
		DatabaseHelper sqliteHelper = new DatabaseHelper(this);
		// Quotes in the code flag are doubled so it stays inside the SQL literal
		String sql = "select CodeNo,CodeName from SysCode where CodeFlag='"
				+ (codeflag == null ? null : codeflag.replace("'", "''")) + "'";
		// An empty or null reserve adds no filter, so every row for the flag is listed.
		if (!TextUtils.isEmpty(reserve))
			sql = sql + " and Reserve in (" + toSqlValueList(reserve) + ")";
		list = sqliteHelper.executeScalarTable(sql);
		sqliteHelper.close();
		// With no rows the ListView gets no adapter and the screen stays empty.
		if (list.size() == 0)
			return;
		bindList();
	}

	// Rebuilds a comma separated list of numbers and quoted strings as SQL literals
	private static String toSqlValueList(String values) {
		// Each item is turned into a bare number or an escaped string literal. Example: the input
		// 1, 'a''b', x yields 1,'a''b','x'.
		StringBuilder sb = new StringBuilder();
		int i = 0, n = values.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(values.charAt(i)))
				i++;
			String item;
			// A quoted item is read up to its closing quote, with a doubled quote inside it kept
			// as one quote; an unterminated quote runs to the end of the input.
			if (i < n && values.charAt(i) == '\'') {
				StringBuilder lit = new StringBuilder();
				i++;
				while (i < n) {
					char c = values.charAt(i++);
					if (c != '\'') {
						lit.append(c);
					} else if (i < n && values.charAt(i) == '\'') {
						lit.append('\'');
						i++;
					} else {
						break;
					}
				}
				item = DatabaseUtils.sqlEscapeString(lit.toString());
				// Any text between the closing quote and the next comma is dropped.
				while (i < n && values.charAt(i) != ',')
					i++;
			} else {
				int comma = values.indexOf(',', i);
				int end = comma < 0 ? n : comma;
				String token = values.substring(i, end).trim();
				i = end;
				// Only an optionally signed integer or decimal stays bare; any other token,
				// including an empty one from two commas in a row, is quoted, so ,, gives ''.
				item = token.matches("[+-]?\\d+(\\.\\d+)?") ? token
						: DatabaseUtils.sqlEscapeString(token);
			}
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item);
			// Steps past the comma, or past the end, which stops the loop, so a trailing comma
			// adds no empty item.
			i++;
		}
		return sb.toString();
	}

	private void bindList() {
		ListView chooselist = (ListView) findViewById(R.id.choose_list);
		// Only the CodeName column is shown; each row keeps CodeNo for the result.
		SimpleAdapter chooseAdapter = new SimpleAdapter(
				getApplicationContext(), list, R.layout.choose_item,
				new String[] { "CodeName" }, new int[] { R.id.choose_text });
		chooselist.setAdapter(chooseAdapter);
		chooselist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int item,
					long id) {
				// The clicked position indexes the same list the adapter was built from.
				String CodeNo = (String) list.get(item).get("CodeNo");
				String CodeName = (String) list.get(item).get("CodeName");
				Intent intent = new Intent();
				intent.putExtra("codeno", CodeNo);
				intent.putExtra("codename", CodeName);
				// The caller receives result code 20 with the codeno and codename extras.
				setResult(20, intent);
				finish();
			}

		});
	}
}
