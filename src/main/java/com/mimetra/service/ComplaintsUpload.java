/*
 * Uploads locally stored complaint records, replies to them and their photos to a server over one
 * TCP socket, one record per exchange. startUpload checks the Complaints table for pending rows,
 * then a worker thread opens the socket in getSocket, which also starts a reader thread in
 * receiveMessage, and sendMessage0 writes the first sendable row as a length-prefixed text frame.
 * Each server answer is handled in SaveData, which updates the table and then either streams the
 * photo through UploadFile0 or sends the next row, so the server's replies drive the whole
 * exchange. The fields ComplaintsID, FileName, PhotoSize and ReadFileLen carry the current record
 * between these steps, and isrunning stays 1 until stopConnect ends the session.
 */
package com.mimetra.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mimetra.common.BaiduGps;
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

public class ComplaintsUpload {
	private int connectPort=5669 ;
    private String connectIP ="203.0.113.10";
    private Socket connectSocket = null;
    
	private DataInputStream socketIn=null;
	private OutputStream out = null;
	
	private String LogFile="photo";
	/**
	 * Used both as the connect timeout and as the socket read timeout, in milliseconds.
	 */
	private final int UPDATE_TIME_PERIOD=30000;
	/**
	 * Size of each socket read and of each photo chunk written.
	 */
	private final int BUFFER_SIZE = 512;
	private Context mContext;
	private String ComplaintsID="";
	private String FileName="";
	/**
	 * Byte offset taken from the third field of a server reply; the photo upload resumes from it.
	 */
	private long ReadFileLen=0;
	/**
	 * Zero when the current row has no photo or its file does not exist, in which case no file
	 * data is sent.
	 */
	private long PhotoSize=0;
	public static ComplaintsUpload ComplaintsUploadApp;
	/**
	 * Set to 1 by startUpload and back to 0 by stopConnect or a failed connect.
	 */
	public int isrunning = 0;// 1启动

	public ComplaintsUpload(Context context) {
		mContext = context;
        // The address and port set in the field initialisers are replaced here by the values in
        // baseinfo.
        connectIP=baseinfo.serverip;
        connectPort=baseinfo.serverdataport;
    }

	public void DoTimer() {
		startUpload();
	}

	public void startUpload() {
		// A session is already running, so a second one is not opened.
		if (isrunning == 1) {
			return;
		}
		DatabaseHelper db = new DatabaseHelper(mContext);
		// AND binds tighter than OR, so this counts rows of this device with IsUpload or
		// PhotoUpload at 0 or above, plus rows from any device whose IsReply is 1 to 9;
		// sendMessage0 uses the same selection.
		int PhotoCount = db.executeScalarInt("select count(1) from Complaints where ComplaintsID>0 and (DvcID='" + baseinfo.DvcID + "' and (IsUpload>=0 or PhotoUpload>=0) or IsReply>0 and IsReply<10)");
		db.close();
		if (PhotoCount==0)
		{
			return;
		}
		// Set before the thread starts so that repeated timer calls return early.
		isrunning=1;
		Thread thread=new Thread()
		{
			public void run()
			{
				if (getSocket()!=null)
				{
					sendMessage();
				}
				else
				{
					// Cleared when no socket is obtained so that the next timer call can retry.
					isrunning=0;
				}
			}
		};
		thread.start();
	}
	
