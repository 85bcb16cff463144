/*
 * Uploads this device's pending Event rows, and their photos, to a server over one TCP socket.
 * startUpload counts the pending rows. If there are any, it connects on a new thread, and
 * getSocket starts a reader thread and opens the output stream. sendMessage then writes the first
 * pending row as a '|'-separated #Cmd4 record. Each server reply reaches SaveData on the reader
 * thread, which updates the row and then either streams the photo or sends the next row, so rows
 * go out one at a time, driven by replies. EventID, FileName, PhotoSize and ReadFileLen describe
 * the current row and are shared by both threads, and isrunning keeps a second session from
 * starting.
 */
package com.mimetra.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

public class EventUpload {//上传事件
	/**
	 * Shared instance slot; this class never assigns it.
	 */
	public static EventUpload EventUploadApp;
	
	private int connectPort = 5669;
	private String connectIP = "203.0.113.10";
	private Socket connectSocket = null;
	private DataInputStream socketIn = null;
	private OutputStream out = null;
	private String LogFile="photo";
	
	/**
	 * Used both as the connect timeout and as the read timeout of the reply socket, in
	 * milliseconds.
	 */
	private final int UPDATE_TIME_PERIOD = 1000*30; // 30s
	/**
	 * Size of each socket read and of each photo chunk written.
	 */
	private final int BUFFER_SIZE = 512;
	
	/**
	 * Local id of the row being sent; it becomes the server's id once a positive #Cmd4 reply is
	 * handled.
	 */
	private String EventID="";
	private String FileName="";
	private int PhotoCount=0;
	/**
	 * Byte offset the server reports having received, so the photo upload resumes from there.
	 */
	private long ReadFileLen=0;
	/**
	 * Length of the current row's photo, 0 when it has no file or the file is missing; it decides
	 * between sending the next row and uploading the photo.
	 */
	private long PhotoSize=0;

	/**
	 * 1 while an upload session is active; stopConnect or a failed connect clears it.
	 */
	public int isrunning=0;
	private Context mContext;
	
	public EventUpload(Context context)
	{
		// Server address and port come from baseinfo, replacing the field defaults.
		connectIP = baseinfo.serverip;
		connectPort = baseinfo.serverdataport;
		mContext = context;
	}
	
	public void DoTimer()
	{
		startUpload();
	}
	
	public void startUpload()
	{
		// Returns at once while a session is marked active, so repeated timer ticks do not start a
		// second session.
		if (isrunning==1) return ;
		DatabaseHelper db = new DatabaseHelper(mContext);	
		// A row is pending while either flag is 0 or more; SaveData sets uploaded parts to -1.
		PhotoCount = db.executeScalarInt("select count(1) from Event where DvcID='"+baseinfo.DvcID+"' and (PhotoUpload>=0 or EventUpload>=0)");
		db.close();
		
		if (PhotoCount!=0 )
		{
			// Set before the thread starts, so a tick that arrives during the connect is already
			// refused.
			isrunning=1;
			Thread thread = new Thread()
			{ 
			    @Override  
			        public void run() {
					if (getSocket() != null)
					{
						sendMessage();
					}else
					{
						// Connect failed, so the guard is released and the next tick can retry.
						isrunning=0;
					}	
			    }  
			};  
			thread.start();
		}

	}
	
