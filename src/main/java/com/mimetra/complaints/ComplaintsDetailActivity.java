/*
 * Shows one complaint record from the local database, including its optional photo and reply.
 * onCreate inflates the detail panel into the list container and reads the photo name and status
 * flags once. Those flags decide whether a "Reply" button appears. onResume calls getdata on every
 * showing, which clears the record's unread mark, refills the text fields, resolves a room
 * address, and adds the reply note and reply photo. All SQL uses quotedComplaintsId for the
 * record's key.
 */
package com.mimetra.complaints;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.PhotoViewActivity;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.wtgrid2.R;

import java.io.File;
import java.util.List;

public class ComplaintsDetailActivity extends Activity {

	/**
	 * Key taken from the "ComplaintsID" extra as a string; it is only ever used through
	 * quotedComplaintsId.
	 */
	private String complaintsid;
	private TextView d_status;
	private TextView d_requesttype;
	private TextView d_requuser;
	private TextView d_requsubject;
	private TextView d_requdate;
	private TextView d_requcontent;
	private TextView d_requAddress;
	private LinearLayout l_requAddress;
	/**
	 * Detail panel inflated separately; every field view in findviewbyid is looked up inside it,
	 * so it must be inflated before that call.
	 */
	private RelativeLayout info; //事件信息
	/**
	 * Read once in onCreate, before initLoginTitle, because the reply button's visibility depends
	 * on IsComplete, IsReply and EventTypeID.
	 */
	private int IsComplete = 0;
	private int IsReply = 0;
	private int EventTypeID = 0;
	
