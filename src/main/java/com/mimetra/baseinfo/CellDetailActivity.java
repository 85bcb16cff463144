/*
 * Shows one cell's details for the "cellid" extra. initLoginTitle wires the title bar: back
 * finishes the screen, and the right button opens BuildingListActivity for this cell. onCreate
 * then reads the cell's GridCell row by column position and fills six text views.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class CellDetailActivity extends Activity{

   private MMImageButton leftBtn;
	private MMImageButton rightBtn;
	private TextView title;
	private TextView title_info2;

	private TextView d_cell_name;
	private TextView d_cell_address;
	private TextView companyname;
	private TextView d_leadername;
	private TextView d_leadertel;
	private TextView d_leadermobil;
	/**
	 * Stays as the raw extra string so the title button can forward it unchanged.
	 */
	private String cellid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cell_detail);
		Intent intent = getIntent();
		cellid = intent.getExtras().getString("cellid");
		// Title setup can run before the query because it only needs cellid, which is set one line
		// earlier.
		initLoginTitle();
		d_cell_name = (TextView)findViewById(R.id.d_cell_name);
		d_cell_address =(TextView)findViewById(R.id.d_cell_address);
		companyname =(TextView)findViewById(R.id.companyname);
		d_leadername = (TextView)findViewById(R.id.d_leadername);
		d_leadertel = (TextView)findViewById(R.id.d_leadertel);
		d_leadermobil = (TextView)findViewById(R.id.d_leadermobil);
		DatabaseHelper db = new DatabaseHelper(this);
		// Trimming and parsing the id keeps only a number in the SQL, and a non-numeric id throws
		// NumberFormatException.
		List<String> celllist = db.executeScalarArray("select * from GridCell where CellID="+Long.parseLong(cellid.trim()));
		db.close();		
		// Indexes 3 through 8 of the "select *" row are shown as name, address, company, contact
		// name, landline and mobile. The table's column order must match these positions.
		d_cell_name.setText(celllist.get(3));
		d_cell_address.setText(celllist.get(4));
		companyname.setText(celllist.get(5));
		d_leadername.setText(celllist.get(6));
		d_leadertel.setText(celllist.get(7));
		d_leadermobil.setText(celllist.get(8));
		}
	
	private void initLoginTitle() {
		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		title = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE);
		title.setText("\u5c0f\u533a\u4fe1\u606f");
		rightBtn.setVisibility(View.VISIBLE);	
		rightBtn.setTitle("\u697c\u680b");
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// Forwards the cell id string, which the building list parses with trim before
				// querying.
				intent.putExtra("cellid", cellid);
				intent.setClass(CellDetailActivity.this, BuildingListActivity.class);
				CellDetailActivity.this.startActivity(intent);
			}
		});
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("\u8fd4\u56de");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CellDetailActivity.this.finish();
			}
		});
	}
}
