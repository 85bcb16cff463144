/*
 * Screen for reporting a city event with a photo and a GPS position, saved as a row of the local
 * Event table. onCreate reads the event type from the intent, opens the photo screen at once and
 * starts location updates; the listener keeps gpsx and gpsy current. onActivityResult stores the
 * returned photo name or appends a chosen phrase to the event name. On save the photo is stamped
 * into an R-prefixed copy, the original is deleted, new EventID and RecID values are computed, the
 * row is inserted, the upload service is started, and the activity finishes with result 20.
 */
package com.mimetra.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.PhotoCompress;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.EventUpload;
import com.mimetra.wtgrid2.R;

import java.io.File;

public class EventAddCityActivity extends Activity {
	/**
	 * Request codes used by onActivityResult to tell the photo result from the phrase chooser
	 * result.
	 */
	private int CREATE_PHOTO=110; 
	private int EVENT_CITY_WORDS=120; 
	private int EventTypeID = 0;
	private String EventType = "";
	/**
	 * Photo file name relative to baseinfo.CityDirector; it stays empty until the photo screen
	 * returns one, which blocks saving.
	 */
	private String PhotoFile = "";
	private int RoomID = 0;
	/**
	 * Longitude and latitude from the last fix; they stay 0 until the listener reports, unless
	 * debug mode presets them.
	 */
	private double gpsx = 0;
	private double gpsy = 0;
	private double baidux = 0;
	private double baiduy = 0;
	/**
	 * Makes sure the first-fix vibration and the event_gpscenter view are shown only once.
	 */
	private boolean gpsisload = false;
	private LocationManager locationManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		setContentView(R.layout.event_city_add);

