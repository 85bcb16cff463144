/*
 * Shows an edit form for one GridPersonal row and saves the edits back to it. The row is chosen by
 * the personalid int in the "bd" bundle of the launching intent. onCreate wires the two title
 * buttons, findviewbyid binds the views, and getdefaultdata reads the row, keeping each coded
 * value in an int field and filling its label and the text fields. Each of the eight chooser rows
 * opens ChooseActivity with a code type and a request code from 1 to 8, and onActivityResult
 * stores the returned code and label. Saving runs updatepersonal, which rewrites the row with
 * IsEdit=1, inserts a matching OnlineQueue record and then calls
 * UploadQueue.UploadQueueApp.startQueue().
 */
package com.mimetra.personal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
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

public class ModifySituationActivity extends Activity {
	
	private MMImageButton rightBtn;
	private MMImageButton leftBtn;
	private TextView title;
	private TextView title_info2;
	private LinearLayout choose_personalstyle;
	private LinearLayout choose_accountstyle;
	private LinearLayout choosemaritalstatus;
	private LinearLayout chooseveteranstatus;
	private LinearLayout choosedeformity;
	private LinearLayout choosereligion;
	private LinearLayout chooseoldageservice;
	private LinearLayout choose_degree;
	private TextView add_personalstyle;
	private TextView add_accountstyle;
	private TextView add_maritalstatus;
	private TextView add_veteranstatus;
	private TextView add_deformitylevel;
	private TextView add_religion;
	private TextView add_oldageservice;
	private EditText add_college;
	private EditText add_personaltel;
	private EditText add_healthinfo;
	private EditText add_company;
	private EditText add_maritaldate;
	private EditText add_veteranstart;
	private EditText add_veteranend;
	private EditText add_veterancompany;
	private EditText add_veteranleader;
	private EditText add_veteranyear;
	private EditText add_deformitycardnum;
	private EditText add_deformitycarddate;
	private EditText add_religiondate;
	private EditText add_old60date;
	private EditText add_old70date;
	private EditText add_unemdate;
	private EditText add_unemcardnum;
	private EditText add_unemcarddate;
	private EditText add_unemmoneystart;
	private EditText add_unemmoneyend;
	private TextView add_degree;
	
    /**
     * Code values for the chooser fields. They start at 0 and stay 0 when no row is found.
     * Otherwise they are replaced by the stored row, and later by any ChooseActivity result.
     * updatepersonal writes all of them on every save.
     */
    private int personalstyleid;
    private int accountstyleid;
    private int maritalstatusid;
    private int veteranstatusid;
    private int deformityid;
    private int oldageserviceid;
    private int religionid;
    /**
     * Key of the row being edited, read once in onCreate. It is used in the WHERE clause, as the
     * queue record's DataID and at the end of the queue message.
     */
    private int personalid;
    private int degreeID;
	
