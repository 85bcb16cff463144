/*
 * Shows the house-type codes from the local SysCode table. Each row shows a code's display name
 * and how many GridHouse records use it, and tapping a row opens SocietyServiceListActivity with
 * the code and name as extras. onCreate sets up the title bar first and then loads the list, so
 * the list field is filled before the adapter reads it. The update button runs
 * gridhouseapp.Download on a background thread and posts a completion toast back through the
 * activity's Handler. The list already on screen is not reloaded, and that toast tells the user to
 * exit and reopen.
 */
package com.mimetra.society;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.data.gridhouseapp;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class SocietyServiceActivity extends Activity {

	/**
	 * Rows from the SysCode query, each a map keyed by column name, with only CodeNo read from it.
	 * It is filled once in societyservicelist and shared by the item click listener and the
	 * adapter, which both index it by list position.
	 */
	private List<Map<String, Object>> societyservice_list;
	/**
	 * Created during field initialization on the UI thread, so runnables posted to it from the
	 * download thread run on the UI thread, where toasts may be shown.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.societyservice);
		initLoginTitle();
		this.societyservicelist();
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
		rightBtn.setTitle("更新");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Toast.makeText(SocietyServiceActivity.this
						.getApplicationContext(), "正在更新", Toast.LENGTH_LONG)
						.show();

				// Download runs off the UI thread; the result toast is posted back via the handler
				Thread thread = new Thread() {

					@Override
					public void run() {
						// The worker thread opens its own helper instead of sharing the
						// activity's, and closes it only after Download has returned.
						DatabaseHelper db = new DatabaseHelper(
								SocietyServiceActivity.this);
						gridhouseapp.Download(db);
						db.close();

						// The completion toast is posted to the handler rather than shown from the
						// worker thread, and only after the download and close have finished.
						SocietyServiceActivity.this.handler
								.post(new Runnable() {
									public void run() {
										Toast
												.makeText(
														SocietyServiceActivity.this
																.getApplicationContext(),
														"更新完毕,请退出后重新打开.",
														Toast.LENGTH_SHORT)
												.show();
									}
								});
					}
				};
				thread.start();

			}
		});

		title_info.setText("家政服务");
		title_info2.setVisibility(View.GONE);
	}

	public void societyservicelist() {

		DatabaseHelper db = new DatabaseHelper(this.getBaseContext());
		// Only CodeNo is selected here. The display name is looked up again per row in getView and
		// again on click.
		this.societyservice_list = db
				.executeScalarTable("select CodeNo from SysCode where CodeFlag = 'GridHouse_HousTypeID'");
		db.close();

		TextView empty_roadname_list = (TextView) findViewById(R.id.empty_roadname_list);
		// The empty-list label stays visible when the query returns null or no rows. It is hidden
		// only when at least one code was found.
		if (this.societyservice_list != null
				&& this.societyservice_list.size() != 0)
			empty_roadname_list.setVisibility(android.view.View.GONE);
		ListView servicenamelist = (ListView) findViewById(R.id.servicename_list);
		servicenamelist
				.setAdapter(new SocietyserviceAdapter());

		servicenamelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The tapped position indexes the same list the adapter draws from, so tapping the
				// third row reads the third map's CodeNo.
				String HouseTypeID = SocietyServiceActivity.this.societyservice_list
						.get(position).get("CodeNo").toString();

				DatabaseHelper db2 = new DatabaseHelper(
						SocietyServiceActivity.this);
				// CodeNo is appended without quotes, so a CodeNo of 3 produces the clause
				// CodeNo=3.
				String HouseType = db2
						.executeScalarString("select CodeName from SysCode where CodeFlag = 'GridHouse_HousTypeID' and CodeNo="
								+ HouseTypeID);
				db2.close();

				Intent intent = new Intent(SocietyServiceActivity.this
						.getApplicationContext(),
						SocietyServiceListActivity.class);
				// SocietyServiceListActivity.onCreate reads both extras back: HouseTypeID selects
				// its GridHouse rows, and HouseType becomes its title.
				intent.putExtra("HouseType", HouseType);
				intent.putExtra("HouseTypeID", HouseTypeID);
				SocietyServiceActivity.this.startActivity(intent);

			}
		});
	}

	public class SocietyserviceAdapter extends BaseAdapter {
		public int getCount() {
			return SocietyServiceActivity.this.societyservice_list.size();
		}

		public Object getItem(int position) {
			return SocietyServiceActivity.this.societyservice_list
					.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Every time a row is drawn, a helper is opened and two queries run: the code's name,
			// and the count of GridHouse records with that HouseTypeID. A new item view is
			// inflated each time instead of reusing convertView.
			String HouseTypeID = SocietyServiceActivity.this.societyservice_list
					.get(position).get("CodeNo").toString();
			DatabaseHelper db = new DatabaseHelper(SocietyServiceActivity.this);
			String HouseType = db
					.executeScalarString("select CodeName from SysCode where CodeFlag = 'GridHouse_HousTypeID' and CodeNo="
							+ HouseTypeID);
			int service_count = db
					.executeScalarInt("select count(1) from GridHouse where HouseTypeID="
							+ HouseTypeID);
			db.close();

			convertView = LayoutInflater.from(SocietyServiceActivity.this)
					.inflate(R.layout.societyservice_item, null);
			TextView servicename = (TextView) convertView
					.findViewById(R.id.service_name);
			servicename.setText(HouseType);

			TextView servicecount = (TextView) convertView
					.findViewById(R.id.service_count);
			servicecount.setText(String.valueOf(service_count));

			return convertView;
		}
	}
}
