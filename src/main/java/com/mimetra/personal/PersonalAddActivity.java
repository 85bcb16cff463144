/*
 * Collects a new resident's basic details for the room given in the launching intent and saves
 * them to the local GridPersonal table. Sex and relation to the head of household are picked
 * through ChooseActivity with request codes 1 and 2, and a photo is taken through PhotoActivity
 * with code 100. onActivityResult stores what comes back in fields (sexID, the relation text,
 * picfile), and addpersonal reads them when Save is pressed. Saving inserts the row, then sets
 * every remaining column to 0 or empty, then queues a photo upload if a photo was taken.
 */
package com.mimetra.personal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoActivity;
import com.mimetra.common.PhotoViewActivity;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

/**
 * 新增人口基本信息
 * 
 */
public class PersonalAddActivity extends Activity {
	
	private MMImageButton leftBtn;
	private MMImageButton rightBtn;
	private TextView title;
	private TextView title_info2;
	/**
	 * Read from the "roomid" extra, so the launching intent must carry extras or onCreate fails on
	 * getExtras().
	 */
	private String roomid;
	private EditText add_personalname;//人口姓名
	private TextView add_sex;//性别
	private EditText add_ethnic;//民族
	private EditText add_personalnumber;//证件号码
	private EditText add_birthday;//出生日期
	private TextView add_relation;//户主关系
	private ImageView img_personalpic;//人口头像
	private Button add_personalpic;//拍照上传按钮
	private LinearLayout choose_sex;//性别选择
	private LinearLayout choose_relation;//关系选择
	/**
	 * Computed anew on each save and shared by the insert, the default-filling update and the
	 * upload queue entry.
	 */
	private int personalID;//人口主键ID
	private int RecID;//排序号
	/**
	 * Stays 0 when no sex is picked, and 0 is then stored.
	 */
	private int sexID;//性别代码ID
	/**
	 * Must differ from the picker request codes 1 and 2 so onActivityResult can tell the results
	 * apart.
	 */
	private final int RESULT_SHOOT_IMAGE = 100;
	/**
	 * Full path handed to the large-image viewer; it is null until a photo result arrives.
	 */
	private String picture;//图片全路径
	/**
	 * Set only when the camera button is clicked, before the photo result comes back; it is joined
	 * to picfile by plain concatenation, so any separator must already end picpath.
	 */
	private String picpath;//图片目录
	private String picfile;//图片文件名
	private int relationID;// 户主关系代码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_add);
		Intent intent = getIntent();
		roomid = intent.getExtras().getString("roomid");
		findviewbyid();
		initLoginTitle();

	}

	private void initLoginTitle() {// 与界面一致的标题

		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		title = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE);
		title.setText("新增基本信息");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("保存");
		// The toast and finish follow whenever addpersonal returns without throwing; the helper is
		// opened per save and closed right after.
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatabaseHelper db = new DatabaseHelper(PersonalAddActivity.this);
				addpersonal(db);
				db.close();
				Toast.makeText(PersonalAddActivity.this, "已保存",
						Toast.LENGTH_LONG).show();
				finish();
			}
		});
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("取消");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * 初始化控件
	 */
	private void findviewbyid() {

		add_personalname = (EditText) findViewById(R.id.add_personalname);
		add_sex = (TextView) findViewById(R.id.add_sex);
		add_ethnic = (EditText) findViewById(R.id.add_ethnic);
		add_personalnumber = (EditText) findViewById(R.id.add_personalnumber);
		add_birthday = (EditText) findViewById(R.id.add_birthday);
		add_relation = (TextView) findViewById(R.id.add_relation);
		add_personalpic = (Button) findViewById(R.id.add_personalpic);
		add_personalpic.setOnClickListener(new personpicOnClickListener());// 拍照上传
		img_personalpic = (ImageView)findViewById(R.id.img_personalpic);
		img_personalpic.setOnClickListener(new imageOnClickListener());// 查看大图
		choose_sex = (LinearLayout) findViewById(R.id.choose_sex);
		choose_relation = (LinearLayout) findViewById(R.id.choose_relation);
		choose_sex.setOnClickListener(new chooseOnClickListener());//性别选择
		choose_relation.setOnClickListener(new chooseOnClickListener());//与户主关系
	}
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String sqlText(Object value) {
		// Doubles each single quote so text cannot end the SQL literal early, e.g. O'Neil becomes
		// O''Neil; a null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * 保存人口基本信息
	 */
	private void addpersonal(DatabaseHelper db){
		// New key is the table's current maximum plus one, e.g. 1000005 gives 1000006.
		personalID = db.executeScalarInt("select max(PersonalID) from GridPersonal")+1;//取得新增人口主键ID
		// Any key below baseinfo.MINNEWRECORD is raised to 1000002.
		if(personalID<baseinfo.MINNEWRECORD){
			personalID = 1000002;//新增人口主键不小于1000002
		}
		// RecID counts per device: the maximum among rows with this DvcID, plus one.
		RecID = db.executeScalarInt("select max(RecID) from GridPersonal where DvcID='"+baseinfo.DvcID+"'")+1;//排序序号
		
		// With no relation picked the view still shows its prompt text, so it is blanked to keep
		// the prompt out of the database.
		if(add_relation.getText().toString().equals("点击选择")){
			add_relation.setText("");
		}
		// Every value is written as a quoted string, numbers included; PersonalNo is fixed at 0,
		// and Relation gets the displayed name, not a code.
		String sql = "insert into GridPersonal(PersonalID,DvcID,RecID,RoomID,PersonalNo,PersonalName," +
					"Sex,Notional,PersonalNumber,Birthday,Relation)values('"+personalID+"','"+baseinfo.DvcID+"'," +
					"'"+RecID+"','"+sqlText(roomid)+"',0,'"+sqlText(add_personalname.getText().toString())+"'," +
					"'"+sexID+"','"+sqlText(add_ethnic.getText().toString())+"','"+sqlText(add_personalnumber.getText().toString())+"'," +
						"'"+sqlText(add_birthday.getText().toString())+"','"+sqlText(add_relation.getText().toString())+"')";
		db.executeSQL(sql);
		// Runs after the insert because it updates the row just created, matched by the same
		// personalID, filling all other columns with 0 or '' and setting IsEdit to 0.
		String sqlper = "update GridPersonal set PersonalMngTypeID = 0,AccountTypeID = 0,Mobile = '',"
				+ "HealthInfo = '',Company = '',DegreeID = 0,College = '',MaritalStatusID = 0,MaritalDate = '',"
				+ "BirthControlID = 0,IsBirthControl = 0,BrithMoney = '',BrithMoneyStart = '',BrithCardNum = '',"
				+ "BrithCardDate = '',BirthProtectionID = 0,BirthControlServiceID = 0,VeteranStatusID = 0,"
				+ "VeteranStart = '',VeteranEnd = '',VeteranCompany = '',VeteranLeader = '',VeteranYear = '',"
				+ "DeformityLevelID = 0,DeformityCardnum = '',DeformityCardDate = '',ReligionID = 0,"
				+ "ReligionDate = '',OldAgeServiceID = 0,Old60Date = '',Old70Date = '',SocietyServiceID = 0,"
				+ "SocietyCount = '',SocietyDate = '',SocietyMoney = '',CommunistTypeID = 0,CommunistDate = '',"
				+ "CommunistOfficialDate = '',CommunistMoney = '',GroupName = '',GroupStartDate = '',GroupEndDate = '',"
				+ "UnemDate = '',UnemCardNum = '',Company2 = '',UnemCardDate = '',UnemMoneyStart = '',UnemMoneyEnd = '',"
				+ "IsSocialSecurity = 0,IsMedicare = 0,SafetyYearID = 0,SafetyMedicalID = 0,SafetyDate = '',"
				+ "OldMoneyDate = '',PersonalTypeID = 0,DifficultID = 0,WorkIdeaID = 0,LearnNote = '',LearnDate = '',"
				+ "WorkTypeID = 0,EnjoyServiceID=''," + "ImportantTypeID = 0,Photo = '',IsEdit = 0 where PersonalID="+personalID;
		db.executeSQL(sqlper);
		
		// An upload is queued only when a photo file came back; the payload reads like
		// "PersonalID=1000002,PhotoFile=" followed by picpath+picfile.
		if(!TextUtils.isEmpty(picfile)){
			String fromFile = picpath + picfile;
			// 插入数据到上传队列：人口照片
			UploadQueue.UploadQueueApp.AddQueue("PersonalPhoto", 0,
					"PersonalID=" + personalID + ",PhotoFile=" + fromFile);// 上传的文件
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 返回性别
		if (resultCode > 0 && requestCode == 1) {
			// codeno must be numeric text, or parseInt throws.
			sexID = Integer.parseInt(data.getExtras().getString("codeno"));
			add_sex.setText(data.getExtras().getString("codename"));
		}
		// 返回与户主关系
		if (resultCode > 0 && requestCode == 2) {
			// Only the relation name is kept; it is what addpersonal stores.
			add_relation.setText(data.getExtras().getString("codename"));
		}
		
		// 拍照返回
		if (requestCode == RESULT_SHOOT_IMAGE && resultCode > 0) {
			picfile = data.getExtras().getString("picfile");
			String picturePath = picpath + picfile;
			// A failure to show the preview is caught so the activity stays open and the path is
			// still recorded.
			try {
				Uri uri = Uri.parse(picturePath);
				img_personalpic.setImageURI(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			picture = picturePath;
		}
	}
	
	/**
	 * 专用代码选择
	 */
	class chooseOnClickListener implements View.OnClickListener {
		/**
		 * Request code 1 is sent for sex and 2 for relation, matching the branches in
		 * onActivityResult; codeflag tells ChooseActivity which code list to offer.
		 */
		public void onClick(View v) {
			String requesttype = null;
			String titlename = null;
			if (v.getId() == R.id.choose_sex) {// 人口性别
				requesttype = "GridPersonal_Sex";
				titlename = "性别";
			} else if (v.getId() == R.id.choose_relation) {// 与户主关系
				requesttype = "GridPersonal_RelationID";
				titlename = "与户主关系";
			}
			Intent intentChoose = new Intent();
			intentChoose.putExtra("codeflag", requesttype);
			intentChoose.putExtra("reserve", "");
			intentChoose.putExtra("titlename", titlename);
			intentChoose.setClass(PersonalAddActivity.this, ChooseActivity.class);
			if (v.getId() == R.id.choose_sex) {
				startActivityForResult(intentChoose, 1);
			} else if (v.getId() == R.id.choose_relation) {
				startActivityForResult(intentChoose, 2);
			}

		}
	}

	/**
	 * 查看大图
	 */

	class imageOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intentPic = new Intent(PersonalAddActivity.this,
					PhotoViewActivity.class);
			// Before any photo is taken this passes null.
			intentPic.putExtra("PhotoFile", picture);
			startActivity(intentPic);
		}
	}

	/**
	 * 拍照上传
	 */
	class personpicOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The photo directory is fixed here, before PhotoActivity starts, because
			// onActivityResult joins it with the returned file name.
			picpath = baseinfo.PersonalDirector;
			Intent intentPic = new Intent(PersonalAddActivity.this,
					PhotoActivity.class);
			intentPic.putExtra("picpath", picpath);
			startActivityForResult(intentPic, RESULT_SHOOT_IMAGE);
		}
	}

}
