/*
 * Shows one person's record from the local GridPersonal table as read-only labels. onCreate reads
 * the person id, binds the views, sets up the title bar, then getdetaildata runs a single query
 * whose row comes back as a list of strings indexed by column position. Each get* helper turns one
 * numeric code column into a Chinese label and may show or hide a dependent section. Column 65
 * sets the person-type label and also decides whether the disability (50) and unemployment (30)
 * sections appear. The edit button passes the id as an int to ModifySituationActivity.
 */
package com.mimetra.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;

/**
 * 查看个人信息
 * 
 */
public class PersonalsituationActivity extends  Activity {	
	/**
	 * Title-bar buttons from the shared layout; leftBtn goes back and rightBtn opens the edit
	 * screen.
	 */
	private MMImageButton leftBtn, rightBtn;
	private TextView title ,title_info2;
	/**
	 * The id as received, kept as a string so getdetaildata can splice it straight into its SQL
	 * text.
	 */
	private String personalid;
	/**
	 * The same id parsed to int, since the edit screen reads it with a Bundle int key.
	 */
	private int PersonalID;
	//基本信息
	private TextView s_personalstyle,s_accountstyle,s_personaltel,s_healthinfo,s_company;
	//婚姻状况
	private RelativeLayout l_maritalstatus,l_maritaldate;
	/**
	 * The marriage-date row and the layouts near it start in whatever visibility the layout XML
	 * gives them; the helpers only change them for certain codes.
	 */
	private TextView s_maritalstatus,s_maritaldate;
	//学历信息
	private TextView d_degree,d_college;
	//军转信息
	private RelativeLayout l_veteranstatus;
	private LinearLayout l_veterandetail;
	private TextView s_veteranstatus,s_veteranstart,s_veteranend,s_veterancompany,s_veteranleader,s_veteranyear;
	//残疾人信息
	private LinearLayout l_deformity;
	private TextView s_deformitylevel,s_deformitycardnum,s_deformitycarddate;
	//宗教信仰
	private RelativeLayout l_religion,l_religiondate;
	private TextView s_religion,s_religiondate;
	//老年人服务
	private TextView s_oldageservice,s_old60date,s_old70date;
	//失业人员信息
	private LinearLayout l_unem;
	private TextView s_unemdate,s_unemcardnum,s_unemcarddate,s_unemmoneystart,s_unemmoneyend; 
	/**
	 * One database row as strings, read purely by column position, so any change to the
	 * GridPersonal column order shifts every index used below.
	 */
	private List<String> personallist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personalsituation);		
		//获取上个页面传递的值
		personalid = getIntent().getStringExtra("personalid_2");
		// The extra must be a decimal integer string; a missing or non-numeric value makes
		// parseInt throw here, before any view is bound.
		PersonalID = Integer.parseInt(personalid);
		// findviewbyid has to run before getdetaildata, because every display helper writes into
		// fields this call fills.
		findviewbyid();
		initLoginTitle();
		getdetaildata();
	}
	
	private void initLoginTitle() {// 初始化顶部标题
		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		title = (TextView) findViewById(R.id.title);
		//隐藏提示信息
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		// The warning-note view belongs to the shared title layout and is not used on this screen.
		title_info2.setVisibility(View.GONE);
		//标题栏显示
		title.setText("个人信息");
		//修改按钮
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("修改");
		rightBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent();  
                Bundle b=new Bundle();
                // The id is nested in a Bundle stored under "bd" rather than put directly on the
                // Intent, so the receiver must unwrap "bd" first.
                b.putInt("personalid", PersonalID);
                intent.putExtra("bd", b);
				intent.setClass(PersonalsituationActivity.this,
						ModifySituationActivity.class);
				// Only starts the edit screen; this activity stays underneath and does not reload
				// its data when the user comes back.
				startActivity(intent);
			}
		});
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("返回");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Just closes this screen and returns to the caller.
				PersonalsituationActivity.this.finish();
			}
		});
	}
	
	/**
	 * 方法定义：findviewById方法
	 * 方法描述：绑定各个标签 
	 * 
	 */
	public void findviewbyid(){
		//婚姻状况
		l_maritalstatus = (RelativeLayout)findViewById(R.id.l_maritalstatus);
		// These row containers are toggled by the status helpers, which show the date rows and
		// swap backgrounds so the grouped rows read as one block.
		l_maritaldate = (RelativeLayout)findViewById(R.id.l_maritaldate);
		//军转信息
		l_veteranstatus = (RelativeLayout)findViewById(R.id.l_veteranstatus);
		l_veterandetail = (LinearLayout)findViewById(R.id.l_veterandetail);
		//残疾信息
		l_deformity = (LinearLayout)findViewById(R.id.l_deformity);
		//宗教信仰
		l_religion = (RelativeLayout)findViewById(R.id.l_religion);
		l_religiondate = (RelativeLayout)findViewById(R.id.l_religiondate);
		//失业人员信息
		l_unem = (LinearLayout)findViewById(R.id.l_unem);
		
		//基本信息
		s_personalstyle = (TextView)findViewById(R.id.s_personalstyle);
		s_accountstyle = (TextView)findViewById(R.id.s_accountstyle);
		s_personaltel = (TextView)findViewById(R.id.s_personaltel);
		s_healthinfo = (TextView)findViewById(R.id.s_healthinfo);
		s_company = (TextView)findViewById(R.id.s_company);
		//婚姻状况
		s_maritalstatus = (TextView)findViewById(R.id.s_maritalstatus);
		s_maritaldate = (TextView)findViewById(R.id.s_maritaldate);
		//学历信息
		d_degree = (TextView)findViewById(R.id.d_degree);
		d_college = (TextView)findViewById(R.id.d_college);
    	//军转信息
		s_veteranstatus = (TextView)findViewById(R.id.s_veteranstatus);
		s_veteranstart = (TextView)findViewById(R.id.s_veteranstart);
		s_veteranend = (TextView)findViewById(R.id.s_veteranend);
		s_veterancompany = (TextView)findViewById(R.id.s_veterancompany);
		s_veteranleader = (TextView)findViewById(R.id.s_veteranleader);
		s_veteranyear = (TextView)findViewById(R.id.s_veteranyear);
		//残疾信息
		s_deformitylevel = (TextView)findViewById(R.id.s_deformitylevel);
		s_deformitycardnum = (TextView)findViewById(R.id.s_deformitycardnum);
		s_deformitycarddate = (TextView)findViewById(R.id.s_deformitycarddate);
		//宗教信仰
		s_religion = (TextView)findViewById(R.id.s_religion);
		s_religiondate = (TextView)findViewById(R.id.s_religiondate);
		//老年人服务
		s_oldageservice = (TextView)findViewById(R.id.s_oldageservice);
		s_old60date = (TextView)findViewById(R.id.s_old60date);
		s_old70date = (TextView)findViewById(R.id.s_old70date);
		//失业信息
		s_unemdate = (TextView)findViewById(R.id.s_unemdate);
		s_unemcardnum = (TextView)findViewById(R.id.s_unemcardnum);
		s_unemcarddate = (TextView)findViewById(R.id.s_unemcarddate);
		s_unemmoneystart = (TextView)findViewById(R.id.s_unemmoneystart);
		s_unemmoneyend = (TextView)findViewById(R.id.s_unemmoneyend); 
		
	}

	/**
	 * 方法定义：getdetaildata方法
	 * 方法描述：从数据库中获取数据，并且在控件中显示
	 * 
	 */
	public void getdetaildata(){
		// A fresh helper is made for each load and closed right after the query.
		DatabaseHelper db = new DatabaseHelper(this);
		//获取个人信息		
		personallist = db.executeScalarArray("select * from GridPersonal  where PersonalID="+personalid);
		// Closing is fine here because personallist already holds the returned values.
		db.close();
		//进入判断环节
		//得到人口类型，并在控件里显示  
		getPersonalType();
		//户口类型设置
		getAccountType();
		//婚姻状况设置
		getmaritalstatus();
		//军转信息设置
		getveteranstatus();
		//残疾人信息
		getDeformityType();		
		//宗教信仰
		getReligionType();		
		//老年服务
		getOldageService();
		//失业人员信息设置
		getunem();		
		// The remaining columns are copied as raw text with no translation; for example, index 17
		// holds the school and 13 the phone.
		getDegree();	
		//获取学校
		d_college.setText(personallist.get(17));
		//获取联系方式
		s_personaltel.setText(personallist.get(13));
		//健康信息
		s_healthinfo.setText(personallist.get(14));
		//就业单位或就读单位
		s_company.setText(personallist.get(15));
		//六十座谈
		s_old60date.setText(personallist.get(40));
		//七十座谈
		s_old70date.setText(personallist.get(41));
	}
	
	/**
	 * 方法定义：getPersonalType方法
	 * 方法描述：根据数据库返回的值选择相应的人口类型
	 * 
	 */
	private void getPersonalType(){
		// Index 65 is the person-type code. Any code not listed, such as 70, hits the default
		// branch and leaves the label as the layout set it.
		switch (Integer.parseInt(personallist.get(65))) {
		case 10:
			s_personalstyle.setText("退休");
			break;
		case 20:
			s_personalstyle.setText("在职");
			break;
		case 30:
			s_personalstyle.setText("就业转失业");
			break;
		case 40:
			s_personalstyle.setText("高校毕业生");
			break;
		case 50:
			s_personalstyle.setText("残疾人");
			break;
		case 60:
			s_personalstyle.setText("农村劳动力");
			break;
		case 90:
			s_personalstyle.setText("其他");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 方法定义：getAccountType方法
	 * 方法描述：根据数据库返回的值选择相应的户口类型
	 * 
	 */
	private void getAccountType(){
		// Index 11 holds the household type: 10 is urban and 20 is rural.
		switch (Integer.parseInt(personallist.get(11))) {
		case 10:
			s_accountstyle.setText("城镇");
			break;
		case 20:
			s_accountstyle.setText("农村");
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 方法定义：getDegree方法
	 * 方法描述：根据数据库返回的值选择相应的学历
	 * 
	 */
	private void getDegree(){
		// Codes go up in steps of ten except 35, which sits between 30 and 40 for junior college.
		switch (Integer.parseInt(personallist.get(16))) {
		case 10:
			d_degree.setText("初中及以下");
			break;
		case 20:
			d_degree.setText("高中");
			break;
		case 30:
			d_degree.setText("中专");
			break;
		case 35:
			d_degree.setText("大专");
			break;
		case 40:
			d_degree.setText("大学本科");
			break;
		case 50:
			d_degree.setText("硕士研究生");
			break;
		case 60:
			d_degree.setText("博士研究生");
			break;
		default:
			break;		
		}		
	}
	/**
	 * 方法定义：getveteranstatus方法
	 * 方法描述：根据数据库返回的值选择相应的服役情况
	 * 
	 */
	private void getveteranstatus(){
		// Index 28 holds the service status; codes 20 through 50 all fill the same detail fields
		// from indices 29 to 33.
		switch (Integer.parseInt(personallist.get(28))) {
		case 10:
			s_veteranstatus.setText("未服兵役");
			// With no service, the detail block is hidden and the status row gets the single-row
			// background, since it now stands alone.
			l_veterandetail.setVisibility(View.GONE);
			l_veteranstatus.setBackgroundResource(R.drawable.preference_single_normal);
			break;
		case 20:
			s_veteranstatus.setText("退出现役");
			s_veteranstart.setText(personallist.get(29));
			s_veteranend.setText(personallist.get(30));
			s_veterancompany.setText(personallist.get(31));
			s_veteranleader.setText(personallist.get(32));
			s_veteranyear.setText(personallist.get(33));
			break;
		case 30:
			s_veteranstatus.setText("士兵预备役");
			s_veteranstart.setText(personallist.get(29));
			s_veteranend.setText(personallist.get(30));
			s_veterancompany.setText(personallist.get(31));
			s_veteranleader.setText(personallist.get(32));
			s_veteranyear.setText(personallist.get(33));
			break;
		case 40:
			s_veteranstatus.setText("军官预备役");	
			s_veteranstart.setText(personallist.get(29));
			s_veteranend.setText(personallist.get(30));
			s_veterancompany.setText(personallist.get(31));
			s_veteranleader.setText(personallist.get(32));
			s_veteranyear.setText(personallist.get(33));
			break;
		case 50:
			s_veteranstatus.setText("服现役");
			s_veteranstart.setText(personallist.get(29));
			s_veteranend.setText(personallist.get(30));
			s_veterancompany.setText(personallist.get(31));
			s_veteranleader.setText(personallist.get(32));
			s_veteranyear.setText(personallist.get(33));
			break;
		default:
			// Any unknown code is treated like code 10 for layout, but the status text is left
			// unset.
			l_veterandetail.setVisibility(View.GONE);
			l_veteranstatus.setBackgroundResource(R.drawable.preference_single_normal);
			break;
		}
	}
	
	/**
	 * 方法定义：getmaritalstatus方法
	 * 方法描述：根据数据库返回的值选择相应的婚姻状况
	 * 
	 */
	private void getmaritalstatus(){
		// Index 18 is the marital code. Only 20 (married) reveals the date row, filled from index
		// 19.
		switch (Integer.parseInt(personallist.get(18))) {
		case 10:
			s_maritalstatus.setText("未婚");
			break;
		case 20:
			s_maritalstatus.setText("已婚");
			l_maritaldate.setVisibility(View.VISIBLE);
			s_maritaldate.setText(personallist.get(19));
			// Switches the status row to the normal in-group background, since the date row now
			// follows it.
			l_maritalstatus.setBackgroundResource(R.drawable.preference_normal);
			break;
		case 30:
			s_maritalstatus.setText("离婚");
			break;
		case 40:
			s_maritalstatus.setText("丧偶");
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 方法定义：getDeformityType方法
	 * 方法描述：根据数据库返回的值选择相应的残疾人等级
	 * 
	 */
	private void getDeformityType(){
		// The disability block is shown only when the person type at index 65 is 50, the same code
		// getPersonalType labels as disabled.
		if (Integer.parseInt(personallist.get(65)) == 50) {
			l_deformity.setVisibility(View.VISIBLE);
			// Only levels 1 and 2 fill the card number (35) and date (36); for other levels the
			// block is visible but left empty.
			switch (Integer.parseInt(personallist.get(34))) {
			case 1:
				s_deformitylevel.setText("一级");
				s_deformitycardnum.setText(personallist.get(35));
				s_deformitycarddate.setText(personallist.get(36));
				break;
			case 2:
				s_deformitylevel.setText("二级");
				s_deformitycardnum.setText(personallist.get(35));
				s_deformitycarddate.setText(personallist.get(36));
				break;
			default:
				break;
			}			
		} 
	}
	
	
	/**
	 * 方法定义：getReligionType方法
	 * 方法描述：根据数据库返回的值选择相应的宗教信仰
	 * 
	 */
	private void getReligionType(){
		// Index 37 is the religion code; every code except 10 ("none") shows the date row filled
		// from index 38.
		switch (Integer.parseInt(personallist.get(37))) {
		case 10:
			s_religion.setText("无");
			break;
		case 20:
			s_religion.setText("佛教");
			l_religiondate.setVisibility(View.VISIBLE);
			// Gives the religion row the first-in-group background so it joins the date row shown
			// beneath it.
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 30:
			s_religion.setText("喇嘛教");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 40:
			s_religion.setText("道教");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 50:
			s_religion.setText("天主教");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 60:
			s_religion.setText("基督教");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 70:
			s_religion.setText("东正教");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 80:
			s_religion.setText("伊斯兰教");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		case 90:
			s_religion.setText("其他");
			l_religiondate.setVisibility(View.VISIBLE);
			l_religion.setBackgroundResource(R.drawable.preference_first_normal);
			s_religiondate.setText(personallist.get(38));
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 方法定义：getOldageService方法
	 * 方法描述：根据数据库返回的值选择老年人相应的服务
	 * 
	 */
	private void getOldageService(){
		// Index 39 holds the elderly-service code; unlike the other helpers, an unknown code here
		// writes "无" (none) rather than leaving the label untouched.
		switch (Integer.parseInt(personallist.get(39))) {
		case 10:
			s_oldageservice.setText("独生子女老人");
			break;
		case 20:
			s_oldageservice.setText("孤寡老人");
			break;	
		case 30:
			s_oldageservice.setText("空巢老人");
			break;
		default:
			s_oldageservice.setText("无");
			break;
		}
	}
	
	/**
	 * 方法定义：getunem方法
	 * 方法描述：根据数据库返回的值选择相应的失业情况
	 * 
	 */
	private void getunem(){
		// Shown only when the person type at index 65 is 30, the code getPersonalType labels as
		// moving from employment to unemployment.
		if (Integer.parseInt(personallist.get(65)) == 30) {
			l_unem.setVisibility(View.VISIBLE);
			s_unemdate.setText(personallist.get(53));
			s_unemcardnum.setText(personallist.get(54));
			// Index 55 is skipped: the card date comes from 56, and the benefit start and end
			// dates come from 57 and 58.
			s_unemcarddate.setText(personallist.get(56));
			s_unemmoneystart.setText(personallist.get(57));
			s_unemmoneyend.setText(personallist.get(58));
		}	
	}
}
