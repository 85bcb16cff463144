/*
 * Lets the user change the login password. The save button compares the entered old password with
 * baseinfo.Password and, on a match, writes the new password to the BaseInfo table and updates the
 * in-memory copy. It then queues an "editpassword" upload, restarts the service through
 * baseinfo.RestartServer and closes the screen. On a mismatch it only shows an error toast and
 * stays open.
 */
package com.mimetra.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

public class PasswordEditActivity extends Activity {

	private TextView title_info,title_info2;
	private MMImageButton rightBtn,leftBtn;
	private ImageView title_logo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sys_editpassword);
        initLoginTitle();
		
        Button save_password=(Button)findViewById(R.id.save_password);
        save_password.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only password_old and password_new1 are read, and the old password must match
				// exactly, including case.
				String oldpassword=((EditText)findViewById(R.id.password_old)).getText().toString();
				String newpassword1=((EditText)findViewById(R.id.password_new1)).getText().toString();
				if(!oldpassword.equals(baseinfo.Password)){
					Toast.makeText(PasswordEditActivity.this, "原密码错误", Toast.LENGTH_LONG).show();
					return;
				}else{
					DatabaseHelper db=new DatabaseHelper(PasswordEditActivity.this);
					// escape single quotes for the SQL string literal
					db.executeSQL("update BaseInfo set Password='"+newpassword1.replace("'", "''")+"'");
					db.close();
					// The in-memory copy is updated after the table, so later old-password checks
					// in this session compare against the new value.
					baseinfo.Password=newpassword1;
					UploadQueue.UploadQueueApp.AddQueue("editpassword", 0, newpassword1);
					// The restart comes after the table, memory and queue are updated, so the
					// restarted service sees the new password.
					baseinfo.RestartServer(PasswordEditActivity.this);
					Toast.makeText(PasswordEditActivity.this, "修改成功", Toast.LENGTH_LONG).show();
					finish();
				}
			}
        });
	}
	
	
	/**
	 * Unlike GpsTestActivity, rightBtn holds title_btn1 and is hidden, while leftBtn holds
	 * title_btn4 and acts as the back button.
	 */
	private void initLoginTitle(){
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		title_logo=(ImageView)findViewById(R.id.title_logo);
		title_info=(TextView)findViewById(R.id.title);
		title_info2=(TextView)findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(MMImageButton.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				PasswordEditActivity.this.finish();
			}
		});
		
		rightBtn.setVisibility(MMImageButton.INVISIBLE);
		title_info.setText("修改密码");
		title_info2.setVisibility(View.GONE);

	}	

}
