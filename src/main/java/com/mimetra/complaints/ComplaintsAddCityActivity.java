/*
 * Captures an outdoor complaint event: a photo, a description, a grid and a GPS position, saved as
 * a new local Complaints record. On create it starts GPS updates and then opens the photo screen
 * at once, so a fix can arrive while the user shoots. Results come back through onActivityResult:
 * a photo is watermarked into an "R"-prefixed copy and previewed, and the grid picker opens if no
 * grid is set. The preset-phrase picker and the grid picker also return here. The fields
 * PhotoFile, gpsx/gpsy and GridID carry this state to SaveData. SaveData runs only when a photo
 * exists and the longitude is 100 or more; it inserts and then updates the row, starts the upload
 * and finishes with result code 20.
 */
package com.mimetra.complaints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import com.mimetra.baseinfo.GridSelectActivity;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.PhotoCompress;
import com.mimetra.common.PhotoViewActivity;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

import java.io.File;

public class ComplaintsAddCityActivity extends Activity { 
	private ImageView image;
	/**
	 * Request codes used to route results in onActivityResult; the GPS settings screen uses code
	 * 0, which matches none of them and is ignored.
	 */
	private int CREATE_PHOTO = 110; //创建照片
	private int EVENT_CITY_WORDS = 120; //选择预置短语
	private int SELECT_GRID = 130;//选择网格
	private int EventTypeID = 0;
	private String EventType = "";
	/**
	 * Name relative to baseinfo.CityDirector; the watermarked copy is "R" plus this name. It stays
	 * empty until a photo returns, and an empty value blocks saving.
	 */
	private String PhotoFile = "";
	private int GridID = 0;
	private LocationManager locationManager;//定义一个LocationManager对象   
	/**
	 * Longitude (gpsx) and latitude (gpsy). They stay 0 until the first fix, and 0 fails the save
	 * check of gpsx < 100.
	 */
	private double gpsx = 0;
	private double gpsy = 0;
	/**
	 * Makes the vibration and the GPS notice happen only on the first fix; later fixes just
	 * refresh the coordinates.
	 */
	private boolean gpsisload = false;//GPS是否已经加载
	private  LocationListener locationListener = new LocationListener(){  
        @Override  
        public void onLocationChanged(Location location) {  
        		// Each update overwrites the stored position, so SaveData uses the latest fix.
        		gpsx = location.getLongitude();// 获取经度
        		gpsy = location.getLatitude();//纬度
                if (gpsisload == false) {
                	gpsisload = true;
                	baseinfo.Vibrate(ComplaintsAddCityActivity.this,300);
                	TextView gpsnote= (TextView)findViewById(R.id.event_gpscenter);
                	gpsnote.setVisibility(View.VISIBLE);
                }
        }  
  
        @Override  
        public void onProviderDisabled(String provider) {  
  
        }  
  
        @Override  
        public void onProviderEnabled(String provider) {  
  
        }  
        @Override  
        public void onStatusChanged(String provider, int status, Bundle extras) {  
  
        }  
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// 去除标题
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_city_add);
		// The caller must pass extras with EventTypeID and EventType. EventTypeID later selects
		// RequestTypeID and is passed to the phrase picker.
		this.EventTypeID = this.getIntent().getExtras().getInt("EventTypeID");
		this.EventType = this.getIntent().getExtras().getString("EventType");
		TextView EventPropertyText = (TextView) this.findViewById(R.id.add_eventproperty);
		EventPropertyText.setText(this.EventType);
		// A GridID of 0 here makes the grid picker open after each accepted photo.
		this.GridID = baseinfo.GridID;
		
