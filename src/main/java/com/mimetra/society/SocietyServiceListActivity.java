/*
 * Lists the GridHouse records for one house type chosen by the HouseTypeID extra, with the
 * HouseType extra as the screen title. SocietyServiceActivity supplies both extras, and onCreate
 * reads them before initLoginTitle and societyservicelist run, because those use HouseType and
 * HouseTypeID respectively. Records are loaded once, grouped by HouseContent so that each distinct
 * content appears as a single row. Each row shows that content and its Mobile value.
 */
package com.mimetra.society;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class SocietyServiceListActivity extends Activity {
	private String HouseType;
	private String HouseTypeID;
	/**
	 * One map per grouped GridHouse row, keyed by column name. The adapter reads HouseContent,
	 * HousePeople, Mobile and HouseNote from each map by position.
	 */
	private List<Map<String, Object>> societyservice_list;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.society_service_list);
		// The caller must set these extras, because getExtras() returns null when the intent
		// carries none.
		this.HouseTypeID = getIntent().getExtras().getString("HouseTypeID");
		this.HouseType = getIntent().getExtras().getString("HouseType");
		// This runs after the extras are read because the title text comes from HouseType.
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

		// The button has no action on this screen. INVISIBLE hides it but keeps its layout space,
		// unlike GONE.
		rightBtn.setVisibility(View.INVISIBLE);

		title_info.setText(HouseType);
		title_info2.setVisibility(View.GONE);
	}

	public void societyservicelist() {

		DatabaseHelper db = new DatabaseHelper(this.getBaseContext());
		// HouseTypeID is quoted here as a string literal, unlike the unquoted CodeNo comparison in
		// SocietyServiceActivity. Grouping by HouseContent returns one row per distinct content,
		// with the other columns taken from one row of each group.
		this.societyservice_list = db
				.executeScalarTable("select * from GridHouse where HouseTypeID='"
						+ this.HouseTypeID + "' group by HouseContent");
		db.close();

		TextView empty_servicename_list = (TextView) findViewById(R.id.empty_servicename_list);
		// The empty label is hidden only when the query returned at least one row. A null or empty
		// result leaves it showing.
		if (this.societyservice_list != null
				&& this.societyservice_list.size() != 0)
			empty_servicename_list.setVisibility(android.view.View.GONE);
		ListView roadnamelist = (ListView) findViewById(R.id.roadname_list);
		roadnamelist.setAdapter(new SocietyserviceAdapter());
	}

	private class SocietyserviceAdapter extends BaseAdapter {
		public int getCount() {
			return SocietyServiceListActivity.this.societyservice_list.size();
		}

		public Object getItem(int position) {
			return SocietyServiceListActivity.this.societyservice_list
					.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unused")
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each of these four columns is converted with toString, so every one must be present
			// and non-null in the row's map.
			String HouseContent = SocietyServiceListActivity.this.societyservice_list
					.get(position).get("HouseContent").toString();
			String HousePeople = SocietyServiceListActivity.this.societyservice_list
					.get(position).get("HousePeople").toString();
			String Mobile = SocietyServiceListActivity.this.societyservice_list
					.get(position).get("Mobile").toString();
			String HouseNote = SocietyServiceListActivity.this.societyservice_list
					.get(position).get("HouseNote").toString();

			// A fresh item view is inflated for every call, and only HouseContent and Mobile are
			// written into it.
			convertView = LayoutInflater.from(SocietyServiceListActivity.this)
					.inflate(R.layout.society_service_listitem, null);
			TextView servicename = (TextView) convertView
					.findViewById(R.id.service_name);
			servicename.setText(HouseContent);

			TextView servicepersonaltel = (TextView) convertView
					.findViewById(R.id.service_personaltel);
			servicepersonaltel.setText(Mobile);

			return convertView;
		}
	}
}
