/*
 * Lets the user pick a cell within the grid given by the int "GridID" extra. getcelllist loads
 * every GridCell row of that grid and hides the empty-list hint when there are rows, then binds
 * the rows through CellAdapter. A tap returns the chosen cell's id and name with result code 20
 * and finishes. A long press opens CellDetailActivity. The title bar's right button starts
 * CheckActivity with "update" set to "GridCell".
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.grid.CheckActivity;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class CellListActivity extends Activity{

	/**
	 * Read with getInt, so an absent extra gives 0 rather than an error.
	 */
	private int GridID;
	/**
	 * Rows keyed by column name, in the same order as the adapter's positions.
	 */
	private List<Map<String, Object>> cell_list;
	private ListView celllist;	
	private TextView empty_cell;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cell);
		GridID = getIntent().getExtras().getInt("GridID");
		celllist = (ListView)findViewById(R.id.cell_list);
		celllist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The casts assume the helper stores column values as Strings.
				String CellID=(String)cell_list.get(position).get("CellID");
				String CellName=(String)cell_list.get(position).get("CellName");
				Intent intent=new Intent();
				intent.putExtra("cellid", CellID);
				intent.putExtra("cellname", CellName);
				// The caller receives result code 20, not RESULT_OK, with "cellid" and "cellname"
				// extras.
				CellListActivity.this.setResult(20, intent);
				CellListActivity.this.finish();
							}
		});
		celllist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int pos, long id) {
				String CellID=(String)cell_list.get(pos).get("CellID");		
				Intent intent=new Intent(getApplicationContext(),CellDetailActivity.class);
				intent.putExtra("cellid", CellID);
		    	CellListActivity.this.startActivity(intent);
				// Consuming the long press stops the tap handler from also returning a result and
				// finishing.
				return true;
			}
		});
		// The list is loaded before the title is set, and the listeners read cell_list only when
		// clicked.
		getcelllist();
		initLoginTitle();
		}

	private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("\u8fd4\u56de");
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {		
				CellListActivity.this.finish();
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("\u66f4\u65b0");
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),CheckActivity.class);
		    	intent.putExtra("update", "GridCell");
		    	CellListActivity.this.startActivity(intent);
			}
		});
		
		title_info.setText("\u5c0f\u533a\u4fe1\u606f");	
		title_info2.setVisibility(View.GONE);
	}
	public void getcelllist(){
		DatabaseHelper db = new DatabaseHelper(getBaseContext());
		// GridID is an int, so only a number is concatenated into the query.
		cell_list = db.executeScalarTable("select * from GridCell where GridID="+GridID);
		db.close();
		empty_cell = (TextView)findViewById(R.id.empty_cell);
		// hide the empty-list hint once there are cells to show
		if(cell_list!=null && cell_list.size()!=0){
			empty_cell.setVisibility(View.GONE);
		}	
		// The adapter keeps a reference to cell_list, so positions in the click handlers match the
		// rows shown.
		CellAdapter cellAdapter = new CellAdapter(this,cell_list);
		celllist.setAdapter(cellAdapter);		
	}
}
