/*
 * Shows a system information screen assembled from static fields of baseinfo, with a title bar
 * holding a back button and a button that opens GpsTestActivity. onCreate builds the text first
 * and then calls initLoginTitle to set up the title bar.
 */
package com.mimetra.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.wtgrid2.R;

public class AboutActivity extends Activity {
	private MMImageButton leftBtn;
	private MMImageButton rightBtn;
	private ImageView title_logo;
	private TextView title_info;
	private TextView title_info2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_about);

		// Any exception while building the text or finding the view is printed and skipped, so the
		// title bar is still set up and the info text stays as the layout defines it.
		try {
			String sysinfo="";
			
			sysinfo="系统名称:" + baseinfo.app_name;
			// Each entry goes on its own line, joined with \r\n.
			sysinfo=sysinfo + "\r\n" + "版本号:" + baseinfo.verName;
			sysinfo=sysinfo + "\r\n" + "序列号:" + String.valueOf(baseinfo.verCode);
			sysinfo=sysinfo + "\r\n" + "单位:" + baseinfo.DeptName;
			sysinfo=sysinfo + "\r\n" + "操作员:" + baseinfo.UserName + "(" + baseinfo.UserId + ")";
			sysinfo=sysinfo + "\r\n" + "网格号:" + baseinfo.GridName + "(" + baseinfo.GridID + ")";
			sysinfo=sysinfo + "\r\n" + "服务器:" + baseinfo.serverip;
			sysinfo=sysinfo + "\r\nWS:" + baseinfo.webserver;
			// The wifi flag is shown as yes or no.
			sysinfo=sysinfo + "\r\nWIFI:" + (baseinfo.network_wifi==true?"yes":"no");
			sysinfo=sysinfo + "\r\n技术支持:示例科技";
			sysinfo=sysinfo + "\r\n电话:010-00000000";
			sysinfo=sysinfo + "\r\n手机:13800000001(张三)";
			sysinfo=sysinfo + "\r\n　　 13800000002(李四)";
			
			((TextView) findViewById(R.id.sys_about_ver)).setText(sysinfo);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		initLoginTitle();
	}

	
	

	private void initLoginTitle() {
		
		// The names are swapped relative to the views: rightBtn holds title_btn4, which carries
		// the back action here just as it does in RoomMngActivity, and leftBtn holds title_btn1.
		rightBtn = (MMImageButton) findViewById(R.id.title_btn4);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn1);
		
		title_logo = (ImageView) findViewById(R.id.title_logo);
		title_info = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		rightBtn.setTitle("返回");
		rightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("GPS");	
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				Intent intentstart=new Intent(AboutActivity.this,GpsTestActivity.class);
				AboutActivity.this.startActivity(intentstart);
				
				
			}
		});
		
		
		title_info.setText( "系统信息");
		title_info2.setVisibility(View.GONE);
		
		title_logo.setVisibility(View.GONE);
		title_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon32));
	}
}