	/**
	 * Full paths of the complaint and reply photos, kept as fields so the click listeners can pass
	 * them to the photo viewer.
	 */
	String PhotoPath1 = "";
	String PhotoPath2 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.complaints_command);

		info = (RelativeLayout) LayoutInflater.from(this).inflate( //注入信息
				R.layout.complaints_detail, null);

		findviewbyid();

		LinearLayout scroll = (LinearLayout) findViewById(R.id.lite_list); //注入listview
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The panel is added to the lite_list container at full width and content height.
		scroll.addView(info, layoutParams);
		
		Intent intent = getIntent();
		complaintsid = intent.getExtras().getString("ComplaintsID");

		DatabaseHelper db = new DatabaseHelper(this);
		List<String> list= db.executeScalarArray("Select PhotoFile,IsComplete,IsReply,EventTypeID from Complaints where ComplaintsID="+quotedComplaintsId());
		// List entries follow the SELECT column order: 0 photo file, 1 IsComplete, 2 IsReply, 3
		// EventTypeID; Integer.parseInt needs numeric text in entries 1 to 3.
		PicturePath = list.get(0);  //图像
		IsComplete = Integer.parseInt(list.get(1));
		IsReply = Integer.parseInt(list.get(2));
		EventTypeID = Integer.parseInt(list.get(3));

		db.close();
		
		initLoginTitle();
		getpic(PicturePath); //取图片
	}

	@Override
	protected void onResume() { //每次显示时刷新数据
		super.onResume();
		// Re-reading here refreshes the text when returning from another screen, but the IsReply
		// used by getdata still comes from onCreate.
		getdata();
	}
	
	//初始化顶部
	private void initLoginTitle() {
		MMImageButton left_btn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton right_btn = (MMImageButton) findViewById(R.id.title_btn1);
		ImageView logo = (ImageView) findViewById(R.id.title_logo);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		// 左键
		left_btn.setVisibility(View.VISIBLE);
		left_btn.setBackgroundResource(R.drawable.mm_title_btn_back);
		left_btn.setTitle("返回");
		left_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ComplaintsDetailActivity.this.finish();
			}
		});
		
		// Reply is offered only to a user with a grid, on a completed record with no reply yet,
		// whose event type is 10, 20 or 90; otherwise the button is hidden.
		if (baseinfo.GridID > 0 && IsComplete == 1 && IsReply ==0 && (EventTypeID == 10 || EventTypeID == 20 || EventTypeID == 90))
		{
			right_btn.setVisibility(View.VISIBLE);
			right_btn.setTitle("回复");
			right_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("ComplaintsID", complaintsid);
					intent.setClass(ComplaintsDetailActivity.this, ComplaintsReplyActivity.class);
					startActivity(intent);
				}
			});
		}
		else
		{
			right_btn.setVisibility(View.INVISIBLE);
		}
		
		title_info.setText("事件信息");
		title_info2.setVisibility(View.GONE);
	}

	private void findviewbyid() { //详细事件所有的控件
		d_requesttype = (TextView) info.findViewById(R.id.d_requesttype);
		d_requuser = (TextView) info.findViewById(R.id.d_requuser);
		d_requcontent = (TextView) info.findViewById(R.id.d_requcontent);
		d_status = (TextView) info.findViewById(R.id.d_status);
		d_requsubject = (TextView) info.findViewById(R.id.d_requsubject);
		d_requdate = (TextView) info.findViewById(R.id.d_requdate);
		d_requAddress = (TextView) info.findViewById(R.id.d_requAddress);
		l_requAddress = (LinearLayout) info.findViewById(R.id.l_requAddress);
	}

	private void getdata() { //详细事件关联数据操作
		DatabaseHelper db = new DatabaseHelper(this);
		// 取消读取红点
		db.executeSQL("update Complaints set IsNew=0 where ComplaintsID=" + quotedComplaintsId());
		
		String sql = "select StepName,RequestTypeID,AcceptDate,Status,DataSource,RequUser,RequSex,RequAge,RequTogether,"
			+"RequSubject,RequContent,ReplyContent,RoomID,IsComplete,EventTypeID,ReplyContent from Complaints where ComplaintsID="+quotedComplaintsId();
		// Index order follows the SELECT: 2 AcceptDate, 3 Status, 5 RequUser, 9 RequSubject, 10
		// RequContent, 12 RoomID, 14 EventTypeID, 15 the second ReplyContent column.
		List<String> eventlist = db.executeScalarArray(sql);	
		
		// The type label is looked up in SysCode by the record's EventTypeID under the
		// GridEvent_EventTypeID code flag.
		String requesttype = db.executeScalarString("select CodeName from SysCode where CodeNo = '" + eventlist.get(14) + "' and CodeFlag = 'GridEvent_EventTypeID'");
		
		String RoomID = eventlist.get(12).toString();
		
		// An empty or "0" RoomID means no linked room, and the address row stays in its layout
		// state.
		if (RoomID.length() > 0 && !RoomID.equals("0"))
		{
			l_requAddress.setVisibility(View.VISIBLE);
			
			String RoomAddress = db.executeScalarString("Select RoomAddress from GridRoom where RoomID=" + RoomID);
			String BuildingID = db.executeScalarString("Select BuildingID from GridRoom where RoomID=" + RoomID);
			String BuildingName = db.executeScalarString("Select BuildingName from GridBuilding where BuildingID=" + BuildingID);
			// Building name is prefixed to the room address, e.g. building "B1" and room "201"
			// show as "地址:B1201".
			RoomAddress = BuildingName + RoomAddress;
			
			d_requAddress.setText("地址:" + RoomAddress);
		}
		db.close();
		
		d_requesttype.setText(requesttype);
		d_requuser.setText(eventlist.get(5));
		d_requsubject.setText(eventlist.get(9));
		d_requdate.setText(Utilities.getTimeInfo(eventlist.get(2)));
		d_requcontent.setText(eventlist.get(10));
		d_status.setText(eventlist.get(3));
		
		if (IsReply > 0) //回复
		{
			((LinearLayout)info.findViewById(R.id.l_reply)).setVisibility(View.VISIBLE);
			String replnote;
			String filename = "";
			// IsReply 1 (11 once uploaded) means finished; any other positive value means not finished.
			if (IsReply % 10 == 1)
			{
				replnote = "(已处理完毕)";
			}
			else
			{
				replnote = "(未处理完毕)";
			}
			// Stored reply text is the note, optionally followed by "|" and a photo file name,
			// e.g. "done|r1.jpg" adds "done" to the note and loads r1.jpg.
			String ReplyContent = eventlist.get(15);
			if (!TextUtils.isEmpty(ReplyContent))
			{
				// 回复内容格式: 内容|图片文件
				String[] ReplyContents = ReplyContent.split("\\|");
				replnote = replnote+ReplyContents[0]; 
				if (ReplyContents.length > 1)
				{
					filename = ReplyContents[1];
				}
			}
			
			((TextView)info.findViewById(R.id.d_replycontent)).setText(replnote);
			if (!TextUtils.isEmpty(filename))
			{
				getpic2(filename);
			}
		}
	}

	private String PicturePath;

	private String quotedComplaintsId() {
		// Wraps the ID in single quotes and doubles any inner quote, e.g. 123 becomes '123' and
		// a'b becomes 'a''b'.
		return "'" + String.valueOf(complaintsid).replace("'", "''") + "'";
	}

	/**
	 * The stored name is relative to baseinfo.CityDirector; the image only appears if that file
	 * exists, otherwise the view keeps its layout state.
	 */
	private void getpic(String PicturePath) {
		if (!TextUtils.isEmpty(PicturePath)) {
			PhotoPath1 = baseinfo.CityDirector + PicturePath;
			File PicturePathFile = new File(PhotoPath1);
			if (PicturePathFile.exists()) {
				Bitmap bmpDefaultPic = BitmapFactory.decodeFile(PhotoPath1, null);
				ImageView d_eventpicture1 = (ImageView) findViewById(R.id.d_eventpicture1);
				d_eventpicture1.setVisibility(View.VISIBLE);
				d_eventpicture1.setImageBitmap(bmpDefaultPic);

				// 图片点击放大
				d_eventpicture1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("PhotoFile", PhotoPath1);
						intent.setClass(ComplaintsDetailActivity.this,
								PhotoViewActivity.class);
						startActivity(intent);
					}
				});

			}
		}
	}
	
	/**
	 * Same as getpic but for the reply photo, filling d_replaypicture1 and PhotoPath2.
	 */
	private void getpic2(String PicturePath) {
		if (!TextUtils.isEmpty(PicturePath)) {
			PhotoPath2 = baseinfo.CityDirector + PicturePath;
			File PicturePathFile = new File(PhotoPath2);
			if (PicturePathFile.exists()) {
				Bitmap bmpDefaultPic = BitmapFactory.decodeFile(PhotoPath2, null);
				ImageView d_replaypicture1 = (ImageView) findViewById(R.id.d_replaypicture1);
				d_replaypicture1.setVisibility(View.VISIBLE);
				d_replaypicture1.setImageBitmap(bmpDefaultPic);

				// 图片点击放大
				d_replaypicture1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("PhotoFile", PhotoPath2);
						intent.setClass(ComplaintsDetailActivity.this,
								PhotoViewActivity.class);
						startActivity(intent);
					}
				});

			}
		}
	}
}
