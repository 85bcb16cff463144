/*
 * Shows the cells stored in GridCell for one grid, whose ID arrives as the int extra "gridid".
 * onCreate wires the list's tap and long-press handlers, then LoadData queries GridCell for that
 * grid and appends one extra row with CellID "-1" for the personal search. Tapping that row opens
 * PersonalQueryActivity. Tapping any other row opens BuildingMngActivity, and long-pressing it
 * opens CellDetailActivity; both pass the row's CellID as the string extra "cellid".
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.grid.CheckActivity;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class CellMngActivity extends Activity 
{
	/**
	 * Set once in onCreate from the intent before LoadData uses it in its query; it stays 0 only
	 * until then.
	 */
	private int GridID = 0;

	/**
	 * Backs the list, with one map per row, and is indexed by the click position in both handlers,
	 * so its order must match what the adapter shows.
	 */
	private List<Map<String, Object>> cell_list;
	private ListView celllist;
	
	private TextView empty_cell;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cell);
		
		Intent intent = getIntent();											//获取传过来的网格ID
		// getExtras() is dereferenced directly, so the caller must always supply "gridid";
		// GridMngActivity does so in OpenCell.
		GridID = intent.getExtras().getInt("gridid");
		
		this.celllist = (ListView) findViewById(R.id.cell_list);
		
		/** 设置列表项单击事件 */
		this.celllist.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				String CellID = (String) cell_list.get(position).get("CellID");
				
				// CellID is cast to String and parsed, so every row, including the appended search
				// row, must hold a numeric string under "CellID".
				if (Integer.parseInt(CellID) == -1) 
				{
					Intent intent = new Intent();
					intent.setClass(CellMngActivity.this, PersonalQueryActivity.class);
					startActivity(intent);
				} 
				else 
				{
					Intent intent = new Intent(getApplicationContext(), BuildingMngActivity.class);
					intent.putExtra("cellid", CellID);	//启动BuildingMngActivity并传递小区编号
					startActivity(intent);
				}
			}
		});
		
		/** 设置列表项长按事件 */
		this.celllist.setOnItemLongClickListener(new OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				String CellID = (String) cell_list.get(position).get("CellID");
				// The search row has no cell record to show, so a long press on it starts nothing.
				if (Integer.parseInt(CellID) != -1) {
					Intent intent = new Intent(getApplicationContext(),
							CellDetailActivity.class);
					intent.putExtra("cellid", CellID);
					startActivity(intent);
					return true;
				}
				// Returning false leaves the long press unconsumed for the search row.
				return false;
			}
		});
		
		this.LoadData();
		this.initLoginTitle();
	}
	
	/** 初始化标题栏 */
	private void initLoginTitle() 
	{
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
				CellMngActivity.this.finish();
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("更新");
		rightBtn.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent bindgrid = new Intent(getApplicationContext(), CheckActivity.class);
				// Both extras carry the same semicolon-separated list of four tables, and this
				// screen reads only the first of them. The list is loaded only in onCreate, so it
				// is not re-read when this screen resumes after the update.
				bindgrid.putExtra("update", "GridCell;GridBuilding;GridRoom;GridPersonal");
				bindgrid.putExtra("updatename","GridCell;GridBuilding;GridRoom;GridPersonal");
				startActivity(bindgrid);
			}
		});
		
		title_info.setText("小区信息");
		title_info2.setVisibility(View.GONE);
	}

	/** 查询小区数据并绑定到列表 */
	public void LoadData() 
	{
		DatabaseHelper db = new DatabaseHelper(getBaseContext());
		cell_list = db.executeScalarTable("select * from GridCell where GridID="+ GridID);
		db.close();
		
		empty_cell = (TextView) findViewById(R.id.empty_cell);
		// Hides the empty notice only when the query returned rows; this runs before the search
		// row is appended, so that row alone never hides it.
		if(cell_list != null && cell_list.size() != 0){
			empty_cell.setVisibility(View.GONE);
		}
		
		CellAdapter cellAdapter = new CellAdapter(CellMngActivity.this,
				cell_list);
		
		// Appended last, so the search row always sits at the bottom, after every database cell,
		// e.g. at position 3 when the grid has three cells.
		cell_list.add(CellAdapter.getRow("-1", "人员检索",
				 "点击可快速检索", "", ""));

		celllist.setAdapter(cellAdapter);
	}

}