		// The launching intent must carry extras; EventTypeID goes into the saved row and
		// EventType is shown and stamped on the photo.
		Bundle bd = this.getIntent().getExtras();
		EventTypeID = bd.getInt("EventTypeID");
		EventType = bd.getString("EventType");
		((TextView) findViewById(R.id.add_eventproperty)).setText(EventType);
		
		
		//事件上报预置短语
		TextView EventCityWords=(TextView) findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		EventCityWords.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The event type id is passed as reserve, along with the code flag and title, so
				// the chooser can list phrases for this type.
				intent.putExtra("codeflag","GridEvent_EventName");
				intent.putExtra("titlename","事件上报预置短语");
				intent.putExtra("reserve",String.valueOf(EventTypeID) );
				intent.setClass(EventAddCityActivity.this,ChooseActivity.class);
				startActivityForResult(intent,EVENT_CITY_WORDS );
			}
		});

		
		Button button1 = (Button) findViewById(R.id.event_bnt_photo);
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CreatePhoto();
			}
		});

		Button button2 = (Button) findViewById(R.id.event_bnt_save);
		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A longitude below 100 is taken as no fix yet; gpsx stays 0 until a location
				// arrives, and the debug preset of 113.33 passes this check.
				if (gpsx < 100) {
					Toast.makeText(EventAddCityActivity.this,"请等待获取GPS坐标!", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(PhotoFile)) {
					Toast.makeText(EventAddCityActivity.this,"城市管理事件需要照片", Toast.LENGTH_SHORT).show();
				} else {
					String spath=baseinfo.CityDirector+PhotoFile ;
					// The stamped copy gets an R prefix, for example photo.jpg becomes Rphoto.jpg,
					// and carries user name with time, grid name and event type as its three
					// lines.
					String dpath=baseinfo.CityDirector+"R"+PhotoFile ;
					String linetop= baseinfo.UserName+" "+Utilities.getCurDate("MM-dd HH:mm:ss") ;
					String linemid= baseinfo.GridName ;
					String linebtm= EventType ;
					PhotoCompress.CreateBaseImage(EventAddCityActivity.this,spath,dpath,linetop,linemid,linebtm);	
					File file=new File(spath);
					// Only the stamped copy remains after this, which is why PhotoSize and the
					// saved PhotoFile both refer to the R file.
					file.delete();

					
					String eventname = ((EditText) findViewById(R.id.add_eventname))
							.getText().toString().replace("'", "''");
					String GpsCenter = String.format("%.5f", gpsx) + ","
							+ String.format("%.5f", gpsy);
					long PhotoSize   = (new File(dpath)).length();
					
					DatabaseHelper db = new DatabaseHelper(
							EventAddCityActivity.this);
					// New id is the table maximum plus one, raised to MINNEWRECORD + 1 when that
					// is lower; a maximum of 41 gives 42 unless 42 is below MINNEWRECORD.
					int EventID = db.executeScalarInt("select max(EventID) from Event");
					EventID = EventID + 1;
					if (EventID < baseinfo.MINNEWRECORD){
						EventID = baseinfo.MINNEWRECORD + 1;
					}
							
					
					// RecID counts per device: it is one above the highest RecID already stored
					// for baseinfo.DvcID.
					int RecID = db.executeScalarInt("select max(RecID) from Event where DvcID='"+baseinfo.DvcID+"'");
					RecID = RecID + 1;
					
					// Both upload flags start at 0, and the photo is recorded under its R name;
					// after a successful insert the upload service is started.
					String sql = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,"
							+ "EventUpload,PhotoUpload,PhotoSize,PhotoFile) values("+EventID+",'"+baseinfo.DvcID+"',"+RecID+",'0','','0','',1,"+EventTypeID+",'"+Utilities.getCurDate()+"','"+eventname+"',0,'','"+GpsCenter+"',0,0,"+PhotoSize+",'R"+PhotoFile+"')";

					
					// The database is closed on both outcomes; on failure the screen stays open so
					// the user can retry.
					if (!db.executeSQL(sql)){
						db.close();
						Toast.makeText(EventAddCityActivity.this,"保存失败!", Toast.LENGTH_SHORT)
						.show();	
					}else{
						db.close();
						EventUpload.EventUploadApp.startUpload();
						Toast.makeText(EventAddCityActivity.this, "已保存", Toast.LENGTH_LONG)
						.show();
						Intent intent=new Intent(); 
				        // Result code 20 tells the caller that an event was stored.
				        setResult(20, intent); 
						finish();
					}
				}
			}
		});
		// Initialize the location fields
		GpsInit();
		initLoginTitle();
		// The photo screen opens immediately, so the user starts by taking the picture.
		CreatePhoto();
	}
	
	/**
	 * PhotoActivity gets the target folder and returns the file name as picfile.
	 */
	private void CreatePhoto(){
		Intent intentPic = new Intent(EventAddCityActivity.this,PhotoActivity.class);
		intentPic.putExtra("picpath",baseinfo.CityDirector);
		startActivityForResult(intentPic, CREATE_PHOTO);
	}
	
	
	private void initLoginTitle(){
		MMImageButton titleReturnBtn = (MMImageButton)findViewById(R.id.title_btn4);
		MMImageButton titleRightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		ImageView titleLogoImg = (ImageView)findViewById(R.id.title_logo);
		TextView title_info=(TextView)findViewById(R.id.title);
		TextView title_info2=(TextView)findViewById(R.id.chat_WarnNote);
		titleReturnBtn.setVisibility(View.VISIBLE);
		titleReturnBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		titleReturnBtn.setTitle("返回");
		titleReturnBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// This hidden button repeats the save logic of event_bnt_save, so any change to saving has
		// to be made in both places.
		titleRightBtn.setVisibility(View.INVISIBLE);
		titleRightBtn.setTitle("保存");
		titleRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (gpsx < 100) {
					Toast.makeText(EventAddCityActivity.this,"请等待获取GPS坐标!", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(PhotoFile)) {
					Toast.makeText(EventAddCityActivity.this,"城市管理事件需要照片", Toast.LENGTH_SHORT).show();
				} else {
					String spath=baseinfo.CityDirector+PhotoFile ;
					String dpath=baseinfo.CityDirector+"R"+PhotoFile ;
					String linetop= baseinfo.UserName+" "+Utilities.getCurDate("MM-dd HH:mm:ss") ;
					String linemid= baseinfo.GridName ;
					String linebtm= EventType ;
					PhotoCompress.CreateBaseImage(EventAddCityActivity.this,spath,dpath,linetop,linemid,linebtm);	
					File file=new File(spath);
					file.delete();

					
					String eventname = ((EditText) findViewById(R.id.add_eventname))
							.getText().toString().replace("'", "''");
					String GpsCenter = String.format("%.5f", gpsx) + ","
							+ String.format("%.5f", gpsy);
					long PhotoSize   = (new File(dpath)).length();
					
					DatabaseHelper db = new DatabaseHelper(
							EventAddCityActivity.this);
					int EventID = db.executeScalarInt("select max(EventID) from Event");
					EventID = EventID + 1;
					if (EventID < baseinfo.MINNEWRECORD){
						EventID = baseinfo.MINNEWRECORD + 1;
					}
							
					
					int RecID = db.executeScalarInt("select max(RecID) from Event where DvcID='"+baseinfo.DvcID+"'");
					RecID = RecID + 1;
					
					String sql = "insert into Event(EventID,DvcID,RecID,RoomID,SendUser,PersonalID,PersonalNames,EventPropertyID,EventTypeID,CreateTime,EventName,IsNew,CheckInfo,GpsCenter,"
							+ "EventUpload,PhotoUpload,PhotoSize,PhotoFile) values("+EventID+",'"+baseinfo.DvcID+"',"+RecID+",'0','','0','',1,"+EventTypeID+",'"+Utilities.getCurDate()+"','"+eventname+"',0,'','"+GpsCenter+"',0,0,"+PhotoSize+",'R"+PhotoFile+"')";

					
					if (!db.executeSQL(sql)){
						db.close();
						Toast.makeText(EventAddCityActivity.this,"保存失败!", Toast.LENGTH_SHORT)
						.show();	
					}else{
						db.close();
						EventUpload.EventUploadApp.startUpload();
						Toast.makeText(EventAddCityActivity.this, "已保存", Toast.LENGTH_LONG)
						.show();
						Intent intent=new Intent(); 
				        setResult(20, intent); 
						finish();
					}
				}
			}
		});
				
		title_info.setText("事件报告");
		title_info2.setVisibility(View.GONE);

	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String AllPath = "";

		if (requestCode == CREATE_PHOTO){	
            // Only positive result codes are handled; RESULT_OK (-1) and RESULT_CANCELED (0) leave
            // PhotoFile and the name untouched.
            if (resultCode > 0){
            	Bundle bd=data.getExtras();
            	PhotoFile=bd.getString("picfile");
            	AllPath=baseinfo.CityDirector+PhotoFile;
            	
            	try{
                	Uri uri=Uri.parse(AllPath);                	
                	ImageView image=(ImageView) findViewById(R.id.event_picture);
                	image.setImageURI(uri);
            	   }catch(Exception e){
            		   e.printStackTrace();
            }
        }
		}else if (requestCode == EVENT_CITY_WORDS){
			if (resultCode > 0) {
				// The chosen phrase is appended to the text already typed, not put in its place.
				String event_city_words = data.getExtras().getString("codename"); 
				((EditText) findViewById(R.id.add_eventname)).
				setText(((EditText) findViewById(R.id.add_eventname)).getText().toString()+event_city_words);
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops updates so the listener no longer touches this activity's views once it is
		// destroyed; locationManager is set by GpsInit during onCreate.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	
	private void GpsInit(){
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Updates arrive at most every 10 seconds or after 10 metres of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				10000, 10F, locationListener);
		// Debug mode also listens to the network provider and presets coordinates so saving works
		// without a real fix.
		if (baseinfo.debug==1){ //调试专用
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					10000, 10F, locationListener);
			gpsx=113.33;
			gpsy=34.33;
		}
		
		// When GPS is off, the user is told to enable it and the location settings screen is
		// opened.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Toast.makeText(EventAddCityActivity.this, "请开启GPS", Toast.LENGTH_LONG).show();
			OpenGpsSetup();
		}else{
			Toast.makeText(EventAddCityActivity.this, "获取GPS坐标大约需要10-30秒，请在取得GPS坐标后再拍照。", Toast.LENGTH_LONG).show();
		}	
	}
	
	private void OpenGpsSetup(){
		Intent viewgpsIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Request code 0 matches neither handled code, so returning from settings changes nothing
		// in onActivityResult.
		startActivityForResult(viewgpsIntent, 0);
	}
	
	private LocationListener locationListener = new LocationListener() {
		// Each fix overwrites the coordinates, so the value saved is the latest one, not the
		// first.
		public void onLocationChanged(Location location) {
			gpsx = location.getLongitude();
			gpsy = location.getLatitude();
			if (!gpsisload){
				gpsisload = true;
				baseinfo.Vibrate(EventAddCityActivity.this, 300);
				((TextView)findViewById(R.id.event_gpscenter)).setVisibility(View.VISIBLE);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	
	
}
