/*
 * Signs a user in against the server from the login screen. The button starts a background thread
 * that runs LoginServer, which fetches the user's Users row through DbsWebserver and checks it. It
 * checks the role, the phone binding and the MD5 password hash, then copies the account into the
 * static baseinfo fields and the local BaseInfo table. Because that thread cannot touch the UI,
 * every message goes through showToast1, which posts a toast to the Handler owned by the main
 * thread. On success the activity either returns result code 30 to its caller or opens
 * CheckActivity.
 */
package com.mimetra.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class LoginActivity extends Activity {
	
	public static int START_END = 10;
	public static int START_OK = 20;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the login thread run
	 * on the UI thread.
	 */
	Handler handler = new Handler(); 
	public String tMsg="";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        
        Button buttontest=(Button)findViewById(R.id.butLogin);
		buttontest.setOnClickListener(new View.OnClickListener()
		{ 
			@Override 
	    	    public void onClick(View v)
        	        { 
				  // The server call blocks, so it runs off the main thread; a second tap starts
				  // another independent attempt.
				  Thread thread = new Thread()
	         		 	{ 
	         		 	 public void run() {
	         		 		LoginServer();
	         		 	 }
	              		 } ; 
	          	  thread.start(); 
	         	 }
	      	}); 
		
		EditText myTxt=(EditText)findViewById(R.id.login_UserId);
		// Prefills the user id from the last value kept in baseinfo.
		myTxt.setText(baseinfo.UserId);
    }
    
    private void LoginServer() {
		
		
		
		EditText myTxt=(EditText)findViewById(R.id.login_UserId);
		String userid =myTxt.getText().toString();
		
		myTxt=(EditText)findViewById(R.id.login_Password);
		String password=myTxt.getText().toString();
		
		
		
		showToast1("开始注册用户"+userid+",请稍等");
		
		
		
		DbsWebserver ws=new DbsWebserver();
		// Single quotes are doubled so the typed id stays inside the SQL string literal; the eight
		// selected columns are read back by position below.
		List<String> UserInfo=ws.ExecuteDataArray("select UserID,UserName,PrivId,StatDept,BindIMEI,IMEI,Password,GridID from Users where userid='"+userid.replace("'", "''")+"'");
		// A null result means the request failed, and any size other than 8 means the row could
		// not be parsed; a missing user also lands in the size check.
		if (UserInfo==null)
			showToast1("连接服务器失败!");
		else if (UserInfo.size()!=8)
			showToast1("解析服务器数据失败!"+baseinfo.serverip);
		else
		{
			String UserID=UserInfo.get(0);
			String UserName=UserInfo.get(1);
			String privIdText = UserInfo.get(2);
			String StatDept=UserInfo.get(3);
			String BindIMEI=UserInfo.get(4);
			String IMEI=UserInfo.get(5);
			String Password=UserInfo.get(6);
			String gridIdText=UserInfo.get(7);
			// The server stores only a hash, so the typed password is hashed with Utilities.getMd5
			// and compared case-insensitively below, which lets upper-case and lower-case hex
			// digests match.
			String NewPassword=Utilities.getMd5(password);
			
			baseinfo.UserId=UserID;
			baseinfo.UserName=UserName;
			// Empty numeric columns fall back to 0 here; PrivID and GridID in baseinfo keep their
			// previous values when their text is empty.
			baseinfo.DeptID=TextUtils.isEmpty(StatDept)?0:Integer.parseInt(StatDept);
			if (!TextUtils.isEmpty(privIdText)) 
				baseinfo.PrivID=Integer.parseInt(privIdText);
			if (!TextUtils.isEmpty(gridIdText)) 
				baseinfo.GridID=Integer.parseInt(gridIdText);
			
			int GridID=0,PrivId=0;
			if (!TextUtils.isEmpty(gridIdText)) GridID=Integer.parseInt(gridIdText);
			if (!TextUtils.isEmpty(privIdText)) PrivId=Integer.parseInt(privIdText);
			
			if (GridID==0){
				showToast1("当前用户("+UserName+")不属于网格管理员!");
			}
			
			// The checks run in order, and the first failure ends the attempt: PrivId must be one
			// of the six listed values, then a bound account (BindIMEI "1" with a non-empty IMEI)
			// must match this device's baseinfo.IMEI, then the password hash must match.
			if (PrivId!=20&&PrivId!=11&&PrivId!=10&&PrivId!=13&&PrivId!=14&&PrivId!=18){
				showToast1("当前用户("+UserName+")不属于社区e通应用范围!");
			}
			else if ("1".equals(BindIMEI) && !TextUtils.isEmpty(IMEI) && !IMEI.equals(baseinfo.IMEI))
			{
				showToast1("当前用户已邦定手机,不能使用非邦定手机注册!");
			}
			else if (!NewPassword.toLowerCase().equals(Password.toLowerCase())){
				showToast1("用户密码不符,注册失败!");
			}
			else
			{
				//保存登陆信息
				DatabaseHelper  db=new DatabaseHelper(this);
				// The IsInit, IsDepartment and IsUsers flags are reset to -1 together with saving
				// the credentials and IsLogin=1.
				String sql = "update BaseInfo set UserId=?,Password=?,UserName=?,PrivID=?,DeptID=?,IMEI=?,IMSI=?,GridID=?,IsLogin=1,IsInit=-1,IsDepartment=-1,IsUsers=-1" ;
				db.executeSQL(sql, new Object[] { UserID, password, UserName, PrivId, baseinfo.DeptID, baseinfo.IMEI, baseinfo.IMSI, GridID });
				db.close();
				baseinfo.Password=password;
				
				//更新服务器用户 IMEI
				ws.ExecuteNonQuery("update Users set IMEI='"+baseinfo.IMEI+"' where UserID='"+UserID.replace("'", "''")+"'");
				showToast1("注册成功开始下载数据!");
				// If baseinfo.IsInit is set, the activity returns result 30 to whoever started it;
				// otherwise CheckActivity replaces it, with CLEAR_TOP removing any copies of that
				// activity above it.
				if (baseinfo.IsInit){
					StartEnd(30);
				}
				else{
					Intent i =new Intent(LoginActivity.this,CheckActivity.class); 
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(i); 
					finish();
				}
			}
		}
    }
    /**
     * Safe to call from any thread; the text is kept in tMsg and read when the posted runnable
     * runs on the main thread.
     */
    public void showToast1(String msg){
    	tMsg=msg;
    	handler.post( new Runnable() { 
            public void run() { 
            	Toast.makeText(getApplicationContext(),
            			                     tMsg,
            			                     Toast.LENGTH_SHORT).show();  
			} 
    	}); 
    }
    /**
     * Hands the code back through setResult with an empty Intent and closes this screen.
     */
    private void StartEnd(int End)
    {
		Intent intent=new Intent();
		setResult(End,intent);         
		finish();
    }

}
