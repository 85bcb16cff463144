/*
 * Builds the settings screen, where every row shares one listener class that either opens another
 * screen or flips a setting held in static fields of baseinfo. The message-sound and Wi-Fi upload
 * rows are toggles: each flips an int flag, saves it through BaseCommand.SaveSetup, then rewrites
 * the status label beside the row. onCreate calls findviewbyid before it sets those labels,
 * because that is where the label fields are assigned. The other rows start activities with no
 * extras, except the upgrade row, which sends a zero version code and empty version name and note.
 */
package com.mimetra.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.AboutActivity;
import com.mimetra.common.BaseCommand;
import com.mimetra.common.DutyActivity;
import com.mimetra.common.PasswordEditActivity;
import com.mimetra.common.UpgradeActivity;
import com.mimetra.common.UploadQueueActivity;
import com.mimetra.common.UserPhotoCreateActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.worklog.WorkLogMainActivity;
import com.mimetra.wtgrid2.R;

public class SettingActivity extends Activity {
	private RelativeLayout r_sqlite_mng;
	private RelativeLayout r_messagesound_mng;
	private RelativeLayout r_userphoto_mng;
	private RelativeLayout r_password_mng;
	private RelativeLayout r_duty_mng;
	private RelativeLayout r_uploadqueue_mng;
	private RelativeLayout r_worklog_mng;
	
	private RelativeLayout r_about_mng;
	private RelativeLayout r_upgrade_mng;
	private RelativeLayout r_wifi_mng;
	
	
	/**
	 * Status labels for the two toggle rows; both stay null until findviewbyid runs.
	 */
	private TextView wifi_status;

