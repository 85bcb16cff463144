/*
 * Collects the device location from Android's network provider and queues each fix for upload as a
 * 'GridUserGpsbd' record. startgps registers the listener once, and only when baseinfo.isgpsopen
 * is 1; stopgps removes it. The listener keeps the latest coordinates and time, which getGpsX,
 * getGpsY and getGpstime expose. LoadLastGps seeds them from the provider's last known position.
 */
package com.mimetra.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.mimetra.common.baseinfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GpsServer { //得到GPS信息
	public static GpsServer GpsServerApp; 

	/**
	 * 1 while updates are registered; it blocks a second registration.
	 */
	public int isrun=0;
	public int gpscount=0;
	private LocationManager locationManager;
	
	private double gpsx=0.0;
	private double gpsy=0.0;
	private long gpstime=0;
	private boolean gpsisload = false;
	
	private Context mContext;
	
	public GpsServer(Context context) {
		mContext = context;
	}

	public void startgps() {
		if (baseinfo.isgpsopen==1){
			if (isrun != 1) {
				isrun = 1;
				gpscount=0;
				GpsInit();//开启GPS
			}
		}
	}

	public void stopgps() {
			// locationManager is assigned only in GpsInit, so stopgps and LoadLastGps need
			// startgps to have run with GPS enabled.
			locationManager.removeUpdates(locationListener);
			isrun = 0;
	}
	
	//开启GPS，设置相应的监听并获取地理位置的坐标信息。
	private void GpsInit() {
		//获得LocationManager类对象,通过系统服务取得  
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// 设置监听器，网络定位，最小间隔60秒，最小位移0米
		try{
			// 60 s minimum interval and 0 m minimum distance make updates time-driven. A failure
			// here is logged and clears isrun, so the next startgps tries again; the provider
			// check below still runs.
			locationManager.requestLocationUpdates("network", 60*1000, 0, locationListener);
		}catch (Exception e){
			baseinfo.log("GPS功能开启失败:"+e.getMessage());
			isrun = 0;
		}
		
		// A disabled provider is only reported in debug mode; the registration is kept.
		if (!locationManager.isProviderEnabled("network")) { //定位不开启
			if (baseinfo.debug == 1) {
				baseinfo.log("GPS功能开启失败" );
				baseinfo.PlaySound(1);
			}
		}

 	}
	
	public void LoadLastGps(){ //读取最后一次已知位置
		Location location = locationManager.getLastKnownLocation("network");
		// With no last known fix, the previous values are kept.
		if (location!= null) {
			gpsy = location.getLatitude();
			gpsx = location.getLongitude(); 
			gpstime=location.getTime();
		}
	}
	
	// 定义监听函数
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) { // GPS位置变化函数
			if (!gpsisload){ //开始加载
				gpsisload = true;
			}
			gpsy = location.getLatitude();
			gpsx = location.getLongitude();
			gpstime=location.getTime();
			String gps="x=" + gpsx + ",y=" + gpsy + ",t=" + getGpstime();
			
			// 调试模式
			if (baseinfo.debug == 1){
				baseinfo.log(gps);
				baseinfo.PlaySound(1);
			}
			// Every fix is queued here, with no longitude filter.
			UploadQueue.UploadQueueApp.AddQueue("GridUserGpsbd", 0, gps);		
			gpscount++;
		}

		@Override
		public void onProviderDisabled(String arg0) { // GPS禁用
			Log.d("Location", "onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String arg0) { // GPS启用
			Log.d("Location", "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
			Log.d("Location", "onStatusChanged");
		}
	};

	public String getGpstime(){ //显示
		// Formats gpstime, which is in epoch milliseconds, in the default time zone to the minute;
		// a value of 0 before any fix gives the epoch instant.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
		return formatter.format(new Date(gpstime));
	}
	
	public double getGpsX(){
		return this.gpsx;
	}
	
	public double getGpsY(){
		return this.gpsy;
	}
}
