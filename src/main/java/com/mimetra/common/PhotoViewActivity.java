/*
 * Shows one image file full screen with the pinch zoom and panning of PhotoViewAttacher, plus a
 * button that rotates it by 90 degrees per tap. The path comes from the "PhotoFile" extra. If no
 * file exists there the view stays empty, though the attacher and rotate button are still set up.
 * onDestroy releases the attacher.
 */
package com.mimetra.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.mimetra.wtgrid2.R;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

public class PhotoViewActivity extends Activity{

	static final String SCALE_TOAST_STRING = "Scaled to: %.2ff";
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private String imgPath="";
	private PhotoViewAttacher mAttacher;
	/**
	 * Holds the total rotation applied so far and grows by 90 each tap without wrapping, e.g. four
	 * taps give 360, the starting orientation.
	 */
	private int currentRotation=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_photoview);
		
		Intent intent=getIntent();
		imgPath=intent.getExtras().getString("PhotoFile");
		ImageView mImageView = (ImageView) findViewById(R.id.iv_photo);														
		// Created before the image is set, and it stays bound to this ImageView until cleanup in
		// onDestroy.
		mAttacher = new PhotoViewAttacher(mImageView);
		File f=new File(imgPath);
		if(f.exists()){
			try{																	
				// A plain path parses to a URI without a scheme, which ImageView loads directly as
				// a file path.
				Uri uri = Uri.parse(imgPath);
				mImageView.setImageURI(uri);                                                                    
				this.mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
				this.mAttacher.setOnPhotoTapListener(new PhotoTapListener());
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		ImageView rotationButton = (ImageView) findViewById(R.id.btnRotation);
		rotationButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				currentRotation=currentRotation+90;
				mAttacher.setPhotoViewRotation(currentRotation);
			}			
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and frees the attacher's hold on the ImageView and its
		// listeners.
		mAttacher.cleanup();
	}
	
	
	
	private class PhotoTapListener implements OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {                               
		}
	}

	private class MatrixChangeListener implements OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) {
		}
	}


	
}