	private void stopConnect() {
		// Cleared first; the reader loop also checks this flag and stops after its next message.
		isrunning = 0;
		if (connectSocket != null) {
			try {
				connectSocket.shutdownInput();
				connectSocket.shutdownOutput();
				connectSocket.close();
				connectSocket = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return;
	}

	/**
	 * A failed connect is only printed, and the current connectSocket value is returned, which is
	 * null when no socket is connected.
	 */
	private Socket getSocket() {
		Socket socket0=null;
		InetAddress inetaddress = Utilities.getIpAddress(connectIP);
		if (inetaddress == null) {
			return socket0;
		}
		try {
			Socket connectSocket0 = new Socket();
			SocketAddress socketaddress = new InetSocketAddress(inetaddress, connectPort);
			connectSocket0.connect(socketaddress, UPDATE_TIME_PERIOD);
			connectSocket = connectSocket0;
			// The socket must be stored in connectSocket first, because receiveMessage and
			// outstream both read that field.
			receiveMessage();
			out = outstream();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		socket0=connectSocket;
		return socket0;
	}

	private OutputStream outstream() {
		OutputStream out0=null;
		try {
			// On failure null is returned; a later write then throws, and sendMessage catches this
			// and stops the connection.
			out0 = connectSocket.getOutputStream();
		} catch (IOException ioe) {
			baseinfo.log("1.上传照片("+ComplaintsID+"#)失败"+ioe.getMessage(),LogFile);
        	sendBroadcastMessage("Upload Message","", "启动上传线程建立输出队列错"+ioe.getMessage());
		}		
		return (out0);
				
	}

	private void receiveMessage() {
		try {
			// If no data arrives within 30 seconds, the read throws a timeout IOException, which
			// ends the loop and the connection.
			connectSocket.setSoTimeout(UPDATE_TIME_PERIOD);
			socketIn = new DataInputStream(connectSocket.getInputStream());
			Thread thread=new Thread()
			{
				public void run()
				{
					while (true) {
						try {
				        	// Each read is handled as one complete reply of at most 512 bytes.
				        	byte[] buffer = new byte[BUFFER_SIZE];
				        	int recbyte=socketIn.read(buffer);
				        	if (recbyte==-1) {
				        		break;
				        	}
				        	String inputLine=Utilities.byteTOString(buffer, recbyte);
				        	SaveData(inputLine);
				        	if (isrunning==0) {
				        		break;
				        	}
				        } catch (IOException ioe) {
				        	baseinfo.log("2.上传照片("+ComplaintsID+"#)失败"+ioe.getMessage(),LogFile);
				        	sendBroadcastMessage("Upload Message","", "上传照片接收信息错"+ioe.getMessage());
				        	break;
					    } catch (Exception ioe) {
					    	baseinfo.log("3.上传照片("+ComplaintsID+"#)失败"+ioe.getMessage(),LogFile);
					    	sendBroadcastMessage("Upload Message","", "上传照片接收信息错"+ioe.getMessage());
					    }
					}
					// Reached when the server closes the stream, a read fails or the session has
					// ended.
					stopConnect();					
				}
						
			};
			thread.start();			
		} catch (IOException e) {
			baseinfo.log("4.上传照片("+ComplaintsID+"#)失败"+e.getMessage(),LogFile);
			stopConnect();
		}
	}
	
	private void SaveData(String inputLine)
	{
		// Replies are comma separated as tag, record id and byte offset, for example
		// "#Cmd2,57,1024".
		String[] workinfo=inputLine.split(",");
		if (workinfo[0].equals("#Cmd2"))
		{
			// Example: with ComplaintsID "3", "#Cmd2,57,1024" deletes any existing row 57,
			// renumbers row 3 to 57 with IsUpload=-1, sets ReadFileLen to 1024, and then uploads
			// the photo if there is one.
			int NewComplaintsID=Integer.parseInt(workinfo[1]);
			if (NewComplaintsID>0)
			{
				ReadFileLen=Long.parseLong(workinfo[2]);
				DatabaseHelper db=new DatabaseHelper(mContext);
				if (NewComplaintsID!=Integer.parseInt(ComplaintsID))
				{
					// Removes a row that already has the new id, so renumbering the current row
					// cannot leave two rows with the same id.
					db.executeSQL("delete from Complaints where ComplaintsID="+NewComplaintsID);
				}
				db.executeSQL("update Complaints set ComplaintsID="+NewComplaintsID+",IsUpload=-1 where ComplaintsID="+ComplaintsID);
				if (PhotoSize==0)
				{
					db.executeSQL("update Complaints set PhotoUpload=-1 where ComplaintsID="+NewComplaintsID);
				}
				db.close();
				ComplaintsID=String.valueOf(NewComplaintsID);
				if (PhotoSize==0)
				{
					sendBroadcastMessage("Upload Complaints info",ComplaintsID, "上传网格事件完成");
					sendMessage();
				}
				else
				{
					UploadFile();
				}
			}
			else if (NewComplaintsID==0)
			{
				DatabaseHelper db=new DatabaseHelper(mContext);
				db.executeSQL("update Complaints set PhotoUpload=-1 where ComplaintsID="+ComplaintsID);
				db.close();
				sendBroadcastMessage("Upload Server Ok",ComplaintsID, "上传照片("+ComplaintsID+")完成");
				sendBroadcastMessage("Upload Complaints info",ComplaintsID, "上传网格事件完成");
				sendMessage();
			}
		}
		else if (workinfo[0].equals("#Cmd21"))
		{
			int NewComplaintsID=Integer.parseInt(workinfo[1]);
			if (NewComplaintsID==0)
			{
				DatabaseHelper db=new DatabaseHelper(mContext);
				// Adding 10 moves IsReply out of the 1 to 9 range, so the selection query no
				// longer picks this reply.
				db.executeSQL("update Complaints set IsReply=IsReply+10 where IsReply>0 and IsReply<10 and ComplaintsID="+ComplaintsID);
				db.close();
				sendBroadcastMessage("Upload Complaints info",ComplaintsID, "上传网格事件完成");
				sendMessage();
			}
			else
			{
				ReadFileLen=Long.parseLong(workinfo[2]);
				if (PhotoSize==0)
				{
					DatabaseHelper db=new DatabaseHelper(mContext);
					db.executeSQL("update Complaints set IsReply=IsReply+10 where IsReply>0 and IsReply<10 and ComplaintsID="+NewComplaintsID);
					db.close();
					sendBroadcastMessage("Upload Complaints info",ComplaintsID, "上传网格事件完成");
					sendMessage();
				}
				else
				{
					UploadFile();
				}
			}
		}		
	}
	
	private void sendBroadcastMessage(String cmd,String DataID,String message)
	{
        // The cmd argument is the broadcast action, and receivers read the "acceptid" and
        // "message" extras.
        Intent i = new Intent(cmd); 
        i.putExtra("acceptid", DataID);
        i.putExtra("message", message);
        mContext.sendBroadcast(i);
	}
	
	private void sendMessage()
	{
		try
		{
			// Any exception while building or sending a frame closes the connection, which ends
			// the session.
			sendMessage0();
		}
		catch (Exception ex)
		{
			baseinfo.log("5.上传照片("+ComplaintsID+"#)失败"+ex.getMessage(),LogFile);
			stopConnect();
		}
	}

	private void sendMessage0()
	{
		String message="";
		boolean IsSend=false;
		DatabaseHelper db=new DatabaseHelper(mContext);
		String sqlstr="select * from Complaints where ComplaintsID>0 and (DvcID='"
			+ baseinfo.DvcID + "' and (IsUpload>=0 or PhotoUpload>=0) or IsReply>0 and IsReply<10) order by PhotoUpload";
		// Ordered by PhotoUpload, and only the first row that is written successfully is sent in
		// each call.
		List<Map<String, Object>> list = db.executeScalarTable(sqlstr);
		db.close();
		if (list.size()>0)
		{
			for (int i = 0; i < list.size(); i++) {
				message = "";
				ComplaintsID=list.get(i).get("ComplaintsID").toString();
				int IsReply=Integer.parseInt(list.get(i).get("IsReply").toString());
				// IsReply 0 marks a complaint record, and any other value marks a reply to one.
				if (IsReply==0)
				{
					String GpsCenter=list.get(i).get("GpsCenter").toString();
					// A coordinate pair of 11 to 29 characters whose first value is above 100 gets
					// the converted pair appended, so the field then carries four numbers.
					if (GpsCenter.length()>10 && GpsCenter.length()<30)
					{
						String[] gps=GpsCenter.split(",");
						if (gps.length==2 && Float.parseFloat(gps[0])>100)
						{
							double[] baidu=BaiduGps.getBaiduLngLat(Double.parseDouble(gps[0]), Double.parseDouble(gps[1]));
							// skip records whose coordinates cannot be converted
							if (!(baidu[0]>100))
							{
								continue;
							}
							GpsCenter+="," + String.format("%.5f",(baidu[0])) + "," + String.format("%.5f",(baidu[1]));
						}
					}
					
					String PhotoFile=list.get(i).get("PhotoFile").toString();
					// Reset for each row so that the previous row's photo size and path are not
					// reused.
					PhotoSize=0;
					FileName="";
					if (!TextUtils.isEmpty(PhotoFile))
					{
						FileName=baseinfo.CityDirector+PhotoFile;
						File file=new File(FileName);
					    if (file.exists()) {
					    	PhotoSize=file.length();
					    }
					}
					// Fields are pipe separated in a fixed order, and a null column value is
					// written as the text "null" by string concatenation.
					message = list.get(i).get("DvcID") + "|" + list.get(i).get("RecID")
					+ "|" + list.get(i).get("RequestTypeID") + "|" + list.get(i).get("GridID") 
					+ "|" + list.get(i).get("AcceptDate") + "|" + list.get(i).get("RoomID") + "|" 
					+ list.get(i).get("PersonalID") + "|" + list.get(i).get("RequUser") + "|" 
					+ list.get(i).get("RequSex") + "|" + list.get(i).get("RequAge") + "|"
					+ list.get(i).get("RequID") + "|" + list.get(i).get("RequAddress") + "|"
					+ list.get(i).get("RequMobil") + "|" + list.get(i).get("RequTogetherID") + "|"
					+ list.get(i).get("RequTogether") + "|" + list.get(i).get("RequSubject") + "|"
					+ list.get(i).get("RequContent") + "|" + GpsCenter + "|" 
					+ PhotoSize + "|" + PhotoFile + "|" + baseinfo.UserId + "|" + list.get(i).get("EventTypeID");
					message+="|";
					message+="|^|";
					// total length including the "#CmdN|0000000|" header
					int l = message.length();
					// The header "#Cmd2|" plus seven digits plus "|" is 14 characters; for
					// example, a body of 200 characters gives "0000214".
					l = l + 14;
					String l1 = String.format("%07d", l);
					message="#Cmd2|"+l1+"|"+message;				
				}
				else
				{
					String ReplyContent=list.get(i).get("ReplyContent").toString();
					if (TextUtils.isEmpty(ReplyContent))
					{
						db=new DatabaseHelper(mContext);
						// A reply with no text is reset to IsReply=0 and skipped in this pass.
						db.executeSQL("update Complaints set IsReply=0 where ComplaintsID="+ComplaintsID);
						db.close();
						continue;
					}
					// ReplyContent is "text|photo"; the photo part is empty for a reply without one.
					String[] ReplyContents=ReplyContent.split("\\|", -1);
					ReplyContent=ReplyContents[0];
					String PhotoFile=ReplyContents[1];
					PhotoSize=0;
					FileName="";
					if (!TextUtils.isEmpty(PhotoFile))
					{
						FileName=baseinfo.CityDirector+PhotoFile;
						File file=new File(FileName);
					    if (file.exists()) {
					    	PhotoSize=file.length();
					    }
					}
					message = ComplaintsID + "|" + IsReply
					+ "|" + ReplyContent + "|" + PhotoSize + "|" 
					+ PhotoFile + "|" + baseinfo.UserId;
					message+="|";
					message+="|^|";
					int l = message.length();
					// The header is one character longer here because "#Cmd21|" has seven
					// characters.
					l = l + 15;
					String l1 = String.format("%07d", l);
					message="#Cmd21|"+l1+"|"+message;									
				}
				try
				{
					out.write(message.getBytes());
					out.flush();
					IsSend=true;
					break;
				}
				catch (IOException ioe) {
					baseinfo.log("6.上传照片("+ComplaintsID+"#)失败"+ioe.getMessage(),LogFile);
				} 
			}
		}
		if (!IsSend)
		{
			stopConnect();
		}
	}
	
	private void UploadFile()
	{
		try
		{
			// A false result or an exception closes the connection.
			if (!UploadFile0())
			{
				stopConnect();
			}
		}
		catch (Exception ex)
		{
			baseinfo.log("7.上传照片("+ComplaintsID+"#)失败"+ex.getMessage(),LogFile);
			stopConnect();
		}
	}

	private boolean UploadFile0()
	{
		long len0=0;
		int length = -1;
		// Streams the photo from offset ReadFileLen in 512-byte chunks; for example, with a
		// 10240-byte file and an offset of 4096, the first chunk brings the count to 4608 and the
		// progress to 45%.
		File file = new File(FileName);
		long FileLen=file.length();
		// This also covers a missing file, whose length is 0, so a single 16-byte block of zeros
		// is written instead of file data.
		if (ReadFileLen>=FileLen)
		{
			// server already has the whole file: send an empty 16-byte block
			try {
			    byte[] buffer0 = new byte[16];
				out.write(buffer0,0,buffer0.length);
				out.flush();
	        	return true;
			} catch (FileNotFoundException e) {
				baseinfo.log("8.上传照片("+ComplaintsID+"#)失败"+e.getMessage(),LogFile);
				sendBroadcastMessage("Upload Message","", "上传照片("+ComplaintsID+"#)失败"+e.getMessage());
				return false;
			} catch (IOException ioe) {
				baseinfo.log("9.上传照片("+ComplaintsID+"#)失败"+ioe.getMessage(),LogFile);
				sendBroadcastMessage("Upload Message","", "上传照片("+ComplaintsID+"#)失败"+ioe.getMessage());
				return (false);
			}
		}

		// Whole kilobytes, rounded down, so a 1500-byte file is reported as 1.
		String kb=String.valueOf((int)(FileLen/1024));
		
		sendBroadcastMessage("Upload Message","", "开始上传照片("+ComplaintsID+")"+kb+"kb");
		byte[] buffer = new byte[BUFFER_SIZE];		
		try {
			FileInputStream filein = new FileInputStream(file);
			if (ReadFileLen>0)
			{
				filein.skip(ReadFileLen);
				len0=ReadFileLen;
			}
		    length = filein.read(buffer);
			while (length != -1) {
				len0+=length;
				out.write(buffer,0,length);
				out.flush();
				int p=(int)((float)len0/FileLen*100);
				
				// Clamps the progress at 100 in case the counted length exceeds the file length.
				if (p>100)
					p=100;
				sendBroadcastMessage("Upload Progress",String.valueOf(p), "上传照片("+ComplaintsID+")"+p+"%");
			    length = filein.read(buffer);
			    // Pauses 50 ms between chunks.
			    Utilities.sleep(50);
			}
			filein.close();
			// After this, the server's next reply to SaveData decides the next step.
			sendBroadcastMessage("Upload Ok",ComplaintsID, "上传照片("+ComplaintsID+"#)结束等待回复");
		} catch (FileNotFoundException e) {
			baseinfo.log("8.上传照片("+ComplaintsID+"#)失败"+e.getMessage(),LogFile);
			sendBroadcastMessage("Upload Message","", "上传照片("+ComplaintsID+"#)失败"+e.getMessage());
			return false;
		} catch (IOException ioe) {
			baseinfo.log("9.上传照片("+ComplaintsID+"#)失败"+ioe.getMessage(),LogFile);
			sendBroadcastMessage("Upload Message","", "上传照片("+ComplaintsID+"#)失败"+ioe.getMessage());
			return (false);
		}		
		return (true);		
	}
}
