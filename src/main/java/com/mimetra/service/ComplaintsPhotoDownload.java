/*
 * Downloads a complaint's photo from the data server over TCP and resumes from whatever part of
 * the file is already on disk. startDownload reads the expected size and file name from the
 * Complaints table. It then starts a worker thread that connects, sends a command carrying the
 * local byte count, and calls receiveMessage, which reads the reply on a second thread and passes
 * each chunk to SaveFile. The socket, counters and isdownload flag are shared per instance, so
 * only one transfer runs at a time, and every status is reported as a broadcast Intent.
 */
package com.mimetra.service;

import android.content.Context;
import android.content.Intent;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

public class ComplaintsPhotoDownload {
	public static ComplaintsPhotoDownload ComplaintsPhotoDownloadApp=null;

	private int connectPort=5669; //数据服务器接收端口.
    private String connectIP="203.0.113.10"; //IP地址.
    private Socket connectSocket=null; //连接Socket.  
    private String ComplaintsID="";
    private String PhotoFile="";
    private String ImageFile="";
    private long FileLen=0;
    /**
     * Starts at the length of any existing partial file, so both the resume offset and the
     * progress include bytes downloaded earlier.
     */
    private long FileRec=0;
    /**
     * Volatile because the caller's thread sets it while the worker threads clear it; it is 1 from
     * start until the reader thread ends or a step fails.
     */
    private volatile int isdownload=0; //是否正在下载
    
	private final  int UPDATE_TIME_PERIOD = 30000; //连接和接收超时时间.
	private final  int BUFFER_SIZE=512;  //一次接收的数据字节数.
	
	
    private Context mContext=null;	
	public  ComplaintsPhotoDownload(Context c){
		this.connectIP=baseinfo.serverip;
		this.connectPort=baseinfo.serverdataport;		
		this.mContext=c;
	}	
	
	/**
	 * Synchronized so that the check and the setting of isdownload cannot interleave; a call made
	 * while a transfer is running is refused with a busy broadcast.
	 */
	public synchronized void startDownload(int ComplaintsId){
		if(isdownload==1){
			SendBroadcast("Download big Message",ComplaintsID,"系统忙请稍候.");
			return;
		}
		ComplaintsID=String.valueOf(ComplaintsId);
		
		//得到文件大小和图片路径等信息
		DatabaseHelper db=new DatabaseHelper(mContext);
		List<String> photoinfo=db.executeScalarArray("select PhotoSize,PhotoFile from Complaints where ComplaintsID="+ComplaintsID);
		// The query is expected to return the size first and the file name second; the size is
		// parsed as an int.
		FileLen=Integer.parseInt(photoinfo.get(0));
		PhotoFile=photoinfo.get(1);
		db.close();
		// Sizes of 0 or 1 are rejected before any connection is made.
		if(FileLen<=1){
			SendBroadcast("Download big Message",ComplaintsID,"照片信息不完整(照片大小=0).");
			return;
		}		
		
		// Set before the thread starts, so a concurrent call already sees the transfer as busy.
		isdownload=1;
		Thread thread=new Thread(){
			public void run() {
				try {
					if(getSocket()==null){
						// The flag is cleared so that a later call can retry; for connect errors,
						// getSocket has already broadcast the failure.
						isdownload=0;						
					}else{

						SendBroadcast("Download big Message",ComplaintsID,"开始下载照片");
						
						ImageFile=baseinfo.CityDirector+PhotoFile;
						File f=new File(ImageFile);
						if(f.exists()){
							// For example, with 3000 bytes already on disk, the server is asked to
							// send from offset 3000.
							FileRec=f.length();
						}else{
							FileRec=0;
						}
						
						//组合命令字符发送到服务器.   #Cmd7|异常点id|已下载大小|图片名|
						String message="#Cmd7|"+ComplaintsID+"|"+FileRec+"|"+PhotoFile+"|";
		                OutputStream out=connectSocket.getOutputStream();		                				
		                out.write(message.getBytes());
		                out.flush();
		               
		                // Returns at once after starting the reader thread, and isdownload stays 1
		                // until that thread finishes.
		                receiveMessage();
					}
				} catch (IOException e) {
					isdownload=0;
					stopConnect();
					SendBroadcast("Download big Message",ComplaintsID,"发送数据失败:"+e.getMessage());
					e.printStackTrace();
				}catch (Exception e) {
					isdownload=0;
					stopConnect();
					SendBroadcast("Download big Message",ComplaintsID,"下载失败:"+e.getMessage());
					e.printStackTrace();
				}
		    }
		};			
		thread.setName("下载图片");
		thread.start();			
	}	
	
