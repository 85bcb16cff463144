/*
 * Creates the user's profile picture. It opens PhotoActivity to take a photo into a user folder,
 * shows the photo in a PictureView, and on any key press asks whether to save. Saving renders the
 * view to a bitmap, crops a centered square of up to 384 pixels, writes it as UserId plus .jpg and
 * queues a new UserPhotoUpload entry in place of older ones. Cancelling at either step closes the
 * screen.
 */
package com.mimetra.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mimetra.service.UploadQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class UserPhotoCreateActivity extends Activity {
	private int CREATE_PHOTO=100;//在自定义的拍照界面中返回用户所拍的照片的标号
	private String PicDirect="";
	private String PhotoFile="";
	/**
	 * Side of the square crop in pixels. It shrinks during a save when the drawing is smaller and
	 * stays shrunk for later saves by the same instance.
	 */
	private int PhotoSize=384;
	PictureView pic;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏顶部通知栏
		// Window features must be set before any content view; here that first happens in Loadpic.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PicDirect = baseinfo.PhotoDirector+"user/";
    	File dirFirstFile = new File(PicDirect);
    	if (!dirFirstFile.exists()) { 
    		// mkdir creates only the last folder, so PhotoDirector must already exist.
    		dirFirstFile.mkdir();
    		}
    	Intent intentPic = new Intent(this,PhotoActivity.class); 
		intentPic.putExtra("picpath", PicDirect);
		startActivityForResult(intentPic, CREATE_PHOTO);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode==CREATE_PHOTO){ 
			// Only a positive result code counts as success. RESULT_OK is -1 and a cancel is 0, so
			// both close the screen.
			if (resultCode>0){
				PhotoFile=data.getExtras().getString("picfile");
				Loadpic();
			}else{
				this.finish(); //直接退出				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void Loadpic(){
		String tempfile=PicDirect+PhotoFile;
		DisplayMetrics dm = new DisplayMetrics();
		//取得窗口属性
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		pic = new PictureView(this,tempfile, dm.widthPixels,dm.heightPixels,1,PhotoSize,PhotoSize);
		setContentView(pic);
		File f=new File(tempfile);
        // The source photo file is deleted right after the view is created from its path.
        f.delete();
	}	
	/**
	 * Any key, not only back, opens the save dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕获按键

		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(UserPhotoCreateActivity.this);
		alertBuilder.setTitle("生成个人图像标签").setMessage("是否保存生成个人图像标签?")
		.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String tempFile=PicDirect+baseinfo.UserId+".jpg";
				// Turning on the drawing cache and building it renders the view into a bitmap that
				// can be cropped.
				pic.setDrawingCacheEnabled(true);
				pic.setWillNotCacheDrawing(false);
				pic.setWillNotDraw(false);
				pic.buildDrawingCache();
				if (pic.getDrawingCache()==null){
	    			Toast.makeText(UserPhotoCreateActivity.this,"保存信息失败!", Toast.LENGTH_LONG).show();
				}
				else{
					Bitmap outputbitmap1 =  pic.getDrawingCache();
					// Centers the crop: a 720x1280 cache with size 384 gives x0 = 360 - 192 = 168
					// and y0 = 640 - 192 = 448. Negative offsets become 0, and the size shrinks to
					// fit a smaller bitmap, so createBitmap always stays inside the bitmap.
					int x0=(outputbitmap1.getWidth()/2)-(PhotoSize/2);
					int y0=(outputbitmap1.getHeight()/2)-(PhotoSize/2);
					if(x0<0){x0=0;}
					if(y0<0){y0=0;}
					if(PhotoSize>outputbitmap1.getWidth()){PhotoSize=outputbitmap1.getWidth();}
					if(PhotoSize>outputbitmap1.getHeight()){PhotoSize=outputbitmap1.getHeight();}
					Bitmap outputbitmap =  Bitmap.createBitmap(outputbitmap1, x0, y0, PhotoSize, PhotoSize);//截取图片
	    			File f = new File(tempFile);
	        	    try {
	    				FileOutputStream fos = new FileOutputStream(f);
	    				// JPEG quality 40 out of 100.
	    				outputbitmap.compress(Bitmap.CompressFormat.JPEG, 40, fos);
	    				int i=0;	
	    				DatabaseHelper db = new DatabaseHelper(UserPhotoCreateActivity.this);
	    				i = db.executeScalarInt("select max(QueueID) from OnlineQueue") + 1;
	    				// Deletes earlier UserPhotoUpload rows before a new one is queued, so
	    				// repeated saves do not leave old requests behind.
	    				db.executeSQL("delete from OnlineQueue where Flag='UserPhotoUpload'");
	    				db.close();
	    				UploadQueue.UploadQueueApp.AddQueue("UserPhotoUpload",0, "");	
	    				UserPhotoCreateActivity.this.finish(); //直接退出
	    			} catch (FileNotFoundException e) {
	    				e.printStackTrace();
	    				Toast.makeText(UserPhotoCreateActivity.this,"保存信息失败!", Toast.LENGTH_LONG).show();
	    			}				
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserPhotoCreateActivity.this.finish(); //直接退出
			}
		}).create();
		alertBuilder.show();
		// The key is used up here, so the back key does not also close the screen under the dialog.
		return true;
	}    
}
