/*
 * Shows one person's management details as read-only text, read from a single GridPersonal row
 * chosen by an id passed in the starting intent. onCreate binds every view first, then sets up the
 * title bar, then loads the row, because the loading code writes into the bound fields. The row
 * comes back as a list of strings indexed by column position. Small helper methods each turn one
 * numeric code column into a label, and some show an extra section. The title's right button opens
 * ModifyManageActivity for the same person, and the left button closes this screen.
 */
package com.mimetra.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

import java.util.List;

/**
 * Every view field is null until findviewbyid runs, so each helper that writes a label depends on
 * onCreate having run that method first.
 */
public class PersonalManagementInfoActivity extends Activity {
	
	private TextView s_personalmngtype;
	private TextView s_birthcontrol;
	private TextView s_isbirthcontrol;
	private TextView s_brithmoney;
	private TextView s_birthmoneystart;
	private TextView s_brithcardnum;
	private TextView s_brithcarddate;
	private TextView birthprotection;
	private TextView birthcontrolservice;
	private TextView societyservice;
	
	private TextView s_societycount;
	private TextView s_societydate;
	private TextView s_societymoney;
	
	private TextView communisttype;
	private TextView communistdate;
	private TextView communistofficialdate;
	private TextView communistmoney;
	private TextView groupname;
	private TextView groupstartdate;
	private TextView groupenddate;
	private TextView issocialsecurity;
	private TextView ismedicare;
	private TextView safetyyear;
	private TextView safetymedical;
	private TextView safetydate;
	private TextView oldmoneydate;
	private TextView difficult;
	private TextView workidea;
	private TextView learnnote;
	private TextView learndate;
	private TextView worktype;
	
	private LinearLayout l_onechild;
	private LinearLayout l_society;
	private LinearLayout l_communist;
	private LinearLayout l_birthprotection;
	private LinearLayout l_societyservice;
	private LinearLayout l_communisttype;
	
	private    MMImageButton rightBtn;
	private    MMImageButton leftBtn;
	private    TextView title;
	private    TextView title_info2;
	
	/**
	 * The id exactly as it arrived in the intent; it is put into the SQL text as is.
	 */
	private String personalid;
	/**
	 * The same id parsed to an int; it is passed on to the edit screen.
	 */
	private int PersonalID;	
	/**
	 * One GridPersonal row as strings; each index is a column position under select *, so changing
	 * the table's column order would change what every helper reads.
	 */
	private List<String> personallist;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.personal_management_info);
	// The incoming key is "personalid_3", while the edit screen is sent its id under a different
	// key inside a Bundle.
	personalid=getIntent().getStringExtra("personalid_3");
	// parseInt throws NumberFormatException if the extra is missing or not an integer, so the
	// activity fails before any query is built.
	PersonalID=Integer.parseInt(personalid);
	// Must run before the two calls below, which dereference the bound views.
	findviewbyid();
	initLoginTitle();
	getdetaildata();
	}

public void findviewbyid(){
	s_personalmngtype=(TextView)findViewById(R.id.s_personalmngtype);
	s_birthcontrol=(TextView)findViewById(R.id.s_birthcontrol);
	s_isbirthcontrol=(TextView)findViewById(R.id.s_isbirthcontrol);
	s_brithmoney=(TextView)findViewById(R.id.s_brithmoney);
	s_birthmoneystart=(TextView)findViewById(R.id.s_birthmoneystart);
	s_brithcardnum=(TextView)findViewById(R.id.s_brithcardnum);
	s_brithcarddate=(TextView)findViewById(R.id.s_brithcarddate);
	birthprotection=(TextView)findViewById(R.id.birthprotection);
	birthcontrolservice=(TextView)findViewById(R.id.birthcontrolservice);
	societyservice=(TextView)findViewById(R.id.societyservice);
	
	s_societycount=(TextView)findViewById(R.id.s_societycount);
	s_societydate=(TextView)findViewById(R.id.s_societydate);
	s_societymoney=(TextView)findViewById(R.id.s_societymoney);

	communisttype=(TextView)findViewById(R.id.communisttype);
	communistdate=(TextView)findViewById(R.id.communistdate);
	communistofficialdate=(TextView)findViewById(R.id.communistofficialdate);
	communistmoney=(TextView)findViewById(R.id.communistmoney);
	groupname=(TextView)findViewById(R.id.groupname);
	groupstartdate=(TextView)findViewById(R.id.groupstartdate);
	groupenddate=(TextView)findViewById(R.id.groupenddate);
	issocialsecurity=(TextView)findViewById(R.id.issocialsecurity);
	ismedicare=(TextView)findViewById(R.id.ismedicare);
	safetyyear=(TextView)findViewById(R.id.safetyyear);
	safetymedical=(TextView)findViewById(R.id.safetymedical);
	safetydate=(TextView)findViewById(R.id.safetydate);
	oldmoneydate=(TextView)findViewById(R.id.oldmoneydate);
	difficult=(TextView)findViewById(R.id.difficult);
	workidea=(TextView)findViewById(R.id.workidea);
	learnnote=(TextView)findViewById(R.id.learnnote);
	learndate=(TextView)findViewById(R.id.learndate);
	worktype=(TextView)findViewById(R.id.worktype);
	
	l_onechild=(LinearLayout)findViewById(R.id.l_onechild);
	l_society=(LinearLayout)findViewById(R.id.l_society);
	l_communist=(LinearLayout)findViewById(R.id.l_communist);
	l_birthprotection=(LinearLayout)findViewById(R.id.l_birthprotection);
	l_societyservice=(LinearLayout)findViewById(R.id.l_societyservice);
	l_communisttype=(LinearLayout)findViewById(R.id.l_communisttype);
	
}

