/*
 * Fetches the server's version record into public fields and, in checkToUpdate, reports whether it
 * is newer than the installed build. Those fields are meaningful only after checkToUpdate returns
 * true.
 */
package com.mimetra.common;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeCheck {
	public int newVerCode=0;
	public String newVerName="";
	public String upgradnote="";
	public UpgradeCheck() {
	}			
	 
	private boolean getServerVersion() {
		boolean b=false;
		try {
			   String newVerJSON = DbsWebserver.getUpdataVerJSON("UpgradVer.txt");
			   JSONArray jsonArray = new JSONArray(newVerJSON); 
			   JSONObject jsonObj;
			   // An empty array still returns true with newVerCode left at 0, which checkToUpdate
			   // rejects for any installed code of 0 or more.
			   if (jsonArray.length()>0){
					jsonObj = jsonArray.getJSONObject(0);   
					try {
						// verCode comes as a string; if it is not a number, the whole check fails.
						newVerCode = Integer.parseInt(jsonObj.getString("verCode"));
						newVerName = jsonObj.getString("verName");						
						upgradnote = jsonObj.getString("upgradnote");
					} catch (Exception e) {
						baseinfo.log("检查版本失败!"+e.getMessage());
						return b;
					}
			    }
			   b=true;
		} catch (Exception e) {
			baseinfo.log("检查版本失败!"+e.getMessage());
		}
		return b;
	}	
	
	
	public boolean checkToUpdate() {
		try {
			if (getServerVersion()){
				if (newVerCode > baseinfo.verCode) 
				return true;
			}
		} catch (Exception e) {
            // 抛出异常退出
        	baseinfo.log("升级失败,数据库是否关闭?"+e.getMessage(),"log");
        	return false;
        }
		return false;
	}
}
