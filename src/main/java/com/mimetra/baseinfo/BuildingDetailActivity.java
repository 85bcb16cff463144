/*
 * Shows the details of one building whose id arrives as the "buildingid" string extra. onCreate
 * reads that building's row from GridBuilding, counts its rows in GridRoom, and looks up the
 * usage-type name in SysCode. It closes the database and then fills four text views.
 * initLoginTitle then sets up the title bar. Its back button finishes the screen, and its right
 * button opens RoomListActivity with the same id string.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class BuildingDetailActivity extends Activity{

	/**
	 * Kept as the raw extra string, untrimmed, so it can be passed on unchanged to
	 * RoomListActivity.
	 */
	private String buildingid;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.building_detail);
		Intent intent = getIntent();
		// getExtras() must be non-null, so this screen needs to be started with a "buildingid"
		// extra.
		buildingid = intent.getExtras().getString("buildingid");
		DatabaseHelper db = new DatabaseHelper(BuildingDetailActivity.this);
		// Trimming and then parsing means " 12 " becomes 12, while a non-numeric id throws
		// NumberFormatException. Only the parsed number is concatenated into the queries below.
		long buildingKey = Long.parseLong(buildingid.trim());
		List<String> building = db.executeScalarArray("select * from GridBuilding where BuildingID="+buildingKey);
		int RoomCount = db.executeScalarInt("select count(1) from GridRoom where BuildingID="+buildingKey);
		// Columns are read by position from "select *": index 3 is parsed as the usage-type code,
		// and indexes 5 and 6 are shown as name and address. Changing the table's column order
		// breaks all three.
		int UserTypeID = Integer.parseInt(building.get(3).toString());
		// SysCode entries are matched on CodeNo together with a CodeFlag that scopes them to
		// building usage types.
		String UserType = db.executeScalarString("select CodeName from SysCode where CodeNo='"+UserTypeID+"' and SysCode.CodeFlag='GridBuilding_UserTypeID'");
		// The connection can close here because every value the views need has already been
		// fetched.
		db.close();
		((TextView)findViewById(R.id.d_buildingname)).setText(building.get(5));
		((TextView)findViewById(R.id.d_buildingaddress)).setText(building.get(6));
		((TextView)findViewById(R.id.d_buildinguseful)).setText(UserType);
		((TextView)findViewById(R.id.d_buildingRoomCount)).setText(RoomCount+"\u6237");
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
		leftBtn.setTitle("\u8fd4\u56de");
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {		
				BuildingDetailActivity.this.finish();
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("\u4f4f\u6237");
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the id string as originally received, not the parsed long.
				Intent intent=new Intent(getApplicationContext(),RoomListActivity.class);
				intent.putExtra("buildingid", buildingid);
		    	BuildingDetailActivity.this.startActivity(intent);
			}
		});
		title_info.setText("\u697c\u680b\u4fe1\u606f");
		title_info2.setVisibility(View.GONE);
		
	}
}