    /**
     * The GridPersonal row read by getdefaultdata. It is a field so the label helpers can read the
     * current row without a parameter. They only work while it is open and positioned on a row,
     * which is before getdefaultdata closes it.
     */
    private Cursor cursor;

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_mng);
		
		leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		title = (TextView)findViewById(R.id.title);
		title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE); 
		title.setText("个人信息");
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("保存");
		// Save writes the whole form. Nothing is validated first, so empty fields are stored as
		// empty strings.
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The helper is closed as soon as updatepersonal returns. The confirmation is shown
				// and the screen finishes only after both statements have run.
				DatabaseHelper db = new DatabaseHelper(ModifySituationActivity.this);
				updatepersonal(db);
				db.close();			
				Toast.makeText(ModifySituationActivity.this, "已保存", Toast.LENGTH_LONG).show();
				finish();		
			}});
		       
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("取消");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel leaves without writing, so any typed edits and chooser picks are
				// discarded.
				finish();
			}});
		
		Intent intent = this.getIntent();
        // The caller must put a bundle under "bd". If it is absent, getBundleExtra returns null
        // and the next line throws.
        Bundle bd=intent.getBundleExtra("bd");

        personalid = bd.getInt("personalid");   	
		
		// Order matters here. personalid must be read before getdefaultdata queries with it, and
		// the views must be bound before getdefaultdata sets their text.
		findviewbyid();
		getdefaultdata();
	}

	private void findviewbyid() {
		choose_personalstyle = (LinearLayout)findViewById(R.id.choose_personalstyle);
		choose_accountstyle = (LinearLayout)findViewById(R.id.choose_accountstyle);
		choosemaritalstatus = (LinearLayout)findViewById(R.id.choosemaritalstatus);
		chooseveteranstatus = (LinearLayout)findViewById(R.id.chooseveteranstatus);
		choosedeformity = (LinearLayout)findViewById(R.id.choosedeformity);
		choosereligion = (LinearLayout)findViewById(R.id.choosereligion);
		chooseoldageservice = (LinearLayout)findViewById(R.id.chooseoldageservice);
		choose_degree = (LinearLayout)findViewById(R.id.choose_degree);
		
		// Each chooser row gets its own listener instance. The listener tells the rows apart only
		// by view id, so one class serves all eight.
		choose_personalstyle.setOnClickListener(new chooseOnClickListener());
		choose_accountstyle.setOnClickListener(new chooseOnClickListener());
		choose_degree.setOnClickListener(new chooseOnClickListener());
		choosemaritalstatus.setOnClickListener(new chooseOnClickListener());
		chooseveteranstatus.setOnClickListener(new chooseOnClickListener());
		choosedeformity.setOnClickListener(new chooseOnClickListener());
		choosereligion.setOnClickListener(new chooseOnClickListener());
		chooseoldageservice.setOnClickListener(new chooseOnClickListener());
		
		add_degree = (TextView)findViewById(R.id.add_degree);
		add_college = (EditText)findViewById(R.id.add_college);
		add_personalstyle = (TextView)findViewById(R.id.add_personalstyle);
		add_accountstyle = (TextView)findViewById(R.id.add_accountstyle);
		add_maritalstatus = (TextView)findViewById(R.id.add_maritalstatus);
		add_veteranstatus = (TextView)findViewById(R.id.add_veteranstatus);
		add_deformitylevel = (TextView)findViewById(R.id.add_deformitylevel);
		add_religion = (TextView)findViewById(R.id.add_religion);
		add_oldageservice = (TextView)findViewById(R.id.add_oldageservice);
		add_personaltel = (EditText)findViewById(R.id.add_personaltel);
		add_healthinfo = (EditText)findViewById(R.id.add_healthinfo);
		add_company = (EditText)findViewById(R.id.add_company);
		add_maritaldate = (EditText)findViewById(R.id.add_maritaldate);
		add_veteranstart = (EditText)findViewById(R.id.add_veteranstart);
		add_veteranend = (EditText)findViewById(R.id.add_veteranend);
		add_veterancompany = (EditText)findViewById(R.id.add_veterancompany);
		add_veteranleader = (EditText)findViewById(R.id.add_veteranleader);
		add_veteranyear = (EditText)findViewById(R.id.add_veteranyear);
		add_deformitycardnum = (EditText)findViewById(R.id.add_deformitycardnum);
		add_deformitycarddate = (EditText)findViewById(R.id.add_deformitycarddate);
		add_religiondate = (EditText)findViewById(R.id.add_religiondate);
		add_old60date = (EditText)findViewById(R.id.add_old60date);
		add_old70date = (EditText)findViewById(R.id.add_old70date);
		add_unemdate = (EditText)findViewById(R.id.add_unemdate);
		add_unemcardnum = (EditText)findViewById(R.id.add_unemcardnum);
		add_unemcarddate  = (EditText)findViewById(R.id.add_unemcarddate);
		add_unemmoneystart = (EditText)findViewById(R.id.add_unemmoneystart);
		add_unemmoneyend  = (EditText)findViewById(R.id.add_unemmoneyend);
	}
	
    // Doubles single quotes so user text stays inside its SQL string literal
    private static String escape(String text) {
    	return text.replace("'", "''");
    }
	
    /**
     * Builds one UPDATE from the eight code fields and the text of the edit fields, and runs it
     * through the helper. It then records the same values in OnlineQueue and starts the upload
     * queue. Text values go through escape. The codes and personalid are ints, so their string
     * form never contains a quote.
     */
    private void updatepersonal(DatabaseHelper db) {
    	// Every column is set on each save, including codes the user never picked again. Those
    	// keep the values loaded by getdefaultdata, or 0 if no row was loaded. For example, with
    	// personalstyleid 20 the statement begins PersonalTypeID = '20'. The codes are quoted,
    	// while PersonalID in the WHERE clause is not.
    	String sql = "update GridPersonal set PersonalTypeID = '"+personalstyleid+"',"
		+"AccountTypeID = '"+accountstyleid+"',"
		+"Mobile = '"+escape(add_personaltel.getText().toString())+"',"
		+"HealthInfo = '"+escape(add_healthinfo.getText().toString())+"',"
		+"DegreeID = '"+degreeID+"',"
		+"College = '"+escape(add_college.getText().toString())+"',"
		+"Company = '"+escape(add_company.getText().toString())+"',"
		+"MaritalStatusID = '"+maritalstatusid+"',"
		+"MaritalDate = '"+escape(add_maritaldate.getText().toString())+"',"
		+"VeteranStatusID = '"+veteranstatusid+"',"
		+"VeteranStart = '"+escape(add_veteranstart.getText().toString())+"',"
		+"VeteranEnd = '"+escape(add_veteranend.getText().toString())+"',"
		+"VeteranCompany = '"+escape(add_veterancompany.getText().toString())+"',"
		+"VeteranLeader = '"+escape(add_veteranleader.getText().toString())+"',"
		+"VeteranYear = '"+escape(add_veteranyear.getText().toString())+"',"
		+"DeformityLevelID = '"+deformityid+"',"
		+"DeformityCardnum = '"+escape(add_deformitycardnum.getText().toString())+"',"
		+"DeformityCardDate = '"+escape(add_deformitycarddate.getText().toString())+"',"
		+"ReligionID = '"+religionid+"',"
		+"ReligionDate = '"+escape(add_religiondate.getText().toString())+"',"
		+"OldAgeServiceID = '"+oldageserviceid+"',"
		+"Old60Date = '"+escape(add_old60date.getText().toString())+"',"
		+"Old70Date = '"+escape(add_old70date.getText().toString())+"',"
		+"UnemDate = '"+escape(add_unemdate.getText().toString())+"',"
		+"UnemCardNum = '"+escape(add_unemcardnum.getText().toString())+"',"
		+"UnemCardDate = '"+escape(add_unemcarddate.getText().toString())+"',"
		+"UnemMoneyStart = '"+escape(add_unemmoneystart.getText().toString())+"',"
		+"UnemMoneyEnd = '"+escape(add_unemmoneyend.getText().toString())+"',"
		+"IsEdit=1 "		
		+" where PersonalID="+personalid;
		db.executeSQL(sql);	
		
		// The new QueueID is one above the current largest. For example, a largest QueueID of 41
		// gives 42 for this record.
		int QueueID=db.executeScalarInt("select max(QueueID) from OnlineQueue");
		QueueID=QueueID+1;
		// The message column holds one quoted string of Name=value pairs joined by commas. The
		// pairs follow the same order as the UPDATE and end with PersonalID, for example
		// "PersonalTypeID=20,AccountTypeID=10,...". The flag 'ModifyPersonalMng' and DataID
		// identify the change, and IsOver starts at 0.
		String sqlqueue="insert into OnlineQueue(QueueID,FromUserID,DataID,Flag,message,IsOver) values("+QueueID+",'"		
				+escape(String.valueOf(baseinfo.UserId))+"',"+personalid+",'ModifyPersonalMng','"
				+"PersonalTypeID="+personalstyleid+","
				+"AccountTypeID="+accountstyleid+","
				+"Mobile="+escape(add_personaltel.getText().toString())+","
				+"HealthInfo="+escape(add_healthinfo.getText().toString())+","
				+"DegreeID="+degreeID+","
				+"College="+escape(add_college.getText().toString())+","
				+"Company="+escape(add_company.getText().toString())+","
				+"MaritalStatusID="+maritalstatusid+","
				+"MaritalDate="+escape(add_maritaldate.getText().toString())+","
				+"VeteranStatusID="+veteranstatusid+","
				+"VeteranStart="+escape(add_veteranstart.getText().toString())+","
				+"VeteranEnd="+escape(add_veteranend.getText().toString())+","
				+"VeteranCompany="+escape(add_veterancompany.getText().toString())+","
				+"VeteranLeader="+escape(add_veteranleader.getText().toString())+","
				+"VeteranYear="+escape(add_veteranyear.getText().toString())+","
				+"DeformityLevelID="+deformityid+","
				+"DeformityCardnum="+escape(add_deformitycardnum.getText().toString())+","
				+"DeformityCardDate="+escape(add_deformitycarddate.getText().toString())+","
				+"ReligionID="+religionid+","
				+"ReligionDate="+escape(add_religiondate.getText().toString())+","
				+"OldAgeServiceID="+oldageserviceid+","
				+"Old60Date="+escape(add_old60date.getText().toString())+","
				+"Old70Date="+escape(add_old70date.getText().toString())+","
				+"UnemDate="+escape(add_unemdate.getText().toString())+","
				+"UnemCardNum="+escape(add_unemcardnum.getText().toString())+","
				+"UnemCardDate="+escape(add_unemcarddate.getText().toString())+","
				+"UnemMoneyStart="+escape(add_unemmoneystart.getText().toString())+","
				+"UnemMoneyEnd="+escape(add_unemmoneyend.getText().toString())+","		
				+"PersonalID="+personalid+"',"
				+"0)";
		db.executeSQL(sqlqueue);
		// Called only after both statements have run, so the new queue record is already stored
		// when the queue is started.
		UploadQueue.UploadQueueApp.startQueue();
    }
    
    /**
     * Loads the edited person's row once, during onCreate. Columns are read by index from select
     * *, so every index depends on the column order of GridPersonal. Each code index here matches
     * the index its label helper switches on.
     */
    private void getdefaultdata() {
    	DatabaseHelper DH = new DatabaseHelper(this);
        SQLiteDatabase db = DH.getReadableDatabase();
        // personalid is bound as a parameter rather than spliced in. With its digit string and no
        // wildcard, LIKE matches only rows whose PersonalID reads as exactly that text.
        String sql = "select * from GridPersonal "
        	+" where PersonalID like ?";
        cursor = db.rawQuery(sql, new String[]{String.valueOf(personalid)});
        // A new cursor sits at position -1. With zero rows moveToNext() is false and the form
        // stays empty. With any rows it lands on the first row and the fields below are filled.
        if(cursor.moveToNext())
        {
            // The stored codes are kept, so a save writes back every code the user did not pick
            // again.
            personalstyleid = cursor.getInt(65);
            accountstyleid = cursor.getInt(11);
            maritalstatusid = cursor.getInt(18);
            veteranstatusid = cursor.getInt(28);
            deformityid = cursor.getInt(34);
            religionid = cursor.getInt(37);
            oldageserviceid = cursor.getInt(39);
            degreeID = cursor.getInt(16);
            // The label helpers must run here, while the cursor is still on the row. After
            // cursor.close() below they could not read it. getunem also fills the five
            // unemployment text fields.
            getPersonalType();
            getAccountType();
            getmaritalstatus();
            getveteranstatus();
            getDeformityType();
            getReligionType();
            getOldageService();
            getunem();
            getDegree();
            // getString returns null for a NULL column, and setText(null) shows an empty field. A
            // stored NULL therefore comes back as an empty string on the next save.
            add_college.setText(cursor.getString(17));
            add_maritaldate.setText(cursor.getString(19));
            add_veteranstart.setText(cursor.getString(29));
            add_veteranend.setText(cursor.getString(30));
            add_veterancompany.setText(cursor.getString(31));
            add_veteranleader.setText(cursor.getString(32));
            add_veteranyear.setText(cursor.getString(33));
            add_deformitycardnum.setText(cursor.getString(35));//残疾证号
            add_deformitycarddate.setText(cursor.getString(36));//发证日期
            add_religiondate.setText(cursor.getString(38));
            add_personaltel.setText(cursor.getString(13));
            add_healthinfo.setText(cursor.getString(14));
            add_company.setText(cursor.getString(15));
            add_old60date.setText(cursor.getString(40));	//60岁起领年月
            add_old70date.setText(cursor.getString(41));	//70岁起领年月
        }
        // The cursor field stays set after this but is closed, so the label helpers must not be
        // called again later.
        cursor.close();
        db.close();
    }
    
    /**
     * Maps the stored person type code in column 65 to its display label. A code outside the
     * listed cases, such as 0 for an unset value, leaves the text view as the layout set it.
     * personalstyleid still holds that unlisted code and writes it back on save.
     */
    private void getPersonalType() {
    	switch (cursor.getInt(65)) {
		case 10:
			add_personalstyle.setText("退休");
			break;
		case 20:
			add_personalstyle.setText("在职");
			break;	
		case 30:
			add_personalstyle.setText("就业转失业");
			break;	
		case 40:
			add_personalstyle.setText("高校毕业生");
			break;	
		case 50:
			add_personalstyle.setText("残疾人");
			break;	
		case 60:
			add_personalstyle.setText("农村劳动力");
			break;	
		case 90:
			add_personalstyle.setText("其他");
			break;	
		default:
			break;
		}
    }
    
    /**
     * Only the account codes 10 and 20 get a label. Any other code leaves the label unchanged.
     */
    private void getAccountType() {
    	switch (cursor.getInt(11)) {
		case 10:
			add_accountstyle.setText("城镇");
			break;
		case 20:
			add_accountstyle.setText("农村");
			break;
		default:
			break;
		}
    }

    /**
     * The degree codes are not evenly spaced, since 35 sits between 30 and 40. A new case must
     * therefore use the exact stored code, not the next multiple of ten.
     */
    private void getDegree() {
    	switch (cursor.getInt(16)) {
		case 10:
			add_degree.setText("初中及以下");
			break;
		case 20:
			add_degree.setText("高中");
			break;
		case 30:
			add_degree.setText("中专");
			break;
		case 35:
			add_degree.setText("大专");	
			break;
		case 40:
			add_degree.setText("大学本科");
			break;	
		case 50:
			add_degree.setText("硕士研究生");
			break;
		case 60:
			add_degree.setText("博士研究生");	
			break;
		default:
			break;
		}
    }
    /**
     * Labels the veteran status from column 28, the same index getdefaultdata stores in
     * veteranstatusid.
     */
    private void getveteranstatus() {
    	switch (cursor.getInt(28)) {
		case 10:
			add_veteranstatus.setText("未服兵役");
			break;
		case 20:
			add_veteranstatus.setText("退出现役");
			break;
		case 30:
			add_veteranstatus.setText("士兵预备役");
			break;
		case 40:
			add_veteranstatus.setText("军官预备役");	
			break;
		case 50:
			add_veteranstatus.setText("服现役");
			break;	
		default:
			break;
		}
    }

    /**
     * Labels the marital status from column 18. Codes other than 10 to 40 leave the label
     * unchanged.
     */
    private void getmaritalstatus() {
	switch (cursor.getInt(18)) {
		case 10:
			add_maritalstatus.setText("未婚");
			break;
		case 20:
			add_maritalstatus.setText("已婚");
			break;
		case 30:
			add_maritalstatus.setText("离婚");
			break;	
		case 40:
			add_maritalstatus.setText("丧偶");
			break;
		default:
			break;
		}
    }
    /**
     * Unlike the other code lists, the deformity levels start at 1, and only 1 and 2 get a label.
     */
    private void getDeformityType() {
    	switch (cursor.getInt(34)) {
		case 1:
			add_deformitylevel.setText("一级");
			break;
		case 2:
			add_deformitylevel.setText("二级");
			break;
		default:
			break;
		}
    }
    /**
     * The nine religion codes run from 10 to 90 in steps of ten. Any other value leaves the label
     * unchanged.
     */
    private void getReligionType() {
    	switch (cursor.getInt(37)) {
		case 10:
			add_religion.setText("无");
			break;
		case 20:
			add_religion.setText("佛教");
			break;	
		case 30:
			add_religion.setText("喇嘛教");
			break;	
		case 40:
			add_religion.setText("道教");
			break;	
		case 50:
			add_religion.setText("天主教");
			break;	
		case 60:
			add_religion.setText("基督教");
			break;	
		case 70:
			add_religion.setText("东正教");
			break;	
		case 80:
			add_religion.setText("伊斯兰教");
			break;	
		case 90:
			add_religion.setText("其他");
			break;	
		default:
			break;
		}
    }
    /**
     * Labels the old-age service code from column 39. Only 10, 20 and 30 are listed.
     */
    private void getOldageService() {
    	switch (cursor.getInt(39)) {
		case 10:
			add_oldageservice.setText("独生子女老人");
			break;
		case 20:
			add_oldageservice.setText("孤寡老人");
			break;
		case 30:
			add_oldageservice.setText("空巢老人");
			break;
		default:
			break;
		}
    }
    /**
     * Fills the five unemployment text fields from columns 53 to 58 and skips column 55, which
     * this form does not read.
     */
    private void getunem() {
    	add_unemdate.setText(cursor.getString(53));//失业日期
        add_unemcardnum.setText(cursor.getString(54));//失业证号
        add_unemcarddate.setText(cursor.getString(56));//领卡日期
        add_unemmoneystart.setText(cursor.getString(57));//失业保险金起领年月
        add_unemmoneyend.setText(cursor.getString(58));//失业保险金止付年月
    }
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode>0 && requestCode==1)
        {
        	// Request codes 1 to 8 must match the ones chosen in chooseOnClickListener. The id set
        	// here is the value written by updatepersonal on save.
        	personalstyleid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_personalstyle.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==2)
        {
        	// Same pattern as request 1. A pick replaces both the int code used on save and the
        	// label the user sees.
        	accountstyleid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_accountstyle.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==3)
        {
        	maritalstatusid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_maritalstatus.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==4)
        {
        	veteranstatusid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_veteranstatus.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==5)
        {
        	deformityid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_deformitylevel.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==6)
        {
        	religionid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_religion.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==7)
        {
        	oldageserviceid = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_oldageservice.setText(data.getExtras().getString("codename"));
        }
        if(resultCode>0 && requestCode==8)
        {
        	degreeID = Integer.parseInt(data.getExtras().getString("codeno"));
        	add_degree.setText(data.getExtras().getString("codename"));
        }
    }

    /**
     * One listener class serves all eight chooser rows. It picks a code type and a dialog title by
     * view id, then starts ChooseActivity with a request code that onActivityResult maps back to
     * the same field.
     */
    class chooseOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
        	// Both values stay null if the view id matches none of the rows. The intent is still
        	// built, but nothing starts, because the second chain has no final else.
        	String requesttype = null;
            String titlename = null;
            if(v.getId()==R.id.choose_personalstyle)
            {
        		requesttype = "GridPersonal_PersonalTypeID";
            	titlename = "选择人员类型";
            }
            else if(v.getId()==R.id.choose_accountstyle)
            {
            	requesttype = "GridPersonal_AccountTypeID";
            	titlename = "选择户口类型";
            }
            else if(v.getId()==R.id.choosemaritalstatus)
            {
            	requesttype = "GridPersonal_MaritalStatusID";
            	titlename = "选择婚姻状况";
            }
            else if(v.getId()==R.id.chooseveteranstatus)
            {
            	requesttype = "GridPersonal_VeteranStatusID";
            	titlename = "选择兵役状况";
            }
            else if(v.getId()==R.id.choosedeformity)
            {
            	requesttype = "GridPersonal_DeformityLevelID";
            	titlename = "选择残疾等级";
            }
            else if(v.getId()==R.id.choosereligion)
            {
            	requesttype = "GridPersonal_ReligionID";
            	titlename = "选择宗教信仰";
            }
            else if(v.getId()==R.id.chooseoldageservice)
            {
            	requesttype = "GridPersonal_OldAgeServiceID";
            	titlename = "选择为老服务";
            }
            else if(v.getId()==R.id.choose_degree)
            {
            	requesttype = "GridPersonal_DegreeID";
            	titlename = "选择学历情况";
            }
        
             
             Intent intentChoose =new Intent();
             // codeflag carries the table and column key for the chosen row, for example
             // GridPersonal_ReligionID for the religion row. reserve is always sent as an empty
             // string from here.
             intentChoose.putExtra("codeflag", requesttype);
             intentChoose.putExtra("reserve", "");
             intentChoose.putExtra("titlename", titlename);

             intentChoose.setClass(ModifySituationActivity.this,ChooseActivity.class);
             
             // Request codes are 1 person type, 2 account type, 3 marital status, 4 veteran
             // status, 5 deformity level, 6 religion, 7 old-age service and 8 degree. Changing a
             // code here needs the same change in onActivityResult, or the result would update the
             // wrong field or none.
             if(v.getId()==R.id.choose_personalstyle)
             {
            	 startActivityForResult(intentChoose, 1);
             }
             else if(v.getId()==R.id.choose_accountstyle)
             {
            	 startActivityForResult(intentChoose, 2);
             }else if(v.getId()==R.id.choosemaritalstatus)
             {
            	 startActivityForResult(intentChoose, 3);
             }else if(v.getId()==R.id.chooseveteranstatus)
             {
            	 startActivityForResult(intentChoose, 4);
             }else if(v.getId()==R.id.choosedeformity)
             {
            	 startActivityForResult(intentChoose, 5);
             }else if(v.getId()==R.id.choosereligion)
             {
            	 startActivityForResult(intentChoose, 6);
             }else if(v.getId()==R.id.chooseoldageservice)
             {
            	 startActivityForResult(intentChoose, 7);
             }else if(v.getId()==R.id.choose_degree)
             {
            	 startActivityForResult(intentChoose, 8);
             }  	
             }
    }
   
    
}