	private void stopConnect() {
		// Cleared first so a later startUpload can run even if closing the socket throws.
		isrunning=0;
		if (connectSocket != null) {
			try {
				connectSocket.shutdownInput();
				connectSocket.shutdownOutput();
				connectSocket.close();
				connectSocket = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Socket getSocket() {// 链接

		Socket mSocket = null;

		InetAddress serverAddr = null;

		serverAddr = Utilities.getIpAddress(connectIP);

		// Unresolvable host: no socket is created, and startUpload's thread clears isrunning.
		if (serverAddr == null) {
			return null;
		}
		try {
			mSocket = new Socket();
			SocketAddress socketAddr = new InetSocketAddress(serverAddr,
					connectPort);
			// Blocks for up to 30 s; if it throws, connectSocket is not assigned here and the
			// catch blocks fall through to return it.
			mSocket.connect(socketAddr, UPDATE_TIME_PERIOD);
			connectSocket = mSocket;
			receiveMessage();
			out = outstream();
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return connectSocket;
	}
	
	private OutputStream outstream() {
		OutputStream out = null;
		try {
			out = connectSocket.getOutputStream();
			
		} catch (IOException e) {
			baseinfo.log("1.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
			sendBroadcastMessage("Upload Message", "","启动上传线程建立输出队列错" + e.getMessage());
		}
		return out;
	}
	
	private void receiveMessage() {
		try {
			// A read that waits over 30 s throws SocketTimeoutException, an IOException, which
			// ends the loop and closes the connection.
			connectSocket.setSoTimeout(UPDATE_TIME_PERIOD);
			socketIn = new DataInputStream(connectSocket.getInputStream());
			Thread thread = new Thread() {
				public void run() {
					byte buffer[] = null;
					while (true) {
						try {
							buffer = new byte[BUFFER_SIZE];
							int recbyte = socketIn.read(buffer);

							// -1 means the server closed its side.
							if (recbyte == -1)
								break;
							String inputLine = Utilities.byteTOString(buffer,
									recbyte);

							// Handled on this reader thread, which therefore also performs the
							// next send or the photo upload.
							SaveData(inputLine);

							// Checked after each reply, so a session stopped elsewhere ends the
							// loop at the next message.
							if (isrunning == 0)
								break;
						} catch (IOException e) {
							baseinfo.log("2.上传照片(" + EventID + "#)失败"+ e.getMessage() ,LogFile);
							sendBroadcastMessage("Upload Message", "","上传照片接收信息错" + e.getMessage());
							break;
						} catch (Exception e) {
							baseinfo.log("3.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
							sendBroadcastMessage("Upload Message", "","上传照片接收信息错" + e.getMessage());
						}
					}

					// Every exit from the loop closes the socket and clears isrunning.
					stopConnect();

				}

			};
			thread.start();

		} catch (IOException e) {
			baseinfo.log("4.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
			stopConnect();
		}
	}

	/**
	 * Handles a comma-separated reply of the form '#Cmd4,<id>,<bytes received>'. A positive id is
	 * the server's id for the row just sent: the row is renumbered and marked as sent, then the
	 * photo is streamed from the reported offset, or the next row is sent if there is no photo. An
	 * id of 0 marks the photo as done and moves on. Negative ids and other commands are ignored,
	 * so the session waits for the next reply.
	 */
	private void SaveData(String inputLine) {
		String Cmd = "";
		String[] workinfo = inputLine.split(",");
		Cmd = workinfo[0];

		if (Cmd.equals("#Cmd4")) {
			int nEventID= Integer.parseInt(workinfo[1]);
			if (nEventID> 0) {
				
				// Example: the reply '#Cmd4,57,1024' for a 3000-byte photo resumes the upload at
				// byte 1024.
				ReadFileLen = Long.parseLong(workinfo[2]);
				DatabaseHelper db = new DatabaseHelper(mContext);	
				// This WHERE clause still uses the old local EventID, so EventID is reassigned
				// only after the updates; the row already carries nEventID for the second one.
				db.executeSQL("update Event set EventID="+nEventID+",EventUpload=-1 where EventID="+EventID);
				if (PhotoSize==0){//没上传照片
					db.executeSQL("update Event set PhotoUpload=-1 where EventID="+nEventID);
				}
				db.close();  
				EventID = String.valueOf(nEventID);
			
				if (PhotoSize==0){
					sendBroadcastMessage("Upload Event", EventID,"上传网格事件完成");
					sendMessage();//传下一条
				}else{
					UploadFile(); //再传照片
				}
			}  else if (nEventID == 0) {
				//网格内事件不用传照片.
				DatabaseHelper db = new DatabaseHelper(mContext);	
				// Here EventID is still the local id, because no renumbering happened in this
				// branch.
				db.executeSQL("update Event set PhotoUpload=-1 where EventID="+EventID);
				db.close();
				
				sendBroadcastMessage("Upload Server Ok", EventID ,"上传照片(" + EventID + ")完成");
				
				sendBroadcastMessage("Upload Event", EventID,"上传网格事件完成");
				sendMessage();//传下一条
			} 
		}
	}

	/**
	 * Broadcasts an intent whose action is cmd, carrying DataID as 'acceptid' and the text as
	 * 'message'.
	 */
	private void sendBroadcastMessage(String cmd, String DataID,String message) {
		Intent i = new Intent(cmd);
		i.putExtra("acceptid", DataID);
		i.putExtra("message", message);

		mContext.sendBroadcast(i);
	}

	/**
	 * Any exception while building or writing the next record ends the session.
	 */
	private void sendMessage() {
		
		try {
			sendMessage0();
		} catch (Exception e) {
			baseinfo.log("5.上传照片(" + EventID + "#)失败"+ e.getMessage() ,LogFile);
			stopConnect();
		}
	}
	
	/**
	 * Sends the first pending row whose record can be written. Rows are ordered by PhotoUpload,
	 * and if a write throws, the next row is tried. When no row is pending or every write fails,
	 * the connection is stopped, which is how a finished session ends.
	 */
	private void sendMessage0() {
	
		String message="";
		boolean IsSend=false;
		PhotoCount=0;
		//上传第1记录照片或事件
		String sql="select * from Event where DvcID='" + baseinfo.DvcID + "' and (PhotoUpload>=0 or EventUpload>=0) order by PhotoUpload";
		DatabaseHelper db3 = new DatabaseHelper(mContext);	
		List<Map<String, Object>> list = null; 
		list = db3.executeScalarTable(sql);
		if (list.size()>0) {
			PhotoCount=list.size();
			int i=0;
			while (i<list.size()){
				//生成传送数据信息
				EventID=list.get(i).get("EventID").toString();
				String RecID=list.get(i).get("RecID").toString();
				String PhotoFile=list.get(i).get("PhotoFile").toString();
				PhotoSize=0;
				FileName="";
				if (!TextUtils.isEmpty(PhotoFile)){
					// Photo paths are relative to baseinfo.CityDirector; a missing file counts as
					// size 0.
					FileName=baseinfo.CityDirector + PhotoFile; //待上传照片
					File file=new File(FileName);
					if (file.exists()){
						PhotoSize=file.length();
					}
				}
				if (PhotoSize==0){
						// Record fields are '|'-separated: #Cmd4, device id, row id, photo size
						// and file name come first, and the record ends with the '|^|' marker.
						message ="#Cmd4|"+baseinfo.DvcID+"|"+RecID+"|"+PhotoSize+"|"+PhotoFile+"|"+list.get(i).get("RoomID").toString()+"|"+list.get(i).get("PersonalID").toString()+"|"+list.get(i).get("EventPropertyID").toString() +"|"+list.get(i).get("EventTypeID").toString()+"|"+list.get(i).get("CreateTime").toString()+"|"+list.get(i).get("EventName").toString()+"|"+list.get(i).get("GpsCenter").toString()+"|"+baseinfo.UserId+"|"+baseinfo.DeptID+"|"+baseinfo.GridID+"|"+list.get(i).get("PersonalNames").toString()+"|^|"; //要传输的消息
				}else{
						message ="#Cmd4|"+baseinfo.DvcID+"|"+RecID+"|"+PhotoSize+"|"+PhotoFile+"|"+list.get(i).get("RoomID").toString()+"|"+list.get(i).get("PersonalID").toString()+"|"+list.get(i).get("EventPropertyID").toString() +"|"+list.get(i).get("EventTypeID").toString()+"|"+list.get(i).get("CreateTime").toString()+"|"+list.get(i).get("EventName").toString()+"|"+list.get(i).get("GpsCenter").toString()+"|"+baseinfo.UserId+"|"+baseinfo.DeptID+"|"+baseinfo.GridID+"|"+list.get(i).get("PersonalNames").toString()+"|^|"; //要传输的消息
				}
				try {
					out.write(message.getBytes());
					out.flush();
					IsSend=true;
					// Only one record is in flight; the next one is sent when this one's reply
					// arrives.
					break;
				} catch (IOException e) {
					baseinfo.log("6.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
					i=i+1;
				}
			}
		}
		db3.close();
		if (!IsSend) stopConnect();
	}

	/**
	 * A false result or an exception from the upload closes the connection.
	 */
	private void UploadFile() {
		   try {
			   if (!UploadFile0()){
				   //停止上传
				   stopConnect();  
			   }
			   
			} catch (Exception e) {
				baseinfo.log("7.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
				stopConnect();
			}

	}
	
	/**
	 * Streams the photo in 512-byte chunks from ReadFileLen onward and broadcasts progress after
	 * each chunk. Returns true once the whole file is written, and the server's next #Cmd4 reply
	 * then drives SaveData. Returns false if the file cannot be opened or read, or if a write
	 * fails.
	 */
	private boolean UploadFile0() {
		File file = new File(FileName);
		long FileLen = file.length(); //得到文件大小
		// Whole kilobytes, rounded down: 1500 bytes gives 1.
		String kb=String.valueOf((int)(FileLen / 1024));
		sendBroadcastMessage("Upload Message","","开始上传照片(" + EventID + ")"+kb+"kb");
		long x=0;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			FileInputStream filein=new FileInputStream(file);
			int length;
			if (ReadFileLen>0) {
				filein.skip(ReadFileLen); //跳过服务器已收到的部分
				// Progress counts the skipped bytes as already sent.
				x=ReadFileLen;
			}
			length = filein.read(buffer); //将文件中的最大byte.length()个字节读入一个字节数组中
			while( length != -1){
				//把文件分成byte传输
				x=x+length;
				out.write(buffer, 0, length);
				out.flush();
				
				// Example: FileLen 2048 resumed at 1024 gives x 1536 after the first 512-byte
				// chunk, so p is 75.
				int p=(int)((float)x/(float)FileLen*100); //上传进度百分比
				if (p>100) p=100;
				sendBroadcastMessage("Upload Progress", String.valueOf(p),"上传照片("+EventID+")"+p+"%");
				length = filein.read(buffer); //将文件中的最大byte.length()个字节读入一个字节数组中
				Utilities.sleep(10);
			}  
			filein.close();
			sendBroadcastMessage("Upload Ok",EventID,"上传照片(" + EventID + "#)结束等待回复");
			return true;
		}catch (FileNotFoundException e) {
			baseinfo.log("8.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
			sendBroadcastMessage("Upload Message","","上传照片(" + EventID + "#)失败" + e.getMessage());
		} catch (IOException e) {
			baseinfo.log("9.上传照片(" + EventID + "#)失败"+ e.getMessage(),LogFile);
			sendBroadcastMessage("Upload Message","","上传照片(" + EventID + "#)失败" + e.getMessage());
		}
		return false;
	}
	
}
