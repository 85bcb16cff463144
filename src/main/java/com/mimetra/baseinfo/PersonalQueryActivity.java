/*
 * Collects resident search criteria and opens PersonalMngActivity with them as extras. On creation
 * it at once starts PersonalPasswordActivity for a result, and onActivityResult closes this screen
 * unless that screen returns a positive result code. Tapping the type field opens a single-choice
 * dialog built from SysCode rows. The chosen code number is kept in ps_type until the query button
 * sends it with the typed fields.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class PersonalQueryActivity extends Activity{
    /**
     * Request code that onActivityResult uses to recognise the result from
     * PersonalPasswordActivity.
     */
    private int CHECK_PASSWORD = 100;
    /**
     * Code number of the chosen person type. Only the dialog's confirm button sets it and cancel
     * clears it, so an empty string is sent when no type was picked.
     */
    private String ps_type="";
    private int selectedTypeIndex=0;	//类型选择对话框中选中项的下标
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.personal_query);
        initLoginTitle();
        
        final TextView type=(TextView) findViewById(R.id.ps_type);
        type.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset to 0 because the dialog below preselects item 0. Without this, a choice
				// from an earlier opening would be confirmed while the first row shows as checked.
				selectedTypeIndex = 0;
				
				String name="";
				String number="";
				
				DatabaseHelper db=new DatabaseHelper(PersonalQueryActivity.this);
				// Names and numbers come from the same rows in the same order, so index i of list
				// and list2 always refer to one SysCode entry.
				List<Map<String, Object>> listname=db.executeScalarTable("select CodeName,CodeNo from SysCode where CodeFlag = 'GridPersonal_PersonalTypeID'");
				// Joining with ';' and splitting back gives two parallel arrays. For example, rows
				// (A,1),(B,2) build "A;B;" and "1;2;", which split into [A,B] and [1,2] because
				// split drops the trailing empty string.
				for(int i=0;i<listname.size();i++){
					name=name+listname.get(i).get("CodeName").toString()+";";
					number=number+listname.get(i).get("CodeNo").toString()+";";
				}
				final String[] list=name.split(";");
				final String[] list2=number.split(";");
				db.close();
				
					Dialog alertDialog = new AlertDialog.Builder(PersonalQueryActivity.this)
					.setTitle("类型选择？")  //设置对话框标题
					.setIcon(R.drawable.ic_launcher)
					.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {  //设置单选
					@Override
					public void onClick(DialogInterface dialog, int which)
					     { 
								selectedTypeIndex = which;
						    }
					})
				    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
				    	@Override
				        public void onClick(DialogInterface dialog, int which) {
										 //点击对话框左边按钮时触发
										ps_type="";
										type.setText(""); 
								}
				    })
				     .setPositiveButton("确认", new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which)
				         {
												//点击对话框右边按钮时触发
											ps_type=list2[selectedTypeIndex];	//获得选中的类型编号
											type.setText(list[selectedTypeIndex]);
									}
					   })
					.create();      //创建对话框
					alertDialog.show(); //显示对话框  
				}
		});
        
		Button ps_query=(Button) findViewById(R.id.ps_query);
		ps_query.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fields are read at click time, and a blank field is sent as an empty string.
				String ps_name=((EditText) findViewById(R.id.ps_name)).getText().toString();
				String ps_sex=((EditText) findViewById(R.id.ps_sex)).getText().toString();
				String ps_cardid=((EditText) findViewById(R.id.ps_cardid)).getText().toString();
				String ps_year=((EditText) findViewById(R.id.ps_year)).getText().toString();
				Intent intent = new Intent(PersonalQueryActivity.this,PersonalMngActivity.class);
				intent.putExtra("psname", ps_name);
				intent.putExtra("pssex", ps_sex);
				intent.putExtra("pscard", ps_cardid);
				intent.putExtra("psyear", ps_year);
				intent.putExtra("pstype", ps_type);
				intent.putExtra("IsNewPersonal", 2);
				startActivity(intent);
 			}
		});
		
		// The password screen is started after the layout and listeners are set up, so this form
		// sits behind it until onActivityResult decides whether to keep it.
		Intent intent = new Intent(getApplicationContext(),PersonalPasswordActivity.class);
		startActivityForResult(intent, CHECK_PASSWORD);
	}
	
	/**
	 * Shows only the back button, which finishes the activity. It also hides the right button and
	 * the warning note and sets the title text.
	 */
	private void initLoginTitle()
	{
		MMImageButton leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		TextView title_info = (TextView)findViewById(R.id.title);
		TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
		
		rightBtn.setVisibility(View.INVISIBLE );
		title_info.setText("人员信息检索");
		title_info2.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a positive result code keeps the search screen open. RESULT_CANCELED (0) and
		// RESULT_OK (-1) are both zero or below, so either one finishes it.
		if(requestCode == CHECK_PASSWORD && resultCode <= 0) finish();
	};
	
}