		TextView EventCityWords = (TextView) findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); //下划线
		EventCityWords.setOnClickListener(new View.OnClickListener() { //选择预置短语
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("codeflag", "GridEvent_EventName");
				intent.putExtra("titlename", "事件上报预置短语");
				// The event type id goes to ChooseActivity as "reserve"; the chosen phrase comes
				// back as "codename".
				intent.putExtra("reserve", String.valueOf(EventTypeID));
				intent.setClass(ComplaintsAddCityActivity.this, ChooseActivity.class);
				startActivityForResult(intent, EVENT_CITY_WORDS);				
			}
		});
        this.image = (ImageView)this.findViewById(R.id.event_picture);
        this.image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The viewer shows the watermarked "R" copy, not the raw photo.
				String photoFile = baseinfo.CityDirector + "R" + ComplaintsAddCityActivity.this.PhotoFile;
				Intent intentstart = new Intent(ComplaintsAddCityActivity.this, PhotoViewActivity.class);
				intentstart.putExtra("PhotoFile", photoFile);
				ComplaintsAddCityActivity.this.startActivity(intentstart);		
			}
		});			
        Button buttonPhoto = (Button) this.findViewById(R.id.event_bnt_photo);
        buttonPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CreatePhoto();
			}});
        Button buttonNext = (Button) this.findViewById(R.id.event_bnt_save);
        buttonNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The photo is checked before the GPS position, so a user with neither sees only
				// the photo message.
				if (TextUtils.isEmpty( ComplaintsAddCityActivity.this.PhotoFile)) {
					Toast.makeText(ComplaintsAddCityActivity.this, "室外事件需要照片", Toast.LENGTH_SHORT).show();
				}
				else if (ComplaintsAddCityActivity.this.gpsx < 100) {
					Toast.makeText(ComplaintsAddCityActivity.this, "未获得GPS坐标", Toast.LENGTH_SHORT).show();
				}
				else {
					ComplaintsAddCityActivity.this.SaveData();
				}
			}});


		//获取系统LocationManager服务   
		GpsInit(); 
	    // GpsInit runs before CreatePhoto so location updates are already running while the camera
	    // screen is open.
	    this.initLoginTitle();
	    this.CreatePhoto();
	}


	private void SaveData() {
		// The watermark is rebuilt with a fresh timestamp over the same paths. The raw photo is
		// then deleted, and the row references only the "R" copy.
		String photoFile = baseinfo.CityDirector + this.PhotoFile;
		String photoBaseFile = baseinfo.CityDirector + "R" + this.PhotoFile;
		
		//给图片打上水印
		String msg1 = baseinfo.UserName;
		if (!TextUtils.isEmpty(baseinfo.Mobile)) {
			msg1 = msg1 + "(" + baseinfo.Mobile + ")";
		}
		// Text line format: user name, "(mobile)" when a mobile is set, then "MM-dd HH:mm:ss".
		msg1 = msg1 + " " + Utilities.getCurDate("MM-dd HH:mm:ss");
		String msg2 = "";
		if (baseinfo.GridID > 0) {
			msg2 = baseinfo.GridName;
		}
		else {
			msg2 = baseinfo.DeptName;
		}
		String msg3 = this.EventType;

		//拷贝照片
		PhotoCompress.CreateBaseImage(ComplaintsAddCityActivity.this,photoFile,photoBaseFile,msg1,msg2,msg3);
		File PicturePath = new File(photoFile);
		PicturePath.delete(); 
		
		String eventname = ((EditText) findViewById(R.id.add_eventname)).getText().toString();
		// Stored as "longitude,latitude" to five decimals; the debug preset gives
		// "113.33000,34.33000".
		String GpsCenter = String.format("%.5f", gpsx) + "," + String.format("%.5f", gpsy); 
		long PhotoSize = new File(photoBaseFile).length();
		// EventTypeID 20 maps to 3, 50 maps to 9, and any other type to 18. The value is inserted
		// unquoted as a number.
		String RequestTypeID = "18";
		if (this.EventTypeID == 20) {
			RequestTypeID = "3";
		}
		else if (this.EventTypeID == 50) {
			RequestTypeID = "9";
		}
		
		//生成投诉ID和记录ID
		DatabaseHelper db = new DatabaseHelper(this);
		// The id is the table maximum plus one. Whenever that falls below baseinfo.MINNEWRECORD,
		// it jumps to 1000002 instead.
		int ComplaintsID = db.executeScalarInt("select max(ComplaintsID) from Complaints")+1;
		if (ComplaintsID < baseinfo.MINNEWRECORD) ComplaintsID = 1000002;
		// RecID counts separately per device: the highest RecID for this DvcID plus one.
		int RecID = db.executeScalarInt("select max(RecID) from Complaints where DvcID=" + sqlText(baseinfo.DvcID)) + 1;
		// All status flags and PhotoUpload start at 0. PhotoFile stores the "R" name to match the
		// kept copy.
		String sql="insert into Complaints(ComplaintsID, DvcID, RecID, GridID, EventTypeID, AcceptDate, RequUser, RequSubject, RequContent, GpsCenter, RequestTypeID, RoomID, PersonalID, IsNew,IsUpload,IsReply,IsComplete," +
				"PhotoUpload, PhotoSize, PhotoFile) values(" + 
				ComplaintsID + "," + sqlText(baseinfo.DvcID) + "," + RecID + "," + this.GridID + "," + this.EventTypeID + "," + 
				sqlText(Utilities.getCurDate()) + "," + sqlText(baseinfo.UserName) + "," + sqlText(this.EventType) + 
				"," + sqlText(eventname) + "," + sqlText(GpsCenter) + "," + RequestTypeID + "," + 
				"0,0,0,0,0,0,0," + PhotoSize + "," + sqlText("R" + this.PhotoFile) + ")";
	    // If the insert fails, the database is closed, a message is shown and the activity stays
	    // open.
	    if (!db.executeSQL(sql)) { //执行SQL语句
	    	db.close();//关闭数据库
	    	Toast.makeText(this, "保存基本信息失败!", Toast.LENGTH_SHORT).show();
	    }
	    else {
	    	// The follow-up update fills the workflow fields. RequTogetherID is quoted directly
	    	// from the integer GridID, and RequAddress uses the grid name even when a dept name
	    	// was used in the watermark.
	    	sql="update Complaints set Status='受理',DataSource='网格管理员',StepName='网格接办',ComplaintsNo='',RequTogetherID='" + this.GridID + "',RequTogether='',HostDept=''," +
	    			"RequSex='',RequAge=0,RequID='',RequAddress=" + sqlText(baseinfo.GridName) +  ",RequMobil=" + sqlText(baseinfo.Mobile) + 
	    			",ReplyContent='',ReplyUpload=0,RsplyPhoto=''" +
	    			" where ComplaintsID=" + ComplaintsID;
	    	// A failure here only shows a message; the inserted row stays, the upload still starts
	    	// and the activity still finishes.
	    	if (db.executeSQL(sql)==false) { //执行SQL语句
	    		Toast.makeText(this, "保存附属信息失败!", Toast.LENGTH_SHORT).show();
	    	}
	    	db.close();//关闭数据库
	    	
	    	ComplaintsUpload.ComplaintsUploadApp.startUpload();//上报矛盾

	    	Intent intent = new Intent();
			// Result code 20 tells the caller that a record was saved; the back button finishes
			// without setting a result.
			setResult(20,intent);
			finish();
	    }
	}
	private static String sqlText(Object value) {
		// sqlEscapeString wraps the text in single quotes and doubles inner quotes. A null value
		// becomes the text 'null' through String.valueOf.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	private void CreatePhoto() {
		Intent intentPic = new Intent(ComplaintsAddCityActivity.this, PhotoActivity.class);
		// PhotoActivity is given the target directory and returns the new file name as "picfile".
		intentPic.putExtra("picpath", baseinfo.CityDirector);
		startActivityForResult(intentPic, CREATE_PHOTO);			
	}	
    //初始化标题栏并绑定事件
    private void initLoginTitle()
    {
		MMImageButton LeftBtn=(MMImageButton)this.findViewById(R.id.title_btn4);//返回
	    MMImageButton RightBtn=(MMImageButton)this.findViewById(R.id.title_btn1);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		LeftBtn.setVisibility(View.VISIBLE);
	    LeftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
	    LeftBtn.setTitle("返回");
	    LeftBtn.setOnClickListener(new Button.OnClickListener()
	    {
			public void onClick(View view)
			{
				finish();
			}
	    });  
        RightBtn.setVisibility(View.INVISIBLE);
		title_info.setText("新增");
		title_info2.setVisibility(View.GONE);
    }	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.CREATE_PHOTO)
		{
			// Only positive result codes count as success, so RESULT_OK (-1) and RESULT_CANCELED
			// (0) are both ignored here and in the other branches.
			if (resultCode > 0 ) 
			{
				Bundle extras = data.getExtras();
				// Taking another photo replaces PhotoFile, so only the latest photo is saved.
				this.PhotoFile = extras.getString("picfile");
				String photoFile = baseinfo.CityDirector + this.PhotoFile;
				String photoBaseFile = baseinfo.CityDirector + "R" + this.PhotoFile;
				
				//给图片打上水印
				String msg1 = baseinfo.UserName;
				if (!TextUtils.isEmpty(baseinfo.Mobile)) {
					msg1 = msg1 + "(" + baseinfo.Mobile + ")";
				}
				msg1 = msg1 + " " + Utilities.getCurDate("MM-dd HH:mm:ss");
				String msg2 = "";
				if (baseinfo.GridID > 0) {
					msg2 = baseinfo.GridName;
				}
				else {
					msg2 = baseinfo.DeptName;
				}
				String msg3 = this.EventType;

				//拷贝照片
				PhotoCompress.CreateBaseImage(ComplaintsAddCityActivity.this,photoFile,photoBaseFile,msg1,msg2,msg3);
				File PicturePathFile = new File(photoBaseFile);
				try {
		            if(PicturePathFile.exists()) 
					{
						Bitmap bmpDefaultPic = BitmapFactory.decodeFile(photoBaseFile, null);
						this.image.setVisibility(View.VISIBLE);
						this.image.setImageBitmap(bmpDefaultPic);
					}
					// The grid picker reopens after every photo until a grid is chosen, because
					// GridID changes only in the SELECT_GRID branch.
					if (this.GridID == 0) //默认没有网格，则跳转到网格选择界面
					{
						Intent intentPic = new Intent(ComplaintsAddCityActivity.this, GridSelectActivity.class);
						startActivityForResult(intentPic, SELECT_GRID);		
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
			}
		}
		else if (requestCode == this.EVENT_CITY_WORDS) {
			if (resultCode > 0 ) 
			{
				Bundle extras = data.getExtras();
				String event_city_words = extras.getString("codename");
				EditText DescWords =  (EditText)findViewById(R.id.add_eventname);
				// The phrase is appended to the existing text, so repeated picks accumulate.
				DescWords.setText(((EditText)findViewById(R.id.add_eventname)).getText().toString() + event_city_words);
			}
		}
		else if (requestCode == this.SELECT_GRID) {
			if (resultCode > 0 ) {
				Bundle extras = data.getExtras();
				// If the picker is cancelled, GridID stays 0 and 0 is stored in the record.
				this.GridID = extras.getInt("GridID");// 获取网格ID
			}
		}
	}

	//停止GPS定位   
	@Override
	protected void onDestroy() { 
		// One removeUpdates call stops the listener on both the GPS and network providers.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}	
	 //定位初始化
	private void GpsInit() {
		this.locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Updates come at most every 10 seconds and only after 10 metres of movement.
		this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
				10000, 10, locationListener);
		// In debug mode the network provider is also used, and preset coordinates let the save
		// check pass before any real fix.
		if (baseinfo.debug == 1) {
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
					10000, 10, locationListener);
			this.gpsx = 113.33;
			this.gpsy = 34.33;
		}
		boolean ok = this.locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!ok) 
			{
			Toast.makeText(ComplaintsAddCityActivity.this, "请开启GPS", Toast.LENGTH_LONG).show();
			// Updates were requested above regardless, so they start delivering once the user
			// enables GPS in the settings screen.
			OpenGpsSetup();  //跳转到GPS开关设置开启界面
		} 
		else{
			Toast.makeText(ComplaintsAddCityActivity.this, "获取GPS坐标大约需要10-30秒，请在取得GPS坐标后再拍照。", Toast.LENGTH_LONG).show();
		}
	}
	
	private void OpenGpsSetup() {  
		Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		startActivityForResult(intent1,0);  
	} 
}
