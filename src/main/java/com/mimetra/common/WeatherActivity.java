/*
 * Shows a list of weather kinds read from the local BaseInfo table and records which one the user
 * tapped for today. onCreate sets up the title bar and then calls LoadData. LoadData splits the
 * stored comma-separated id,name string into list rows and puts today's choice in the title. A tap
 * goes to SetWeather, which saves "date,id,name" into BaseInfo.LastWeather, queues an upload
 * message and reloads. The 更新 button fetches the kinds from the server on a background thread and
 * only rewrites the stored string, so the list changes after the screen is opened again.
 */
package com.mimetra.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.service.UploadQueue;
import com.mimetra.wtgrid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherActivity extends Activity {
	private ListView mListView;
	/**
	 * Rows built by LoadData, each a map with "WeatherID" and "WeatherName"; SetWeather indexes it
	 * by the tapped position.
	 */
	private List<Map<String, Object>> weatherlist;
	
	private MMImageButton rightBtn;
	private MMImageButton leftBtn;
	private ImageView title_logo;
	private TextView title_info;
	private TextView title_info2;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the main looper; showToast relies on this to show toasts from the update thread.
	 */
	Handler handler = new Handler();
	/**
	 * Message handed from showToast to its posted runnable.
	 */
	public String tMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_weather);
		
		mListView = (ListView) findViewById(R.id.weather_listview);
		// The list position equals the index in weatherlist because the adapter is built directly
		// from that list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				SetWeather(arg2);
			}
        });
		
		initLoginTitle();
		LoadData();
	 }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
    public void showToast(String msg){
    	tMsg = msg;
    	// The runnable reads tMsg when it runs, not when posted, so it shows whatever the field
    	// holds at that moment.
    	handler.post(new Runnable(){  
            public void run() {
            	Toast.makeText(getApplicationContext(), tMsg, Toast.LENGTH_SHORT).show();  
            }  
        });  
    }

	/**
	 * Binds the title bar views; must run before LoadData, which writes to title_info2.
	 */
	private void initLoginTitle()
	 {
		rightBtn		= (MMImageButton)findViewById(R.id.title_btn4);
		leftBtn			= (MMImageButton)findViewById(R.id.title_btn1);
		title_logo		= (ImageView)findViewById(R.id.title_logo);
		title_info		= (TextView)findViewById(R.id.title);
		title_info2 	= (TextView)findViewById(R.id.chat_WarnNote);
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
		rightBtn.setTitle("返回");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WeatherActivity.this.finish();
			}
		});

        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setTitle("更新");

        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Network and database work runs off the main thread; results reach the user only
                // through showToast.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        DbsWebserver ws = new DbsWebserver();

                        String sql = "select CodeNo,CodeName from Sys_Code where CodeFlag='Weather_WeatherTypeID'";
                        List<String> WeatherInfo = ws.ExecuteDataArray(sql);

                        if(WeatherInfo!=null){
                            String WeatherName = "";
                            // Non-empty entries are joined with commas in list order, e.g.
                            // ["1","Sunny","","2","Rain"] gives "1,Sunny,2,Rain".
                            for(int i=0;i<WeatherInfo.size();i++){
                                if(!TextUtils.isEmpty(WeatherInfo.get(i))){
                                    if(!TextUtils.isEmpty(WeatherName))
                                        WeatherName += ",";
									WeatherName += WeatherInfo.get(i);
                                }
                            }

                            DatabaseHelper DbHelper = new DatabaseHelper(WeatherActivity.this);
                            // Single quotes are doubled so a name containing one stays inside the
                            // SQL string literal.
                            DbHelper.executeSQL("update BaseInfo set WeatherName='"+WeatherName.replace("'", "''")+"'");
                            DbHelper.close();
                            showToast("更新天气分类记录完毕,请重新打开气象功能!");
                        } else {
                            showToast("更新记录失败!");
                        }
                    }
                };
                thread.start();
            }
        });

        // title_info2 starts with the bare date; LoadData replaces it with the date and today's
        // choice.
        String CurDate = Utilities.getCurDate("yyyy-MM-dd");
		title_info.setText("气象登记");
		title_info2.setVisibility(View.VISIBLE);
		title_info2.setText(CurDate);
	}
	
	/**
	 * Reads both BaseInfo columns in one query, so index 0 is WeatherName and index 1 LastWeather;
	 * a null WeatherName leaves the list without an adapter.
	 */
	private void LoadData() {
		DatabaseHelper DbHelper = new DatabaseHelper(this);
		List<String> weatherinfo = DbHelper.executeScalarArray("select WeatherName,LastWeather from BaseInfo");
		DbHelper.close();
		
		String WeatherName  = weatherinfo.get(0);
		String LastWeather  = weatherinfo.get(1);
		
		if(WeatherName!=null){

			// WeatherName is a flat list of id,name pairs
			String[] WeatherNames = WeatherName.split(",");
			
			String CurDate = Utilities.getCurDate("yyyy-MM-dd");
			// With no stored choice, or one from another day, LastWeather becomes "CurDate, , ",
			// so the split gives the date and two blanks that trim to empty and the title reads
			// "CurDate:()".
			if(TextUtils.isEmpty(LastWeather)){
				LastWeather = CurDate+", , ";
			} else {
				// The first 10 characters are the "yyyy-MM-dd" date written by SetWeather.
				if(!LastWeather.subSequence(0, 10).equals(CurDate)){
					LastWeather = CurDate+", , ";
				}
			}
			
			// LastWeather is "date,id,name"
			String[] LastWeathers = LastWeather.split(",");
	
			String LastDay = LastWeathers[0];
			String lastWeatherID = LastWeathers[1].trim();
			String lastWeatherName = LastWeathers[2].trim();
			// Always true after the reset above; with a choice stored today the title shows e.g.
			// "CurDate:Sunny(1)".
			if(CurDate.equals(LastDay)){
				title_info2.setText(CurDate+":"+lastWeatherName+"("+lastWeatherID+")");
			} 
	
			weatherlist = new ArrayList<Map<String, Object>>();
			// Even indexes are ids and the following entry is the name. An id without a name after
			// it, such as the one entry of an empty list, gives no item.
			for(int i=0;i<WeatherNames.length-1;i++){
				if((i%2) == 0){
					Map<String, Object> map;
					map = new HashMap<String, Object>();
					map.put("WeatherID", WeatherNames[i]);
					map.put("WeatherName", WeatherNames[i+1]);
					weatherlist.add(map);
				}
			}

			// WeatherID fills common_item_name and WeatherName fills common_item_info in each row.
			SimpleAdapter adapter = new SimpleAdapter(this, weatherlist, R.layout.common_list_item,new String[] {"WeatherID","WeatherName"},new int[] {R.id.common_item_name,R.id.common_item_info });
			mListView.setAdapter(adapter);
		}
	}
	
	/**
	 * Takes the id and name of the tapped item from the list on screen, which stays as LoadData
	 * built it even after 更新 has stored new names.
	 */
	private void SetWeather(int position){
		DatabaseHelper DbHelper = new DatabaseHelper(this);
		String CurDate = Utilities.getCurDate("yyyy-MM-dd");

		String wid = (String) weatherlist.get(position).get("WeatherID");
		String wnm = (String) weatherlist.get(position).get("WeatherName");
		
		// Built in the "date,id,name" form LoadData splits, with the date first for LoadData's
		// 10-character date check.
		String LastWeatherName = CurDate+","+wid+","+wnm;
		DbHelper.executeSQL("update BaseInfo set LastWeather='"+LastWeatherName.replace("'", "''")+"'");
		DbHelper.close();
		
		String message = "date="+CurDate+",id="+wid+",name="+wnm;
    
    	// Passes UploadQueue the "Weather" type, 0 and a key=value message such as
    	// "date=CurDate,id=1,name=Sunny".
    	UploadQueue.UploadQueueApp.AddQueue("Weather", 0, message);

		// Rebuilds weatherlist and the adapter and puts the new choice into the title.
		LoadData();
	}
}
