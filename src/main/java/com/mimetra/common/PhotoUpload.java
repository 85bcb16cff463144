/*
 * Syncs user photos from the server into baseinfo.PhotoDirector plus "user/". getUserPhotoInfo
 * returns, for baseinfo.BaseDeptID, a comma list of user IDs, each followed by the server's file
 * length. A photo is downloaded from UserPhoto/<id>.jpg only when the local file's length differs,
 * and the method returns how many downloads succeeded.
 */
package com.mimetra.common;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class PhotoUpload {
	
	public static int startDownload(){
		String userinfo0;
		String url=baseinfo.webserver+"getUserPhotoInfo.ashx";
		
		DbsWebserver dw=new DbsWebserver();
		userinfo0=dw.getUserPhotoInfo(String.valueOf(baseinfo.BaseDeptID));
		int download=0;
		if(!TextUtils.isEmpty(userinfo0)){
			String FileName;
			String fromFile;
			String PicDirect=baseinfo.PhotoDirector+"user/";		
			File dir=new File(PicDirect);
			if(!dir.exists()) dir.mkdir();
			String[] photoinfo=userinfo0.split(",");
			int UserCount=photoinfo.length;
			// Walks the list in pairs, e.g. "7,1024,9,2048" gives users 7 and 9; a trailing ID
			// without a length is skipped by the check below.
			for(int i=0;i<UserCount;i+=2){
				String UserID=photoinfo[i];
				if(TextUtils.isEmpty(UserID)) continue;	
	            int filelen,filelen0=0;
	            if(i<UserCount-1){
		            filelen=Integer.parseInt(photoinfo[i+1]);
		            FileName=PicDirect+UserID+".jpg";
			        File f=new File(FileName);
			        // IDs whose canonical path resolves outside the user folder, such as ones
			        // containing "../", are skipped.
			        if(!isInsideDir(dir,f)) continue;
			        if(f.exists()){
			        	// A missing file counts as length 0, so it is downloaded unless the server
			        	// also reports 0.
			        	filelen0=(int)f.length();
			        }
		            if(filelen!=filelen0){
		            	fromFile="UserPhoto/"+UserID+".jpg";
		            	try {
							dw.DownloadFile(fromFile,FileName);
							download++;
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }            
	            }
			}
		}
		return download;
	}	

	/**
	 * The trailing separator stops a sibling folder such as "user2" from passing the prefix test;
	 * an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir,File f){
		try{
			String base=dir.getCanonicalPath()+File.separator;
			return f.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
}
