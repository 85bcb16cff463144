/*
 * Plays notification sounds stored under baseinfo.PhotoDirector + 'play/' and fetches missing ones
 * through DbsWebserver. If the file is absent, PlaySound queues a 'DownloadSound' job and plays
 * nothing; otherwise it plays the cached file. DownloadOne fetches a single file on the caller's
 * thread, while DownloadFile does it on a background thread.
 */
package com.mimetra.service;

import android.media.MediaPlayer;

import com.mimetra.common.DbsWebserver;
import com.mimetra.common.baseinfo;

import java.io.File;
import java.io.IOException;

public class PlayService {
	private static String playfile = "";
	private static String toFile = "";
	
	//播放声音
	public static void PlaySound(String playfile){
		String dirPlayPath=baseinfo.PhotoDirector+"play/";
		File dirPlayPath0 = new File(dirPlayPath);
		// mkdir creates only the last level, so PhotoDirector itself must already exist.
		if (!dirPlayPath0.exists()){
			dirPlayPath0.mkdir();
		} 
		
		String fileFilePath=dirPlayPath+playfile;
		File file=new File(fileFilePath);
		if (!file.exists()){
			//下载播放
			UploadQueue.UploadQueueApp.AddQueue("DownloadSound", 1, "");
		}else{
			PlayFile(fileFilePath);
		}
	}
	
	//播放文件
	private static void PlayFile(String FileName){
		// A new player is made for each call; it is released when playback completes or when setup
		// throws.
		MediaPlayer mediaPlayer=new MediaPlayer();
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(FileName);//音乐文件的路径
			mediaPlayer.prepare();
			//播放结束(或出错)后释放播放器
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
	}

	//下载单文件
	public static int DownloadOne(DbsWebserver dw,String FileName){
		int IsDownLoad=1;
		String fileFilePath=baseinfo.PhotoDirector+"play/"+FileName;
		File file=new File(fileFilePath);
		if (!file.exists()){
			try {
				if (!dw.DownloadFile(FileName, fileFilePath)){
					IsDownLoad=0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				IsDownLoad=0;
			}
		}
		return IsDownLoad;
	}
	
	//下载默认文件
	private static void DownloadBaseFile(){
		// Starts the six default sound downloads, each on its own thread, without waiting for
		// them.
		DownloadFile("audio.mp3",baseinfo.PhotoDirector+"play/"+"audio.mp3");
		DownloadFile("global.mp3",baseinfo.PhotoDirector+"play/"+"global.mp3");
		DownloadFile("msg.mp3",baseinfo.PhotoDirector+"play/"+"msg.mp3");
		DownloadFile("shake.mp3",baseinfo.PhotoDirector+"play/"+"shake.mp3");
		DownloadFile("system.mp3",baseinfo.PhotoDirector+"play/"+"system.mp3");
		DownloadFile("tweet.mp3",baseinfo.PhotoDirector+"play/"+"tweet.mp3");
	}
	
	//下载一个文件
	private static void DownloadFile(String playfile0,String toFile0){
			playfile=playfile0;
			toFile= toFile0;
		   
			// The download runs off the caller's thread; an IOException is only logged.
			Thread thread = new Thread() { 
			    @Override  
			        public void run() { 
			    	try {
			    		DbsWebserver dw = new DbsWebserver();
			    		dw.DownloadFile(playfile,toFile);
						} catch (IOException e) {
							baseinfo.log("下载声音失败("+PlayService.playfile+")"+ e.getMessage());
						}
						
			    }  
			};  
			thread.start();
	}

	
}
