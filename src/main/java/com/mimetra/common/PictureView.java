/*
 * Decodes the image file once in the constructor, works out one scale factor and a drawn size, and
 * onDraw paints the bitmap centred at that size on a black background. The factor starts as the
 * largest that fits the whole image on the screen, is raised if needed to the smallest that covers
 * the frame on both axes, and is then multiplied by zoom.
 */
package com.mimetra.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

/**
 * 显示一张照片：构造时读入图片，按屏幕大小缩放（再乘 zoom）后居中绘制，
 * 保证中间 frameWidth x frameHeight 的方框被图片铺满。
 */
public class PictureView extends View {

	/**
	 * Null when decodeFile cannot read the path; in that case drawWidth and drawHeight stay 0 and
	 * onDraw paints only the background.
	 */
	private Bitmap bitmap;
	private int drawWidth, drawHeight;

	public PictureView(Context context, String imagePath, int screenWidth, int screenHeight, int zoom,
			int frameWidth, int frameHeight) {
		super(context);
		setBackgroundColor(Color.BLACK);
		bitmap = BitmapFactory.decodeFile(imagePath);
		if (bitmap == null)
			return;
		// Fit-to-screen factor, set by the tighter axis: a 1000x500 image on a 500x800 screen
		// gives min(0.5, 1.6) = 0.5.
		float scale = Math.min((float) screenWidth / bitmap.getWidth(), (float) screenHeight / bitmap.getHeight());
		// Cover-the-frame factor, set by the looser axis: a 400x400 frame gives max(0.4, 0.8) =
		// 0.8, which beats 0.5, so the image is drawn 800x400 and fills the frame's full height.
		scale = Math.max(scale, Math.max((float) frameWidth / bitmap.getWidth(), (float) frameHeight / bitmap.getHeight()));
		// zoom is an int, so it multiplies by whole steps only.
		scale *= zoom;
		drawWidth = Math.round(bitmap.getWidth() * scale);
		drawHeight = Math.round(bitmap.getHeight() * scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			// This goes negative when the drawn image is larger than the view, so the overflow is
			// cut off equally on both sides.
			int left = (getWidth() - drawWidth) / 2;
			int top = (getHeight() - drawHeight) / 2;
			canvas.drawBitmap(bitmap, null, new Rect(left, top, left + drawWidth, top + drawHeight), null);
		}
	}
}
