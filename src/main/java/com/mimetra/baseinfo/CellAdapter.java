/*
 * Renders one row per cell record for a ListView. Each record is a map holding the string values
 * CellID, CellName, LeaderName, LeaderTel and LeaderMobil. getRow builds such a map from separate
 * values. getView reads a record, fills in defaults for a missing contact name and mobile number,
 * and inflates a cell_item row showing the name, contact and phone.
 */
package com.mimetra.baseinfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimetra.wtgrid2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Held by reference, so the adapter shows whatever the caller's list contains when the view is
	 * redrawn.
	 */
	private List<Map<String, Object>> list_item;
	private ViewHolder holder=null;
	/**
	 * The list must be non-null, since getCount calls size() on it.
	 */
	public CellAdapter(Context context,List<Map<String, Object>> list)
	{
		this.context=context;
		inflater=LayoutInflater.from(this.context);
		list_item = list;
	}
	/**
	 * Produces a map with exactly the keys getView reads, so rows built here can be rendered
	 * without a missing-key failure.
	 */
	public static Map<String, Object> getRow(String CellID,String CellName,String LeaderName,String LeaderTel,String LeaderMobil) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("CellID", CellID);
		row.put("CellName", CellName);
		row.put("LeaderName", LeaderName);
		row.put("LeaderTel", LeaderTel);
		row.put("LeaderMobil", LeaderMobil);
		return row;
	}
	@Override
	public int getCount() {
		return list_item.size();
	}

	@Override
	public Object getItem(int position) {
		
		return list_item.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		list_item.get(position).get("CellID").toString();
		// Each of these values must be present and non-null, because toString is called on it.
		String CellName = list_item.get(position).get("CellName").toString();
		String LeaderName = list_item.get(position).get("LeaderName").toString();
		// The landline is trimmed so that a whitespace-only value counts as empty in the fallback
		// below.
		String LeaderTel = list_item.get(position).get("LeaderTel").toString().trim();
		String LeaderMobil = list_item.get(position).get("LeaderMobil").toString();		
		// fall back to the landline number when no mobile number is given
		if(TextUtils.isEmpty(LeaderMobil)){
			LeaderMobil = LeaderTel;
		}
		if(TextUtils.isEmpty(LeaderName)){
			// An empty contact name is replaced with a fixed placeholder text.
			LeaderName = "(\u65e0\u8054\u7cfb\u4eba)";
		}
		// A new row view is inflated on every call, so the holder is only a local bundle of this
		// row's views.
		convertView = inflater.inflate(R.layout.cell_item, null);
		holder=new ViewHolder();	
		holder.cell_name=(TextView)convertView.findViewById(R.id.cell_name);
		holder.leadername=(TextView)convertView.findViewById(R.id.leadername);
		holder.leadertel=(TextView)convertView.findViewById(R.id.leadertel);
		holder.cell_imagebutton=(ImageView)convertView.findViewById(R.id.cell_imagebutton);

		holder.cell_name.setText(CellName);
		holder.leadername.setText(LeaderName);
		// The phone line is made visible only when the mobile number, or the landline it fell back
		// to, is non-empty. Otherwise it keeps the layout's default visibility.
		if(!TextUtils.isEmpty(LeaderMobil)){
			holder.leadertel.setText("\u7535\u8bdd:"+LeaderMobil);
			holder.leadertel.setVisibility(View.VISIBLE);
		}	
		return convertView;
	}
	
	private class ViewHolder {		
		TextView cell_name;	
		TextView leadername;
		TextView leadertel;
		ImageView cell_imagebutton;
	}
}
