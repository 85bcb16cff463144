/*
 * Makes a reduced JPEG copy of a photo. Compressjpg2 reads the source size, decodes a sampled
 * bitmap and fits it to a box whose longer side is maxWidth. It draws the result onto a new
 * canvas, overlays a half-transparent map_text_bg panel near the bottom-right with three text
 * lines, and writes it at baseinfo.photoquality. CreateBaseImage calls it with baseinfo.photosize.
 * Compressjpg1 instead samples by a fixed 3, crops to an exact size and writes at quality 30.
 */
package com.mimetra.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.text.TextPaint;

import com.mimetra.wtgrid2.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoCompress {
	public static void CreateBaseImage(Context context,String fromFile, String toFile,String msg1,String msg2,String msg3){
		Compressjpg2(context,fromFile,toFile,baseinfo.photosize,msg1,msg2,msg3);
	}
	
	/**
	 * Returns true unless any step throws; every exception is logged through baseinfo.log and
	 * turns the result to false.
	 */
	public static boolean Compressjpg2(Context context,String FromFile, String ToFile,int maxWidth,String msg1,String msg2,String msg3){
		boolean compress=true;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();						
			options.inJustDecodeBounds=true;
			// Bounds-only pass: only outWidth and outHeight are filled, and no pixel memory is
			// allocated.
			BitmapFactory.decodeFile(FromFile,options);
			int mapWidth=options.outWidth;
			int mapHeight=options.outHeight;
			int width=0,height=0;
			int scale=1;
			// The longer side is fitted to maxWidth, e.g. 4000x3000 with maxWidth 800 gives width
			// 800, scale 4000/800 = 5 and height 800*3000/4000 = 600; images already within
			// maxWidth keep their size and scale 1.
			if(mapWidth>mapHeight){//粗略
				if(mapWidth>maxWidth){
					width=maxWidth;					
					scale=(int)(Math.floor(mapWidth/maxWidth));
					height=(int) (maxWidth*mapHeight/(float)mapWidth);
				}else{
					width=mapWidth;
					height=mapHeight;
				}				
			}else{
				if(mapHeight>maxWidth){
					height=maxWidth;
					width=(int) (maxWidth*mapWidth/(float)mapHeight);
					scale=(int)(Math.floor(mapHeight/maxWidth));
				}else{
					width=mapWidth;
					height=mapHeight;
				}
			}
			if(scale<1) scale=1;
			//抽样缓存的图地
			options.inJustDecodeBounds = false;   
			// The decoder rounds a sample size down to a power of two, so scale 5 acts as 4 and
			// yields 1000x750, still at least the target, so the next step only shrinks.
			options.inSampleSize = scale; 
			options.inPreferredConfig=Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;   
			options.inInputShareable= true;
			options.inTempStorage = new byte[5 * 1024]; 
			Bitmap bitmap = BitmapFactory.decodeFile(FromFile,options);				
			// Scales and centre-crops to exactly width x height; since the aspect ratio was kept,
			// the crop removes at most rounding pixels.
			Bitmap newbitmap=ThumbnailUtils.extractThumbnail(bitmap, width,height);			
            
			// The image is copied onto a new mutable bitmap so the canvas can draw the panel and
			// text over it.
			Bitmap filebitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(filebitmap);
			Rect sRect= new Rect(0,0,width,height);
			Rect dRect= new Rect(0,0,width,height);
			canvas.drawBitmap(newbitmap, sRect,dRect, null);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inScaled=false keeps the panel at its pixel size on any screen density, so the fixed
			// offsets below line up with it.
			opts.inScaled=false;			
			Bitmap textback=BitmapFactory.decodeResource(context.getResources(), R.drawable.map_text_bg,opts);
			int w=textback.getWidth();
			int h=textback.getHeight();		
			sRect= new Rect(0,0,w,h);
			// The panel's top-left sits 300 px left of the right edge and 100 px above the bottom,
			// e.g. (500,500) for 800x600; anything past the canvas edge is clipped.
			dRect= new Rect(width-300,height-100,width-300+w,height-100+h);
			Paint tpaint=new Paint();
			tpaint.setAlpha(128);
			canvas.drawBitmap(textback, sRect, dRect, tpaint);
			
	        TextPaint paint = new TextPaint();
	        paint.setTextSize(20.0f); 
	        paint.setColor(Color.WHITE);
            paint.setFakeBoldText(true);
            paint.setAlpha(128);
            
            float width1 = paint.measureText(msg1);
            // Only msg1 is measured, but if it is wider than the panel at 20 px, all three lines
            // are drawn at 14 px.
            if(width1>w) paint.setTextSize(14.0f);
            
	        // Baselines lie 23, 48 and 73 px below the panel top, 25 px apart and 5 px in from the
	        // panel's left edge.
	        canvas.drawText(msg1, width-295, height-100+23, paint);
	        canvas.drawText(msg2, width-295, height-100+48, paint);
	        canvas.drawText(msg3, width-295, height-100+73, paint);
			
			canvas.save();
			OutputStream stream = new FileOutputStream(ToFile);
			//Bitmap.CompressFormat format,最终生成的文件格式jpg， png等 
			//int quality, - to a stream. For PNG, it is ignored.
			//OutputStream stream - The outputstream to write the compressed data. 
			filebitmap.compress(Bitmap.CompressFormat.JPEG,baseinfo.photoquality,stream);
			stream.close();	  
		}catch(FileNotFoundException ex){
			baseinfo.log(ex.getMessage());
			compress=false;
		}catch(Exception ex){
			baseinfo.log(ex.getMessage());
			compress=false;
		}
		return compress;
	}
	
	/**
	 * Returns what compress reports, or false if anything throws; sample size 3 acts as 2, so
	 * 3000x2000 decodes to 1500x1000 before the crop to width x height.
	 */
	public static boolean Compressjpg1(String FromFile, String ToFile,int width,int height){
		boolean compress=false;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();						
			options.inSampleSize=3;
			/* inSampleSize - An integer to scale down Image
			 * inSampleSize=4 means width=bitmap.getWidth()/inSampleSize  height=bitmap.getHeight()/inSampleSize*/
			options.inTempStorage = new byte[5 * 1024]; 
			// 创建压缩图片并写入路径
			Bitmap bitmap = BitmapFactory.decodeFile(FromFile,options);				
			Bitmap newbitmap=ThumbnailUtils.extractThumbnail(bitmap, width,height);			
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			int quality = 30;
			OutputStream stream = new FileOutputStream(ToFile);
			compress=newbitmap.compress(format, quality, stream);
			// Recycling frees pixel memory at once; it runs only when no exception occurred before
			// it.
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (!newbitmap.isRecycled()) {
				newbitmap.recycle();
			}
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return compress;
	}

}
