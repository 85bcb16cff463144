/*
 * Shows an upgrade screen that compares the installed version with a server version, downloads the
 * new package on request, and offers to install it only when its package name and signatures match
 * the running app. onCreate reads version details from the launching intent; when the "auto" extra
 * is 0 it runs UpgradeCheck on a worker thread and posts the result through the shared handler,
 * and LoadData then fills the message text. The yes button starts downAppFile, whose worker calls
 * haveDownLoad after a download larger than 0 bytes; that posts a dialog whose confirm button runs
 * installNewApk and then finish. The version fields are static, so every instance of the screen
 * shares them.
 */
package com.mimetra.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetra.wtgrid2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpgradeActivity extends Activity {
	private static String TAG = "UpgradeActivity";
	/**
	 * Checker whose public fields hold the server version once checkToUpdate has returned true;
	 * they are read only inside the runnable posted after that.
	 */
	private UpgradeCheck upg = new UpgradeCheck();
	/**
	 * Static, so these values outlive a single screen and are overwritten both from the intent
	 * extras and from the checker's result.
	 */
	private static int newVerCode = 0;
	private static String newVerName = "";
	private static String upgradnote = "";
	private static String appName = "wtgrid2.apk";
	private static String appVersion = "version.json";
	private TextView upgrade_message_process;
	private ProgressBar pBar;
	private  String url0;
	/**
	 * Created with the activity on the UI thread, so runnables posted from the worker threads run
	 * where views may be touched and dialogs shown.
	 */
	private Handler handler = new Handler() ;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.sys_upgrade);		
    	Intent intent=getIntent();    	
    	// The activity needs a non-null extras bundle; if it is started without extras,
    	// getExtras() is null and this line throws.
    	newVerCode=intent.getExtras().getInt("newVerCode");
    	newVerName=intent.getExtras().getString("newVerName");
    	upgradnote=intent.getExtras().getString("upgradnote");
    	// Any value other than 0 uses the version extras as they are and skips the network check.
    	int auto=intent.getExtras().getInt("auto");
    	if (auto==0){//未分析过版本信息
        	(( TextView ) findViewById( R.id.upgrade_message )).setText("正在检查版本号...");  	
          	// The network check runs off the UI thread; the outcome is posted back through handler
          	// because views may only be changed on the UI thread.
          	Thread updataUpgrade = new Thread() {
          		public void run() {
          			// Only a server version newer than the installed one is offered.
          			if (upg.checkToUpdate()){
          						handler.post(new Runnable() {               
          	                        @Override  
          		                        public void run() {    
          	                        	// The fields are copied inside the posted runnable, so
          	                        	// LoadData on the same thread reads the new values.
          	                        	newVerCode = upg.newVerCode;
          	                	    	newVerName = upg.newVerName;
          	                	    	upgradnote = upg.upgradnote;
                        				LoadData();
          		                        }  
          		                    });  
          			}else{
          					handler.post(new Runnable() {               
	                        @Override  
		                        public void run() {    
	                        	(( TextView ) UpgradeActivity.this.findViewById( R.id.upgrade_message )).setText("检查版本号失败或没有升级信息.");
		                        } 
          					});
          			}	
          		}      	
          	};         	        		
           updataUpgrade.setName("检查升级");      			
           updataUpgrade.start();	
    	}else{
    		// The extras already carry the server version, so the text is filled at once.
    		LoadData();
    	}
		Button btn=(Button)findViewById(R.id.upgrade_btn_yes);
		btn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{		
			   downAppFile(baseinfo.webserver+"DownloadApk.aspx");
			}			
		});
		Button btn2=(Button)findViewById(R.id.upgrade_btn_no);
        btn2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}			
		});		
	}
	/**
	 * Builds the text as the current name and code, the new name and code, then the upgrade note.
	 * For example, verName 1.2 with verCode 12 and newVerName 1.3 with newVerCode 13 give lines
	 * ending in 1.2(12) and 1.3(13).
	 */
	protected void LoadData(){
    	StringBuffer sb = new StringBuffer();
    	TextView txt;
		sb.append("当前版本");
		sb.append(baseinfo.verName);
		sb.append("(");
		sb.append(baseinfo.verCode);
        sb.append(")\n");
		sb.append("发现新版本");
		sb.append(newVerName);
		sb.append("(");
		sb.append(newVerCode);
        sb.append(")\n");
        sb.append(upgradnote);
    	txt = (TextView) this.findViewById(R.id.upgrade_message);
    	TextView txtdowndir = (TextView) this.findViewById(R.id.upgrade_message_process);
    	txt.setText(sb.toString());	

	}
	/**
	 * The URL is kept in url0 so the anonymous thread can read it. DownloadFile gets the progress
	 * bar and writes to PhotoDirector plus appName; only a returned size above 0 leads to the
	 * install prompt, and 0 or less ends without a message.
	 */
	protected void downAppFile(String url){
    	url0=url;
		pBar = (ProgressBar) findViewById(R.id.upgrade_bar);
		Thread downLoadThread = new Thread(){
			public void run() {
				DbsWebserver dws=new DbsWebserver();
				long filesize= dws.DownloadFile(pBar,url0,baseinfo.PhotoDirector + appName);
	            if (filesize>0)
	            	haveDownLoad();
			};
		};
		downLoadThread.setName("升级");
		downLoadThread.start();
	}
	/**
	 * Streams the response into the same package file in 1024-byte chunks with Apache HttpClient
	 * and moves the bar itself instead of passing it to DbsWebserver.
	 */
	protected void downAppFile2(String url){
    	url0=url;
		pBar = (ProgressBar) findViewById(R.id.upgrade_bar);
		// The bar runs from 0 to 100 here and starts at 1, so it shows some movement before data
		// arrives.
		pBar.setMax(100);
		pBar.setProgress(1);
		Thread downLoadThread = new Thread(){
			public void run() {
		        HttpClient client = new DefaultHttpClient();
		        HttpGet get = new HttpGet(url0);
		        HttpResponse response;
		        try {
		            response = client.execute(get);
		            HttpEntity entity = response.getEntity();
		            long totallen = entity.getContentLength();
		            long downlen=0;
		            InputStream is = entity.getContent();
		            FileOutputStream fileOutputStream = null;
		            if (is == null) {
		                throw new RuntimeException("下载文件失败");
		            }
		            File file = new File(baseinfo.PhotoDirector, appName);
		            fileOutputStream = new FileOutputStream(file);
		            byte[] buf = new byte[1024];
		            int ch = -1;
		            float p;
		            while ((ch = is.read(buf)) > 0) {
		            	downlen+=ch;
		            	// Percentage minus 1: 512 of 1024 bytes gives 50 - 1 = 49, and the full
		            	// 1024 gives 99.
		            	p=((float)downlen/(float)totallen)*100 -1;
		                pBar.setProgress((int) p);
		                fileOutputStream.write(buf, 0, ch);
		             }
		             is.close();
		             fileOutputStream.close();
		             // The prompt comes only after both streams are closed, so the installer is
		             // handed the complete file.
		             haveDownLoad();
		        } catch (final ClientProtocolException e) {
		             // 提示交给UI线程显示，本线程没有消息循环
		             handler.post(new Runnable() {
		                 public void run() {
		                     Toast.makeText(UpgradeActivity.this, "从服务器下载文件失败." +e.getMessage(), Toast.LENGTH_SHORT).show();
		                 }
		             });
		             e.printStackTrace();
		        } catch (final IOException e) {
		             handler.post(new Runnable() {
		                 public void run() {
		                     Toast.makeText(UpgradeActivity.this, "从服务器下载文件失败." +e.getMessage(), Toast.LENGTH_SHORT).show();
		                 }
		             });
		             e.printStackTrace();
		        }
			};
		};
		downLoadThread.setName("升级");
		downLoadThread.start();		
	}	
	
     /**
      * Called from the download worker threads, so the dialog is built inside a runnable posted to
      * the UI thread. Both buttons close the screen; confirm first tries the install.
      */
     protected void haveDownLoad() {

         handler.post(new Runnable() {               
         @Override  
             public void run() {    
         Dialog installDialog = new AlertDialog.Builder(UpgradeActivity.this).setTitle("下载完成").     
         setMessage("是否安装新的应用").setPositiveButton("确定", new     
         DialogInterface.OnClickListener() {     
                 @Override  
                 public void onClick(DialogInterface dialog, int which) {     
                 //安装文件     
                	 installNewApk();
                	 // Runs even when installNewApk refused the file, so the screen closes behind
                	 // that refusal toast.
                	 finish();
                 }
             }).setNegativeButton("取消", new DialogInterface.OnClickListener() {   
                 @Override  
                 public void onClick(DialogInterface dialog, int which) {   
                     finish(); 
                     } } ).create();// 创建     
         //显示对话框     
         installDialog.show();   
         }
         });          
     }  
     /**
      * Opens the downloaded file in the system package installer through ACTION_VIEW with the
      * Android package-archive MIME type, but only after isSignedLikeThisApp accepts it.
      */
     protected void installNewApk() {     
 		File apkFile = new File(baseinfo.PhotoDirector,appName);
 		if (!isSignedLikeThisApp(apkFile)) {
 			Toast.makeText(UpgradeActivity.this, "安装包签名与当前应用不一致,无法安装.", Toast.LENGTH_SHORT).show();
 			return;
 		}
 		Intent intent = new Intent(Intent.ACTION_VIEW);
 		intent.setDataAndType(Uri.fromFile(apkFile),
 				"application/vnd.android.package-archive");
 		startActivity(intent);
     } 
     /**
      * Reads the archive's package name and signatures without installing it. It returns false
      * when the file cannot be parsed, has no signatures or names another package. Otherwise
      * Arrays.equals compares both arrays element by element, so count and order must match; one
      * signer against two gives false.
      */
     private boolean isSignedLikeThisApp(File apkFile) {
 		try {
 			PackageManager pm = getPackageManager();
 			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
 			if (archive == null || archive.signatures == null || archive.signatures.length == 0
 					|| !getPackageName().equals(archive.packageName)) {
 				return false;
 			}
 			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
 			return Arrays.equals(archive.signatures, current.signatures);
 		} catch (PackageManager.NameNotFoundException e) {
 			return false;
 		}
     }
}
