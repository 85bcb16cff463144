/*
 * Lists the rooms of one building, given by the "buildingid" extra, so the caller can pick one. A
 * tap returns the room's id and address to the caller with result code 20 and closes the list. A
 * long press opens RoomDetailActivity instead. getroomlist() reruns its query on every onResume,
 * so the list is rebuilt after returning from the detail or update screens. RoomListAdapter draws
 * each row from the current query's maps, and the title bar shows the building name and an update
 * button.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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

public class RoomListActivity extends Activity {
	
	private ListView roomlist;
	/**
	 * Rows of the latest query, keyed by column alias. The click handlers and the adapter index it
	 * by list position, and onResume sets it through getroomlist() before any row is drawn.
	 */
	private List<Map<String, Object>> roomdata;
	private String buildingid;
	private String RoomID = "";//门牌ID
	private int CHECK_PASSWORD =100 ;//验证密码
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.room);	
		Intent intent = getIntent();//获取上一个activity传进来的数据
		// Same normalisation as for room ids: leading zeros and spaces are dropped, and a
		// non-numeric value throws before the query is built.
		buildingid =  String.valueOf(Long.parseLong(intent.getExtras().getString("buildingid").trim()));
		roomlist=(ListView) findViewById(R.id.building_to_room_list);
		roomlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This local RoomID shadows the field of the same name.
				String RoomID=(String) roomdata.get(position).get("RoomID");
				String RoomAddress=(String) roomdata.get(position).get("RoomAddress");
				Intent intent = new Intent();  
                intent.putExtra("roomid", RoomID);    
                intent.putExtra("roomaddress", RoomAddress);
                // The caller receives result code 20 with the extras "roomid" and "roomaddress".
                RoomListActivity.this.setResult(20, intent); 
				RoomListActivity.this.finish();	
			}			
		});
		roomlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override	
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long id) {
				String RoomID=(String) roomdata.get(pos).get("RoomID");
				Intent intent = new Intent(getApplicationContext(),RoomDetailActivity.class);
				intent.putExtra("roomid", RoomID);
				startActivity(intent);
				// Returning true consumes the long press, so the ordinary click that returns a
				// selection does not also fire.
				return true;
			}	
		});
		initLoginTitle();
	}
	
	private void initLoginTitle()
	{
		MMImageButton leftBtn = (MMImageButton)findViewById(R.id.title_btn4);
		MMImageButton rightBtn = (MMImageButton)findViewById(R.id.title_btn1);
		TextView title_info = (TextView)findViewById(R.id.title);
		TextView title_info2 = (TextView)findViewById(R.id.chat_WarnNote);
		
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
		
		rightBtn.setVisibility(View.VISIBLE );
		rightBtn.setTitle("更新");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Opens CheckActivity with update set to GridRoom. When the user comes back,
				// onResume reloads the list.
				Intent intent = new Intent(getApplicationContext(),CheckActivity.class);
				intent.putExtra("update", "GridRoom");
				startActivity(intent);
			}
		});
		
		DatabaseHelper db=new DatabaseHelper(RoomListActivity.this);
		String BuildingName=db.executeScalarString("select BuildingName from GridBuilding where BuildingID="+buildingid);
		db.close();
		title_info.setText("门牌信息");
		title_info2.setVisibility(View.VISIBLE);
		title_info2.setText(BuildingName);
	}
	
	/**
	 * 获取楼栋下门牌列表
	 */
	public void getroomlist(){				
		DatabaseHelper db=new DatabaseHelper(this);
		// The left joins keep rooms that have no householder or no matching code. Those columns
		// come back null, and getView checks for that. The subqueries add the resident count and
		// the latest InterViewDate per room.
		String sql="select GridRoom.RoomID,GridRoom.RoomAddress,GridRoom.IsLease,GridPersonal.PersonalName,GridPersonal.Relation,(select count(1) from GridPersonal where RoomID=GridRoom.RoomID) as PersonalCount,(select max(InterViewDate) from InterView where RoomID=GridRoom.RoomID) as InterViewDate,TPeopleType.CodeName as PeopleType,TAccountType.CodeName as AccountType from GridRoom left join GridPersonal on GridPersonal.RoomID=GridRoom.RoomID and GridPersonal.Relation='户主' left join SysCode TAccountType on GridRoom.AccountTypeID=TAccountType.CodeNo and TAccountType.CodeFlag='GridPersonal_AccountTypeID' left join SysCode TPeopleType on GridRoom.PeopleTypeID=TPeopleType.CodeNo and TPeopleType.CodeFlag='GridRoom_PeoplePropertyID'  where GridRoom.BuildingID="+buildingid;
		roomdata=db.executeScalarTable(sql);
		db.close();
		RoomListAdapter roomAdapter=new RoomListAdapter();
		roomlist.setAdapter(roomAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate means changes made in screens opened from this list
		// show up on return.
		getroomlist();
	}
	
	private class RoomListAdapter extends BaseAdapter{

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
			// Row ids are the list positions, matching how the click handlers index roomdata.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String RoomAddress=roomdata.get(position).get("RoomAddress").toString();
			String PersonalName="";
			// With a householder the name gets its relation in front, such as "【户主】" followed by
			// the name. Without one it stays empty.
			if(roomdata.get(position).get("PersonalName")!=null){
				PersonalName=roomdata.get(position).get("PersonalName").toString();
				String Relation=roomdata.get(position).get("Relation").toString();
				PersonalName="【"+Relation+"】"+PersonalName;
			}
			int PersonalCount=Integer.parseInt(roomdata.get(position).get("PersonalCount").toString());
			String PeopleType="";
			String AccountType="";
			if(roomdata.get(position).get("PeopleType")!=null){
				 PeopleType=roomdata.get(position).get("PeopleType").toString();
			}
			if(roomdata.get(position).get("AccountType")!=null){
				 AccountType=roomdata.get(position).get("AccountType").toString();
			}			
			
			int IsLease=Integer.parseInt(roomdata.get(position).get("IsLease").toString());
			if(IsLease==1){
				// Leased rooms get the " (租赁)" suffix here and red name text below.
				PersonalName=PersonalName+" (租赁)";
			}
			String strPersonalCount="";
			// The count only shows when residents exist. For example, 3 residents and a visit date
			// give "共3人(…走访)", while 0 residents with a visit give only the bracketed part from
			// Utilities.getTimeInfo.
			if(PersonalCount>0){
				strPersonalCount="共"+PersonalCount+"人";
			}
			
			if(!TextUtils.isEmpty(AccountType)){
				// A people type "X" with account type "Y" shows as "X(Y)". Without an account type
				// only "X" is shown.
				PeopleType=PeopleType+"("+AccountType+")";
			}
			
			String InterViewDate="";
			if(roomdata.get(position).get("InterViewDate")!=null){
				InterViewDate=roomdata.get(position).get("InterViewDate").toString();
			}
			
			if(!TextUtils.isEmpty(InterViewDate)){
				strPersonalCount=strPersonalCount+"("+Utilities.getTimeInfo(InterViewDate)+"走访)";
			}
			
			// A new row view is inflated on every call, and convertView is not reused.
			View view=LayoutInflater.from(RoomListActivity.this).inflate(R.layout.room_item, null);
			((TextView) view.findViewById(R.id.roomaddress)).setText(RoomAddress);
			((TextView) view.findViewById(R.id.room_personalname)).setText(PersonalName);
			((TextView) view.findViewById(R.id.room_personalcount)).setText(strPersonalCount);
			((TextView) view.findViewById(R.id.room_personalinfo)).setText(PeopleType);
			
			if(IsLease==1){
				((TextView) view.findViewById(R.id.room_personalname)).setTextColor(Color.RED);
			}
			return view;
		}
		 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a positive result code opens PersonalListActivity, passing the RoomID field as the
		// room id.
		if(requestCode == CHECK_PASSWORD && resultCode > 0)
		{
			//验证通过
			Intent intent = new Intent(getApplicationContext(),PersonalListActivity.class);
			intent.putExtra("roomid", RoomID);
			startActivity(intent);
		}
	}
	
}
