/*
 * Builds and shows, in one call, a titled message dialog with a positive and a negative button,
 * each wired to the listener the caller passes.
 */
package com.mimetra.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** 两个按钮的确认对话框 */
public class UtilAlert {

	public static AlertDialog showAlert(Context context, String message, String title,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		// show() displays the dialog before it is returned, so the caller gets a dialog that is
		// already on screen.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("是", yesListener).setNegativeButton("否", noListener).show();
	}
}