	private TextView messagesound_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		findviewbyid();
		initLoginTitle();
		// A messagesoundclose of 0 means sound is on, so 0 shows the "open" text and any other
		// value shows "closed".
		if(baseinfo.messagesoundclose==0)
		{
			messagesound_status.setText("当前:打开");
		}
		else
		{
			messagesound_status.setText("当前:关闭");	
		}
		// The Wi-Fi flag reads the other way round: 0 shows "closed" and any other value shows
		// "open".
		if(baseinfo.fileuploadwifi==0)
		{
			wifi_status.setText("当前:关闭");
		}
		else
		{
			wifi_status.setText("当前:打开");	
		}
	}
	/**
	 * Looks up ten rows and gives each its own listener instance. The listener holds no state and
	 * picks its action from the clicked view's id, so any of the instances would behave the same.
	 */
	private void findviewbyid() {
		r_sqlite_mng = (RelativeLayout) findViewById(R.id.r_sqlite_mng);
		r_messagesound_mng = (RelativeLayout) findViewById(R.id.r_messagesound_mng);
		r_wifi_mng=(RelativeLayout) findViewById(R.id.r_wifi_mng);
		r_userphoto_mng = (RelativeLayout) findViewById(R.id.r_userphoto_mng);
		r_duty_mng = (RelativeLayout) findViewById(R.id.r_duty_mng);
		r_uploadqueue_mng = (RelativeLayout) findViewById(R.id.r_uploadqueue_mng);
		r_worklog_mng = (RelativeLayout) findViewById(R.id.r_worklog_mng);
		r_about_mng = (RelativeLayout) findViewById(R.id.r_about_mng);
		r_upgrade_mng = (RelativeLayout) findViewById(R.id.r_upgrade_mng);
		r_password_mng = (RelativeLayout) findViewById(R.id.r_password_mng);

		r_sqlite_mng.setOnClickListener(new relativelayoutOnclickListener());
		r_messagesound_mng
				.setOnClickListener(new relativelayoutOnclickListener());
		r_wifi_mng.setOnClickListener(new relativelayoutOnclickListener());
		r_userphoto_mng
				.setOnClickListener(new relativelayoutOnclickListener());
		r_duty_mng.setOnClickListener(new relativelayoutOnclickListener());
		r_uploadqueue_mng.setOnClickListener(new relativelayoutOnclickListener());
		r_worklog_mng
				.setOnClickListener(new relativelayoutOnclickListener());

		r_about_mng.setOnClickListener(new relativelayoutOnclickListener());
		r_password_mng.setOnClickListener(new relativelayoutOnclickListener());
		r_upgrade_mng.setOnClickListener(new relativelayoutOnclickListener());
		// The labels are looked up last, but still before onCreate reads them, which keeps the
		// setText calls there from hitting null fields.
		messagesound_status = (TextView) findViewById(R.id.messagesound_status);
		wifi_status= (TextView) findViewById(R.id.wifi_status);

	}
	/**
	 * Sets up the shared title bar: the left button becomes a back button that finishes this
	 * activity, and the warning note is hidden.
	 */
	private void initLoginTitle() {
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		ImageView view1 = (ImageView) findViewById(R.id.title_logo);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingActivity.this.finish();
			}
		});

		// INVISIBLE keeps the right button's space in the layout, so the title stays where it is;
		// GONE would shift it.
		rightBtn.setVisibility(View.INVISIBLE);

		title_info.setText("设置");
		title_info2.setVisibility(View.GONE);
	}

	/**
	 * Handles every settings row by switching on the clicked view's id. An id that no case matches
	 * falls to default and does nothing.
	 */
	class relativelayoutOnclickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.r_sqlite_mng:
				Intent intentInit = new Intent(SettingActivity.this,
						CheckActivity.class);
				startActivity(intentInit);
				break;
			case R.id.r_messagesound_mng:
				// Toggles the flag: 0 becomes 1, and any other value becomes 0. For example, 1
				// gives 0, and 2 also gives 0.
				if(baseinfo.messagesoundclose==0)
				{
					baseinfo.messagesoundclose=1;
				}
				else
				{
					baseinfo.messagesoundclose=0;
				}
				// Saves first, then relabels from the new value, so the label always shows what
				// was just saved.
				BaseCommand.SaveSetup();
				if(baseinfo.messagesoundclose==0)
				{
					messagesound_status.setText("当前:打开");
				}
				else
				{
					messagesound_status.setText("当前:关闭");	
				}
				break;
			case R.id.r_wifi_mng:
				// Same toggle as message sound: 0 becomes 1, any other value becomes 0, then it is
				// saved and the label is rewritten.
				if(baseinfo.fileuploadwifi==0)
				{
					baseinfo.fileuploadwifi=1;
				}
				else
				{
					baseinfo.fileuploadwifi=0;
				}
				BaseCommand.SaveSetup();
				if(baseinfo.fileuploadwifi==0)
				{
					wifi_status.setText("当前:关闭");
				}
				else
				{
					wifi_status.setText("当前:打开");	
				}
				break;	
			case R.id.r_userphoto_mng:
				Intent intentstart = new Intent(SettingActivity.this,
						UserPhotoCreateActivity.class);
				startActivity(intentstart);
				break;
			case R.id.r_password_mng:
				Intent intentPassword = new Intent(SettingActivity.this,
						PasswordEditActivity.class);
				startActivity(intentPassword);
				break;
			case R.id.r_duty_mng:
				Intent intentDuty = new Intent(SettingActivity.this,
						DutyActivity.class);
				startActivity(intentDuty);
				break;
			case R.id.r_uploadqueue_mng:
				Intent intentUpload = new Intent(SettingActivity.this,
						UploadQueueActivity.class);
				startActivity(intentUpload);
				break;
			case R.id.r_worklog_mng:
				Intent intentWorkLog = new Intent(SettingActivity.this,
						WorkLogMainActivity.class);
				startActivity(intentWorkLog);
				break;			
			case R.id.r_upgrade_mng:
				Intent intentupgrade = new Intent(SettingActivity.this,
						UpgradeActivity.class);
				// UpgradeActivity receives a zero version code and empty strings here instead of
				// the details of a found version.
				intentupgrade.putExtra("newVerCode", 0);
		        intentupgrade.putExtra("newVerName", "");
		        intentupgrade.putExtra("upgradnote", "");
		        startActivity(intentupgrade);
				break;
			case R.id.r_about_mng:
				Intent intentAbout = new Intent(SettingActivity.this,
						AboutActivity.class);
				startActivity(intentAbout);
				break;
			default:
				break;
			}
		}
	}

}
