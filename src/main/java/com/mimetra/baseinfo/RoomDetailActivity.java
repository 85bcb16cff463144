/*
 * Shows the details of one GridRoom row and its householder, looked up by the "roomid" extra.
 * onCreate reads the room columns as a positional string list and turns code numbers into names
 * through SysCode. It also counts the residents, and roomtype() turns the PersonalTypeID bit flags
 * into category labels. If a householder row exists, its name, sex, age and ethnicity are shown,
 * and its photo is fetched on a background thread and posted back through handler. The right title
 * button opens the password screen, and a positive result opens PersonalListActivity for this
 * room.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class RoomDetailActivity extends Activity {

	private TextView title;
	private LinearLayout l_leasedate;
	private MMImageButton  leftBtn,rightBtn;
	/**
	 * Filled by findviewbyid(), which onCreate calls before any of these views gets text.
	 */
	private TextView d_roomaddress,d_peopletype,d_roomsource,d_peoplecount,d_accounttype,d_areanumber,d_islease,d_layernumber;
	private TextView personalname,sex,ethnic,age;
	private ImageView personalpic;
	private TextView title_info2; //信息栏
	private int op=0;
	
	private String roomid;
	private List<String> roomlist;
	private List<String> personallist;
	private int peoplecount;
	private String PersonalID;
	Handler handler = new Handler();
	
	private int CHECK_PASSWORD =100 ;//验证密码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.room_detail);	
		Intent intent = getIntent();//获取上一个activity传进来的数据
		// Parsing to long and back normalises the id, so " 0042 " becomes "42". A non-numeric
		// value throws NumberFormatException here, before the id is put into any query.
		roomid =  String.valueOf(Long.parseLong(intent.getExtras().getString("roomid").trim()));
        findviewbyid();
        initLoginTitle();
        
        DatabaseHelper db=new DatabaseHelper(RoomDetailActivity.this);
        // Positions in roomlist follow the select list: 0 PeopleTypeID, 1 RoomSourceID, 2
        // RoomAddress, 3 AccountTypeID, 4 AreaNumber, 5 LayerNumber, 6 IsLease. All later reads
        // index by these positions.
        roomlist=db.executeScalarArray("select PeopleTypeID,RoomSourceID,RoomAddress,AccountTypeID,AreaNumber,LayerNumber,IsLease from GridRoom where RoomID="+roomid);
        int PeopleTypeID=Integer.parseInt(roomlist.get(0).toString());
        // The numeric code is matched against CodeNo as text within its CodeFlag group to get the
        // display name.
        String PeopleType=db.executeScalarString("select CodeName from SysCode where CodeNo='"+PeopleTypeID+"' and CodeFlag='GridRoom_PeoplePropertyID'");
        int RoomSourceID=Integer.parseInt(roomlist.get(1).toString());
        String RoomSource=db.executeScalarString("select CodeName from SysCode where CodeNo='"+RoomSourceID+"' and CodeFlag='GridRoom_RoomSourceID'");
        peoplecount=db.executeScalarInt("select count(1) from GridPersonal where RoomID="+roomid);
        String relation="户主";
        // Looks up the resident whose Relation is 户主. The length of the result decides below
        // whether the householder block is filled.
        PersonalID=db.executeScalarString("select PersonalID from GridPersonal where Relation='"+relation+"' and  RoomID="+roomid);
        db.close();
        d_roomaddress.setText(roomlist.get(2).toString());
        d_peopletype.setText(PeopleType); //人房属性名称
        d_roomsource.setText(RoomSource); //门牌属性
        d_peoplecount.setText("共"+peoplecount+"人");
        //户口类别
        if(Integer.parseInt(roomlist.get(3))==10){
        	// Account type 10 shows as urban and 20 as rural. Any other value leaves the text as
        	// the layout sets it.
        	d_accounttype.setText("城镇户口");
        }else if(Integer.parseInt(roomlist.get(3))==20){
        	d_accounttype.setText("农村户口");
        }
        //面积
        String roomarea = "";
        // The area text is cut to at most five characters, so "85.3333" shows as "85.33" while
        // "92.5" is kept whole.
        if(roomlist.get(4).toString().length()<5){
        	roomarea=roomlist.get(4).toString();
        }else{
        	roomarea=roomlist.get(4).toString().substring(0,5);
        }
        d_areanumber.setText(roomarea+"平米");
        // Parsing to int drops leading zeros, so "03" shows as 第3层.
        d_layernumber.setText("第"+Integer.parseInt(roomlist.get(5).toString())+"层");
        //是否出租
        if(Integer.parseInt(roomlist.get(6))==1){
        	// Only IsLease equal to 1 counts as leased; every other value shows as not leased.
        	d_islease.setText("出租");
        }else{
        	d_islease.setText("未出租");
        }
        
        roomtype();
        
        // An empty PersonalID means the room has no householder row, so the householder views keep
        // their layout defaults.
        if(PersonalID.length()>0){
        	DatabaseHelper db1=new DatabaseHelper(RoomDetailActivity.this);
            // Positions in personallist are 0 name, 1 sex code, 2 ethnicity and 3 birthday, which
            // Utilities.getAge turns into years.
            personallist=db1.executeScalarArray("select PersonalName,Sex,Notional,Birthday from GridPersonal  where PersonalID="+PersonalID);
            db1.close();
            personalname.setText(personallist.get(0));
            //性别
            if(Integer.parseInt(personallist.get(1))==1){
            	// Sex code 1 shows male and 2 shows female; other codes leave the text unset.
            	sex.setText("男");
            }else if(Integer.parseInt(personallist.get(1))==2){
            	sex.setText("女");
            }
            //年龄
            age.setText(Utilities.getAge(personallist.get(3))+"岁");
            //民族
            ethnic.setText(personallist.get(2)+"族");
            //头像
            String RoomID=db.executeScalarString("Select RoomID from GridPersonal where PersonalID="+PersonalID);
            // The picture file path is the directory string from baseinfo.RoomPic for the room,
            // followed by "<PersonalID>.jpg".
            final String PicPath=baseinfo.RoomPic(RoomID)+PersonalID+".jpg";
            // The download runs off the main thread; the picture is set through handler, which
            // was created with the activity on the main thread.
            Thread thread=new Thread(){
            	public void run(){
            		DbsWebserver ws=new DbsWebserver();
            		final Bitmap bp=ws.downloadPersonalPhoto(Integer.parseInt(PersonalID), PicPath);
            		handler.post(new Runnable(){
            			public void run(){
            				// The shown image is decoded from the file at PicPath. The downloaded
            				// bitmap is only checked for null to choose the default avatar.
            				Bitmap bmpDefaultPic = BitmapFactory.decodeFile(PicPath, null);
            				if(bp==null){
            					personalpic.setImageResource(R.drawable.default_avatar);
            				}else{
            					personalpic.setImageBitmap(bmpDefaultPic);
            				}
            			}
            		});
            	}
            };
            thread.start();
        }       
	}
	
	/**
	 * Looks up every detail and householder view once so onCreate can fill them.
	 */
	private void findviewbyid(){
		d_roomaddress=(TextView) findViewById(R.id.d_roomaddress);
        d_peopletype=(TextView) findViewById(R.id.d_peopletype);
        d_roomsource=(TextView) findViewById(R.id.d_roomsource);
        d_peoplecount=(TextView) findViewById(R.id.d_peoplecount);
        d_accounttype=(TextView) findViewById(R.id.d_accounttype);
        d_areanumber=(TextView) findViewById(R.id.d_areanumber);
        d_islease=(TextView) findViewById(R.id.d_islease);
        d_layernumber=(TextView) findViewById(R.id.d_layernumber);
        
        personalname=(TextView)findViewById(R.id.room_personalname);
        sex=(TextView)findViewById(R.id.room_sex);
        ethnic=(TextView)findViewById(R.id.room_ethnic);
        age=(TextView)findViewById(R.id.room_age);
        personalpic=(ImageView)findViewById(R.id.room_personalpic);
	}
	
	/**
	 * 标题栏初始化
	 */
	private void initLoginTitle()
	{
		leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
		rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		title = (TextView)findViewById(R.id.title);
		title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
		
		title_info2.setVisibility(View.GONE);
		title.setText("住户信息");
		// The right button asks for the password before residents are listed; the outcome is
		// handled in onActivityResult.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setTitle("人员");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),PersonalPasswordActivity.class);
				startActivityForResult(intent, CHECK_PASSWORD);
			}
		});
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("返回");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
	}
	
	//门牌类别
		private void roomtype(){
			String roomtypeids="";

			DatabaseHelper db=new DatabaseHelper(RoomDetailActivity.this);
			// Each Pn column is PersonalTypeID masked by one bit. A value of 5 (1+4) gives P1=1
			// and P3=4 with the rest 0, so the text becomes "困难群众,留守儿童," with its trailing comma.
			List<String> list=db.executeScalarArray("select (PersonalTypeID & 1) as P1,(PersonalTypeID & 2) as P2,(PersonalTypeID & 4) as P3,(PersonalTypeID & 8) as P4,(PersonalTypeID & 16) as P5,(PersonalTypeID & 32) as P6 from GridRoom where RoomID="+roomid);
			db.close();
			if(!list.get(0).equals("0")){
				roomtypeids+="困难群众"+",";
			}
			if(!list.get(1).equals("0")){
				roomtypeids+="空巢老人"+",";
			}
			if(!list.get(2).equals("0")){
				roomtypeids+="留守儿童"+",";
			}
			if(!list.get(3).equals("0")){
				roomtypeids+="残疾家庭"+",";
			}
			if(!list.get(4).equals("0")){
				roomtypeids+="流动党员"+",";
			}
			if(!list.get(5).equals("0")){
				roomtypeids+="失业人员"+",";
			}
			// The room type row stays hidden unless at least one bit is set.
			if(!roomtypeids.equals("")){
				LinearLayout l_roomtype=(LinearLayout) findViewById(R.id.l_roomtype);
				l_roomtype.setVisibility(LinearLayout.VISIBLE);
				TextView d_roomtype=(TextView) findViewById(R.id.d_roomtype);
				d_roomtype.setText(roomtypeids);
			}
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Only a positive result code opens the resident list. RESULT_OK (-1) and
			// RESULT_CANCELED (0) do not.
			if(requestCode == CHECK_PASSWORD && resultCode > 0)
			{
				//验证通过
				Intent intent = new Intent(getApplicationContext(),PersonalListActivity.class);
				intent.putExtra("roomid", roomid);
				startActivity(intent);
			}
		}
}
