/*
 * Lists the grids from ComplaintsGrid, each with the names of the users whose UserNo equals the
 * grid ID, and opens the cell screen for a tapped grid. LoadData builds the rows and the
 * GridAdapter reads them straight from gridlist. OpenCell starts CellMngActivity for a result, so
 * onActivityResult runs when that screen closes. Together with LoadData's auto-open for a single
 * grid, this makes a device with one grid pass straight into its cells and leave this screen when
 * the cell screen returns.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridMngActivity extends Activity {

	private ListView gridlv;
	private List<Map<String, Object>> gridlist ;
	/**
	 * Request code that marks the cell screen in onActivityResult.
	 */
	private int CALL_CELL = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cell);
		
		gridlv = (ListView) findViewById(R.id.cell_list);

		/* 网格表格单击事件，跳到小区信息列表 */
		gridlv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// gridlist stores GridID as a string (LoadData puts it in that way), so it is
				// parsed back to an int for the "gridid" extra that CellMngActivity reads with
				// getInt.
				int GridID = Integer.parseInt(gridlist.get(position).get("GridID").toString());
				OpenCell(GridID);
			}

		});

		LoadData();
		initLoginTitle();
	}
	
	private void OpenCell(int GridID)
	{
		Intent intent = new Intent(GridMngActivity.this, CellMngActivity.class);//创建一个意图对象
		intent.putExtra("gridid", GridID);
		this.startActivityForResult(intent, CALL_CELL);
	}

	/**查询数据并绑定到列表*/
	private void LoadData() 
	{
		gridlist = new ArrayList<Map<String, Object>>();
		DatabaseHelper db = new DatabaseHelper(this);
		String sql = "select GridID,GridName from ComplaintsGrid";
		List<Map<String, Object>> grid = db.executeScalarTable(sql);
		for(int i=0;i<grid.size();i++)
		{
			String GridID = grid.get(i).get("GridID").toString();
			String UserName = "";
			// One extra query per grid, matching users whose UserNo equals this grid's ID.
			List<String> UserNames = db.executeScalarArray("select UserName from Users where UserNo=" + GridID);
			if(UserNames.size()>0)
			{
				for(int j=0;j<UserNames.size();j++)
				{
					// Each name is followed by a space, so names "A" and "B" give "A B ", and no
					// users give an empty string.
					UserName += UserNames.get(j)+" ";
				}
			}
			
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("GridID", GridID);
			item.put("GridName", grid.get(i).get("GridName").toString());
			item.put("UserName", UserName);
			
			gridlist.add(item);
		}
		db.close();
		if(gridlist.size() != 0){
			findViewById(R.id.empty_cell).setVisibility(View.GONE);
		}
		
		// With exactly one grid the picker step is skipped and the cell screen opens at once; the
		// adapter is still set below, so the list is filled for the moment the screen shows.
		if(gridlist.size() == 1)
		{
			int GridID = Integer.parseInt(gridlist.get(0).get("GridID").toString());
			OpenCell(GridID);
		}
			
		gridlv.setAdapter(new GridAdapter());
	}

	/** 初始化标题栏 */
	private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) this.findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) this.findViewById(R.id.title_btn1);
		TextView title_info = (TextView) this.findViewById(R.id.title);
		TextView title_info2 = (TextView) this.findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				GridMngActivity.this.finish();
			}
		});

		rightBtn.setVisibility(View.VISIBLE);							
		rightBtn.setTitle("检索");
		rightBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(GridMngActivity.this,PersonalQueryActivity.class);
				startActivity(intent);
				}
		});
		
		title_info.setText("选择查询网格");
		title_info2.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Closes this screen after the cell screen returns only in the single-grid case, since
		// this screen then has no choice to offer; with several grids the user goes back to the
		// list.
		if (requestCode == CALL_CELL && gridlist.size() == 1)
		{
			this.finish();
		}
	}
	
	private class GridAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return gridlist.size();
		}

		@Override
		public Object getItem(int position) {
			return gridlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Both values were stored as strings in LoadData, so toString never sees null here.
			String GridName = gridlist.get(position).get("GridName").toString();
			String UserName = gridlist.get(position).get("UserName").toString();
			
			// A new row view is inflated from cell_item on each call, and convertView is not
			// reused.
			View view = LayoutInflater.from(GridMngActivity.this).inflate(
					R.layout.cell_item, null);
			((TextView) view.findViewById(R.id.cell_name)).setText(GridName);
			((TextView) view.findViewById(R.id.leadername)).setText(UserName);

			return view;
		}
		
	}

}
