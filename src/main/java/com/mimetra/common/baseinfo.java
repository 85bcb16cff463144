/*
 * Holds process-wide static state: server settings, user session, device identifiers, storage
 * paths, broadcast action names and counters, plus helpers that depend on them. getDeviceInfo
 * fills the device fields and, when external storage is mounted, creates the folder tree and sets
 * the path fields. LoadUserInfo then uses hasCard and the version fields and reads the session
 * from the BaseInfo table, possibly replacing PhotoDirector. The path helpers, log, RoomPic and
 * EventPic build on those path fields, so they expect getDeviceInfo to have run first. Every field
 * is static and shared by all callers.
 */
package com.mimetra.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mimetra.service.PlayService;
import com.mimetra.wtgrid2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class baseinfo {

	/**
	 * SharedPreferences file and key read by getDeviceInfo as a fallback device id when the
	 * telephony id is empty.
	 */
	public static final String PREFS_FILE = "device_id.xml";
	public static final String PREFS_DEVICE_ID = "device_id";

	public static final int ACTIVITY_OPEN_BY_SERVICE = 1;

    public final static String appPackName = "com.mimetra.wtgrid2";  //本应用包名
    
    public static String app_name = "公路工程工序质量节点图像监控信息系统";
    public static int debug = 0;
    public static int databasedebug = 0;
    public static int networkdebug = 0;
    public static String webserver = "http://203.0.113.25:9001/wg/webserver/";
    
    public static String serverip = "203.0.113.25";
    public static int serverport = 5668;
	public static int serverdataport = 5669;
    
    public static int photosize = 960;
    public static int photoquality = 40;
    
    public static int messagesoundclose = 0;
    public static int hidemessagecompair = 1;
    public static int fileuploadwifi = 0;
    public static int isdutypromptsound = 0;
    
    public static int isgpsopen = 1;
    public static int gpssteptime = 5;
    
    public static boolean IsLogin = false;
    public static boolean IsInit = false;
    public static String UserId = "";
    public static String UserName = "";
    public static String Password = "";
    public static String Mobile = "";
    public static int PrivID = 0;
    public static int DeptID = 0;
    public static String DeptName = "";
    public static String DvcID = "";
    /**
     * vercodeold starts at -1 and getDeviceInfo sets verCode; LoadUserInfo queues an upgrade
     * notice whenever the two differ.
     */
    public static int vercodeold = -1;
    public static int verCode = -1;
    public static String verName = "";
    
    public static int BaseDeptID = 107;
    public static int GridID = 0;
    public static String GridName = "";
    
    public static String IMSI = "";
    public static String IMEI = "";
    public static String SimCountryIso = "";
    public static String SimSerialNumber = "";
    public static int SimState = 0;
    public static int DeviceSdkVersion = 0;
    public static String NetworkOperator = "";
    public static String NetworkOperatorName = "";
    public static int PhoneType = 0;
    public static String TelphoneNumber = "";
    public static boolean hasCard = false;
    /**
     * Storage paths, each ending in "/", set by getDeviceInfo only when external storage is
     * mounted; otherwise they stay "".
     */
    public static String PhotoDirector = "";
    public static String EventDirector = "";
    public static String CityDirector = "";
    public static String PersonalDirector = "";
    
    public static boolean network_connect = false;
    public static boolean network_connectwifi = false;
    public static boolean network_login = false;
    public static boolean server_running = false;
    public static boolean activity_running = false;
    
    public static boolean network_device = false;
    public static boolean network_wifi = false;
    
    /**
     * Intent action strings; receivers match on these exact texts, and RestartServer sends
     * BROADCAST_RESTARTSERVER.
     */
    public static final String BROADCAST_MESSAGE = "Broadcast Message";
    public static final String BROADCAST_EVENT = "Get Event";
    public static final String BROADCAST_EVENTCHECK = "Get EventCheck";
    public static final String BROADCAST_REPLY_INTERVIEW = "Upload InterView Reply";
    public static final String BROADCAST_NOTIFY = "Get Notify";
    public static final String BROADCAST_COMPLAINTS = "Get Complaints";
    public static final String BROADCAST_DOWNLOADMESSAGE = "Download Message";
    public static final String BROADCAST_DOWNLOADOK = "Download OK";
    public static final String BROADCAST_DOWNLOADMESSAGEBIG = "Download big Message";
    public static final String BROADCAST_DOWNLOADOKBIG = "Download big OK";
    public static final String BROADCAST_DOWNLOADPROGRESSBIG = "Download big Progress";
    public static final String BROADCAST_DOWNLOADPROGRESS = "Download Progress";
    public static final String BROADCAST_UPLOADMESSAGE = "Upload Message";
    public static final String BROADCAST_UPLOADOK = "Upload Ok";
    public static final String BROADCAST_UPLOADPROGRESS = "Upload Progress";
    public static final String BROADCAST_UPLOAD_EVENT = "Upload Event";
    public static final String BROADCAST_UPLOAD_COMPLAINTS = "Upload Complaints info";
    public static final String BROADCAST_UPLOAD_INTERVIEW = "Upload InterView info";
    public static final String BROADCAST_ACTIVITYEXIT = "Activity exit";
    public static final String BROADCAST_ACTIVITYSTART = "Activity run";
    public static final String BROADCAST_RESTARTSERVER = "restart server";
    public static final String BROADCAST_UPLOADSERVEROK = "Upload Server Ok";
    public static final String BROADCAST_DUTYPROMPT = "duty prompt";
    public static final String BROADCAST_UPGRADE = "system upgeade";
    public static final String BROADCAST_GET_TIMER = "One Ministrator";
    public static final String BROADCAST_PLAYMP3 = "Play Mp3";
    public static final String BROADCAST_NET_CONNECT = "Network connect";
    public static final String BROADCAST_NET_DISCONNECT = "Network disconnect";
    
    public static int NewEvent = 0;
    public static int NewEventCheck = 0;
    public static int NewNotify = 0;
    
    public static final int MINNEWRECORD =  1000001;
    
    public static void getDeviceInfo(Context mContext) {
	
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		IMSI = telephonyManager.getSubscriberId();
		IMEI = telephonyManager.getDeviceId();
		// When the device id is empty, an id saved under PREFS_DEVICE_ID is used, and failing that
		// the Settings.Secure ANDROID_ID.
		if(TextUtils.isEmpty(IMEI)){
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, 0);
		    String id = prefs.getString(PREFS_DEVICE_ID, null);
		    if(TextUtils.isEmpty(id)){
		    	IMEI = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		    } else {
		    	IMEI = id;
		    }
		}
		SimCountryIso = telephonyManager.getSimCountryIso();
		SimSerialNumber = telephonyManager.getSimSerialNumber();
		SimState = telephonyManager.getSimState();
		// Build.VERSION.SDK holds the API level as a string, so it is parsed to int here.
		DeviceSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		NetworkOperator = telephonyManager.getNetworkOperator();
		NetworkOperatorName = telephonyManager.getNetworkOperatorName();
		
		PhoneType = telephonyManager.getPhoneType();
    	
		app_name = mContext.getResources().getString(R.string.app_name);
		
	        // A failed package lookup is ignored, leaving verName and verCode at their earlier
	        // values ("" and -1 at start).
	        try{
	        	verName= mContext.getPackageManager().getPackageInfo(appPackName, 0).versionName;
	        	verCode=mContext.getPackageManager().getPackageInfo(appPackName, 0).versionCode;
	        }catch(Exception e){
	        }
	        
        // Without a subscriber id, IMSI falls back to the device id, and DvcID copies it as well.
        if(IMSI==null)
        	IMSI = IMEI;
        
        DvcID = IMEI;
		
		// File.mkdir creates one level only, so each parent is made before its child: kbstar, then
		// grid, then the three subfolders.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
		if(sdCardExist){
			hasCard = true;
			PhotoDirector = "/sdcard/kbstar/";
			File dirFirstFile = new File(PhotoDirector);
			if(!dirFirstFile.exists()){
				dirFirstFile.mkdir();
			}
			PhotoDirector += "grid/";
			dirFirstFile = new File(PhotoDirector);
			if(!dirFirstFile.exists()){
				dirFirstFile.mkdir();
			}
			
			EventDirector = PhotoDirector + "eventfile/";
			File dirEventFile = new File(EventDirector);
			if(!dirEventFile.exists()){
				dirEventFile.mkdir();
			}
			PersonalDirector = PhotoDirector + "personalfile/";
			File dirPerFile = new File(PersonalDirector);
			if(!dirPerFile.exists()){
				dirPerFile.mkdir();
			}
			CityDirector = PhotoDirector + "cityfile/";
			File dirCityFile = new File(CityDirector);
			if(!dirCityFile.exists()){
				dirCityFile.mkdir();
			}
			
			// Setup is loaded and written back only when storage is mounted, after the folders
			// exist.
			BaseCommand.LoadSetup();
			BaseCommand.SaveSetup();
    	}
	}
    
    /**
     * Returns true only when storage is present, BaseInfo.IsLogin is positive and BaseInfo.IsInit
     * is positive. The static IsLogin is set as soon as the second check passes, and IsInit at the
     * third. hasCard and verCode must already be set by getDeviceInfo.
     */
    public static boolean LoadUserInfo(DatabaseHelper DbHelper){
    	boolean isLogin = false;

    	// queue an upgrade notice when the installed version differs from the recorded one
    	if(verCode != vercodeold){
    		// The new queue id is one more than the current maximum QueueID.
    		int QueueID = DbHelper.executeScalarInt("select max(QueueID) from OnlineQueue") + 1;
			String sql = "insert into OnlineQueue(QueueID,FromUserID,Flag,DataID,message,IsOver) values(";
			// The row carries Flag 'UpgradeVer', DataID verCode and a message of verName followed
			// by verCode in parentheses, with IsOver 0.
			sql += QueueID + ",'"+baseinfo.UserId+"','UpgradeVer',"+verCode+",'"+verName+"("+verCode+")'";
			sql += ",0)";
			DbHelper.executeSQL(sql);
    	}
    	
    	
    	if(!baseinfo.hasCard)
    		isLogin = false;
    	else {
			int tmpIsLogin = DbHelper.executeScalarInt("Select IsLogin from BaseInfo");
			if(tmpIsLogin<=0){
				isLogin = false;
			} else {
				IsLogin = true;
				
			    // Columns come back in select order, index 0 UserId through index 5 Password;
			    // PrivID and DeptID must hold integers or parseInt throws.
			    List<String> userInfo = DbHelper.executeScalarArray("select UserId,UserName,PicPath,PrivID,DeptID,Password from BaseInfo");
			    
			    
			    UserId = userInfo.get(0);
			    UserName = userInfo.get(1);
			    String PhotoDirector0 = userInfo.get(2);
			    PrivID = Integer.parseInt(userInfo.get(3)); 
			    DeptID = Integer.parseInt(userInfo.get(4));
			    Password = userInfo.get(5);
			    
			    // A stored PicPath overrides the folder chosen by getDeviceInfo; an empty one is
			    // filled with the current PhotoDirector so later runs reuse it.
			    if(!TextUtils.isEmpty(PhotoDirector0))
			    	PhotoDirector = PhotoDirector0;
			    else
			    	DbHelper.executeSQL("update BaseInfo set PicPath='"+PhotoDirector+"'");
			    
			    Mobile = DbHelper.executeScalarString("select Mobile from Users where UserId='"+baseinfo.UserId+"'");
			    GridID = DbHelper.executeScalarInt("Select GridID from BaseInfo");
			    // GridName is read only for a positive GridID.
			    if(GridID>0){
			    	GridName = DbHelper.executeScalarString("Select GridName from ComplaintsGrid");
			    }
			    DeptName = DbHelper.executeScalarString("Select DeptName from Department where DeptID="+baseinfo.DeptID);
			    int tmIsInit = DbHelper.executeScalarInt("Select IsInit from BaseInfo");
			    if(tmIsInit<=0) {
			    	isLogin = false;
			    } else {
			    	IsInit = true;
			    	isLogin = true;
			    }
			}
    	}
    	return isLogin;
    }
    
    /**
     * Builds and creates PhotoDirector/Prj<ProjectID>/Step<StepID>/Sec<WorkSectionID>/ one level
     * at a time, because mkdir makes one level; e.g. ("3","2","5") gives
     * PhotoDirector+"Prj3/Step2/Sec5/".
     */
    public static String getServerPhotoPath(String ProjectID,String StepID,String WorkSectionID){
		String Photodir = PhotoDirector;
		File dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		Photodir = Photodir + "Prj"+ProjectID+"/";
		dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		Photodir = Photodir + "Step"+StepID+"/";
		dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		Photodir = Photodir + "Sec"+WorkSectionID+"/";
		dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		return Photodir;
	}
    
    /**
     * Same chain as getServerPhotoPath but with int ids and a Rec last level: (3,2,7) gives
     * PhotoDirector+"Prj3/Step2/Rec7/".
     */
    public static String getCurrentPhotoDir(int ProjectID,int StepID,int WorkSectionRec) {
		String Photodir = PhotoDirector;
		File dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		Photodir = Photodir + "Prj"+ProjectID+"/";
		dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		Photodir = Photodir + "Step"+StepID+"/";
		dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		Photodir = Photodir + "Rec"+WorkSectionRec+"/";
		dir = new File(Photodir);
		if(!dir.exists()) {
			dir.mkdir();
		}
		return Photodir;
	}
	
    /**
     * Accepts digits with an optional fractional part: "12" and "3.5" pass; "-1", ".5", "1." and
     * "1,000" fail, as do null and "".
     */
    public static boolean Isnumber(String str){
        boolean flag = false;
        if (TextUtils.isEmpty(str))
            return flag;
        Pattern p = Pattern.compile("^\\d+(\\.\\d+)?$");
        Matcher m = p.matcher(str);
        if (m.matches())
            flag = true;
        return flag;
    }
    
    /**
     * Appends one line "HH:mm:ss msg\r\n" to PhotoDirector+filename+".txt"; an empty filename
     * writes to "log.txt". Errors are printed, never thrown.
     */
    public static void log(String msg,String filename){

    	String tmpMsg = msg+"\r\n";
		
		if(filename.length()==0)
			filename = "log";
		
		FileOutputStream fout = null;
		OutputStreamWriter osw = null;
		
		File file = new File(PhotoDirector+filename+".txt");
		try {
			// The true flag opens the file in append mode, so earlier lines stay.
			fout = new FileOutputStream(file, true);
			osw = new OutputStreamWriter(fout);
			osw.write(Utilities.getCurDate("HH:mm:ss") + " " + tmpMsg);
			osw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The writer is closed before the stream it wraps, so its buffered output reaches the
			// stream first.
			try {
				if(osw != null)
					osw.close();
				if(fout != null)
					fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
    public static void log(String msg){
    	log(msg,"");
    }
    
    
    /**
     * Ids 1 to 6 map to the six mp3 names; any other id leaves PlayFile empty and nothing plays.
     * Nothing plays either while messagesoundclose is 1.
     */
    public static void PlaySound(int SoundID){

    	if(messagesoundclose!=1){
				String PlayFile = "";
				if(SoundID==1){
					PlayFile = "audio.mp3";
				} else if(SoundID==2){
					PlayFile = "global.mp3";
				} else if(SoundID==3){
					PlayFile = "msg.mp3";
				} else if(SoundID==4){
					PlayFile = "shake.mp3";
				} else if(SoundID==5){
					PlayFile = "system.mp3";
				} else if(SoundID==6){
					PlayFile = "tweet.mp3";
				}
				
				if(PlayFile!=""){
					PlayService.PlaySound(PlayFile);
				}
		}
    }
    
    /**
     * Only sends the "restart server" action; whatever is registered for it does the restart.
     */
    public static void RestartServer(Context mContext){
    	Intent i = new Intent(BROADCAST_RESTARTSERVER);
        mContext.sendBroadcast(i);
    }
    
    /**
     * Vibrates for the given milliseconds through the system Vibrator service.
     */
    public static void Vibrate(Context mContext,long milliseconds){
        Vibrator vib = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }
    
    
    /**
     * Creates a single folder under PersonalDirector, e.g. RoomID "8" gives
     * PersonalDirector+"room8/"; mkdir makes nothing if PersonalDirector does not exist.
     */
    public static String RoomPic(String RoomID){
		final String PicPath = PersonalDirector+"room"+RoomID+"/";
		File picfile = new File(PicPath);
		if(!picfile.exists()){
			picfile.mkdir();
		}
		return PicPath;
	}
    
    /**
     * Same as RoomPic but under EventDirector, using PathName as the folder name.
     */
    public static String EventPic(String PathName){
    	final String PhotoPath = EventDirector + PathName + "/";
    	File eventfile = new File(PhotoPath);
		if(!eventfile.exists()){
			eventfile.mkdir();
		}
		return PhotoPath;
    }
}
