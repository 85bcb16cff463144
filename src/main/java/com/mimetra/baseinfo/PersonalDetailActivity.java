/*
 * Shows one person's record from GridPersonal, chosen by the string extra "personalid", with the
 * ID number and mobile partly masked and the person type name looked up in SysCode. onCreate must
 * bind the views before getdetaildata fills them, and must read personalid before either query
 * runs. getpersonalpic finds the person's room, builds a local .jpg path from it, and fetches the
 * photo on a background thread. It then shows that photo, or a default avatar if the download
 * returned nothing.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class PersonalDetailActivity extends Activity
{
	/** 控件定义 */
	private MMImageButton rightBtn,leftBtn;
    private TextView title,title_info2,d_personalname,d_sex,d_ethnic,d_personalnumber,d_birthday,relation,d_personalstyle,d_personaltel;
    private ImageView d_personalpic;
	
    /**
     * picture is set to the photo path at the end of getpersonalpic; personalid is the intent
     * extra, parsed to an int in each query.
     */
    private String picture,personalid;  //人员照片路径，人员id

    /**
     * Holds the eight selected columns by position, in the SELECT's order: type ID, name, sex,
     * ethnic group, ID number, birthday, relation, mobile.
     */
    private List<String> personallist;
    Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	
		setContentView(R.layout.personal_base_info_detail); //设置显示的布局
		
		this.findviewbyid();
		this.initLoginTitle(); //标题栏
		
		personalid = getIntent().getStringExtra("personalid");
		getdetaildata(); //填充详细信息
		getpersonalpic();
	}
	
	
/** 标题栏 */
	private void initLoginTitle() 
	{ 
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		title = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE);
		
		title.setText("基本信息");
		
		rightBtn.setVisibility(View.INVISIBLE);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("返回");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				PersonalDetailActivity.this.finish();
			}
		});
	}
	
	
/** 绑定控件 */
   private void findviewbyid() 
   {
	   d_personalname = (TextView) findViewById(R.id.d_personalname);
       d_sex = (TextView) findViewById(R.id.d_sex);
       d_ethnic = (TextView) findViewById(R.id.ethnic);
       d_personalnumber = (TextView) findViewById(R.id.d_personalnumber);
       d_birthday = (TextView) findViewById(R.id.d_birthday);
       relation = (TextView) findViewById(R.id.d_relation);
       d_personalpic = (ImageView) findViewById(R.id.d_personalpic);
       d_personalstyle = (TextView) findViewById(R.id.d_personalstyle);
       d_personaltel = (TextView) findViewById(R.id.d_personaltel);
      
   }
   
   /** 获取详情数据 */
	public void getdetaildata() 
	{
		DatabaseHelper db = new DatabaseHelper(this);
		// personalid is parsed to an int first, so a non-numeric extra throws before any SQL runs.
		personallist = db.executeScalarArray("select PersonalTypeID,PersonalName,Sex,Notional,PersonalNumber,Birthday,Relation,Mobile from GridPersonal  where PersonalID="+Integer.parseInt(personalid));
		
		// Index 0 is PersonalTypeID, which is resolved to a display name through SysCode rows
		// flagged GridPersonal_PersonalTypeID.
		String PersonalTypeID = personallist.get(0);	
        String PersonalType = db.executeScalarString("select CodeName from SysCode where CodeNo = '"+PersonalTypeID+"' and CodeFlag = 'GridPersonal_PersonalTypeID'");				
        db.close();
        d_personalname.setText(personallist.get(1));

        // Sex code 1 maps to male and 2 to female; any other code leaves the field as the layout
        // set it.
        if (Integer.parseInt(personallist.get(2)) == 1)
		{
			d_sex.setText("男");
		} 
		else if (Integer.parseInt(personallist.get(2)) == 2)
		{
			d_sex.setText("女");
		}
		
		if(!TextUtils.isEmpty(personallist.get(3))){
			d_ethnic.setText(personallist.get(3)+"族");
		}
		
		// 身份证号只显示前6位和后4位
		String CardNum=personallist.get(4);
		// Only an 18-character number is partly shown. Positions 0–5 and 14–17 stay visible, so
		// "123456789012345678" shows as "123456********5678"; any other length is fully masked.
		if(CardNum.length() ==18){
			d_personalnumber.setText(CardNum.substring(0, 6)+"********"+CardNum.substring(14, 18));
		}else{
			d_personalnumber.setText("********");
		}
		
		int age = Utilities.getAge(personallist.get(5));
		// A non-positive age from Utilities.getAge leaves the birthday field as the layout set it.
		if(age > 0){
			d_birthday.setText(age+"岁");
		}
		d_personalstyle.setText(PersonalType);
		
		String mobil = personallist.get(7);
		// Numbers longer than 7 characters keep their first 7 and get four stars, so an 11-digit
		// "13800001111" shows as "1380000****". Shorter numbers are not shown.
		if(mobil.length() > 7){
			d_personaltel.setText(mobil.substring(0, 7)+"****");
		}
		
		relation.setText(personallist.get(6));
	}
	
	private void getpersonalpic(){
		DatabaseHelper db = new DatabaseHelper(this);
		// The photo path depends on the person's room, so RoomID is read before the path is built.
		String RoomID = db.executeScalarString("Select RoomID from GridPersonal where PersonalID="+Integer.parseInt(personalid));				
        db.close();

		//下载人员照片    
	    final String PicPath = baseinfo.RoomPic(RoomID) + personalid + ".jpg";	
	    // The download runs off the main thread; the picture is set through handler, which was
	    // created with the activity on the main thread.
	    Thread thread = new Thread()
	    {
	    	public void run()
	    	{
	    		DbsWebserver ws = new DbsWebserver();
	    		final Bitmap bp = ws.downloadPersonalPhoto(Integer.parseInt(personalid),PicPath);
	    		// Decodes whatever file sits at PicPath after the download attempt; the downloaded
	    		// bitmap bp is used only to choose between this image and the default.
	    		final Bitmap bmpDefaultPic = BitmapFactory.decodeFile(PicPath, null);
	    		handler.post(new Runnable()
	    		{
	    			public void run()
	    			{
	    				if(bp == null)
	    				{
	    					d_personalpic.setImageResource(R.drawable.default_avatar);
	    				}
	    				else
	    				{
	    					d_personalpic.setImageBitmap(bmpDefaultPic);
	    				}
	    			}
	    		});
	    	}
	    };
	    thread.start();
	    // Recorded right after the thread starts, before the download has finished.
	    this.picture = PicPath;
	}

}
