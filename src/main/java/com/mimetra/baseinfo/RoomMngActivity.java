/*
 * Shows the rooms of one building as a list read from the local database, and opens per-room
 * screens from it. onCreate reads the building id from the intent, wires the tap and long-press
 * handlers and fills the title bar with the building name. onResume calls LoadData, which queries
 * the rooms and binds a new RoomListAdapter that formats each row. A tap stores the room id in the
 * RoomID field and starts a password check. onActivityResult then opens the room's personal
 * management screen only when that check returns a positive result code, while a long press opens
 * the room detail screen directly.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.grid.CheckActivity;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class RoomMngActivity extends Activity {
	private ListView roomlist;
	/**
	 * One map per room, keyed by the column aliases of the LoadData query; it is replaced on every
	 * resume, and list positions index straight into it.
	 */
	private List<Map<String, Object>> roomdata;
	private String buildingid;
	
	/**
	 * Room picked by the last tap, kept across the password-check round trip so onActivityResult
	 * can pass it on.
	 */
	private String RoomID="";
	
	/**
	 * Request code for the password check, matched again in onActivityResult.
	 */
	private int CHECK_PASSWORD=100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.room);
		
		Intent intent = getIntent();
		buildingid = intent.getExtras().getString("buildingid");
		// 校验 BuildingID 为数字
		Long.parseLong(buildingid);

		roomlist = (ListView) findViewById(R.id.building_to_room_list);
		roomlist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored in the field, not a local, because the result of the password screen
				// arrives later in a separate callback.
				RoomID = (String) roomdata.get(position).get("RoomID");
				
				Intent intent = new Intent(getApplicationContext(),
						PersonalPasswordActivity.class);
				startActivityForResult(intent, CHECK_PASSWORD);
				
			}
			
		});
	
		roomlist.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0,
					View arg1, int pos, long id) {
				// A local shadows the field here, so a long press does not change the room that a
				// pending password check will open.
				String RoomID = (String) roomdata.get(pos).get("RoomID");
				
				Intent intent = new Intent(getApplicationContext(),
						RoomDetailActivity.class);
				intent.putExtra("roomid", RoomID);
				startActivity(intent);			
				
				// Returning true consumes the long press, so the short-click handler does not also
				// fire.
				return true;
			}
		});

		// Must run after buildingid is set above, because it queries the building name with it.
		initLoginTitle();
	}



	private void initLoginTitle() {

		MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);
		TextView title_info = (TextView) findViewById(R.id.title);
		TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		rightBtn.setVisibility(View.INVISIBLE);
		rightBtn.setTitle("更新");
		rightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						CheckActivity.class);
				
				intent.putExtra("update", "GridRoom");
				
				startActivity(intent);
			}
		});

		DatabaseHelper db = new DatabaseHelper(this);
		// The building name becomes the subtitle under the fixed "门牌信息" title.
		String BuildingName=db.executeScalarString("select BuildingName from GridBuilding where BuildingID=" + buildingid);
		db.close();
		
		title_info.setText("门牌信息");
		title_info2.setVisibility(View.VISIBLE);
		title_info2.setText(BuildingName);
	}

	/**
	 * Builds one row per room of the building. Left joins keep rooms that have no person whose
	 * Relation is 户主 and rooms whose type codes match no SysCode entry, leaving those columns
	 * null, which getView checks. The subqueries add the occupant count and the latest InterView
	 * date.
	 */
	public void LoadData() {

		DatabaseHelper db = new DatabaseHelper(this);
		
		String sql = "select GridRoom.RoomID,GridRoom.RoomAddress,GridRoom.IsLease,GridPersonal.PersonalName,GridPersonal.Relation,(select count(1) from GridPersonal where RoomID=GridRoom.RoomID) as PersonalCount,(select max(InterViewDate) from InterView where RoomID=GridRoom.RoomID) as InterViewDate,TPeopleType.CodeName as PeopleType,TAccountType.CodeName as AccountType from GridRoom left join GridPersonal on GridPersonal.RoomID=GridRoom.RoomID and GridPersonal.Relation='户主' left join SysCode TAccountType on GridRoom.AccountTypeID=TAccountType.CodeNo and TAccountType.CodeFlag='GridPersonal_AccountTypeID' left join SysCode TPeopleType on GridRoom.PeopleTypeID=TPeopleType.CodeNo and TPeopleType.CodeFlag='GridRoom_PeoplePropertyID'  where GridRoom.BuildingID="
				+ buildingid;
	
		roomdata = db.executeScalarTable(sql);

		db.close();

		RoomListAdapter roomAdapter = new RoomListAdapter();

		roomlist.setAdapter(roomAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here also covers the first display, since onResume follows onCreate, and
		// refreshes the list after returning from the detail or personal screens.
		LoadData();
	}

	/**
	 * Reads the outer roomdata directly, so LoadData sets a fresh adapter each time it replaces
	 * the list.
	 */
	private class RoomListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return roomdata.size();
		}

		@Override
		public Object getItem(int position) {
			return roomdata.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 校验 RoomID 为数字
			Integer.parseInt(roomdata.get(position).get("RoomID").toString());
			// RoomAddress, PersonalCount and IsLease are converted without a null check, unlike
			// the optional columns handled below.
			String roomaddress = roomdata.get(position).get("RoomAddress").toString();
			String personalname = "";
			if (roomdata.get(position).get("PersonalName")!=null)
			{
				personalname=roomdata.get(position).get("PersonalName").toString();
				String personalrelation=roomdata.get(position).get("Relation").toString();
				// The relation is put in brackets before the name, giving 【户主】 followed by the
				// person's name.
				personalname="【" + personalrelation + "】" + personalname;
			}
			
			int PersonalCount=Integer.parseInt(roomdata.get(position).get("PersonalCount").toString());
			String peopletype="";
			String accounttype="";
			
			if (roomdata.get(position).get("PeopleType")!=null)
			{
				peopletype=roomdata.get(position).get("PeopleType").toString();
			}
			if (roomdata.get(position).get("AccountType")!=null)
			{
				accounttype=roomdata.get(position).get("AccountType").toString();
			}
			
			int IsLease = Integer.parseInt(roomdata.get(position).get("IsLease").toString());
			// A leased room gets " (租赁)" after the name here, and the name is also coloured red
			// further down.
			if (IsLease==1)
			{
				personalname=personalname+" (租赁)";
			}
			
			String strPersonalCount="";
			
			// The count shows only when positive; with 3 occupants and an interview date this
			// becomes 共3人( + the text Utilities.getTimeInfo returns + 走访).
			if (PersonalCount>0)
			{
				strPersonalCount="共"+PersonalCount+"人";
			}
			
			if (!TextUtils.isEmpty( accounttype))
			{
				// A people type and an account type combine as people type followed by the account
				// type in parentheses.
				peopletype=peopletype+"("+accounttype+")";
			}
			
			String InterViewDate="";
			if (roomdata.get(position).get("InterViewDate")!=null)
			{
				InterViewDate=roomdata.get(position).get("InterViewDate").toString();
			}
			
			if (!TextUtils.isEmpty( InterViewDate))
			{
				strPersonalCount=strPersonalCount+"(" +Utilities.getTimeInfo(InterViewDate)  +"走访)";
			}
			
			// A new row view is inflated on every call; convertView is not reused.
			View v = LayoutInflater.from(RoomMngActivity.this).inflate(
					R.layout.room_item, null);
			((TextView) v.findViewById(R.id.roomaddress)).setText(roomaddress);
			
			((TextView) v.findViewById(R.id.room_personalname)).setText(personalname);
			
			((TextView) v.findViewById(R.id.room_personalcount)).setText(strPersonalCount);
			((TextView) v.findViewById(R.id.room_personalinfo)).setText(peopletype);
			
			
			if (IsLease==1)
			{
				((TextView) v.findViewById(R.id.room_personalname)).setTextColor(Color.RED);
			}
			
			return v;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only positive result codes pass: Activity.RESULT_CANCELED is 0 and Activity.RESULT_OK is
		// -1, so the password screen must return a custom positive code for the personal screen to
		// open.
		if (requestCode==CHECK_PASSWORD && resultCode>0)
		{
			Intent intent = new Intent(getApplicationContext(),
					PersonalMngActivity.class);
			intent.putExtra("roomid", RoomID);
			startActivity(intent);
		}
		
		
	}  
	
	
}
