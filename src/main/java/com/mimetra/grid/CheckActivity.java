/*
 * Runs the local-database setup screen. It shows one list row per table, with a check mark when
 * that table's BaseInfo flag says it has been downloaded, plus a status line and two progress
 * bars. Downloads run on plain background threads through DownloadTable, which sets the table's
 * BaseInfo flag to 1 on success. Status text, progress and list reloads go back to the UI thread
 * through the shared Handler. At start, an "update" extra lists table names separated by
 * semicolons and only those are downloaded; without it, DownloadAll fetches each table whose flag
 * is -1. checkdata then reads the flags in a fixed order and sets IsInit=1 once none of the
 * required ones is -1.
 */
package com.mimetra.grid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;
import com.mimetra.data.departmentapp;
import com.mimetra.data.gridapp;
import com.mimetra.data.gridbuildingapp;
import com.mimetra.data.gridcellapp;
import com.mimetra.data.gridpersonalapp;
import com.mimetra.data.gridroomapp;
import com.mimetra.data.syscodeapp;
import com.mimetra.data.usersapp;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckActivity extends Activity {
	/**
	 * Result codes for StartEnd, which hands its mode to setResult and then closes the screen.
	 */
	public static int START_END = 10;
	public static int START_OK = 20;
	/**
	 * Request code for the LoginActivity launch; onActivityResult matches on it before resetting
	 * the flags.
	 */
	private final int USER_LOGIN = 101;

	private MMImageButton leftBtn;
	private MMImageButton rightBtn;

	private ImageView title_logo;
	private TextView title_info;
	private TextView title_info2;
	private TextView downloadstatus;
	private ListView listview;
	/**
	 * Rows behind the list. Index 0 is the header row built in LoadData, so both click handlers
	 * ignore position 0.
	 */
	private List<HashMap<String, Object>> datalist;
	private ProgressBar init_bar;
	private ProgressBar second_init_bar;
	/**
	 * Set by a long-press and read later by the worker thread started from the dialog, so it must
	 * be assigned before that thread starts.
	 */
	private String tablename = "";
	/**
	 * While true, DownloadTable shows the overall init_bar. A manual single-table refresh sets it
	 * to false, so that bar is no longer shown for later downloads on this screen.
	 */
	private boolean isDownload = true;
	/**
	 * Semicolon-separated table names from the intent extra. Empty means onCreate calls
	 * DownloadAll instead.
	 */
	private String update = "";

	/**
	 * Created with the activity on the main thread, so every runnable posted here touches views on
	 * the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Last status message. The posted runnable reads it when it runs, so several quick showToast
	 * calls may only display the newest text.
	 */
	public String tMsg = "";
	
	/**
	 * 1 while a DownloadAll worker is running. Another DownloadAll started meanwhile finds 1 and
	 * does nothing.
	 */
	private int isdown=0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏系统默认标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_dbsinit);

		listview = (ListView) findViewById(R.id.init_listview);
		downloadstatus = (TextView) findViewById(R.id.init_isdownload);
		init_bar = (ProgressBar) findViewById(R.id.init_bar);
		second_init_bar = (ProgressBar) findViewById(R.id.second_init_bar);
		// Without extras, update stays "" and the full DownloadAll path is taken.
		if (getIntent().getExtras() != null) {
			update = getIntent().getExtras().getString("update");
		}
		// Builds datalist and the adapter before the listeners below index into datalist.
		LoadData();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				if (position != 0) {
					// Copies the tapped row's display name into the init_tablename view.
					TextView tran = (TextView) findViewById(R.id.init_tablename);
					tran.setText(datalist.get(position).get("itemname").toString());
				}
			}

		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				if (pos != 0) {
					// Kept in a field because the dialog callback's thread reads it after this
					// method has returned.
					tablename = datalist.get(pos).get("tablename").toString();
					new AlertDialog.Builder(CheckActivity.this)
							.setTitle("数据更新")
							.setMessage(
									"是否更新【"
											+ datalist.get(pos).get("itemname")
													.toString() + "】数据?")
							.setPositiveButton("更新",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cleared before the thread starts so DownloadTable
											// sees it and skips showing init_bar for this
											// single-table refresh.
											isDownload = false;

											// Download and database work stay off the UI thread.
											// DownloadTable posts its own view updates through the
											// handler.
											Thread thread = new Thread() {
												public void run() {
													DownloadTable(tablename);
												}
											};
											thread.start();

										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).show();

				}
				return false;
			}
		});
		// Sets the status text from the current flags, and may mark IsInit=1 if everything is
		// already present.
		checkdata();
		initLoginTitle();

		if (TextUtils.isEmpty(update)) {
			DownloadAll();
		} else {
			// Shown up front because the listed tables download one after another on a single
			// thread.
			second_init_bar.setVisibility(View.VISIBLE);
			Thread thread = new Thread() {
				public void run() {
					// Names are downloaded in order. For example, "Users;;GridRoom" gives "Users",
					// "" and "GridRoom"; the empty middle piece only shows the failure message.
					// Trailing empty pieces are dropped by split.
					String[] str=update.split(";");
					if(str.length>0){
						for(int i=0;i<str.length;i++){
							DownloadTable(str[i]);
						}
					}else{
						DownloadTable(update);
					}
				}
			};
			thread.start();
		}

	}
	
	//初始化标题栏
	private void initLoginTitle() {
		rightBtn = (MMImageButton) findViewById(R.id.title_btn4);
		leftBtn = (MMImageButton) findViewById(R.id.title_btn1);

		title_logo = (ImageView) findViewById(R.id.title_logo);
		title_info = (TextView) findViewById(R.id.title);

		title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
		// The right button always closes the screen without a result.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		rightBtn.setTitle("返回");

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The left button is hidden unless baseinfo.IsInit is set. Its listener still handles both
		// cases: login when IsInit, otherwise a DownloadAll.
		leftBtn.setVisibility(View.INVISIBLE);
		if (baseinfo.IsInit){
			leftBtn.setVisibility(View.VISIBLE);			
			leftBtn.setTitle("注册");
		}

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (baseinfo.IsInit){
					Intent iLogin = new Intent(CheckActivity.this, LoginActivity.class);			
					startActivityForResult(iLogin, USER_LOGIN);
				}else{
					DownloadAll();					
				}
			}
		});

		title_info.setText("数据库管理");
		// The secondary title line is hidden, so the text set after it is not visible.
		title_info2.setVisibility(View.GONE);
		title_info2.setText("插入人口测试");
	}

	//登录回来时调用
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == USER_LOGIN) {
			//登录成功后，所有数据全部更新
			if (resultCode > 0) {
				DatabaseHelper db = new DatabaseHelper(this);		
				String sql = "update BaseInfo set IsDepartment=-1,IsGrid=-1,IsSysCode=-1,IsCell=-1,IsBuilding=-1,IsRoom=-1,IsPersonal=-1,IsComplaints=-1,IsUsers=-1";
				db.executeSQL(sql);				
				db.close();
				DownloadAll();
			}
		}
	}

	/**
	 * Callable from worker threads. It stores the text and applies it to downloadstatus on the UI
	 * thread.
	 */
	public void showToast(String msg) {
		tMsg = msg;
		handler.post(new Runnable() {
			public void run() {
				downloadstatus.setText(tMsg);
			}
		});
	}

	/**
	 * Rebuilds the list and its adapter on the UI thread after a worker changes the BaseInfo
	 * flags.
	 */
	public void tLoadData() {
		handler.post(new Runnable() {
			public void run() {
				LoadData();
			}
		});
	}

	/**
	 * Runs on its own thread. It reads the flags once, then downloads the missing tables one by
	 * one through DownloadTable, which updates each flag as it succeeds.
	 */
	private void DownloadAll() {
		Thread thread = new Thread() {
			public void run() {
				if(isdown!=1){
					isdown=1;
				int IsDepartment = -1;
				int IsUsers = -1;
				int IsGrid = -1;
				int IsCell = -1;
				int IsBuilding = -1;
				int IsRoom = -1;
				int IsPersonal = -1;
				int IsComplaints = -1;
				int IsSysCode = -1;
				DatabaseHelper db = new DatabaseHelper(CheckActivity.this);
				// Ten columns come back. Index 8 is IsComplaintFiles and is not used here, so
				// IsSysCode is read at index 9.
				List<String> flags = db.executeScalarArray("Select IsDepartment,IsUsers,IsGrid,IsCell,IsBuilding,IsRoom,IsPersonal,IsComplaints,IsComplaintFiles,IsSysCode from BaseInfo");;
				db.close();				
				IsDepartment = Integer.parseInt(flags.get(0));
				IsUsers = Integer.parseInt(flags.get(1));
				IsGrid = Integer.parseInt(flags.get(2));
				IsCell = Integer.parseInt(flags.get(3));
				IsBuilding = Integer.parseInt(flags.get(4));
				IsRoom = Integer.parseInt(flags.get(5));
				IsPersonal = Integer.parseInt(flags.get(6));
				IsComplaints = Integer.parseInt(flags.get(7));
				IsSysCode = Integer.parseInt(flags.get(9));

				// Download order is Department, Users, ComplaintsGrid, SysCode, then the four grid
				// detail tables only for PrivID 20 or 18, and Complaints last.
				if (IsDepartment == -1) {
					DownloadTable("Department");
				}
				if (IsUsers == -1) {
					DownloadTable("Users");
				}
				if (IsGrid == -1) {
					DownloadTable("ComplaintsGrid");
				}
				if (IsSysCode == -1) {
					DownloadTable("SysCode");
				}
				if (baseinfo.PrivID == 20 || baseinfo.PrivID == 18) {
					if (IsCell == -1) {
						DownloadTable("GridCell");
					}
					if (IsBuilding == -1) {
						DownloadTable("GridBuilding");
					}
					if (IsRoom == -1) {
						DownloadTable("GridRoom");
					}
					if (IsPersonal == -1) {
						DownloadTable("GridPersonal");
					}
				}
				if (IsComplaints == -1) {
					DownloadTable("Complaints");
				}
				// checkdata writes to views, so it is posted back to the UI thread once the
				// downloads finish.
				handler.post(new Runnable() {
					public void run() {
						checkdata();
					}
				});
				// Cleared at the end so the next DownloadAll call can run.
				isdown=0;
				}
			}
		};
		thread.start();
	}

	/**
	 * Dispatches on the table name. Each download branch writes the table's BaseInfo flag as 1 on
	 * success and advances init_bar by 10. The shared db is closed at the end and the list
	 * reloaded. Names with no branch only trigger that reload.
	 */
	private void DownloadTable(String ItemName) {
		String m1 = "开始下载" + ItemName + ",请稍候";
		String m2 = "下载" + ItemName + "失败";
		String m3 = "下载" + ItemName + "成功";
		// The start message is shown even for an empty name, and the failure text replaces it
		// right away.
		showToast(m1);
		if (TextUtils.isEmpty(ItemName)) {
			showToast(m2);
		} else {
			if (isDownload) {
				handler.post(new Runnable() {
					public void run() {
						init_bar.setVisibility(View.VISIBLE);
					}
				});
			}
			int ret = -1;
			// One helper serves whichever branch runs and is closed once after the chain.
			DatabaseHelper db = new DatabaseHelper(this);
			if (ItemName.equals("Department")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				// A result of 0 or below counts as failure and leaves the flag at -1, so a later
				// DownloadAll retries this table.
				ret = departmentapp.Download(db, second_init_bar);
				if (ret <= 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db
							.executeSQL("update BaseInfo set " + "IsDepartment"
									+ "=1");
				}
			} else if (ItemName.equals("Users")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				ret = usersapp.Download(db, second_init_bar);
				if (ret <= 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsUsers" + "=1");
				}
			} else if (ItemName.equals("SysCode")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				ret = syscodeapp.Download(db, second_init_bar);
				// Only a result of exactly 0 counts as failure here, so a negative result still
				// marks IsSysCode as 1.
				if (ret == 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsSysCode" + "=1");
				}
			} else if (ItemName.equals("ComplaintsGrid")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				// The grid download is filtered by the current department, baseinfo.DeptID.
				ret = gridapp.Download(db, baseinfo.DeptID, second_init_bar);
				if (ret <= 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsGrid" + "=1");
				}
			} else if (ItemName.equals("GridCell")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				ret = gridcellapp.Download(db, second_init_bar);
				if (ret <= 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsCell" + "=1");
				}
			} else if (ItemName.equals("GridBuilding")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				ret = gridbuildingapp.Download(db, second_init_bar);
				if (ret <= 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsBuilding"
							+ "=1");
				}
			} else if (ItemName.equals("GridRoom")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				ret = gridroomapp.Download(db, second_init_bar);
				if (ret <= 0) {
					showToast(m2);
				} else {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsRoom" + "=1");
				}
			} else if (ItemName.equals("GridPersonal")) {
				handler.post(new Runnable() {
					public void run() {
						second_init_bar.setVisibility(View.VISIBLE);
					}
				});
				// Local rows are removed first, so after the download the table holds only what
				// this download wrote.
				db.executeSQL("delete from GridPersonal");
				// This local variable shadows the isdown field; it only tracks this branch's
				// success.
				boolean isdown = true;
				ret = gridpersonalapp.Download(db, second_init_bar);
				// Only a negative result is failure, so a download returning 0 rows still sets
				// IsPersonal to 1.
				if (ret < 0) {
					showToast(m2);
					isdown = false;
				} else {
					showToast(m3);
				}

				if (isdown) {
					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
					db.executeSQL("update BaseInfo set " + "IsPersonal"
							+ "=1");
				} else {
					showToast(m2);
				}
			} else if (ItemName.equals("Complaints")) {
				// 取服务器上本设备事件的最大RecID，插入编号定义记录
				String eventid = "";
				// Asks the server, not the local database, for the highest RecID recorded for this
				// device, with the device id escaped as a SQL literal.
				String sql21 = "select max(RecID) from Complaints where DvcID="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(baseinfo.DvcID));
				DbsWebserver download = new DbsWebserver();
				eventid = download.ExecuteScalarString(sql21);
				if (download.iserror)
					showToast(m2);
				else {
					// For example, a server reply of "57" gives RecID 57 in the marker row. An
					// empty reply keeps 1. Integer.parseInt throws on any reply that is not a
					// plain integer.
					int eventrecid = 1;
					if (!TextUtils.isEmpty(eventid))
						eventrecid = Integer.parseInt(eventid);
					// The marker row uses ComplaintsID 0 with today's date and the current user
					// name, and sets every status and upload flag to 0.
					String sql = "insert into Complaints(ComplaintsID, DvcID, RecID, EventTypeID, AcceptDate, RequUser, RequSubject, RequContent, GpsCenter, RequestTypeID, RoomID, PersonalID, IsNew,IsUpload,IsReply,IsComplete,PhotoUpload, PhotoSize, PhotoFile) values(0,"
							+ DatabaseUtils.sqlEscapeString(String.valueOf(baseinfo.DvcID))
							+ ","
							+ eventrecid
							+ ",0,'"
							+ Utilities.getCurDate()
							+ "',"
							+ DatabaseUtils.sqlEscapeString(String.valueOf(baseinfo.UserName))
							+ ",'','编号定义','',0,0,0,0,0,0,0,0,0,'')";

					db.executeSQL(sql);
					// A second statement fills the remaining text columns of marker row 0 with
					// empty strings and RequAge with 0.
					sql = "update Complaints set Status='',DataSource='',StepName='',ComplaintsNo='',RequTogetherID='',RequTogether='',HostDept='',RequSex='',RequAge=0,RequID='',RequAddress='',RequMobil='',ReplyContent='' where ComplaintsID=0";
					db.executeSQL(sql);
					db.executeSQL("update BaseInfo set IsComplaints=1");

					showToast(m3);
					handler.post(new Runnable() {
						public void run() {
							init_bar.setProgress(init_bar.getProgress() + 10);
							second_init_bar.setVisibility(View.INVISIBLE);
						}
					});
				}
			} else if (ItemName.equals("addpersonal")) {
				// The new PersonalID is the local maximum plus 1, raised to 1000002 whenever it
				// falls below baseinfo.MINNEWRECORD. RecID is that device's local maximum plus 1
				// and also appears in the generated name and number.
				int personalid=db.executeScalarInt("select max(PersonalID) from GridPersonal")+1;
				if(personalid<baseinfo.MINNEWRECORD)
					personalid=1000002;
				int personalrecid=db.executeScalarInt("select max(RecID) from GridPersonal where DvcID="+DatabaseUtils.sqlEscapeString(String.valueOf(baseinfo.DvcID)))+1;
				String sql = "insert into GridPersonal(PersonalID,DvcID,RecID,RoomID,PersonalMngTypeID,PersonalName,Sex,Notional,PersonalNumber,Birthday) values("
						+ personalid
						+ ","
						+ DatabaseUtils.sqlEscapeString(String.valueOf(baseinfo.DvcID))
						+ ","
						+ personalrecid
						+ ",1,10,'张三"
						+ personalrecid
						+ "',1,'汉','410124---"
						+ personalrecid
						+ "','1964-01-10')";
				db.executeSQL(sql);
			} else if (ItemName.equals("downpersonalphoto")) {
				// Works on the fixed PersonalID 1. The local path is the room's picture folder
				// from baseinfo.RoomPic plus "PersonalID1.jpg".
				String roomid=db.executeScalarString("Select RoomID from GridPersonal where PersonalID=1");
				String PicPath =baseinfo.RoomPic(roomid)+ "PersonalID"	+ 1 + ".jpg";
				DbsWebserver ws = new DbsWebserver();
				ws.downloadPersonalPhoto(1, PicPath);
			} else if (ItemName.equals("uploadpersonalphoto")) {
				// Only adds an entry to the upload queue; it returns without waiting for the
				// upload.
				UploadQueue.UploadQueueApp.AddQueue("PersonalPhoto", 0, "PersonalID=1,PhotoFile=/sdcard/kbstar/grid/personalfile/personal.png");
			}
			// Runs after every non-empty name, including ones that match no branch, so the check
			// marks reflect the new flags.
			db.close();
			tLoadData();
		}
	}

	// 加载各表的下载状态
	private void LoadData() {
		// Rebuilt from scratch on each call. The header row comes first, then nine tables in
		// display order, which differs from the download order in DownloadAll.
		datalist = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> title = new HashMap<String, Object>();
		title.put("tablename", "");
		title.put("itemname", "项目名称");
		title.put("itemrec", "记录");
		datalist.add(title);
		addtable(datalist, "Department", "单位记录", "IsDepartment");
		addtable(datalist, "Users", "用户", "IsUsers");
		addtable(datalist, "SysCode", "代码", "IsSysCode");
		addtable(datalist, "ComplaintsGrid", "网格", "IsGrid");
		addtable(datalist, "GridCell", "小区", "IsCell");
		addtable(datalist, "GridBuilding", "建筑", "IsBuilding");
		addtable(datalist, "GridRoom", "房屋", "IsRoom");
		addtable(datalist, "GridPersonal", "人口", "IsPersonal");
		addtable(datalist, "Complaints", "事件", "IsComplaints");

		// Only itemname and itemrec are bound. itemrec holds a drawable id, an empty string, or
		// nothing at all (see addtable).
		SimpleAdapter adapter = new SimpleAdapter(this, datalist,
				R.layout.sys_dbsinit_item, new String[] { "itemname",
						"itemrec" }, new int[] { R.id.init_itemname,
						R.id.init_itemrec });
		listview.setAdapter(adapter);

	}

	/**
	 * Opens its own helper per row. The record count is queried only when the flag is 1, so a
	 * downloaded but empty table still gets rec 0 and a check mark. A flag of -1 gives an empty
	 * itemrec; any other flag value leaves itemrec unset.
	 */
	private void addtable(List<HashMap<String, Object>> data, String tablename,
			String tablenote, String flag) {
		int rec = -1;
		DatabaseHelper db = new DatabaseHelper(this);
		// The flag column name is concatenated into the SQL, so callers pass literal BaseInfo
		// column names.
		int isflag = db.executeScalarInt("select " + flag
				+ " from BaseInfo");
		if (isflag == 1) {
			rec = db.executeScalarInt("select count(1) from " + tablename);
		}
		db.close();
		HashMap<String, Object> data1 = new HashMap<String, Object>();
		data1.put("tablename", tablename);
		data1.put("itemname", tablenote);
		if (rec >= 0) {
			data1.put("itemrec", R.drawable.btn_check_on_normal);
		} else if (rec < 0) {
			if (isflag == -1) {
				data1.put("itemrec", "");
			}
		}
		data.add(data1);
	}

	// 检查前置工作是否完成
	private boolean checkdata() {
		// 检查登录
		int IsLogin = -1;
		int IsInit = -1;
		int IsDepartment = -1;
		int IsUsers = -1;
		int IsGrid = -1;
		int IsCell = -1;
		int IsBuilding = -1;
		int IsRoom = -1;
		int IsPersonal = -1;
		int IsComplaints = -1;
		int IsSysCode = -1;
		DatabaseHelper db = new DatabaseHelper(this);
		// Twelve columns are read. Index 10, IsComplaintFiles, is skipped, so IsSysCode sits at
		// index 11.
		List<String> flags = db.executeScalarArray("Select "
				+ "IsLogin,IsInit,IsDepartment,IsUsers,IsGrid,IsCell,IsBuilding,IsRoom,IsPersonal,IsComplaints,"
				+ "IsComplaintFiles,IsSysCode" + " from BaseInfo");
		db.close();
		IsLogin = Integer.parseInt(flags.get(0));
		IsInit = Integer.parseInt(flags.get(1));
		IsDepartment = Integer.parseInt(flags.get(2));
		IsUsers = Integer.parseInt(flags.get(3));
		IsGrid = Integer.parseInt(flags.get(4));
		IsCell = Integer.parseInt(flags.get(5));
		IsBuilding = Integer.parseInt(flags.get(6));
		IsRoom = Integer.parseInt(flags.get(7));
		IsPersonal = Integer.parseInt(flags.get(8));
		IsComplaints = Integer.parseInt(flags.get(9));
		IsSysCode = Integer.parseInt(flags.get(11));

		boolean ret = false;
		// Only the first missing step is reported, in this order: login, department, users, codes,
		// grid.
		if (IsLogin == -1) {
			downloadstatus.setText("未注册用户!");
		} else if (IsDepartment == -1) {
			downloadstatus.setText("未更新部门!");
		} else if (IsUsers == -1) {
			downloadstatus.setText("未更新用户!");
		} else if (IsSysCode == -1) {
			downloadstatus.setText("未更新代码!");
		} else if (IsGrid == -1) {
			downloadstatus.setText("未更新网格!");
		} else {
			// For PrivID 20 or 18, the four grid detail tables must also be present. Each missing
			// one returns false at once, before Complaints is checked.
			if (baseinfo.PrivID == 20 || baseinfo.PrivID == 18) {
				if (IsCell == -1) {
					downloadstatus.setText("未更新小区!");
					return false;
				} else if (IsBuilding == -1) {
					downloadstatus.setText("未更新建筑!");
					return false;
				} else if (IsRoom == -1) {
					downloadstatus.setText("未更新房屋!");
					return false;
				} else if (IsPersonal == -1) {
					downloadstatus.setText("未更新人口!");
					return false;
				}
			}
			if (IsComplaints == -1) {
				downloadstatus.setText("未更新事件!");
			} else {
				// Reached only when every checked flag is set. It records IsInit=1, which makes
				// initLoginTitle show the register button on later visits.
				DatabaseHelper db1 = new DatabaseHelper(this);		
				String sql = "update BaseInfo set IsInit=1";
				db1.executeSQL(sql);
				db1.close();
				showToast("初始化完成!");
				handler.post(new Runnable() {
					public void run() {
						init_bar.setVisibility(View.INVISIBLE);
					}
				});
				ret = true;
			}
		}
		return ret;
	}

	// 退出此界面
	private void StartEnd(int mode) {
		// Passes an empty intent with the given result code, then closes the activity.
		Intent intent = new Intent();
		setResult(mode, intent);
		this.finish();
	}

}