private void initLoginTitle() {
	rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
	leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
    title = (TextView)findViewById(R.id.title);
    title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
    // The warning note in the shared title layout is hidden on this screen.
    title_info2.setVisibility(View.GONE);
	title.setText("管理信息");

	rightBtn.setVisibility(View.VISIBLE);
	rightBtn.setTitle("修改");
	rightBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			//打开管理信息修改页面
			Intent intent=new Intent();
			Bundle bd=new Bundle();
			// The id travels as an int inside a nested Bundle stored under the key "bd", not as a
			// flat extra.
			bd.putInt("personalid", PersonalID);
			intent.putExtra("bd", bd);
			intent.setClass(PersonalManagementInfoActivity.this, ModifyManageActivity.class);
			startActivity(intent);
			
		}
	});

	leftBtn.setVisibility(View.VISIBLE);
	leftBtn.setTitle("返回");
	leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
	leftBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			// Closes only this activity and returns to whichever screen started it.
			finish();
		}
	});
	}

public void getdetaildata(){
	DatabaseHelper dbh=new DatabaseHelper(this);
	// personalid already parsed as an int in onCreate, so the text put into the WHERE clause is an
	// integer.
	personallist=dbh.executeScalarArray(
			  "select * from GridPersonal "
			+ " where PersonalID="+personalid);
	// The helper is closed right after the query; everything below reads only the returned list.
	dbh.close();
	
	getpersonalmngtype();
	getbirthcontrol();
	getisbirthcontrol();
	getbirthprotection();
	getbirthcontrolservice();
	getsocietyservice();
	getcommunist();
	getsafetydata();
	// These four columns are shown verbatim, with no code lookup.
	safetydate.setText(personallist.get(63));
	oldmoneydate.setText(personallist.get(64));
	learnnote.setText(personallist.get(68));
	learndate.setText(personallist.get(69));
	
	getdifficulttype();
	getworkidea();
	getworktype();
}

private void getpersonalmngtype(){
	// Every code helper works the same way: it parses one column, so a null or non-numeric value
	// throws. A code with no matching case leaves the view's text as the layout set it; for
	// example, code 40 here sets nothing.
	switch (Integer.parseInt(personallist.get(5))){
	case 10:
		s_personalmngtype.setText("常住人口");
		break;
	case 20:
		s_personalmngtype.setText("寄住人口");
		break;
	case 30:
		s_personalmngtype.setText("未落户人口");
		break;
	case 90:		
		s_personalmngtype.setText("流动人口");
		break;
	}
}

private void getbirthcontrol(){
	switch (Integer.parseInt(personallist.get(20))){
	case 10:
		s_birthcontrol.setText("无业");
		break;
	case 20:
		s_birthcontrol.setText("在职");
		break;
	case 30:		
		s_birthcontrol.setText("流动");
		break;
	}
}
	
private void getisbirthcontrol(){
	// Only code 1 shows the l_onechild section and fills its four fields from columns 22 to 25;
	// with 0 that section keeps its layout visibility.
	switch (Integer.parseInt(personallist.get(21))){
	case 0:
		s_isbirthcontrol.setText("否");
		break;
	case 1:
		s_isbirthcontrol.setText("是");
		l_onechild.setVisibility(View.VISIBLE);
		s_brithmoney.setText(personallist.get(22));
		s_birthmoneystart.setText(personallist.get(23));
		s_brithcardnum.setText(personallist.get(24));
		s_brithcarddate.setText(personallist.get(25));
		break;

	}
}

/**
 * Column 7 (Sex) gates this section: contraception belongs to women (2). Column 26 is parsed only
 * when column 7 equals 2, so it may hold non-numeric data otherwise.
 */
private void getbirthprotection(){
	int sexid=Integer.parseInt(personallist.get(7));
	if(sexid==2){
		l_birthprotection.setVisibility(View.VISIBLE);
	// Any code other than 10, 20, 30 or 40 still leaves the section visible, but with its label
	// unchanged.
	switch (Integer.parseInt(personallist.get(26))){
	case 10:
		birthprotection.setText("上环");
		break;
	case 20:
		birthprotection.setText("结扎");
		break;
	case 30:		
		birthprotection.setText("药具");
		break;
	case 40:		
		birthprotection.setText("其他");
		break;
	}
}
}
	
private void getbirthcontrolservice(){
	switch (Integer.parseInt(personallist.get(27))){
	case 10:
		birthcontrolservice.setText("独生子女父母奖励费");
		break;
	case 20:
		birthcontrolservice.setText("享受国家特别扶助");
		break;
	case 30:		
		birthcontrolservice.setText("享受政府令救助");
		break;
	case 40:		
		birthcontrolservice.setText("其他优惠政策");
		break;
	}
}
	
