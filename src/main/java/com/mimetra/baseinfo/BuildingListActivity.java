/*
 * Lets the user pick a building in the cell given by the "cellid" extra. LoadData queries that
 * cell's buildings into buildingdata and binds them to the list. A tap hands the chosen building's
 * id and name back to the caller with result code 20 and closes the screen. A long press opens
 * BuildingDetailActivity instead. The title bar shows the cell's name, and its right button starts
 * CheckActivity with "update" set to "GridBuilding". The listeners are registered before LoadData
 * runs, but they read buildingdata only at click time, by which point it is filled.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.grid.CheckActivity;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class BuildingListActivity extends Activity{

	private ListView buildinglist;
	/**
	 * Rows keyed by SQL column name. List positions match the adapter's because the adapter is
	 * built from this same list.
	 */
	private List<Map<String, Object>> buildingdata;
	private String cellid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.building);	
		Intent intent = getIntent();
		cellid = intent.getExtras().getString("cellid");	
		buildinglist = (ListView)findViewById(R.id.cell_to_building_list);
		buildinglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The casts assume the helper stores column values as Strings.
				String BuildingID=(String)buildingdata.get(position).get("BuildingID");
				String BuildingName=(String)buildingdata.get(position).get("BuildingName");
				Intent intent=new Intent();
				intent.putExtra("buildingid", BuildingID);
				intent.putExtra("buildingname", BuildingName);
				// The caller receives result code 20, not RESULT_OK, together with "buildingid"
				// and "buildingname" extras.
				BuildingListActivity.this.setResult(20, intent);
				BuildingListActivity.this.finish();
			}
		});
		buildinglist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int pos, long id) {
				
				String BuildingID=(String)buildingdata.get(pos).get("BuildingID");
				Intent intent=new Intent(getApplicationContext(),BuildingDetailActivity.class);
				intent.putExtra("buildingid", BuildingID);
		    	BuildingListActivity.this.startActivity(intent);
				// Returning true consumes the long press, so the tap handler does not also run and
				// finish the screen.
				return true;
			}
		});

		LoadData();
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
				BuildingListActivity.this.finish();
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("\u66f4\u65b0");
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),CheckActivity.class);
		    	intent.putExtra("update", "GridBuilding");
		    	BuildingListActivity.this.startActivity(intent);
			}
		});
		
		DatabaseHelper db = new DatabaseHelper(this);
		// Uses the same trim-and-parse as LoadData, so a non-numeric cellid throws here too.
		String CellName = db.executeScalarString("select CellName from GridCell where CellID="+Long.parseLong(cellid.trim()));
		db.close();
		
		title_info.setText("\u697c\u680b\u4fe1\u606f");	
		title_info2.setVisibility(View.VISIBLE);
		title_info2.setText(CellName);
	}
	public void LoadData(){
		DatabaseHelper db = new DatabaseHelper(this);
		// The correlated subquery gives each building its room count, which is 0 when it has no
		// rooms. The left join keeps buildings that have no matching SysCode entry, leaving
		// UserType null for them.
		String sql = "select BuildingID,BuildingName,BuildingAddress,(select count(1) from GridRoom where BuildingID=GridBuilding.BuildingID) as RoomCount,SysCode.CodeName as UserType from GridBuilding left join SysCode on SysCode.CodeNo=GridBuilding.UserTypeID and SysCode.CodeFlag='GridBuilding_UserTypeID' where CellID="+Long.parseLong(cellid.trim());
		buildingdata = db.executeScalarTable(sql);	
		db.close();
		// The key array and view-id array pair up by index, so BuildingName goes to buildingname,
		// RoomCount to building_roomcount, and so on. Reordering one array without the other
		// mislabels fields.
		SimpleAdapter buildingAdapter = new SimpleAdapter(getApplicationContext(),
				buildingdata,R.layout.building_item,
				new String[]{"BuildingName","RoomCount","BuildingAddress","UserType"},new int[]{R.id.buildingname,R.id.building_roomcount,R.id.buildingaddress,R.id.building_usertype});
		buildinglist.setAdapter(buildingAdapter);
	}
}
