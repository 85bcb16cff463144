/*
 * Hosts three child activities as tabs of a TabHost and lets three radio buttons switch between
 * them by tag. onCreate reads the "personalid" extra and builds one intent per tab in setintent,
 * which must run before initTab because each tab's content is one of those intents.
 */
package com.mimetra.personal;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.mimetra.wtgrid2.R;

/**
 * 人口信息页面
 * 
 */
public class PersonalDetailActivity extends TabActivity {

	private TabHost tabHost;
	private String personalid;
	private RadioButton base_info;
	private RadioButton management_info;
	private RadioButton personal_situation;
	/**
	 * Built by setintent and used as tab content by initTab.
	 */
	Intent intent1;
	Intent intent2;
	Intent intent3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_detail);
		Intent intent = getIntent();

		// The launching intent must carry extras, or this call fails.
		personalid = intent.getExtras().getString("personalid");
		setintent();

		initTab();
		init();
	}

	/**
	 * Each child gets the same id under its own key: "personalid", "personalid_2" and
	 * "personalid_3".
	 */
	void setintent() {
		intent1 = new Intent();
		// PersonalBaseInfoActivity 读取的是 "personalid"
		intent1.putExtra("personalid", personalid);
		intent1.setClass(this, PersonalBaseInfoActivity.class);
		intent2 = new Intent();
		intent2.putExtra("personalid_2", personalid);
		intent2.setClass(this, PersonalsituationActivity.class);
		intent3 = new Intent();
		intent3.putExtra("personalid_3", personalid);
		intent3.setClass(this, PersonalManagementInfoActivity.class);
	}

	public void initTab() {
		// The tag strings set here are also the indicator labels, and they are the keys the radio
		// buttons use.
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("base_info").setIndicator("base_info")
				.setContent(intent1)); // item1
		tabHost.addTab(tabHost.newTabSpec("management_info")
				.setIndicator("management_info").setContent(intent2)); // item2
		tabHost.addTab(tabHost.newTabSpec("personal_situation")
				.setIndicator("personal_situation").setContent(intent3)); // item3
	}

	public void init() {
		// Each button selects a tab by tag, so these tags must stay equal to those added in
		// initTab.
		base_info = (RadioButton) findViewById(R.id.RadioButton0);
		management_info = (RadioButton) findViewById(R.id.RadioButton1);
		personal_situation = (RadioButton) findViewById(R.id.RadioButton2);
		base_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("base_info");
			}
		});
		management_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("management_info");
			}
		});
		personal_situation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tabHost.setCurrentTabByTag("personal_situation");
			}
		});

	}

}
