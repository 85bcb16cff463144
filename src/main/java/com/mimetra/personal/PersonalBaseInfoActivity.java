/*
 * Shows a read-only summary of one resident, read from the local GridPersonal row whose PersonalID
 * matches the "personalid" extra. getdetaildata reads that row by column position, turns the
 * birthday into an age, and masks the ID number and mobile. getpersonalpic finds the resident's
 * room, builds the photo path, downloads on a background thread and posts the display back through
 * handler.
 */
package com.mimetra.personal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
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

public class PersonalBaseInfoActivity extends Activity {

	private MMImageButton leftBtn;
	private MMImageButton rightBtn;
	private TextView title;
	private TextView title_info2;
	private TextView d_personalname;
	private TextView d_sex;
	private TextView d_ethnic;
	private TextView d_personalnumber;
	private TextView d_birthday;
	private TextView relation;
	private ImageView d_personalpic;
	private TextView d_personalstyle;
	private TextView d_personaltel;
	private String personalid;
	/**
	 * Column values of the GridPersonal row by position: 6 name, 7 sex code, 8 ethnicity, 9 ID
	 * number, 10 birthday, 12 relation, 13 mobile, 65 person type code, so it depends on the
	 * table's column order.
	 */
	private List<String> personallist;
	private String picture;// 图片全路径
	/**
	 * Created with the activity on the main thread, so runnables posted from the download thread
	 * run where views may be changed.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.personal_base_info_detail);

		findviewbyid();
		initLoginTitle();
		// Inserted unquoted into the SQL below, so it must be a numeric id.
		personalid = getIntent().getStringExtra("personalid");
		getdetaildata();
		getpersonalpic();

	}

	private void initLoginTitle() {// 与界面一致的标题
		rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		title = (TextView) findViewById(R.id.title);
		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		title_info2.setVisibility(View.GONE);
		title.setText("基本信息");
		// Hidden, and its listener does nothing.
		rightBtn.setVisibility(View.INVISIBLE);
		rightBtn.setTitle("新增事件");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setTitle("返回");
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void findviewbyid() {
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
	
	public void getdetaildata() {
		DatabaseHelper db = new DatabaseHelper(this);
		personallist = db
				.executeScalarArray("select * from GridPersonal  where PersonalID="
						+ personalid);
		// 人口类型
		String PersonalTypeID = personallist.get(65);
		String PersonalType = db
				.executeScalarString("select CodeName from SysCode where CodeNo = '"
						+ PersonalTypeID
						+ "' and CodeFlag = 'GridPersonal_PersonalTypeID'");
		db.close();
		d_personalname.setText(personallist.get(6));

		// Code 1 shows male and 2 female; any other code leaves the view blank, and non-numeric
		// text throws.
		if (Integer.parseInt(personallist.get(7)) == 1) {// 性别
			d_sex.setText("男");
		} else if (Integer.parseInt(personallist.get(7)) == 2) {
			d_sex.setText("女");
		}
		if (!TextUtils.isEmpty(personallist.get(8))) {// 民族
			d_ethnic.setText(personallist.get(8) + "族");
		}
		String CardNum = personallist.get(9);
		// An 18-character number keeps its first 6 and last 4 characters, e.g. 123456789012345678
		// shows 123456********5678; any other length is fully masked.
		if (CardNum.length() == 18) {
			d_personalnumber.setText(CardNum.substring(0, 6) + "********"
					+ CardNum.substring(14, 18));// 证件号码
		} else {
			d_personalnumber.setText("********");
		}

		int age = Utilities.getAge(personallist.get(10));
		// An age of 0 or less leaves the field blank.
		if (age > 0) {
			d_birthday.setText(age + "岁");// 出生日期
		}
		d_personalstyle.setText(PersonalType);// 人口类别
		String mobil = personallist.get(13);// 个人电话号码
		// Numbers longer than 7 characters keep the first 7, e.g. 12345678901 shows 1234567****;
		// shorter ones are not shown.
		if (mobil.length() > 7) {
			d_personaltel.setText(mobil.substring(0, 7) + "****");
		}

		relation.setText(personallist.get(12));// 与户主关系

	}
	
	private void getpersonalpic() {
		DatabaseHelper db = new DatabaseHelper(this);
		String RoomID = db
				.executeScalarString("Select RoomID from GridPersonal where PersonalID="
						+ personalid);
		db.close();
		// The expected local file is the room's picture directory plus the id plus ".jpg".
		final String PicPath = baseinfo.RoomPic(RoomID) + personalid + ".jpg";

		// The download runs off the main thread; the picture is set through handler, which was
		// created with the activity on the main thread.
		Thread thread = new Thread() {
			public void run() {
				DbsWebserver ws = new DbsWebserver();
				final Bitmap bp = ws.downloadPersonalPhoto(Integer.parseInt(personalid),
						PicPath);

				handler.post(new Runnable() {
					public void run() {
						// The download result only decides between the default avatar and the file
						// decoded from PicPath.
						Bitmap bmpDefaultPic = BitmapFactory.decodeFile(PicPath, null);

						if (bp == null) {
							d_personalpic.setImageResource(R.drawable.default_avatar);
						} else {
							d_personalpic.setImageBitmap(bmpDefaultPic);
						}
					}
				});
			}
		};
		thread.start();
		// Set as soon as the thread starts, before the download finishes.
		picture = PicPath;
	}

}
