/*
 * Shows GPS fixes on a test screen. On create it reads the last known GPS location if the provider
 * is on; the start, end and get buttons then begin location updates, stop them, or re-read the
 * cached fix. Every fix, cached or live, writes longitude, latitude, a road value from
 * Utilities.getRoadPnt on the local database, and the fix time into the labels. The listener also
 * shows the seconds since start was pressed and any provider status changes. The left title button
 * opens the system location settings, and onDestroy removes the listener.
 */
package com.mimetra.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.wtgrid2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GpsTestActivity extends Activity {

	private TextView title_info,title_info2;
	private MMImageButton rightBtn,leftBtn;
	private ImageView title_logo;
	
	/**
	 * gpsx holds longitude, gpsy latitude and roadpnt the Utilities.getRoadPnt result for that
	 * pair; every fix overwrites all three.
	 */
	private double gpsx=0,gpsy=0,roadpnt=0;
	private LocationManager locationManager;
	private boolean isopen=false;
	/**
	 * Set when start is pressed; onLocationChanged subtracts it from the current time to report
	 * how long the fix took.
	 */
	private long starttime=0;
	/**
	 * Becomes true on the first live fix, so the device vibrates only once per activity instance
	 * however many fixes follow.
	 */
	private boolean gpsisload=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_gps_test);
        // GpsInit assigns locationManager, which every button handler and onDestroy use, so it has
        // to run before any of them can fire.
        GpsInit();
        
        final Button gps_start = (Button) findViewById(R.id.gps_start);
        gps_start.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				starttime=System.currentTimeMillis();
				// Asks for GPS fixes no more often than every 10000 ms and only after a move of 10
				// metres; pressing start again also resets starttime.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000,10, locationListener);
			}
        	
        });
        
        final Button gps_end = (Button) findViewById(R.id.gps_end);
        gps_end.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				locationManager.removeUpdates(locationListener);
			}
        	
        });
        
        final Button gps_get = (Button) findViewById(R.id.gps_get);
        gps_get.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Only re-reads the cached fix and does not wait for a new one; nothing changes if
				// no fix is cached.
				LoadLastGps();
			}
        	
        });
        
        initLoginTitle();
	}
	
	
	/**
	 * Binds the shared title bar: title_btn4 becomes the back button, title_btn1 opens location
	 * settings, and the warning note is hidden.
	 */
	private void initLoginTitle(){
		rightBtn = (MMImageButton) findViewById(R.id.title_btn4);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn1);
		title_logo=(ImageView)findViewById(R.id.title_logo);
		title_info=(TextView)findViewById(R.id.title);
		title_info2=(TextView)findViewById(R.id.chat_WarnNote);
		
		rightBtn.setVisibility(MMImageButton.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		rightBtn.setTitle("返回");
		rightBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				GpsTestActivity.this.finish();
			}
		});
		
		leftBtn.setVisibility(MMImageButton.VISIBLE);
		leftBtn.setTitle("配置");
		leftBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				OpenGpsSetup();
			}
		});
		
		title_info.setText("系统信息");
		title_info.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
			}
		});
		title_info2.setVisibility(View.GONE);

	}	
	
	@Override
	protected void onDestroy() {
		// 离开时停止GPS（未按"结束"时）
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void GpsInit(){
		locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// When GPS is off only a toast appears, and the labels stay blank until the user enables
		// GPS and presses get or start.
		if(!gpsEnabled){//未开启GPS
            Toast.makeText(this, "未开启GPS",Toast.LENGTH_LONG).show();
		}else{//已经开启GPS
			LoadLastGps();
		}
	}
	
	private void LoadLastGps(){
		// Returns null when no GPS fix has been cached yet, in which case the labels are left as
		// they were.
		Location location=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location!=null){
			gpsx=location.getLongitude();
			gpsy=location.getLatitude();
			// A DatabaseHelper is opened for the single road lookup and closed straight after, so
			// no connection outlives the fix.
			DatabaseHelper db=new DatabaseHelper(this);
			roadpnt=Utilities.getRoadPnt(db, gpsx, gpsy);			
			db.close();
			((TextView)findViewById(R.id.gps_x)).setText("x="+gpsx);
			((TextView)findViewById(R.id.gps_y)).setText("y="+gpsy);
			((TextView)findViewById(R.id.gps_road)).setText("z="+roadpnt);
			((TextView)findViewById(R.id.gps_time)).setText("t="+location.getTime());
		}
	}
	
	private LocationListener locationListener=new LocationListener(){
		@Override
		public void onLocationChanged(Location location) {
			// Taken in milliseconds before the lookup and turned into whole seconds below, e.g. a
			// fix 12500 ms after start shows 12, because integer division truncates.
			long timelen=System.currentTimeMillis()-starttime;
			if(gpsisload==false){
				gpsisload=true;
				baseinfo.Vibrate(GpsTestActivity.this, 300);
			}
			gpsy=location.getLatitude();
			gpsx=location.getLongitude();
			DatabaseHelper db=new DatabaseHelper(GpsTestActivity.this);
			roadpnt=Utilities.getRoadPnt(db, gpsx, gpsy);			
			db.close();
			// Formats the fix's own timestamp in local time, unlike LoadLastGps, which shows the
			// raw millisecond value.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(location.getTime());
			String dateText = formatter.format(curDate);			
			timelen=timelen/1000;
			((TextView)findViewById(R.id.gps_x)).setText("x="+gpsx);
			((TextView)findViewById(R.id.gps_y)).setText("y="+gpsy);
			((TextView)findViewById(R.id.gps_road)).setText("z="+roadpnt);
			((TextView)findViewById(R.id.gps_time)).setText("t="+dateText);	
			((TextView)findViewById(R.id.gps_status)).setText("获取GPS时间："+timelen+"秒");
		}


		@Override
		public void onProviderDisabled(String provider) {
			((TextView)findViewById(R.id.gps_status)).setText("gps失效");	
		}


		@Override
		public void onProviderEnabled(String provider) {
			((TextView)findViewById(R.id.gps_status)).setText("gps启用");	
		}


		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Status values other than these three constants leave the status label unchanged.
			switch(status){
				case LocationProvider.OUT_OF_SERVICE:
					((TextView)findViewById(R.id.gps_status)).setText("当前GPS状态为服务区外状态"+status);					
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					((TextView)findViewById(R.id.gps_status)).setText("当前GPS状态为暂停服务状态"+status);					
					break;
				case LocationProvider.AVAILABLE:
					((TextView)findViewById(R.id.gps_status)).setText("当前GPS状态为可见状态"+status);					
					break;
			}
		}
		
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 matches OpenGpsSetup; the toast appears only when the settings screen
		// returns a positive result code.
		if(requestCode==10&&resultCode>0){
			Toast.makeText(this,"打开GPS",Toast.LENGTH_LONG).show();
		}
	}


	private void OpenGpsSetup(){
		Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, 10);
	}
	
	
    /** 
     * 通过广播启动或者关闭GPS 
     */ 
    private void OpenGpsByBroadcast1(){ 
        Intent GPSIntent = new Intent(); 
        GPSIntent.setClassName("com.android.settings",  
                "com.android.settings.widget.SettingsAppWidgetProvider"); 
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE"); 
        GPSIntent.setData(Uri.parse("3")); 
        sendBroadcast(GPSIntent); 
    } 
     
    private void OpenGpsByBroadcast2(){ 
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE"); 
        GPSIntent.setData(Uri.parse("custom:3")); 
        try { 
            PendingIntent.getBroadcast(this, 0, GPSIntent, 0).send(); 
        } catch (CanceledException e) {
        	((TextView)findViewById(R.id.gps_status)).setText("打开失败"+e.getMessage());
            e.printStackTrace(); 
        } 
    } 

    private void SetupGps4(){
        Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();   
        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);   
        startActivityForResult(intent,0);           	     
    }
    
    private boolean SetupGps1(){
    	try { 
            Settings.Secure.setLocationProviderEnabled(getContentResolver(),LocationManager.GPS_PROVIDER, true); 
            return true;
        } catch (Exception e) {
        	((TextView)findViewById(R.id.gps_status)).setText("打开失败"+e.getMessage());
            e.printStackTrace(); 
            return false;
        } 
    }
    
}
