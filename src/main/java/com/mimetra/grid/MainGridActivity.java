/*
 * Shows the home grid of feature tiles and sends taps on them to the matching feature screens.
 * griditem_id lists the feature ids to show, in order, and is chosen in onCreate from
 * baseinfo.hidemessagecompair and baseinfo.PrivID. Each id indexes the parallel arrays
 * griditem_name, griditem_img and isnew. On each resume, getdata counts pending items in the local
 * database into isnew and puts a fresh GridAdapter on the grid, so the badges show current
 * numbers. While the activity is in the foreground, MessageReceiver reruns getdata on data
 * broadcasts and opens UpgradeActivity on an upgrade broadcast.
 */
package com.mimetra.grid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.baseinfo.GridMngActivity;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.UpgradeActivity;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.complaints.ComplaintsMainActivity;
import com.mimetra.event.EventMainGridActivity;
import com.mimetra.event.ReplyMainActivity;
import com.mimetra.interview.InterviewDetailActivity;
import com.mimetra.interview.InterviewMainActivity;
import com.mimetra.notify.NotifyListActivity;
import com.mimetra.service.UploadQueue;
import com.mimetra.society.SocietyServiceActivity;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class MainGridActivity extends Activity {
	
	private static final int MENUSETUP = Menu.FIRST;
	private static final int MENUEXIT = Menu.FIRST + 1;
	private GridView grid;
	   /**
	    * Indexed by feature id 0 to 6, not by grid position; griditem_img follows the same order.
	    */
	   private String[] griditem_name = { "基础信息", "入户走访", "事件上报", "信息比对", "家政服务","通知公告","设置"};
	   /**
	    * Maps grid position to feature id, so hiding a tile only means leaving its id out of this
	    * array.
	    */
	   private int[] griditem_id ;
	   private int[] griditem_img = { R.drawable.chart_v, R.drawable.interview, R.drawable.complints, R.drawable.events, R.drawable.service, R.drawable.notify, R.drawable.setting };
	   /**
	    * Badge counts indexed by feature id; getdata fills ids 1, 2, 3 and 5, and the other slots
	    * stay 0 with no badge.
	    */
	   private int[] isnew =new int[9];
	   /**
	    * Unread interview count from the last getdata; it decides whether the interview tile opens
	    * a detail screen or the list.
	    */
	   private int newInterviewreply=0;
	   public MessageReceiver messageReceiver=new MessageReceiver() ; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_grid);
		
		initLoginTitle();
		
		// Queues an "Upgrade" job each time the home screen is created.
		UploadQueue.UploadQueueApp.AddQueue("Upgrade", 0,"");
		
		grid = (GridView)this.findViewById(R.id.main_gridview);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped position goes through griditem_id, so for example position 2 in the
				// four-tile layout {2,4,5,6} opens feature 5, the notice list.
				int ItemID =griditem_id[position];
				Intent intent = new Intent();
				switch (ItemID) {
				case 0:
					intent.setClass(MainGridActivity.this, GridMngActivity.class);
					break;
				case 1:
					if (newInterviewreply >0)
					{
						DatabaseHelper db = new DatabaseHelper(MainGridActivity.this);
						// Opens the most recently replied unread interview, picking the newest
						// ReplyDate.
						String InterViewID = db.executeScalarString("select InterViewID from InterView where IsReply = 1 and IsRead =0 order by ReplyDate desc limit 1");
						db.close();
						intent.putExtra("InterViewID", InterViewID);
						intent.setClass(MainGridActivity.this,  InterviewDetailActivity.class);
					}
					else
					{
						intent.setClass(MainGridActivity.this,  InterviewMainActivity.class);
					}
					break;
				case 2:
					intent.setClass(MainGridActivity.this, ComplaintsMainActivity.class);
					break;
				case 3:
					intent.setClass(MainGridActivity.this, EventMainGridActivity.class);
					break;
				case 4:
					intent.setClass(MainGridActivity.this, SocietyServiceActivity.class);
					break;
				case 5:
					intent.setClass(MainGridActivity.this, NotifyListActivity.class);
					break;
				case 6:
					intent.setClass(MainGridActivity.this, SettingActivity.class);
					break;
				case 7:
					intent.setClass(MainGridActivity.this,  ReplyMainActivity.class);
					break;
				case 8:
					intent.setClass(MainGridActivity.this, SettingActivity.class);
					break;
				default:
					break;
				}

				startActivity(intent);							
			}		
		});
		
		// With hidemessagecompair equal to 1, PrivID 20 or 18 gets six tiles without feature 3,
		// and any other PrivID gets only tiles 2, 4, 5 and 6; otherwise all seven are shown. This
		// runs before onResume creates the adapter, so griditem_id is set by the time the grid
		// reads it.
		if (baseinfo.hidemessagecompair==1 && baseinfo.PrivID==20){
			   //不显示信息比对
			   griditem_id=new  int[]{0,1,2,4,5,6};
		   }
		   else if (baseinfo.hidemessagecompair==1 && baseinfo.PrivID==18){
			   //不显示信息比对
			   griditem_id=new  int[]{0,1,2,4,5,6};
		   }
		   else if (baseinfo.hidemessagecompair==1 && baseinfo.PrivID!=20 && baseinfo.PrivID!=18){
			   //不显示信息比对
			   griditem_id=new  int[]{2,4,5,6};
		   }
		   else {
			   griditem_id=new  int[]{0,1,2,3,4,5,6};
		   }
		
	}
	
	/**
	 * Rebuilds all badge counts from the local database and replaces the adapter so the grid
	 * redraws; it runs on the main thread, from onResume and from the receiver.
	 */
	private void getdata() {
		DatabaseHelper db=new DatabaseHelper(this);
		isnew[5]=db.executeScalarInt("select count(1) from Notify where IsNew=0");
		 
		// Finds rooms that have any interview whose next-visit date is today or earlier, comparing
		// the dates as yyyy-MM-dd strings.
		List<String> roomid=db.executeScalarArray("select RoomID from InterView where NextInterViewDate<>'' and NextInterViewDate<='"+Utilities.getCurDate("yyyy-MM-dd")+"'" );
		int count=0;
		for (int j=0;j<roomid.size();j++)
		{
			// For each such room, the next-visit date is taken from its latest interview, and only
			// rows with that date that are already due are counted. A room whose newest interview
			// moved the next visit into the future adds 0.
			String maxInday= db.executeScalarString("select max(InterViewDate) from InterView where RoomID="+ roomid.get(j));
			String nxInday= db.executeScalarString("select NextInterViewDate from InterView where InterViewDate='"+maxInday+"' and RoomID="+ roomid.get(j));
			 int count1=db.executeScalarInt("select count(1) from InterView where NextInterViewDate<='"+Utilities.getCurDate("yyyy-MM-dd")+"' and NextInterViewDate='"+nxInday+"' and RoomID="+ roomid.get(j));
			 count+=count1;
		}
		isnew[1]=count;
		//查询走访回复
		newInterviewreply=db.executeScalarInt("select count(1) from InterView where IsRead=0");
		// The interview badge sums due visits and unread interviews; for example, 3 due visits and
		// 2 unread give a badge of 5.
		isnew[1]+=newInterviewreply;
		//查询投诉
		isnew[2]=db.executeScalarInt("select count(1) from Complaints where IsNew=1");
		//查询事件
		isnew[3]=db.executeScalarInt("select count(1) from Event where IsNew=1");
		// A new adapter each time makes the GridView ask for every tile again with the updated
		// isnew values.
		GridAdapter gridadapter=new GridAdapter();
		grid.setAdapter(gridadapter);
		 
	 
	}
	
	/**
	 * Counts and positions follow griditem_id, while names, images and badges are looked up by the
	 * feature id at each position.
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return griditem_id.length;
		}

		@Override
		public Object getItem(int position) {
			return griditem_id[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int ItemID =griditem_id[position];
			// Inflates a fresh tile for every call and fills it from the arrays indexed by feature
			// id.
			View view = LayoutInflater.from(MainGridActivity.this).inflate(R.layout.main_griditem, null);
			TextView txt1 = (TextView) view.findViewById(R.id.main_griditem_name);
			txt1.setText(griditem_name[ItemID]);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), griditem_img[ItemID]);
			((ImageView) view.findViewById(R.id.main_item_image)).setImageBitmap(bitmap);
			// The count bubble shows only for positive counts and is removed from the layout
			// otherwise.
			if (isnew[ItemID]>0)
			{
				((TextView) view.findViewById(R.id.main_item_tipcnt)).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.main_item_tipcnt)).setText(String.valueOf(isnew[ItemID]));
			}
			else
			{
				((TextView) view.findViewById(R.id.main_item_tipcnt)).setVisibility(View.GONE);
			}
			return view;
		}

	}

	/**
	 * Registers for the six broadcast actions before counting, so updates arriving while the
	 * screen is visible refresh the badges.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//注册广播接收
		IntentFilter i=new IntentFilter();
		//Notify Receiviere
		i.addAction("Get Notify"); 
		//InterView reply Receiver
		i.addAction("Upload InterView Reply"); 
		//Complaints Receiver
		i.addAction("Get Complaints"); 
		//Event Receiver
		i.addAction("Get Event"); 
		//Event Check Receiver
		i.addAction("Get EventCheck"); 		
		//system upgeade Receiver
		i.addAction("system upgeade");
		registerReceiver(messageReceiver, i);
		
		getdata();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; broadcasts sent while the screen is paused are
		// not received, and the next onResume recounts anyway.
		unregisterReceiver(messageReceiver);
	}

	// 点击返回键退出系统
	@Override
	public void onBackPressed() {
		/**
		 * 代码表示的是当点击back键时执行此重写函数
		 */
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// Closing this activity needs confirmation; cancelling just dismisses the dialog.
		alertBuilder.setTitle("退出系统").setMessage("您确定要退出系统？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		alertBuilder.show();
	}

	/**
	 * The ids start from Menu.FIRST and are matched in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENUSETUP, Menu.NONE, "系统设置");
		menu.add(0, MENUEXIT, 0, "退系统");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// 在此判断你的菜单点击了啥
		switch (item.getItemId()) {
		case MENUSETUP:
			Intent i = new Intent(this, SettingActivity.class);
			startActivity(i);
			break;
		case MENUEXIT:
			finish();
		default:

			return false;
		}
		return true;

	}
	
private void initLoginTitle() {
		
		// The title bar's left button gets the same exit confirmation as the back key, and the
		// right button is hidden.
		final MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		final MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		final TextView title_info = (TextView) findViewById(R.id.title);
		final TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back) ;
        leftBtn.setTitle("退出");
        leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						MainGridActivity.this);
				alertBuilder.setTitle("退出系统").setMessage("您确定要退出系统？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										dialog.cancel();
									}
								}).create();
				alertBuilder.show();
			}
		});
        
        rightBtn.setVisibility(View.INVISIBLE);
        
        title_info.setText("社区e通");
        title_info2.setVisibility(View.GONE);
	}

	/**
	 * The first five actions only mean that local data changed, so each one recounts the badges.
	 */
	public class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (action.equals("Get Notify")){
				getdata();
			}
			else  if (action.equals("Get Complaints")){
				getdata();
			}
			else  if (action.equals("Get Event")){
				getdata();
			}
			else  if (action.equals("Get EventCheck")){
				getdata();
			}
			else  if (action.equals("Upload InterView Reply")){
				getdata();
			}
			else   if (action.equals("system upgeade")){
				// The version details are passed on to UpgradeActivity with auto set to 1; a
				// missing newVerCode is forwarded as 0.
				int newVerCode=intent.getIntExtra("newVerCode",0);
				String newVerName=intent.getStringExtra("newVerName");
				String upgradnote=intent.getStringExtra("upgradnote");
				Intent i =new Intent(MainGridActivity.this,UpgradeActivity.class); 
				i.putExtra("auto", 1);
				i.putExtra("newVerCode", newVerCode);
				i.putExtra("newVerName", newVerName); 
				i.putExtra("upgradnote", upgradnote);  
				startActivity(i); 
			}
			
		}
	}
	
}