private void getsocietyservice(){
	// Only code 10 shows the l_society detail block, filled from columns 43 to 45. The other codes
	// set just the label.
	switch (Integer.parseInt(personallist.get(42))){
	case 10:
		societyservice.setText("低保救助");
		l_society.setVisibility(View.VISIBLE);
		s_societycount.setText(personallist.get(43));
		s_societydate.setText(personallist.get(44));
		s_societymoney.setText(personallist.get(45));
		// Switches the header row's background whenever the extra block below it is shown.
		l_societyservice.setBackgroundResource(R.drawable.preference_first_normal);
		break;
	case 20:
		societyservice.setText("残疾人救助");
		break;
	case 30:		
		societyservice.setText("大病救助");
		break;
	case 40:		
		societyservice.setText("困难学生救助");
		break;
	case 50:		
		societyservice.setText("特困家庭救助");
		break;
	case 60:		
		societyservice.setText("高龄补贴");
		break;
	case 70:		
		societyservice.setText("货币化养老");
		break;
	case 80:		
		societyservice.setText("年终救助");
		break;
	}
}
	
private void getcommunist(){
	// Only code 2 shows the l_communist section and fills it from columns 47 to 52. Codes 0 and 1
	// set only the type label.
	switch (Integer.parseInt(personallist.get(46))){
	case 0:
		communisttype.setText("非党员");
		break;
	case 1:
		communisttype.setText("预备党员");
		break;
	case 2:		
		communisttype.setText("正式党员");
		l_communist.setVisibility(View.VISIBLE);
		// Same background switch as in getsocietyservice, applied when the section below appears.
		l_communisttype.setBackgroundResource(R.drawable.preference_first_normal);
		communistdate.setText(personallist.get(47));
		communistofficialdate.setText(personallist.get(48));
		communistmoney.setText(personallist.get(49));
		groupname.setText(personallist.get(50));
		groupstartdate.setText(personallist.get(51));
		groupenddate.setText(personallist.get(52));
		break;
	}
}
private void getsafetydata(){
	// Each flag column is parsed again for its else-if test. Columns 59 and 60 use 0 and 1, while
	// 61 and 62 use 10 and 20; any other value leaves the view unchanged.
	if(Integer.parseInt(personallist.get(59))==0){
		issocialsecurity.setText("否");
	}else if(Integer.parseInt(personallist.get(59))==1){
		issocialsecurity.setText("是");
	}
	
	if(Integer.parseInt(personallist.get(60))==0){
		ismedicare.setText("否");
	}else if(Integer.parseInt(personallist.get(60))==1){
		ismedicare.setText("是");
	}
	if(Integer.parseInt(personallist.get(61))==10){
		safetyyear.setText("未参加");
	}else if(Integer.parseInt(personallist.get(61))==20){
		safetyyear.setText("职工养老");
	}
	if(Integer.parseInt(personallist.get(62))==10){
		safetymedical.setText("未参加");
	}else if(Integer.parseInt(personallist.get(62))==20){
		safetymedical.setText("职工医保");
	}

}

private void getdifficulttype(){
	// Codes here step by 5, from 10 to 55; any other value, such as 12, sets nothing.
	switch (Integer.parseInt(personallist.get(66))){
	case 10:
		difficult.setText("4050");
		break;
	case 15:
		difficult.setText("零就业家庭");
		break;
	case 20:
		difficult.setText("残疾人");
		break;
	case 25:
		difficult.setText("退伍军人");
		break;
	case 30:
		difficult.setText("县级以上劳动模范"); 
		break;
	case 35:
		difficult.setText("军烈属");
		break;
	case 40:
		difficult.setText("单亲抚养未成年者");
		break;
	case 45:
		difficult.setText("现役军人家属");
		break;
	case 50:
		difficult.setText("低保户");
		break;
	case 55:
		difficult.setText("公益性岗位");
		break;
	}
}

private void getworkidea(){
	// Mapped codes are 10, 20, 30 and 50. A stored 40 falls through and leaves the label as the
	// layout set it.
	switch (Integer.parseInt(personallist.get(67))){
	case 10:
		workidea.setText("企业吸纳");
		break;
	case 20:
		workidea.setText("自主创业");
		break;
	case 30:
		workidea.setText("劳务输出");
		break;
	case 50:
		workidea.setText("其他");
		break;
	}
}

private void getworktype(){
	// Column 70 is read after columns 66 to 69, so this is the last index used. A row with 70 or
	// fewer values makes personallist.get throw IndexOutOfBoundsException.
	switch (Integer.parseInt(personallist.get(70))){
	case 10:
		worktype.setText("正规就业");
		break;
	case 20:
		worktype.setText("自主创业");
		break;
	case 30:
		worktype.setText("公益性岗位");
		break;
	case 40:
		worktype.setText("劳务输出");
		break;
	case 50:
		worktype.setText("灵活就业");
		break;
	}
}
}
