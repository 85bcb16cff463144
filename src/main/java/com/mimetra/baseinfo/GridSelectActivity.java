/*
 * Lets the user pick one grid from ComplaintsGrid and hands it back to the calling activity.
 * LoadData queries the grids, binds their names to the list through a SimpleAdapter, and sets the
 * tap handler. A tap returns the grid's ID and closes the screen. The left title button closes the
 * screen without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class GridSelectActivity extends Activity {

	/**
	 * Holds the raw query rows, and its positions match the list rows because the SimpleAdapter
	 * reads this same list.
	 */
	private List<Map<String, Object>> gridlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose);// 设置显示的布局

		LoadData();
		initLoginTitle();

	}

	/* 查询数据并绑定到表格 */
	private void LoadData() {
		DatabaseHelper db = new DatabaseHelper(this);
		String sql = "select GridID,GridName from ComplaintsGrid";
		// Only the GridName column is displayed; GridID stays in each map so the click handler can
		// return it.
		gridlist = db.executeScalarTable(sql);
		db.close();
		ListView chooselist = (ListView) findViewById(R.id.choose_list);
		// 为表格创建数据适配器
		SimpleAdapter chooseAdapter = new SimpleAdapter(getApplicationContext(),
				gridlist, R.layout.choose_item, new String[] { "GridName" },
				new int[] { R.id.choose_text });
		// 数据与表格绑定
		chooselist.setAdapter(chooseAdapter);
		/* 表格项单击事件 */
		chooselist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast expects executeScalarTable to give GridID as a String; it is parsed so
				// the result extra is an int.
				int GridID = Integer.parseInt((String) gridlist.get(position).get("GridID"));
				Intent intent = new Intent();
				intent.putExtra("GridID", GridID);
				// Callers tell a pick apart from cancel by result code 20 and read the grid with
				// the int key "GridID".
				GridSelectActivity.this.setResult(20, intent);// 返回结果代码和所选网格
				GridSelectActivity.this.finish();// 返回到之前的页面
			}
		});
	}

	/** 初始化标题栏 */
	private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) this
				.findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) this
				.findViewById(R.id.title_btn1);
		TextView title_info = (TextView) this.findViewById(R.id.title);
		TextView title_info2 = (TextView) this
				.findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("取消");
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GridSelectActivity.this.finish();
			}
		});

		// The right title button is hidden but still takes its space, so the title stays centered.
		rightBtn.setVisibility(View.INVISIBLE);

		title_info.setText("选择网格");
		title_info2.setVisibility(View.GONE);
	}

}
