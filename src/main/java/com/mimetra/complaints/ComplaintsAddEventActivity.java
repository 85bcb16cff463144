/*
 * Lets a user file a new event complaint with an optional photo and the device's latest GPS
 * position, save it as a row in the local Complaints table, and start an upload. onCreate wires up
 * the phrase picker and the photo and save buttons, starts location updates, and opens the photo
 * screen straight away. onActivityResult stores the returned photo file name, appends a chosen
 * phrase to the text box, or replaces GridID with a picked grid. The location listener writes gpsx
 * and gpsy, which the save handler formats into GpsCenter. Saving inserts a row, then updates that
 * same row by its new ComplaintsID, and the screen closes with result code 20 whenever the insert
 * succeeds.
 */
package com.mimetra.complaints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.ComplaintsUpload;
import com.mimetra.wtgrid2.R;

import java.io.File;

public class ComplaintsAddEventActivity extends Activity{
	/**
	 * Request codes that onActivityResult uses to tell the three sub-screens apart, so they must
	 * all differ; OpenGpsSetup uses 0, which matches no branch, so returning from location
	 * settings is ignored.
	 */
	private int CREATE_PHOTO=110,EVENT_CITY_WORDS=120,SELECT_GRID=130;
	/**
	 * Read from the launching intent; EventType is shown in the header, stored as RequSubject and
	 * passed as the third photo caption.
	 */
	private int EventTypeID=0;
	private String EventType="";
	/**
	 * Photo file name relative to baseinfo.CityDirector, as returned by the photo screen; empty
	 * means no photo. On save, a copy prefixed with "R" is written and the unprefixed original is
	 * deleted.
	 */
	private String PhotoFile="";
	/**
	 * Starts as baseinfo.GridID and can be replaced by the grid picker result; this local value,
	 * not baseinfo.GridID, is what gets inserted.
	 */
	private int GridID=0;
	/**
	 * gpsx holds longitude and gpsy latitude; both stay 0 until the first fix, outside debug mode,
	 * so saving earlier stores "0.00000,0.00000".
	 */
	private double gpsx=0,gpsy=0;
	/**
	 * Set on the first fix so the vibration and the GPS label happen only once, even though later
	 * fixes keep updating the coordinates.
	 */
	private boolean gpsisload=false;
	private LocationManager locationManager; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_city_add);
		// Precondition: the launching intent must carry extras, otherwise getExtras() returns null
		// and these lines throw.
		EventTypeID=this.getIntent().getExtras().getInt("EventTypeID");
		EventType=this.getIntent().getExtras().getString("EventType");
		TextView add_eventproperty=(TextView)this.findViewById(R.id.add_eventproperty);
		add_eventproperty.setText(EventType);
		GridID=baseinfo.GridID;
		
		TextView EventCityWords=(TextView)this.findViewById(R.id.EventCityWords);
		EventCityWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		EventCityWords.setOnClickListener( new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent();
				// ChooseActivity receives the phrase category, a title and the event type ID as
				// text; the chosen phrase comes back in the "codename" extra.
				intent.putExtra("codeflag","GridEvent_EventName");
				intent.putExtra("titlename","事件上报预置短语");
				intent.putExtra("reserve",String.valueOf(EventTypeID));	
				intent.setClass(ComplaintsAddEventActivity.this,ChooseActivity.class);
				ComplaintsAddEventActivity.this.startActivityForResult(intent,EVENT_CITY_WORDS);
			}
		 });
		
		Button button1=(Button)this.findViewById(R.id.event_bnt_photo);
		button1.setOnClickListener(
		new Button.OnClickListener(){
			public void onClick(View v){
				CreatePhoto();
			}
		});
		
		Button button2=(Button)this.findViewById(R.id.event_bnt_save);
		button2.setOnClickListener(
		new Button.OnClickListener(){
			public void onClick(View v){
				long PhotoSize=0;
				// Photo processing runs only when the photo screen returned a file name.
				if(!TextUtils.isEmpty(PhotoFile)){
					String fromFile=baseinfo.CityDirector+PhotoFile;
					String toFile=baseinfo.CityDirector+"R"+PhotoFile;
					String msg1=new StringBuilder().append(baseinfo.UserName).append(" ").append(Utilities.getCurDate("MM-dd HH:mm:ss")).toString();
					// The caption uses baseinfo.GridID, so a grid picked through SELECT_GRID does
					// not change it; with no grid the department name is used instead.
					String msg2=baseinfo.GridID>0?baseinfo.GridName:baseinfo.DeptName;
					String msg3=EventType;
					// Writes the captioned image to the "R" file, then deletes the original;
					// PhotoSize is taken from the new file, and File.length() gives 0 if that file
					// was not created.
					PhotoCompress.CreateBaseImage(ComplaintsAddEventActivity.this,fromFile,toFile,msg1,msg2,msg3);
	        		File file=new File(fromFile);
	        		file.delete();
	        		file=new File(toFile);
	        		PhotoSize=file.length();
				}
				EditText add_eventname=(EditText)ComplaintsAddEventActivity.this.findViewById(R.id.add_eventname);
				// quotes are doubled so the text can be placed inside an SQL string literal
				String EventName=add_eventname.getText().toString().replace("'","''");
				// Both coordinates are formatted to five decimals, e.g. the debug seed 113.33,
				// 34.33 becomes "113.33000,34.33000".
				String GpsCenter=new StringBuilder().append(String.format("%.5f", gpsx)).append(",").append(String.format("%.5f", gpsy)).toString();
				String RequestTypeID = "90";
				int ComplaintsID=0,RecID=0;
				DatabaseHelper db=new DatabaseHelper(ComplaintsAddEventActivity.this);
				// The new ID is the largest stored ComplaintsID plus one; the check below then
				// raises any result under baseinfo.MINNEWRECORD.
				ComplaintsID=db.executeScalarInt("select max(ComplaintsID) from Complaints");
				ComplaintsID+=1;
				// locally created complaints get IDs above 1000001
				if(ComplaintsID<baseinfo.MINNEWRECORD) ComplaintsID=1000002;
				// RecID counts per device: one more than the highest RecID among rows with this
				// DvcID, so each device numbers its records on its own.
				RecID=db.executeScalarInt("select max(RecID) from Complaints where DvcID='"+sqlText(baseinfo.DvcID)+"'");
				RecID+=1;
				// RoomID, PersonalID and the IsNew/IsUpload/IsReply/IsComplete/PhotoUpload flags
				// all start at 0; PhotoFile names the "R" copy, or is empty when there is no
				// photo.
				String sql="insert into Complaints(ComplaintsID, DvcID, RecID," 
					+"GridID, EventTypeID, AcceptDate, RequUser, RequSubject, RequContent, GpsCenter, RequestTypeID,"
					+" RoomID, PersonalID, IsNew,IsUpload,IsReply,IsComplete,PhotoUpload, PhotoSize, PhotoFile) values("
					+ComplaintsID+",'"+sqlText(baseinfo.DvcID)+"',"+RecID+","						
					+GridID+","+EventTypeID+",'"+Utilities.getCurDate()+"','"+sqlText(baseinfo.UserName)+"','"+sqlText(EventType)+"','"+EventName+"','"+GpsCenter+"',"
					+RequestTypeID
					+",0,0,0,0,0,0,0,"+PhotoSize +",'"+(TextUtils.isEmpty(PhotoFile)?"":"R"+sqlText(PhotoFile))+"')";
				// If the insert fails, nothing else is written and the screen stays open, so the
				// user can press save again.
				if(!db.executeSQL(sql)){
					db.close();
					Toast.makeText(ComplaintsAddEventActivity.this,"保存基本信息失败!",Toast.LENGTH_SHORT).show();
				}else{
					// The second step fills the remaining columns of the row just inserted; if it
					// fails, only a toast is shown, and the row still stays, the upload still
					// starts and the screen still closes.
					String Status="受理";
					String DataSource="网格管理员";
					String StepName="网格接办";
					String ComplaintsNo="";
					int RequTogetherID=GridID;
					String RequTogether="";
					String HostDept="";
					String RequSex="";
					int RequAge=0;
					String RequID="";
					String RequAddress=baseinfo.GridName;
					String RequMobil=baseinfo.Mobile;
					String ReplyContent="";
					int ReplyUpload=0;
					String RsplyPhoto="";
					sql="update Complaints set Status='"+Status+"',DataSource='"+DataSource+"',StepName='"+StepName+"',ComplaintsNo='"+ComplaintsNo+"',"
						+"RequTogetherID='"+RequTogetherID+"',RequTogether='"+RequTogether+"',HostDept='"+HostDept+"',"
						+"RequSex='"+RequSex+"',RequAge="+RequAge+",RequID='"+RequID+"',RequAddress='"+sqlText(RequAddress)+"',"
						+"RequMobil='"+sqlText(RequMobil)+"',ReplyContent='"+ReplyContent+"',ReplyUpload="+ReplyUpload+",RsplyPhoto='"+RsplyPhoto+"'"
						+" where ComplaintsID="+ComplaintsID;
					if(!db.executeSQL(sql)){
						Toast.makeText(ComplaintsAddEventActivity.this,"保存附属信息失败!",Toast.LENGTH_SHORT).show();
					}
					db.close();
					ComplaintsUpload.ComplaintsUploadApp.startUpload();
					Intent intent = new Intent(); 
					// Result code 20 tells the caller a complaint was saved; finishing here also
					// runs onDestroy, which stops location updates.
					setResult(20,intent);
					ComplaintsAddEventActivity.this.finish();
				}
			}
		});
		
		// GpsInit runs before CreatePhoto, so location updates are already running while the user
		// takes the picture.
		GpsInit();
		initLoginTitle();
		CreatePhoto();
	}
	
    // quotes are doubled so the text can be placed inside an SQL string literal
    private static String sqlText(Object value){
        // String.valueOf turns null into the text "null" instead of throwing; e.g. a'b becomes
        // a''b.
        return String.valueOf(value).replace("'","''");
    }
	
    /**
     * Opens the photo screen and tells it which directory to save into; its result arrives in the
     * CREATE_PHOTO branch.
     */
    private void CreatePhoto(){
        Intent intentPic=new Intent(ComplaintsAddEventActivity.this,PhotoActivity.class);
        intentPic.putExtra("picpath",baseinfo.CityDirector);
        startActivityForResult(intentPic,CREATE_PHOTO);
    } 
	
	/**
	 * Sets up the title bar: the back button closes the screen without saving, and the right
	 * button is hidden but still takes up space.
	 */
	private void initLoginTitle(){    	
		MMImageButton leftBtn=(MMImageButton)findViewById(R.id.title_btn4);
		MMImageButton rightBtn=(MMImageButton)findViewById(R.id.title_btn1);
		TextView title_info=(TextView)findViewById(R.id.title);
		TextView title_info2=(TextView)findViewById(R.id.chat_WarnNote);				
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View c){				
				ComplaintsAddEventActivity.this.finish();		        			        			
			}
		});
        rightBtn.setVisibility(View.INVISIBLE);
		title_info.setText("新增");
		title_info2.setVisibility(View.GONE);
	}
	
	/**
	 * Each branch acts only on a positive result code, so RESULT_CANCELED (0) and negative codes
	 * are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		if(requestCode==CREATE_PHOTO){
			if(resultCode>0){
	        	Bundle bundle = data.getExtras(); 
	        	PhotoFile=bundle.getString("picfile");
	        	String AllPath=baseinfo.CityDirector+PhotoFile;
	        	try{
	        		Uri uri = Uri.parse(AllPath);	        		
					ImageView imgView = (ImageView) findViewById(R.id.event_picture);
					imgView.setImageURI(uri);
					// A user with no grid and PrivID 18 is sent to the grid picker right after
					// taking a photo; the picked grid arrives in the SELECT_GRID branch.
					if(baseinfo.GridID==0 && baseinfo.PrivID==18){
				        Intent intentPic=new Intent(ComplaintsAddEventActivity.this,GridSelectActivity.class);
				        startActivityForResult(intentPic,SELECT_GRID);
			        }
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}else if(requestCode==EVENT_CITY_WORDS){
			if(resultCode>0){
	        	Bundle bundle = data.getExtras(); 
	        	String event_city_words=bundle.getString("codename");	        	
	        	((EditText)this.findViewById(R.id.add_eventname)).setText(((EditText)this.findViewById(R.id.add_eventname)).getText().toString()+event_city_words);
			}
		}else if(requestCode==SELECT_GRID){
			if(resultCode>0){
	        	Bundle bundle = data.getExtras(); 
	        	GridID=bundle.getInt("GridID");
			}
		}
	}
	
	@Override 
    protected void onDestroy() {
        // locationManager is set in GpsInit, which onCreate always calls, so the listener
        // registered there is removed here.
        locationManager.removeUpdates(locationListener);
        super.onDestroy(); 		       
    }
	
	private void GpsInit(){
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);  
		// Asks for GPS fixes at most every 10000 ms, and only after at least 10 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10, locationListener);
		// In debug mode the network provider is used as well, and fixed coordinates are seeded so
		// a save has non-zero values before any fix.
		if(baseinfo.debug==1){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 10, locationListener);
			gpsx=113.33;gpsy=34.33;
		}
		// Only the GPS provider is checked; if it is off, a toast is shown and the location
		// settings screen is opened.
		if(!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
			Toast.makeText(this, "请开启GPS", Toast.LENGTH_LONG).show();
			OpenGpsSetup();
		}else{
			Toast.makeText(this, "获取GPS坐标大约需要10-30秒，请在取得GPS坐标后再拍照。", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Created as a field initializer, so it already exists when onCreate calls GpsInit to register
     * it.
     */
    private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
	        gpsx = location.getLongitude();//经度
	        gpsy = location.getLatitude(); //纬度
	        if(!gpsisload){
	        	gpsisload=true;
	        	baseinfo.Vibrate(ComplaintsAddEventActivity.this,300);
	        	((TextView)ComplaintsAddEventActivity.this.findViewById(R.id.event_gpscenter)).setVisibility(View.VISIBLE);
        	}
		}
		// Provider and status changes are ignored; the coordinates simply keep their last values.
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
	
	private void OpenGpsSetup(){
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
        startActivityForResult(intent,0);  
	}
}