	private Socket getSocket() {		
		InetAddress addr=Utilities.getIpAddress(connectIP);
		if(addr==null){
			return null;
		}else{
			try{
			   //只有连接成功后才保存Socket.
			   Socket socket=new Socket();
			   SocketAddress sockaddr = new InetSocketAddress(addr, connectPort);
			   socket.connect(sockaddr,UPDATE_TIME_PERIOD);
			   // The socket is kept only after connect succeeds within the 30-second timeout.
			   connectSocket=socket;
			}catch (IOException e) {
				SendBroadcast("Download big Message",ComplaintsID,"连接网络失败:"+e.getMessage());
				e.printStackTrace();
			}catch (Exception e) {
				SendBroadcast("Download big Message",ComplaintsID,"连接网络失败:"+e.getMessage());
				e.printStackTrace();
			}
		}
		return connectSocket;
	}	
	
	private void stopConnect(){
		if(connectSocket!=null)
		   {try{			   
			   connectSocket.shutdownInput();
			   connectSocket.shutdownOutput();			  
			   connectSocket.close();
			   connectSocket=null;
			 }catch (Exception e) {
			   e.printStackTrace();
			}
		}
		
	}
	private void receiveMessage(){
		Thread thread=new Thread(){
			public void run() {
				try {                                                    					
					// A read that waits longer than 30 seconds throws a timeout, which is an
					// IOException, and this ends the loop.
					connectSocket.setSoTimeout(UPDATE_TIME_PERIOD);
			        DataInputStream socketIn =new DataInputStream( connectSocket.getInputStream());			        
					// The loop exits only on end of stream or on an exception, including the one a
					// read raises after SaveFile has closed the socket.
					while(true){
						byte[] buffer=new byte[BUFFER_SIZE];
						int recbyte = socketIn.read(buffer); //接收数据						
						if (recbyte==-1){
							SendBroadcast("Download big Message",ComplaintsID,"接收过程中连接中断");
							break;
						}						
						SaveFile(buffer,recbyte); //写入文件
					}	
				} catch (IOException e) {
					SendBroadcast("Download big Message",ComplaintsID,"接收数据失败:"+e.getMessage());
					e.printStackTrace();
				}catch (Exception e) {
					SendBroadcast("Download big Message",ComplaintsID,"解析数据失败:"+e.getMessage());
					e.printStackTrace();
				}
				stopConnect();
				isdownload=0;
		    }
		};
		thread.setName("下载图片");
		thread.start();
	}
	
	private void SaveFile(byte[] buffer,int recbyte){
		//检查返回结果.
		if(recbyte==9){
			String ret="";
			try {
				ret = Utilities.byteTOString(buffer,recbyte);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(ret.equals("nophoto\r\n"))
			 {SendBroadcast("Download big Message",ComplaintsID,"服务器没有找到照片("+ComplaintsID+")");
			  stopConnect();
			  return;
			}
		}
		
		//写入图片字节数据到文件中.
		FileRec=FileRec+recbyte;
		// For example, FileRec 5120 of FileLen 10240 gives 50; overshoot is clamped to 100.
		int p=(int)(((float)FileRec/(float)FileLen)*100);
		if(p>100){p=100;}
		SendBroadcast("Download big Progress",String.valueOf(p),"下载("+ComplaintsID+")"+p+"%");
		//写入文件
		try {
			// Trims any bytes beyond the expected size: with FileLen 1000 and a 512-byte chunk
			// that brings FileRec to 1100, only 412 bytes are written.
			if(FileRec>FileLen){
			   recbyte=(int)(recbyte-(FileRec-FileLen));
			}
			if(recbyte>0){
			 // Opened in append mode for each chunk, so new data follows the bytes already on
			 // disk.
			 FileOutputStream fileout=new FileOutputStream(ImageFile,true);
             fileout.write(buffer,0,recbyte); 
             fileout.close();
			}
		}catch (FileNotFoundException e) {
			SendBroadcast("Download big Message",ComplaintsID,"生成照片文件失败("+ComplaintsID+")"+e.getMessage());
			e.printStackTrace();
		}catch (IOException e) {
			SendBroadcast("Download big Message",ComplaintsID,"下载照片失败("+ComplaintsID+")"+e.getMessage());
			e.printStackTrace();
		}
		
		// Once the expected size is reached, the queue entry is removed, success is broadcast and
		// the connection is closed.
		if(FileRec>=FileLen){
			//完成删除离线列表中的下载记录.
			DatabaseHelper db=new DatabaseHelper(mContext);
			db.executeSQL("delete from OnlineQueue where Flag='ComplaintsPhoto' and DataID="+ComplaintsID);
			db.close();
			
			SendBroadcast("Download big OK",ComplaintsID,ComplaintsID);
			//关闭连接
		    stopConnect();
		}
	}	
	

	private void SendBroadcast(String cmd,String ComplaintsID,String message){
		// Receivers filter on the action string cmd, while the ID or percent and the text travel
		// as extras.
		Intent i= new Intent(cmd);
    	i.putExtra("ComplaintsID",ComplaintsID);
    	i.putExtra("message",message);
    	mContext.sendBroadcast(i);
	}	
	
	
	
	
}
