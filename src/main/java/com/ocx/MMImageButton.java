/*
 * A compound title-bar button: the constructor inflates the image_button layout into this
 * LinearLayout, and setTitle writes into its text view.
 */
package com.ocx;

import com.mimetra.wtgrid2.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 标题栏按钮：图标加文字，文字由 setTitle 设置 */
public class MMImageButton extends LinearLayout {

	private TextView titleView;

	public MMImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With attachToRoot set to true, the layout's views become children of this view, which is
		// why findViewById finds title_btn_tv on the next line.
		LayoutInflater.from(context).inflate(R.layout.image_button, this, true);
		titleView = (TextView) findViewById(R.id.title_btn_tv);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
