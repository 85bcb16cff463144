/*
 * Takes one photo with the system camera. onCreate reads the target folder from the "picpath"
 * extra and at once launches the capture intent with a timestamp file name. On success
 * onActivityResult returns that name to the caller under "picfile" with result code 20 and closes;
 * on any other result it just closes.
 */
package com.mimetra.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mimetra.wtgrid2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoActivity extends Activity {

	private static final String TAG = "PhotoActivity";
	private String picpath="";
	/**
	 * Set in OpenCamera and read back in onActivityResult, so it names the file the camera was
	 * told to write.
	 */
	private String picfile="";
    private final int CAPTURE_CODE = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.sys_photo);
		Intent intent=getIntent();
		// The caller must supply a "picpath" extra.
		picpath=intent.getExtras().getString("picpath");
		OpenCamera();
	}

	private void OpenCamera(){
		File dir=new File(picpath);
		if(!dir.exists()){
			// mkdir creates only the last folder level, so the parent of picpath must already
			// exist.
			dir.mkdir();
		}
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyMMddHHmmss");
		// Names have one-second resolution, e.g. yyMMddHHmmss plus ".jpg".
		picfile = timeStampFormat.format(new Date())+".jpg";		
		File out = new File(picpath,picfile);
	    Uri uri = Uri.fromFile(out);			
		Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takephoto.putExtra("orientation", 0);
		// With EXTRA_OUTPUT set the camera writes the full image to this file, so the result
		// intent's data is not used.
		takephoto.putExtra(MediaStore.EXTRA_OUTPUT,uri); 	
		startActivityForResult(takephoto, CAPTURE_CODE);	   
	}
	
	@Override
	public void onConfigurationChanged(Configuration config){
	    super.onConfigurationChanged(config);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try {
	    	// On cancel or failure the activity finishes without setResult, so the caller gets the
	    	// default canceled result.
	    	if(resultCode != RESULT_OK)
	    		finish();
	        if(requestCode == CAPTURE_CODE && resultCode == RESULT_OK){
	        	Intent intent=new Intent();
	            intent.putExtra("picfile", picfile);
	    		setResult(20,intent);	        	
	        	finish();
	    	}	    			     
	    }catch(Exception e) {
	        e.printStackTrace();
	        Toast.makeText(this, "选择图片错误，图片只能为jpg格式", Toast.LENGTH_SHORT).show();    	
	    }
	    
	}
	
}
