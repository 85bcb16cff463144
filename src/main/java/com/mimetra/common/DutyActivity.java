/*
 * Runs the attendance check-in screen, which shows up to six duty slots read from the
 * comma-separated DutyName, DutyTime, DutyType and LastDuty columns of BaseInfo. Location fixes
 * from the network and GPS providers fill the coordinate and time fields and set gpsisload, and
 * LoadData enables a slot button only while that flag is set and the clock is inside the slot's
 * window. SetDuty records a check-in against the fix time, writes it into LastDuty, queues it for
 * upload and refreshes the buttons. The title's left button fetches a fresh schedule from the web
 * service on a worker thread and overwrites the BaseInfo columns.
 */
package com.mimetra.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DutyActivity extends Activity {

	private MMImageButton leftBtn,rightBtn;
	private ImageView title_logo;
	private TextView title_info ,title_info2;
	/**
	 * gpsx holds longitude, gpsy latitude and gpstime the fix time in milliseconds, all written by
	 * locationListener and read by SetDuty.
	 */
	private double gpsx=0,gpsy=0;
	private long gpstime=0;
	private LocationManager locationManager;
	/**
	 * Button i matches entry i of DutyName, DutyTime and DutyType, and entry i+1 of LastDuty,
	 * whose entry 0 is the date.
	 */
	private Button[] buttons = new Button[6];
	private Button btnprompt;
	Handler handler = new Handler(); 
	/**
	 * The posted Runnable reads this field when it runs on the UI thread, not when showToast is
	 * called.
	 */
	public String tMsg = "";
	/**
	 * Stays false until the first location callback; LoadData and SetDuty both refuse check-ins
	 * while it is false.
	 */
	private boolean gpsisload = false;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.sys_duty);
        
        buttons[0]=(Button)findViewById(R.id.duty1);
        buttons[1]=(Button)findViewById(R.id.duty2);
        buttons[2]=(Button)findViewById(R.id.duty3);
        buttons[3]=(Button)findViewById(R.id.duty4);
        buttons[4]=(Button)findViewById(R.id.duty5);
        buttons[5]=(Button)findViewById(R.id.duty6);
        btnprompt=(Button)findViewById(R.id.duty_prompt);
        
        buttons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetDuty(0);
			}
		});
        buttons[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetDuty(1);
			}
		});
        buttons[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetDuty(2);
			}
		});
        buttons[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetDuty(3);
			}
		});
        buttons[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetDuty(4);
			}
		});
        buttons[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetDuty(5);
			}
		});
        
        // Flips the reminder setting between 0 and 1 before calling startprompt, which starts or
        // cancels its timer from the new value; the setting is then saved and LoadData relabels
        // this button.
        btnprompt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(baseinfo.isdutypromptsound==0){
					baseinfo.isdutypromptsound=1;
				}else{
					baseinfo.isdutypromptsound=0;
				}
				DutyPrompt.DutyPromptApp.startprompt();
				BaseCommand.SaveSetup();
	            LoadData();
			}
		});
        
        LoadData();
        initLoginTitle();
        
        // Runs after LoadData, so the first pass sees gpsisload false and leaves every slot button
        // disabled until a fix arrives.
        GpsInit();
	}
	
	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	public void showToast(final String msg) {   
	    tMsg = msg;
		// Posting through the handler lets the worker thread in the update button show toasts on
		// the UI thread.
		handler.post(new Runnable(){
			public void run() {
				Toast.makeText(getApplicationContext(),tMsg, Toast.LENGTH_SHORT).show();
			}   
	    });   
	}
	
	private void initLoginTitle(){
		rightBtn = (MMImageButton) findViewById(R.id.title_btn4);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn1);

		title_logo=(ImageView) findViewById(R.id.title_logo);
		title_info = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		rightBtn.setTitle("返回");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("更新");
		leftBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The web service call and database write run off the UI thread; results reach the
				// user only through showToast.
				Thread thread = new Thread()
				{
					public void run()
					{
						DbsWebserver ws = new DbsWebserver();
						String sql = "select DutyName1, DutyName2, DutyName3, DutyName4, DutyName5, DutyName6, DutyTime1, DutyTime2, DutyTime3, DutyTime4, " +
								"DutyTime5, DutyTime6, DutyType1, DutyType2, DutyType3, DutyType4, DutyType5, DutyType6 from Attend_Config" +
								" where DutyTypeID=(select DutyType from Users where UserID='" + String.valueOf(baseinfo.UserId).replace("'", "''") + "')";
						List<String> DutyInfo = ws.ExecuteDataArray(sql);
						// No row (the user has no duty schedule) is a failure too.
						if(DutyInfo == null || DutyInfo.isEmpty())
							showToast("更新值班记录失败!");
						else
						{
							// The 18 values arrive in column order: names 0 to 5, times 6 to 11,
							// types 12 to 17. Each group is joined with a trailing comma, e.g.
							// "A,B,C,D,E,F,", which split later turns back into six entries.
							String DutyName = DutyInfo.get(0)+","+DutyInfo.get(1)+","+DutyInfo.get(2)+","+DutyInfo.get(3)+","+DutyInfo.get(4)+","+DutyInfo.get(5)+",";
							String DutyTime = DutyInfo.get(6)+","+DutyInfo.get(7)+","+DutyInfo.get(8)+","+DutyInfo.get(9)+","+DutyInfo.get(10)+","+DutyInfo.get(11)+",";
							String DutyType = DutyInfo.get(12)+","+DutyInfo.get(13)+","+DutyInfo.get(14)+","+DutyInfo.get(15)+","+DutyInfo.get(16)+","+DutyInfo.get(17)+",";
							DatabaseHelper db = new DatabaseHelper(DutyActivity.this);
							// The update has no WHERE clause, so it rewrites the schedule on every
							// BaseInfo row; the buttons on screen are not reloaded.
							db.executeSQL("update BaseInfo set DutyName='"+DutyName.replace("'", "''")+"',DutyTime='"+DutyTime.replace("'", "''")+"',DutyType='"+DutyType.replace("'", "''")+"'");
							db.close();
						    showToast("更新值班记录完毕,请重新打开考勤功能!");
						}
					}
				};
				thread.start();
			}
		});
		
		String CurDate = Utilities.getCurDate("yyyy-MM-dd");
		title_info.setText("值班登记");
		title_info2.setVisibility(View.VISIBLE);

		title_info2.setText(CurDate);
	 }
	
	private void LoadData(){
		if(baseinfo.isdutypromptsound==1){
			btnprompt.setText("自动提醒打开");
		}else{
			btnprompt.setText("自动提醒关闭");
		}
		String[] DutyNames,DutyTimes,DutyTypes;
		DatabaseHelper db = new DatabaseHelper(this);
		List<String> dutyinfo = db.executeScalarArray("select DutyName,DutyTime,DutyType,LastDuty from BaseInfo");
		db.close();
		String DutyName = dutyinfo.get(0);
		String DutyTime = dutyinfo.get(1);
		String DutyType = dutyinfo.get(2);
		String LastDuty = dutyinfo.get(3);
		// With no schedule stored, only the first button is shown, disabled, with a prompt to
		// update the attendance setup.
		if(TextUtils.isEmpty(DutyName)){
			buttons[0].setVisibility(View.VISIBLE);
			buttons[0].setEnabled(false);
			buttons[0].setText("请首先更新考勤设置");
		}
		else{
			DutyNames = DutyName.split(",");
			DutyTimes = DutyTime.split(",");
			DutyTypes = DutyType.split(",");
			String CurDate = Utilities.getCurDate("yyyy-MM-dd");
			// A missing LastDuty or one whose first ten characters are not today's date is
			// replaced by today's date plus six single-space entries, so yesterday's check-ins are
			// ignored; split drops the trailing empty string, leaving seven entries.
			if(TextUtils.isEmpty(LastDuty)){
				LastDuty=CurDate+", , , , , , ,";
	        }
			else{
				if(!LastDuty.subSequence(0, 10).equals(CurDate)){
					LastDuty=CurDate+", , , , , , ,";
				}
	       }
			String[] LastDutys=LastDuty.split(",");
			for(int i=0;i<6;i++){
				// Type "0" hides the slot; type "1" is a start-of-duty slot and any other value an
				// end-of-duty slot.
				if(DutyTypes[i].equals("0")){
					buttons[i].setVisibility(View.INVISIBLE);
				}
				else{
					buttons[i].setVisibility(View.VISIBLE);
					buttons[i].setEnabled(false);
					String msg=DutyNames[i]+"("+DutyTimes[i]+")";
					if(TextUtils.isEmpty(LastDutys[i+1].trim())){
						SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date date0 =new Date(System.currentTimeMillis());
						try {
							// If the slot time fails to parse, date0 keeps the current time, so
							// the window is centred on now.
							date0 = format0.parse(CurDate+" "+DutyTimes[i]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						Date date1 =new Date(System.currentTimeMillis());
						// Both times are reduced to whole minutes since the epoch so the window
						// bounds can be given in minutes.
						long d0 = date0.getTime()/1000/60;
						long d1 = date1.getTime()/1000/60;
						if(DutyTypes[i].equals("1")){
							// Start slots open from 60 minutes before to 180 minutes after the
							// duty time, both bounds exclusive: for 08:00 the button is enabled
							// from 07:01 through 10:59. End slots use 180 before and 60 after.
							// This check uses the device clock, not the fix time.
							if(d1>(d0-60) && d1<(d0+180)&&gpsisload){
								buttons[i].setEnabled(true);
							}
							else{
								buttons[i].setEnabled(false);
							}
						}
						else{
							if(d1>(d0-180) && d1<(d0+60)&&gpsisload){
								buttons[i].setEnabled(true);
							}
							else{
								buttons[i].setEnabled(false);
							}
						}
					}
					else{
						// An already-registered slot shows its stored time and mark and stays
						// disabled from the earlier setEnabled(false).
						msg=msg+"　已登记("+LastDutys[i+1]+")";
					}
					buttons[i].setText(msg);
				}
			}
		}
	}
	
	private void SetDuty(int DutyTypeID){
		// The fix time must be within 10 minutes (600000 ms) of the device clock, otherwise the
		// user is told the phone time is wrong.
		if(!gpsisload)
			Toast.makeText(this, "请开启GPS并在取得GPS信息后再考勤。", Toast.LENGTH_LONG).show();
		else if(Math.abs(gpstime-System.currentTimeMillis())>10*60*1000)
			Toast.makeText(this, "您的手机时间设置不准确请修改。", Toast.LENGTH_LONG).show();
		else{
			DatabaseHelper db = new DatabaseHelper(this);
			// This connection stays open until the LastDuty update below has run.
			List<String> dutyinfo = db.executeScalarArray("select DutyTime,DutyType,LastDuty from BaseInfo");
			String DutyTime = dutyinfo.get(0);
			String DutyType = dutyinfo.get(1);
			String LastDuty = dutyinfo.get(2);
			String[] DutyTimes = DutyTime.split(",");
			String[] DutyTypes = DutyType.split(",");
			String CurDate = Utilities.getCurDate("yyyy-MM-dd");
			if(TextUtils.isEmpty(LastDuty))
				LastDuty=CurDate+", , , , , , ,";
			else{
				if(!LastDuty.subSequence(0, 10).equals(CurDate))
					LastDuty=CurDate+", , , , , , ,";
			}
			String[] LastDutys=LastDuty.split(",");
			
			SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date0 =new Date(System.currentTimeMillis());
			try {
				date0 = format0.parse(CurDate+" "+DutyTimes[DutyTypeID]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// The recorded check-in time is the location fix time, not the device clock.
			Date date1 =new Date(gpstime);
			
			long d0 = date0.getTime()/1000/60;
			long d1 = gpstime/1000/60;
			String sdate1 = format0.format(date1);
			int RegisterFlag = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			String  msg=formatter.format(date1);
			// A start slot after its time is marked late with flag 1; an end slot before its time
			// is marked early leave with flag 2; otherwise the flag stays 0. Example: duty 08:00
			// type "1", fix at 08:05 gives "08:05" plus the late mark and flag 1.
			if(DutyTypes[DutyTypeID].equals("1")){
				if(d1>d0){
					msg=msg+"迟到";
					RegisterFlag=1;
				}
			}
			else{
				if(d1<d0){
					msg=msg+"早退";
					RegisterFlag=2;
				}
			}
			int DutyTypeNo = DutyTypeID+1;
			// Only this slot's entry changes; the string is rebuilt from all seven entries, date
			// first, with a trailing comma like the reset form.
			LastDutys[DutyTypeID+1]=msg;
			msg=LastDutys[0]+","+LastDutys[1]+","+LastDutys[2]+","+LastDutys[3]+","+LastDutys[4]+","+LastDutys[5]+","+LastDutys[6]+",";
			db.executeSQL("update BaseInfo set LastDuty='"+msg+"'");
			db.close();
			// Payload fields: id is the 1-based slot number, type the slot type, x longitude, y
			// latitude, t the fix time as "yyyy-MM-dd HH:mm", f the late or early flag.
			String message = "id="+DutyTypeNo+",type="+DutyTypes[DutyTypeID]+",x="+gpsx+",y="+gpsy+",t="+sdate1+",f="+RegisterFlag;
			UploadQueue.UploadQueueApp.AddQueue("Duty",0, message);
			// Reloading shows the new entry and disables this slot's button.
			LoadData();
			Toast.makeText(this, "时间:"+sdate1 + RegisterFlag + " x=" + gpsx + " y=" + gpsy, Toast.LENGTH_SHORT).show();
		}
	}
	
    private void GpsInit() {
		locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Both providers feed the same listener with a 1000 ms minimum interval and no minimum
		// distance, so whichever delivers first sets gpsisload.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		// Only the network provider's enabled state decides whether the location settings screen
		// is opened.
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Toast.makeText(this, "请开启GPS" ,Toast.LENGTH_LONG).show();
			OpenGpsSetup();
		}
		else
			Toast.makeText(this, "获取GPS坐标大约需要10-30秒，请在取得GPS坐标后再考勤。" ,Toast.LENGTH_LONG).show();
	}
	
	private LocationListener locationListener=new LocationListener()
	{
		//位置发生改变后调用
		@Override
		public void onLocationChanged(Location location) 
		{
			// The first fix alone sets the flag, vibrates for 300 ms, shows the window rules and
			// reruns LoadData so slots in their window become enabled; later fixes only refresh
			// coordinates and time.
			if(!gpsisload){
				gpsisload=true;
				baseinfo.Vibrate(DutyActivity.this, 300L);
				Toast.makeText(DutyActivity.this, "已取得坐标，在上班前1小时后3小时、下班前3小时后1小时可以考勤。", Toast.LENGTH_LONG).show();
				LoadData();
			}
		    gpsy = location.getLatitude();
		    gpsx = location.getLongitude();
		    gpstime = location.getTime();
		}
		//provider失效时调用
		@Override
		public void onProviderDisabled(String provider) 
		{
			// The provider and status callbacks only log; they do not clear gpsisload or the
			// stored coordinates.
			Log.d("Location", "onProviderDisabled");
		}
		
		//provider启用时调用
		@Override
		public void onProviderEnabled(String provider) 
		{
			Log.d("Location", "onProviderEnabled");
		}
		
		//状态改变时调用
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			Log.d("Location", "onStatusChanged");
			
		}
	};
	
    private void OpenGpsSetup() {
		// Opens the system location source settings screen so the user can turn location on.
		Intent mIntent = new Intent(android.provider. Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(mIntent,0);
	}

}
