/*
 * Tracks the device location through the Baidu LocationClient and queues each new fix for upload.
 * The constructor configures and starts the client. Fixes arrive in MyLocationListener, which
 * stores them and queues them as 'GridUserGpsbd' records. CheckGps is meant to be called
 * repeatedly and forces a location request when many calls pass without any fix.
 */
package com.mimetra.service;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mimetra.common.baseinfo;

public class GpsBaiduServer { //得到GPS信息

	public static GpsBaiduServer GpsBaiduServerApp;

	public int isrun = 0;
	public int gpscount = 0;
	private double gpsx = 0.0;
	private double gpsy = 0.0;
	private String gpstime = "";
	private Context mContext;

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Number of CheckGps calls since the last location callback.
	 */
	private int checkcount = 0;

	public GpsBaiduServer(Context context) {
		mContext = context;
		LocationClientOption option = new LocationClientOption();
		 option.setOpenGps(false);
		 option.setAddrType("no");
		 option.setCoorType("bd09ll");
		 option.setScanSpan(5*60*1000);// 5分钟
		 option.setProdName("wtgrid2");
		 option.setPriority(2);
		 option.disableCache(true);
		 option.setPoiNumber(0);
		 
		mLocationClient = new LocationClient(mContext);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		mLocationClient.start();
	}

	// 得到当前位置
	public void CheckGps() {
		checkcount = checkcount + 1;
		// From the 11th call without a callback onward, each call requests a location explicitly.
		if (checkcount > 10) {
			// 调试模式,并没有关闭声音
			if (baseinfo.debug == 1
					&& baseinfo.messagesoundclose == 0) {
				baseinfo.Vibrate(mContext, 300);
			}

			if (mLocationClient != null && mLocationClient.isStarted()) {
				mLocationClient.requestLocation();
			}
		}
	}

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Any callback, even a null one, resets the watchdog counter.
			checkcount = 0;
			if (location == null)
				return;
			// A fix with the same time string as the previous one is treated as a repeat and
			// dropped.
			if (gpstime.equals(location.getTime())) 
			{
				//与上次定位时间相同
				return;
			}
			gpsy = location.getLatitude();
			gpsx = location.getLongitude();
			gpstime = location.getTime();
			String gps="x=" + gpsx + ",y=" + gpsy + ",t=" + gpstime;
			// 调试模式
			if (baseinfo.debug == 1) {
				baseinfo.log(gps);
				baseinfo.PlaySound(4);
			}

			// Fixes with a longitude of 10 or below are stored but not queued or counted.
			if (location.getLongitude() > 10) {
				UploadQueue.UploadQueueApp.AddQueue("GridUserGpsbd", 0, gps);
				gpscount = gpscount + 1;
			}

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
