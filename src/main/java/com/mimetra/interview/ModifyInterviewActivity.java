/*
 * Records a household visit for one room in the local database and queues it for upload. onCreate
 * reads RoomID from the launching intent, derives a list of the room's personal-type flags for the
 * phrase picker, sets up the title bar, and lists the room's last visit and its residents.
 * Pressing the add button calls SaveData directly when the text is empty, or first asks through
 * popAwindow whether to submit; SaveData inserts the row and then enqueues it. Phrases picked in
 * ChooseActivity come back through onActivityResult and are appended to the text.
 */
package com.mimetra.interview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.UtilAlert;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.List;

public class ModifyInterviewActivity extends Activity{
	private TextView add_next_interviewtime;
	private EditText add_interview_content;
	/**
	 * Numeric text of the room key, concatenated straight into every SQL statement in this class.
	 */
	private String RoomID;
	private List<String> p_id_list;
	private int SELECT_TYPEID = 110;
	/**
	 * Request code for the phrase picker, matched again in onActivityResult.
	 */
	private int INTERVIEW_WORDS = 120;
	/**
	 * Comma list of the set personal-type bit positions, always ending in "0".
	 */
	private String personaltypeids = "";
	private static final int DATA_PICKER_ID = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interview_add);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Parsing as long and back normalizes the key, so "007" becomes "7"; non-numeric text
		// throws NumberFormatException.
		RoomID = String.valueOf(Long.parseLong(bundle.getString("RoomID")));

		DatabaseHelper db = new DatabaseHelper(this);
		// Each column isolates one bit of PersonalTypeID, so a nonzero column means that bit is
		// set.
		String s = "select (PersonalTypeID & 1) as P1,(PersonalTypeID & 2) as P2,(PersonalTypeID & 4) as P3," +
				"(PersonalTypeID & 8) as P4,(PersonalTypeID & 16) as P5,(PersonalTypeID & 32) as P6 from GridRoom where " +
						"RoomID="+RoomID;
		List<String> list = db.executeScalarArray(s);
		db.close();
		// Bit positions are numbered 1 to 6; for PersonalTypeID 5, P1 and P3 are nonzero, giving
		// "1,3,0" after the trailing 0 is added.
		if(!list.get(0).equals("0")) personaltypeids += "1,";
		if(!list.get(1).equals("0")) personaltypeids += "2,";
		if(!list.get(2).equals("0")) personaltypeids += "3,";
		if(!list.get(3).equals("0")) personaltypeids += "4,";
		if(!list.get(4).equals("0")) personaltypeids += "5,";
		if(!list.get(5).equals("0")) personaltypeids += "6,";
		personaltypeids += "0";
		
		initLoginTitle();
		
		add_interview_content = (EditText)findViewById(R.id.add_interview_content);
		add_next_interviewtime = (TextView)findViewById(R.id.add_next_interviewtime);
		Button btnAddInterview = (Button) findViewById(R.id.btnAddInterview);
		btnAddInterview.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String content = add_interview_content.getText().toString();
				// Empty text skips the dialog and stores a fixed text with IsNormal 0.
				if(TextUtils.isEmpty(content))
				{
					if (SaveData("正常",0)) {
					finish();
					} 
				}
				else
				{
					popAwindow(v);	
				}
			 }
		});
		TextView btnInterviewWords = (TextView)findViewById(R.id.btnInterviewWords);
		btnInterviewWords.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btnInterviewWords.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("codeflag", "GridRoom_PersonalTypeNote");
				intent.putExtra("titlename", "入户走访预置短语");
				// The flag list lets the picker narrow phrases to the room's personal types.
				intent.putExtra("reserve",personaltypeids);
				intent.setClass(ModifyInterviewActivity.this, ChooseActivity.class);
				startActivityForResult(intent, INTERVIEW_WORDS);
			}
		});
		interview_personallist();
	}
   
	///保存走访记录到本地
	private boolean SaveData(String content,int IsNormal)
	{
		boolean result = false;

		// Shared by every visit-date column insert; only the date part is stored.
		String CurDate = Utilities.getCurDate("yyyy-MM-dd");
		DatabaseHelper db = new DatabaseHelper(this);
		int PersonalTypeID = db.executeScalarInt("select PersonalTypeID from GridRoom where RoomID="+RoomID);
		// The new key is one above the highest existing InterViewID across all devices.
		int InterViewID = db.executeScalarInt("select max(InterViewID) from InterView") + 1;
		// RecID counts separately per device, one above that device's highest.
		int RecID = db.executeScalarInt("select max(RecID) from InterView where DvcID='" + baseinfo.DvcID + "'") + 1;
		// 单引号转义,避免内容中的引号破坏SQL语句
		String safeContent = content.replace("'", "''");
		String sql1 ="insert into InterView(InterViewID, DvcID, RecID, RoomID ,PersonalTypeID, InterViewDate,NextInterViewDate,InterViewContent,IsNormal,IsUpload,IsReply,IsRead,ReplyUserName,ReplyContent,ReplyDate)values(" +
						InterViewID+",'"+baseinfo.DvcID+"',"+RecID+","+RoomID+","+PersonalTypeID+",'"+CurDate+"','','"+safeContent+"',"+IsNormal+",0,0,1,'','','')";
		boolean ret = db.executeSQL(sql1);
		db.close();
		// Only a successful insert is queued, keyed by its InterViewID, so a failed insert leaves
		// nothing to upload.
		if (ret) {
			// 加入上传队列
			UploadQueue.UploadQueueApp.AddQueue("InterView", InterViewID, String.valueOf(InterViewID));
			result = true;
		}
		else
		{
			Toast.makeText(ModifyInterviewActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	private void initLoginTitle()
	{
		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		ImageView view1 = (ImageView) findViewById(R.id.title_logo);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("历史");
		rightBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent();
					// Passes the normalized RoomID so the history screen queries the same key.
					intent.putExtra("RoomID",RoomID);
					intent.setClass(ModifyInterviewActivity.this, InterviewContentActivity.class);
					startActivity(intent);
				}
			});
		
		title_info.setText("更新走访记录");
		title_info2.setVisibility(View.GONE);
	}
	
	
	private void interview_personallist() {
		DatabaseHelper db = new DatabaseHelper(this);
		// Newest visit only; the date and content are shown run together with no separator.
		List<String> list = db.executeScalarArray("select InterViewDate,InterViewContent from InterView where RoomID="+RoomID+" order by InterViewDate desc limit 1");
		if(list.size()>0)
		{
			String InterViewDate = Utilities.getTimeInfo(list.get(0));
			add_next_interviewtime.setText(InterViewDate+list.get(1));
		}
		
		String sql = "select PersonalID from GridPersonal where RoomID="+RoomID;
		// One resident key per row, each used below for its own detail query.
		p_id_list = db.executeScalarArray(sql);

		TextView interview_personallist = (TextView)findViewById(R.id.interview_personallist);

		String personalinfo = "";
		for (int i = 0; i < p_id_list.size(); i++) {
			List<String> personallist = new ArrayList<String>();
			personallist.clear();
			sql = "select PersonalName,Sex,Notional,Birthday,DeformityLevelID,OldAgeServiceID,CommunistTypeID,"
					+"DifficultID,PersonalTypeID from GridPersonal where PersonalID="
					+ p_id_list.get(i);
			// Column indexes: 0 name, 1 sex, 2 ethnicity, 3 birthday, 4 deformity level, 5 elder
			// service, 6 party type, 7 difficulty, 8 personal type.
			personallist = db.executeScalarArray(sql);

			String sex;
			// Any sex value other than "1" is shown as female.
			if (personallist.get(1).equals("1")) {
				sex = "男";
			} else {
				sex = "女";
			}
			String age = Utilities.getAge(personallist.get(3)) + "岁";			
			String Deformity = "";
			// An empty or zero level adds no disability tag; otherwise the level's code name is
			// looked up in SysCode.
			if(personallist.get(4).length()>0 && Integer.parseInt(personallist.get(4)) > 0)
			{
				sql="select CodeName from SysCode where CodeFlag = 'GridPersonal_DeformityLevelID' and CodeNo="+personallist.get(4);
				Deformity = "残疾人"+db.executeScalarString(sql);
			}

			String OldAgeService = "";
			// Only service code 30 adds the empty-nest tag.
			if(personallist.get(5).equals("30"))
			{
				OldAgeService = "空巢老人,";
			}
			String Communist = "";
			if(personallist.get(6).length()>0 && Integer.parseInt(personallist.get(6)) > 0)
			{
				sql="select CodeName from SysCode where CodeFlag = 'GridPersonal_CommunistTypeID' and CodeNo="+personallist.get(6);
				Communist = ""+db.executeScalarString(sql);
			}
			
			String Difficult = "";
			String alonechild = "";
			if(personallist.get(7).length()>0)
			{
				String DifficultID = personallist.get(7);
				
				// Matching is by substring, so a DifficultID such as "150" also contains "15" and
				// "50" and takes this branch.
				if(DifficultID.indexOf("10")>=0||DifficultID.indexOf("15")>=0||DifficultID.indexOf("50")>=0||DifficultID.indexOf("55")>=0)
				{
					sql="select CodeName from SysCode where CodeFlag = 'GridPersonal_DifficultID' and CodeNo="+personallist.get(7);
					Difficult = ""+db.executeScalarString(sql);
				}
				// Checked separately, so a value containing both "10" and "60" fills both
				// Difficult and alonechild with the same code name.
				if(DifficultID.indexOf("60")>=0)
				{
					sql="select CodeName from SysCode where CodeFlag = 'GridPersonal_DifficultID' and CodeNo="+personallist.get(7);
					alonechild = ""+db.executeScalarString(sql);
				}						
			}
			String losework = "";
			// Only personal types 30, 40 and 50 add a tag.
			if(personallist.get(8).length()>0 && (Integer.parseInt(personallist.get(8)) == 30 || Integer.parseInt(personallist.get(8)) == 40 || Integer.parseInt(personallist.get(8)) == 50))
			{
				sql="select CodeName from SysCode where CodeFlag = 'GridPersonal_PersonalTypeID' and CodeNo="+personallist.get(8);
				losework = ""+db.executeScalarString(sql);
			}
			// Each resident becomes one line of name, sex, age and ethnicity, followed by the tags
			// in parentheses; with no tags the parentheses are empty.
			personalinfo = personalinfo + personallist.get(0) + " " + sex + " " + age + " " + personallist.get(2) + "族" + " " 
			+ "("+Deformity+OldAgeService+Communist+Difficult+alonechild+losework+")"+'\n';

		}
		db.close();
		interview_personallist.setText(personalinfo);
	}
	private void popAwindow(View parent){
	    // The choice decides IsNormal: the first listener saves with 1, the second with 0, both
	    // using the current text.
	    UtilAlert.showAlert(this, "是否需要提交到社区进行处理？\r\n(如状况发生变化、提出诉求等)", "入户走访提交方式",  
	    		new DialogInterface.OnClickListener()
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	String content = add_interview_content.getText().toString();
                        if(SaveData(content,1))
                            finish();
	                }
	            },  
	    		new DialogInterface.OnClickListener() 
	    		{
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	String content = add_interview_content.getText().toString();
                        if(SaveData(content,0))
                            finish();
	                }
	            });			
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == INTERVIEW_WORDS)
		{	
			// Only a positive result code is handled; other codes leave the text unchanged.
			if(resultCode > 0)
			{
				String interview_words = data.getExtras().getString("codename");
				// The picked phrase is appended to what is already typed rather than replacing it.
				add_interview_content.setText(add_interview_content.getText().toString()+interview_words);				
			}
		}
	}
}
