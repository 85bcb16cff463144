/*
 * Edits the management details of one GridPersonal row, chosen by the personalid int in the
 * intent's "bd" bundle. On start, getdefaultdata reads that row into the coded id fields, the
 * label TextViews and the EditTexts. Each coded field is changed by opening ChooseActivity with a
 * request code from 1 to 12, and onActivityResult stores the returned code and label. The save
 * button writes every id and text back in one UPDATE that also sets IsEdit=1, adds a matching
 * record to OnlineQueue and starts the upload queue. The id fields are the state shared by
 * loading, choosing and saving.
 */
package com.mimetra.personal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.ChooseActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

public class ModifyManageActivity  extends Activity {

	/**
	 * leftBtn is the cancel button (title_btn4) and rightBtn the save button (title_btn1), both
	 * taken from the title bar in onCreate.
	 */
	private MMImageButton leftBtn,rightBtn;
	private TextView title;
	private TextView title_info2;
	/**
	 * Row key, read once in onCreate. It is used in the load query, in the WHERE clause of the
	 * UPDATE, as the queue record's DataID, and as the last pair of the queue message.
	 */
	private int personalid;
	/**
	 * Display labels for the coded lists. The get* helpers fill them on load and onActivityResult
	 * fills them after a pick. Save never reads them; it writes the matching id fields instead.
	 */
	private TextView add_personalmngtype,add_birthcontrol,add_isbirthcontrol,
	                 add_birthprotection,add_birthcontrolservice,add_societyservice,add_communisttype,
	                 add_safetyyear,add_safetymedical,add_difficult,add_workidea,add_worktype;
	/**
	 * Free-text inputs. Save reads every one through sqlText, so whatever they hold, empty text
	 * included, overwrites the stored column.
	 */
	private EditText add_brithmoney,add_birthmoneystart,add_brithcardnum,add_brithcarddate,
	                 add_societycount,add_societydate,add_societymoney,add_communistdate,add_communistofficialdate,add_communistmoney,
	                 add_groupname,add_groupstartdate,add_groupenddate,add_safetydate,add_oldmoneydate,
	                 add_learnnote,add_learndate;	
	/**
	 * getdefaultdata loads these ids from the stored row and onActivityResult changes them, so
	 * save writes back every list the user did not pick again.
	 */
	private int personalmngtypeid,birthcontrolid,isbirthcontrolid,
	            birthprotectionid,birthcontrolserviceid,societyserviceid,communisttypeid,
	            safetyyearid,safetymedicalid,difficultid,workideaid,worktypeid,
	            issocialsecurityid,ismedicareid;
	/**
	 * Tappable rows that open ChooseActivity through chooseOnClickListener. The row's view id
	 * picks the code list, the dialog title and the request code.
	 */
	private LinearLayout choosepersonalmngtype,choosebirthcontrol,chooseisbirthcontrol,
                         choosebirthprotection,choosebirthcontrolservice,choosesocietyservice,choosecommunisttype,
                         chooseissafetyyear,choosesafetymedical,choosedifficult,chooseworkidea,chooseworktype;
	/**
	 * Kept as a field so the get* label helpers can read the current row without parameters. It is
	 * only usable inside getdefaultdata, between the query and the close.
	 */
	private Cursor cursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView. Moving this line below the
		// layout call would make Android throw.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.modify_manage);
		// Must follow setContentView, because findViewById searches the inflated layout and would
		// return null before it.
		findviewbyid();
		leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		title = (TextView)findViewById(R.id.title);
		title_info2=(TextView)findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE);
		title.setText("管理信息");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("保存");
		//设置保存
		rightBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The helper is made for this save only and closed once updatepersonal returns.
				// Both the row update and the queue insert run on it.
				DatabaseHelper db = new DatabaseHelper(ModifyManageActivity.this);
				updatepersonal(db);
				db.close();
				Toast.makeText(ModifyManageActivity.this, "已保存", Toast.LENGTH_LONG).show();   
				ModifyManageActivity.this.finish();
			}
		});
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("取消");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		// Cancel discards all picks and edits. Ids changed by onActivityResult live only in this
		// activity until save writes them.
		leftBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ModifyManageActivity.this.finish();
			}
		});
		
        // The starting intent must carry a "bd" bundle. This is read before getdefaultdata because
        // the load query filters on personalid.
        personalid=this.getIntent().getBundleExtra("bd").getInt("personalid");
        findviewbyid();
        //载入默认数据
        getdefaultdata();
	}

	/**id查询*/
	private void findviewbyid()
	{
		choosepersonalmngtype=(LinearLayout)findViewById(R.id.choosepersonalmngtype);
		choosebirthcontrol=(LinearLayout)findViewById(R.id.choosebirthcontrol);
		chooseisbirthcontrol=(LinearLayout)findViewById(R.id.chooseisbirthcontrol);
		choosebirthprotection=(LinearLayout)findViewById(R.id.choosebirthprotection);
		choosebirthcontrolservice=(LinearLayout)findViewById(R.id.choosebirthcontrolservice);
		choosesocietyservice=(LinearLayout)findViewById(R.id.choosesocietyservice);
		choosecommunisttype=(LinearLayout)findViewById(R.id.choosecommunisttype);
		chooseissafetyyear=(LinearLayout)findViewById(R.id.chooseissafetyyear);
		choosesafetymedical=(LinearLayout)findViewById(R.id.choosesafetymedical);
		choosedifficult=(LinearLayout)findViewById(R.id.choosedifficult);
		chooseworkidea=(LinearLayout)findViewById(R.id.chooseworkidea);
		chooseworktype=(LinearLayout)findViewById(R.id.chooseworktype);
		// All twelve rows share the same listener class, and onClick tells them apart by
		// v.getId(). A new row needs its id added to both if-chains there and a matching branch in
		// onActivityResult.
		choosepersonalmngtype.setOnClickListener(new chooseOnClickListener());
		choosebirthcontrol.setOnClickListener(new chooseOnClickListener());
		chooseisbirthcontrol.setOnClickListener(new chooseOnClickListener());
		choosebirthprotection.setOnClickListener(new chooseOnClickListener());
		choosebirthcontrolservice.setOnClickListener(new chooseOnClickListener());
		choosesocietyservice.setOnClickListener(new chooseOnClickListener());
		choosecommunisttype.setOnClickListener(new chooseOnClickListener());
		chooseissafetyyear.setOnClickListener(new chooseOnClickListener());
		choosesafetymedical.setOnClickListener(new chooseOnClickListener());
		choosedifficult.setOnClickListener(new chooseOnClickListener());
		chooseworkidea.setOnClickListener(new chooseOnClickListener());
		chooseworktype.setOnClickListener(new chooseOnClickListener());
		
		// These views are assigned here and filled later by getdefaultdata. That method must run
		// after this one, or its setText calls would hit null fields.
		add_personalmngtype=(TextView)findViewById(R.id.add_personalmngtype);
		add_birthcontrol=(TextView)findViewById(R.id.add_birthcontrol);
		add_isbirthcontrol=(TextView)findViewById(R.id.add_isbirthcontrol);
		add_birthprotection=(TextView)findViewById(R.id.add_birthprotection);
		add_birthcontrolservice=(TextView)findViewById(R.id.add_birthcontrolservice);
		add_societyservice=(TextView)findViewById(R.id.add_societyservice);
		add_communisttype=(TextView)findViewById(R.id.add_communisttype);
		add_safetyyear=(TextView)findViewById(R.id.add_safetyyear);
		add_safetymedical=(TextView)findViewById(R.id.add_safetymedical);
		add_difficult=(TextView)findViewById(R.id.add_difficult);
		add_workidea=(TextView)findViewById(R.id.add_workidea);
		add_worktype=(TextView)findViewById(R.id.add_worktype);
		
		add_brithmoney=(EditText)findViewById(R.id.add_brithmoney);
		add_birthmoneystart=(EditText)findViewById(R.id.add_birthmoneystart);
		add_brithcardnum=(EditText)findViewById(R.id.add_brithcardnum);
		add_brithcarddate=(EditText)findViewById(R.id.add_brithcarddate);
		add_societycount=(EditText)findViewById(R.id.add_societycount);
		add_societydate=(EditText)findViewById(R.id.add_societydate);
		add_societymoney=(EditText)findViewById(R.id.add_societymoney);
		add_communistdate=(EditText)findViewById(R.id.add_communistdate);
		add_communistofficialdate=(EditText)findViewById(R.id.add_communistofficialdate);
		add_communistmoney=(EditText)findViewById(R.id.add_communistmoney);
		add_groupname=(EditText)findViewById(R.id.add_groupname);
		add_groupstartdate=(EditText)findViewById(R.id.add_groupstartdate);
		add_groupenddate=(EditText)findViewById(R.id.add_groupenddate);
		add_safetydate=(EditText)findViewById(R.id.add_safetydate);
		add_oldmoneydate=(EditText)findViewById(R.id.add_oldmoneydate);
		add_learnnote=(EditText)findViewById(R.id.add_learnnote);
		add_learndate=(EditText)findViewById(R.id.add_learndate);
	}
	
	/**输入文本,单引号转义后用于SQL字符串*/
	private String sqlText(EditText edit)
	{
		// Doubles each single quote so the text can sit inside a '...' SQL literal; for example,
		// O'Neil becomes O''Neil. Both the UPDATE and the queue message embed the result this way.
		return edit.getText().toString().replace("'", "''");
	}
	
	/**更新*/
	private void updatepersonal(DatabaseHelper db)
	{
	  
		// Builds the UPDATE by concatenation. Each id is written inside quotes as text, so
		// worktypeid 50 gives WorkTypeID = '50'. Each EditText passes through sqlText, and IsEdit
		// is set to 1. personalid is an int and is appended unquoted to the WHERE clause.
		String sql="update GridPersonal set PersonalMngTypeID = '"+ personalmngtypeid +
           "',BirthControlID = '" + birthcontrolid +
           "',IsBirthControl = '" + isbirthcontrolid +
           "',BrithMoney = '" + sqlText(add_brithmoney) +
           "',BrithMoneyStart = '" + sqlText(add_birthmoneystart) +
           "',BrithCardNum = '" + sqlText(add_brithcardnum) +
           "',BrithCardDate = '" + sqlText(add_brithcarddate) +
           "',BirthProtectionID = '" + birthprotectionid +
           "',BirthControlServiceID = '" + birthcontrolserviceid +
           "',SocietyServiceID = '" + societyserviceid + 
           "',SocietyCount = '" + sqlText(add_societycount) +
           "',SocietyDate = '" + sqlText(add_societydate) +
           "',SocietyMoney = '" + sqlText(add_societymoney) +
           "',CommunistTypeID = '" + communisttypeid +
           "',CommunistDate = '" + sqlText(add_communistdate) +
           "',CommunistOfficialDate = '" + sqlText(add_communistofficialdate) +
           "',CommunistMoney = '" + sqlText(add_communistmoney) +
           "',GroupName = '" + sqlText(add_groupname) +
           "',GroupStartDate = '" + sqlText(add_groupstartdate) +
           "',GroupEndDate = '" + sqlText(add_groupenddate) +
           "',IsSocialSecurity = '" + issocialsecurityid +
           "',IsMedicare = '" + ismedicareid +
           "',SafetyYearID = '" + safetyyearid +
           "',SafetyMedicalID = '" + safetymedicalid +
           "',SafetyDate = '" + sqlText(add_safetydate) +
           "',OldMoneyDate = '" + sqlText(add_oldmoneydate) +
           "',DifficultID = '" + difficultid + 
           "',WorkIdeaID = '"+ workideaid + 
           "',LearnNote = '"+sqlText(add_learnnote)+
           "',LearnDate = '" + sqlText(add_learndate) + 
           "',WorkTypeID = '" + worktypeid + 
		   "',IsEdit=1  where PersonalID="+personalid;
		
	  // The row update runs first and the queue record is added after it, both on the same helper
	  // passed in by the save button.
	  db.executeSQL(sql);
	  
	  // The next queue key is one past the current maximum. If the highest QueueID is 41, the new
	  // record gets 42.
	  int QueueID = db.executeScalarInt("select max(QueueID) from OnlineQueue") + 1;
	  // The message lists every saved column as Name=value pairs joined by commas, ending with
	  // PersonalID, all inside one quoted literal. sqlText stops a quote typed by the user from
	  // closing that literal. FromUserID is baseinfo.UserId in quotes, DataID is the row key, Flag
	  // is 'ModifyManageInfo', and IsOver starts at 0.
	  String sqlqueue = "insert into OnlineQueue(QueueID,FromUserID,DataID,Flag,message,IsOver) "+ 
			   "values("+QueueID+",'"+baseinfo.UserId+"',"+personalid +",'ModifyManageInfo','PersonalMngTypeID="+personalmngtypeid+
			   ",BirthControlID="+birthcontrolid+
			   ",IsBirthControl="+isbirthcontrolid+
			   ",BrithMoney="+sqlText(add_brithmoney)+
			   ",BrithMoneyStart="+sqlText(add_birthmoneystart)+
			   ",BrithCardNum="+sqlText(add_brithcardnum)+
			   ",BrithCardDate="+sqlText(add_brithcarddate)+
			   ",BirthProtectionID="+birthprotectionid+
			   ",BirthControlServiceID="+birthcontrolserviceid+
			   ",SocietyServiceID="+societyserviceid+
			   ",SocietyCount="+sqlText(add_societycount)+
			   ",SocietyDate="+sqlText(add_societydate)+
			   ",SocietyMoney="+sqlText(add_societymoney)+
			   ",CommunistTypeID="+communisttypeid+
			   ",CommunistDate="+sqlText(add_communistdate)+
			   ",CommunistOfficialDate="+sqlText(add_communistofficialdate)+
			   ",CommunistMoney="+sqlText(add_communistmoney)+
			   ",GroupName="+sqlText(add_groupname)+
			   ",GroupStartDate="+sqlText(add_groupstartdate)+
			   ",GroupEndDate="+sqlText(add_groupenddate)+
			   ",IsSocialSecurity="+issocialsecurityid+
			   ",IsMedicare="+ismedicareid+
			   ",SafetyYearID="+safetyyearid+
			   ",SafetyMedicalID="+safetymedicalid+
			   ",SafetyDate="+sqlText(add_safetydate)+
			   ",OldMoneyDate="+sqlText(add_oldmoneydate)+
			   ",DifficultID="+difficultid+
			   ",WorkIdeaID="+workideaid+
			   ",LearnNote="+sqlText(add_learnnote)+
			   ",LearnDate="+sqlText(add_learndate)+
			   ",WorkTypeID="+worktypeid+
			   ",PersonalID="+personalid+"',0)";	
			// The queue is started only after this insert, so the new record is already in
			// OnlineQueue when startQueue runs.
			db.executeSQL(sqlqueue);
		 	//启动上传队列
			UploadQueue.UploadQueueApp.startQueue();
	}
	
	/**获取默认资料*/
	private void getdefaultdata()
	{
		// Opens a readable database just for loading, and closes it together with the cursor at
		// the end whether or not a row was found. If no row matches, every id stays 0 and the
		// labels stay as the layout left them. A later save would then write those zeros and
		// whatever the inputs hold.
		DatabaseHelper DH = new DatabaseHelper(this);
  	    SQLiteDatabase db = DH.getReadableDatabase();
    	// The column indexes used by the get* helpers and below (5, 7, 20 to 27, 42 to 52, 59 to
    	// 70) are positions in "select *". They depend on the column order of GridPersonal.
    	// personalid is bound as text to LIKE, which matches the equal value because a number
    	// contains no wildcards.
    	cursor = db.rawQuery("select * from GridPersonal  where PersonalID like ?", new String[]{String.valueOf(personalid)});  
    	//移到第一条记录,存在时载入
    	if(cursor.moveToNext())
    	{
    		//保留已存的代码
    		personalmngtypeid = cursor.getInt(5);
    		birthcontrolid = cursor.getInt(20);
    		isbirthcontrolid = cursor.getInt(21);
    		birthprotectionid = cursor.getInt(26);
    		birthcontrolserviceid = cursor.getInt(27);
    		societyserviceid = cursor.getInt(42);
    		communisttypeid = cursor.getInt(46);
    		// These two flags have no chooser of their own. They keep the stored values unless a
    		// pick in the pension list (request 8) or the medical list (request 9) changes them.
    		issocialsecurityid = cursor.getInt(59);
    		ismedicareid = cursor.getInt(60);
    		safetyyearid = cursor.getInt(61);
    		safetymedicalid = cursor.getInt(62);
    		difficultid = cursor.getInt(66);
    		workideaid = cursor.getInt(67);
    		worktypeid = cursor.getInt(70);
    		//获取管理类型
    		getpersonalmngtype();
    		//计划生育类型
    		getbirthcontrol();
    		//是否独生子女户
    		getisbirthcontrol();
    		//采取的避孕措施
    		getbirthprotection();
    		//何种独生子女证的奖励和优惠
    		getbirthcontrolservice();
    		//享受何种民政服务
    		getsocietyservice();
    		//党员类型
    		getcommunist();
    		//参加社会保险情况
    		getsafetydata();
    		//奖励扶助金额
    		add_brithmoney.setText(cursor.getString(22));
    		//年份
    		add_birthmoneystart.setText(cursor.getString(23));
    		//证号
    		add_brithcardnum.setText(cursor.getString(24));
    		//有效期
    		add_brithcarddate.setText(cursor.getString(25));
    		//各类救助待遇领取人(份)数
    		add_societycount.setText(cursor.getString(43));
    		//领取金额及起至时间
        	add_societydate.setText(cursor.getString(44));
    		//金额显示
    		add_societymoney.setText(cursor.getString(45));    		    		    		
    		
    		//接收党员(预备党员)时间
    		add_communistdate.setText(cursor.getString(47));
    		//接收正式党员时间
    		add_communistofficialdate.setText(cursor.getString(48));
    		//成为党员时组织交纳党费期限及金额
    		add_communistmoney.setText(cursor.getString(49));
    		//组织关系所在组织(单位)名称
    		add_groupname.setText(cursor.getString(50));
    		//关系转入时间
    		add_groupstartdate.setText(cursor.getString(51));
    		//关系在组织或单位时间
    		add_groupenddate.setText(cursor.getString(52));
    		//农村老人参加政府保险时间
    		add_safetydate.setText(cursor.getString(63));
    		//老人补贴原因及时间
    		add_oldmoneydate.setText(cursor.getString(64));
    		//文化程度
    		add_learnnote.setText(cursor.getString(68));
    		//毕业时间
    		add_learndate.setText(cursor.getString(69));
    		
    		//困难群体类别
    		getdifficulttype();
    		//就业意向
    		getworkidea();
    		//就业形式
    		getworktype();
    		
    	}
    	//关闭游标和数据库
    	cursor.close();
		// The database is closed after the cursor read from it. From here on the get* helpers must
		// not be called, because they read the closed cursor field.
		db.close();
	}
	
	/**管理类型*/
	private void getpersonalmngtype()
	{
    	// Maps the code in column 5 to its label. The case order does not matter; a code other
    	// than 10, 20, 30 or 90 leaves the label unchanged, while save still writes
    	// personalmngtypeid as it was read.
    	switch(cursor.getInt(5))
    	{
	    	case 10:
	    		add_personalmngtype.setText("常住人口"); 
		    	break;
	    	case 30:
	    		add_personalmngtype.setText("未落户人口"); 
		    	break;
		    case 20:
		    	//寄住人口
		    	add_personalmngtype.setText("寄住人口"); 
		    	break;
	    	case 90:
	    		add_personalmngtype.setText("流动人口");    		    
		    	break;	    		    	
    	}
	}
	
	/**计划生育类型*/
	private void getbirthcontrol()
	{
    	// Only codes 10, 20 and 30 get a label; any other value leaves it as it was.
    	switch(cursor.getInt(20))
    	{
	    	case 10:
	    		//无业
	    		add_birthcontrol.setText("无业"); 
		    	break;
	    	case 20:
	    		//在职
	    		add_birthcontrol.setText("在职"); 
		    	break;
		    case 30:
		    	//流动
		    	add_birthcontrol.setText("流动"); 
		    	break;
    	}
	}
	
	/**是否独生子女户*/
	private void getisbirthcontrol()
	{
    	// Here both 0 and 1 have labels, so a stored 0 shows 否 instead of a blank.
    	switch(cursor.getInt(21))
    	{
	    	case 0:
	    		//否
	    		add_isbirthcontrol.setText("否"); 
		    	break;
	    	case 1:
	    		//是
	    		add_isbirthcontrol.setText("是"); 
		    	break;
    	}
	}
	
	/**采取的避孕措施*/
	private void getbirthprotection()
	{
		// Contraception belongs to women: the chooser is hidden when column 7 (Sex) equals 1 (男).
		// The label is filled from column 26 in every case.
		if(cursor.getInt(7)==1)
		{
			// Only the chooser row is hidden. birthprotectionid is still loaded above and written
			// back unchanged on save.
			choosebirthprotection.setVisibility(View.GONE);
		}
			switch(cursor.getInt(26))
	    	{
		    	case 10:
		    		//上环
		    		add_birthprotection.setText("上环"); 
			    	break;
		    	case 20:
		    		//结扎
		    		add_birthprotection.setText("结扎"); 
			    	break;
			    case 30:
			    	//药具
			    	add_birthprotection.setText("药具"); 
			    	break;
			    case 40:
			    	//其他
			    	add_birthprotection.setText("其他"); 
			    	break;
	    	}
	}
	
	/**何种独生子女证的奖励和优惠*/
	private void getbirthcontrolservice()
	{
		// Codes 10 to 40 in steps of 10 have labels; other values leave the label blank.
		switch(cursor.getInt(27))
    	{
	    	case 10:
	    		add_birthcontrolservice.setText("独生子女父母奖励费"); 
		    	break;
	    	case 20:
	    		add_birthcontrolservice.setText("享受国家特别扶助"); 
		    	break;
		    case 30:
		    	add_birthcontrolservice.setText("享受政府令救助"); 
		    	break;
		    case 40:
		    	add_birthcontrolservice.setText("其他优惠政策"); 
		    	break;
    	}
	}
	
	/**人口社会服务*/
	private void getsocietyservice()
	{
		// Eight codes, 10 to 80 in steps of 10, are mapped. The empty default branch leaves the
		// label untouched for any other value.
		switch(cursor.getInt(42))
    	{
	    	case 10:
	    		//低保
	    		add_societyservice.setText("低保救助"); 
		    	break;
	    	case 20:
	    		add_societyservice.setText("残疾人救助"); 
		    	break;
		    case 30:
		    	add_societyservice.setText("大病救助"); 
		    	break;
		    case 40:
		    	add_societyservice.setText("困难学生救助"); 
		    	break;  
		    case 50:
		    	add_societyservice.setText("特困家庭救助"); 
		    	break;
		    case 60:
		    	add_societyservice.setText("高龄补贴"); 
		    	break;
		    case 70:
		    	add_societyservice.setText("货币化养老"); 
		    	break;
		    case 80:
		    	add_societyservice.setText("年终救助"); 
		    	break;
		    default:
    	}
	}
	
	/**党员*/
	private void getcommunist()
	{
		// Party status uses 0, 1 and 2 rather than the tens most other lists use, so 0 is a real
		// choice with its own label.
		switch(cursor.getInt(46))
    	{
	    	case 0:
	    		add_communisttype.setText("非党员"); 
		    	break;
	    	case 1:
	    		add_communisttype.setText("预备党员"); 
		    	break;
		    case 2:
		    	add_communisttype.setText("正式党员"); 
		    	break;
    	}
	}
	
	/**社会保险情况*/
	private void getsafetydata()
	{
		// Pension (column 61) and medical (column 62) each map 10 and 20 to labels; other codes
		// leave the label empty. This helper only sets labels, because the matching 0/1 flags were
		// already taken from columns 59 and 60.
		if(cursor.getInt(61)==10)
		{
			add_safetyyear.setText("未参加");
		}else if(cursor.getInt(61)==20)
		{
			add_safetyyear.setText("职工养老");
		}
		
		if(cursor.getInt(62)==10)
		{
			add_safetymedical.setText("未参加");
		}else if(cursor.getInt(62)==20)
		{
			add_safetymedical.setText("职工医保");
		}
	}
	
	/**困难群体*/
	private void getdifficulttype()
	{
		// Codes step by 5 from 10 to 55, unlike the lists that step by 10; unmatched values leave
		// the label blank.
		switch(cursor.getInt(66))
    	{
	    	case 10:
	    		add_difficult.setText("4050");
		    	break;
	    	case 15:
	    		add_difficult.setText("零就业家庭");
		    	break;
		    case 20:
		    	add_difficult.setText("残疾人"); 
		    	break;
		    case 25:
		    	add_difficult.setText("退伍军人"); 
		    	break;
		    case 30:
		    	add_difficult.setText("县级以上劳动模范"); 
		    	break;
		    case 35:
		    	add_difficult.setText("军烈属");
		    	break;
		    case 40:
		    	add_difficult.setText("单亲抚养未成年者");
		    	break;
		    case 45:
		    	add_difficult.setText("现役军人家属");
		    	break;
		    case 50:
		    	add_difficult.setText("低保户");
		    	break;
		    case 55:
		    	add_difficult.setText("公益性岗位");
		    	break;
		    default:
    	}
	}
	
	/**就业意向*/
	private void getworkidea()
	{
		// Codes 10, 20, 30 and 50 have labels. Any other value, including 40, leaves the label
		// blank.
		switch(cursor.getInt(67))
    	{
	    	case 10:
	    		add_workidea.setText("企业吸纳"); 
		    	break;
	    	case 20:
	    		add_workidea.setText("自主创业");
		    	break;
		    case 30:
		    	add_workidea.setText("劳务输出"); 
		    	break;
		    case 50:
		    	add_workidea.setText("其他"); 
		    	break;
		    default:
    	}
	}
	
	/**就业形式*/
	private void getworktype()
	{
		// Five codes, 10 to 50 in steps of 10, are mapped; others leave the label blank.
		switch(cursor.getInt(70))
    	{
	    	case 10:
	    		add_worktype.setText("正规就业"); 
		    	break;
	    	case 20:
	    		add_worktype.setText("自主创业");
		    	break;
		    case 30:
		    	add_worktype.setText("公益性岗位"); 
		    	break;
		    case 40:
		    	add_worktype.setText("劳务输出"); 
		    	break;
		    case 50:
		    	add_worktype.setText("灵活就业");
		    	break;
		    default:
    	}
	}
	
	/**传回重载*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code 1 to 12 matches the one chooseOnClickListener sent for a row. Only a
		// positive resultCode is accepted: RESULT_OK (-1) and RESULT_CANCELED (0) pass no branch,
		// so ChooseActivity must return a code of at least 1 for a pick to apply. On a match, the
		// codeno extra is parsed as an int into the row's id field and codename becomes the label.
		// A non-numeric codeno makes Integer.parseInt throw NumberFormatException.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode>0 && requestCode==1)
		{
			// Only the chosen id and its label change here; nothing reaches the database until
			// save.
			personalmngtypeid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_personalmngtype.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==2)
		{
			birthcontrolid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_birthcontrol.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==3)
		{
			isbirthcontrolid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_isbirthcontrol.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==4)
		{
			birthprotectionid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_birthprotection.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==5)
		{
			birthcontrolserviceid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_birthcontrolservice.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==6)
		{
			societyserviceid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_societyservice.setText(data.getExtras().getString("codename"));
		}
		if(resultCode>0 && requestCode==7)
		{
			communisttypeid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_communisttype.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==8)
		{
			safetyyearid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_safetyyear.setText(data.getExtras().getString("codename"));
			
			// A pension pick also sets issocialsecurityid: code 10 gives 0, code 20 gives 1, and
			// any other code keeps the previous flag. For example, codeno "20" makes safetyyearid
			// 20 and issocialsecurityid 1.
			if(safetyyearid==10)
			{
				issocialsecurityid=0;
			}else if(safetyyearid==20)
			{
				issocialsecurityid=1;
			}
		}
		   
		if(resultCode>0 && requestCode==9)
		{
			safetymedicalid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_safetymedical.setText(data.getExtras().getString("codename"));
			
			// Medical insurance follows the same rule: 10 gives ismedicareid 0, 20 gives 1, and
			// other codes keep it.
			if(safetymedicalid==10)
			{
				ismedicareid=0;
			}else if(safetymedicalid==20)
			{
				ismedicareid=1;
			}
		}
		if(resultCode>0 && requestCode==10)
		{
			difficultid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_difficult.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==11)
		{
			workideaid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_workidea.setText(data.getExtras().getString("codename"));
		}
		   
		if(resultCode>0 && requestCode==12)
		{
			worktypeid=Integer.parseInt(data.getExtras().getString("codeno"));
			add_worktype.setText(data.getExtras().getString("codename"));
		}
	}
	
	/**各种选择*/
	class chooseOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Chooses the code list and dialog title from the clicked row's id. requesttype goes
			// to ChooseActivity as codeflag, in the form GridPersonal_ followed by the column
			// name, along with an empty reserve extra.
			String requesttype = null;
			String titlename=null;
			if(v.getId()==R.id.choosepersonalmngtype){
				requesttype="GridPersonal_PersonalMngTypeID";
				titlename="选择管理类型";
			}else if(v.getId()==R.id.choosebirthcontrol){
				requesttype="GridPersonal_BirthControlID";
				titlename="选择计划生育类型";
			}else if(v.getId()==R.id.chooseisbirthcontrol){
				requesttype="GridPersonal_IsBirthControl";
				titlename="是否独生子女";
			}else if(v.getId()==R.id.choosebirthprotection){
				requesttype="GridPersonal_BirthProtectionID";
				titlename="选择避孕措施";
			}else if(v.getId()==R.id.choosebirthcontrolservice){
				requesttype="GridPersonal_BirthControlServiceID";
				titlename="选择享受优惠政策";
			}else if(v.getId()==R.id.choosesocietyservice){
				requesttype="GridPersonal_SocietyServiceID";
				titlename="选择民政服务";
			}else if(v.getId()==R.id.choosecommunisttype){
				requesttype="GridPersonal_CommunistTypeID";
				titlename="选择党员类型";
			}else if(v.getId()==R.id.chooseissafetyyear){
				requesttype="GridPersonal_SafetyYearID";
				titlename="参加养老保险情况";
			}else if(v.getId()==R.id.choosesafetymedical){
				requesttype="GridPersonal_SafetyMedicalID";
				titlename="参加医疗保险情况";
			}else if(v.getId()==R.id.choosedifficult){
				requesttype="GridPersonal_DifficultID";
				titlename="选择困难群体";
			}else if(v.getId()==R.id.chooseworkidea){
				requesttype="GridPersonal_WorkIdeaID";
				titlename="选择就业意向";
			}else if(v.getId()==R.id.chooseworktype){
				requesttype="GridPersonal_WorkTypeID";
				titlename="选择就业形式";
			}
		   // The intent is built even when no id matched, but then no branch below starts it, so a
		   // click on an unknown view does nothing.
		   Intent intentChoose = new Intent();
		   intentChoose.putExtra("codeflag",requesttype);
		   intentChoose.putExtra("reserve","");
		   intentChoose.putExtra("titlename", titlename);
		   intentChoose.setClass(ModifyManageActivity.this,ChooseActivity.class);
		   // Request codes follow the same row order as above and must match onActivityResult. For
		   // example, tapping chooseworktype sends 12, and a result for 12 updates worktypeid.
		   if(v.getId()==R.id.choosepersonalmngtype){
			   startActivityForResult(intentChoose,1);
		   }else if(v.getId()==R.id.choosebirthcontrol){
			   startActivityForResult(intentChoose,2);
		   }else if(v.getId()==R.id.chooseisbirthcontrol){
			   startActivityForResult(intentChoose,3);
		   }else if(v.getId()==R.id.choosebirthprotection){
			   startActivityForResult(intentChoose,4);
		   }else if(v.getId()==R.id.choosebirthcontrolservice){
			   startActivityForResult(intentChoose,5);
		   }else if(v.getId()==R.id.choosesocietyservice){
			   startActivityForResult(intentChoose,6);
		   }else if(v.getId()==R.id.choosecommunisttype){
			   startActivityForResult(intentChoose,7);
		   }else if(v.getId()==R.id.chooseissafetyyear){
			   startActivityForResult(intentChoose,8);
		   }else if(v.getId()==R.id.choosesafetymedical){
			   startActivityForResult(intentChoose,9);
		   }else if(v.getId()==R.id.choosedifficult){
			   startActivityForResult(intentChoose,10);
		   }else if(v.getId()==R.id.chooseworkidea){
			   startActivityForResult(intentChoose,11);
		   }else if(v.getId()==R.id.chooseworktype){
			   startActivityForResult(intentChoose,12);
		   }
		}	
	}
}
