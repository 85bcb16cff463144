/*
 * Sends SQL text and files between the Android app and a remote web server. SQL runs through SOAP
 * calls (ksoap2) to the endpoint baseinfo.webserver + requestURL, while photos and files move over
 * plain HTTP to pages under the same base address. Each SOAP method builds a SoapObject, wraps it
 * in a SOAP 1.1 envelope with dotNet set, reads the "Data" property of the reply and returns it as
 * text. ExecuteDataArray builds on ExecuteDataTable, and ExecuteDataTableXml builds on the
 * progress-reporting DownloadFile. Most methods do not throw on failure; they set the public
 * iserror and lasterror fields for the caller to read afterwards, so concurrent calls on one
 * instance overwrite each other's error state.
 */
package com.mimetra.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

public class DbsWebserver {
	/**
	 * Log tag, used only when debug is true to print the SQL text.
	 */
	private static final String TAG = "WebServer";
	/**
	 * Path of the SOAP endpoint, appended to baseinfo.webserver by every SOAP call in this class.
	 */
	private String requestURL="sqlserver.asmx";
	/**
	 * Page names for photo transfer; the methods below append a query string to them.
	 */
	private String downloadPic = "AcceptPhoto.aspx";
	private String downloadPersonalPhoto = "PersonalPhoto.aspx";
	private String uploadPersonalPhoto ="PersonalPhotoUpload.aspx";
	private String NameSpace="http://www.vendor.example/";
	/**
	 * SOAP method names; each call sends NameSpace + method name as soapAction, so both must match
	 * what the service publishes.
	 */
	private String ScalarStringMethod = "ExecuteScalarString"; //调用方法名称
	private String DataTableMethod = "ExecuteDataTable";//调用方法名称
	private String DataTablePartMethod = "ExecuteDataTablePart";//调用方法名称
	private String ExecuteNonQueryMethod = "ExecuteNonQuery"; //调用方法名称 
	private String UploadImageMethod = "UploadImage";
	
	/**
	 * Reset to false only at the start of the SQL methods and the progress DownloadFile; the
	 * photo, upload and HTTP methods only ever set it, so a true value from an earlier call can
	 * remain. lasterror is never cleared on success.
	 */
	public boolean iserror=false;
	public String lasterror = "";
	
	/**
	 * When true, every SQL string is written to logcat before it is sent.
	 */
	private boolean debug = false;//是否打印危险信息
	
	/**
	 * Byte count of the last progress download; reset to 0 at its start, so it stays 0 when that
	 * download fails.
	 */
	public long downloadfilelen = 0;
	
	/**
	 * Returns the "Data" text of the reply, or "" when there is no reply or the call fails.
	 * Exceptions other than IO and XML parsing are only logged and leave iserror false.
	 */
	public String ExecuteScalarString(String sql){
    	if(debug) Log.i(TAG, sql); 
    	
    	iserror = false;
    	
    	String strRet = "";
    	// A new transport is built on every call; no connection object is kept between calls.
    	HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver+requestURL);
    	transport.debug = true;
    	//生成调用WebService方法的SOAP请求信息。该信息由SoapObject对象描述  
    	SoapObject  soapObject = new SoapObject(NameSpace, ScalarStringMethod); 
    	//设置需调用WebService接口需要传入的参数
    	soapObject.addProperty("sql", sql);
    	

    	//生成调用WebService方法的SOAP请求信息,并指定SOAP的版本  
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
    	envelope.bodyOut = soapObject;          
    	//设置是否调用的是.Net开发的WebService  
    	envelope.dotNet = true;                 
    	try {
    		String soapAction = this.NameSpace+this.ScalarStringMethod;
			transport.call(soapAction, envelope);
	        if(envelope.getResponse()!=null){
	        	SoapObject result = (SoapObject)envelope.getResponse(); 
	        	strRet = result.getProperty("Data").toString();
	        	// ksoap2 prints an empty complex value as "anyType{}", so that case is turned into
	        	// an empty result.
	        	if(strRet.equals("anyType{}")) strRet = "";
	        }
    	} catch (IOException e) {
    		baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
		}
    	
        return strRet;
	}
	
	/**
	 * Works like ExecuteScalarString, but any exception sets iserror, and the brace-form reply is
	 * rewritten as markup.
	 */
	public String ExecuteDataTable(String sql){
    	if(debug) Log.i(TAG, sql); 
    	
    	iserror = false;
    	
    	String strRet = "";
    	HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver+requestURL);
    	transport.debug = true;
    	//生成调用WebService方法的SOAP请求信息。该信息由SoapObject对象描述  
    	SoapObject  soapObject = new SoapObject(NameSpace, DataTableMethod); 
    	//设置需调用WebService接口需要传入的参数
    	soapObject.addProperty("sql", sql);
    	

    	//生成调用WebService方法的SOAP请求信息,并指定SOAP的版本  
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
    	envelope.bodyOut = soapObject;          
    	//设置是否调用的是.Net开发的WebService  
    	envelope.dotNet = true;                 
    	try {
    		String soapAction = this.NameSpace+this.DataTableMethod;
			transport.call(soapAction, envelope);
	        if(envelope.getResponse()!=null){
	        	SoapObject result = (SoapObject)envelope.getResponse(); 
	        	strRet = result.getProperty("Data").toString();
	        }
    	} catch (IOException e) {
    		baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		}
    	
    	// Turns every { and } into < and >; for example "x{y}" becomes "x<y>", the form that
    	// ExecuteDataArray gives to the XML parser.
    	if(strRet!="") strRet = strRet.replace("{", "<").replace("}", ">");
    	
        return strRet;
	}
	
	/**
	 * Same as ExecuteDataTable, plus the integer properties start and len; the server decides what
	 * they select. Exceptions other than IO and XML parsing leave iserror false.
	 */
	public String ExecuteDataTablePart(String sql, int start, int len){
    	if(debug) Log.i(TAG, sql); 
    	
    	iserror = false;
    	
    	String strRet = "";
    	HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver+requestURL);
    	transport.debug = true;
    	//生成调用WebService方法的SOAP请求信息。该信息由SoapObject对象描述  
    	SoapObject  soapObject = new SoapObject(NameSpace, DataTablePartMethod); 
    	//设置需调用WebService接口需要传入的参数
    	soapObject.addProperty("sql", sql);
    	soapObject.addProperty("start", start);
    	soapObject.addProperty("len", len);
    	

    	//生成调用WebService方法的SOAP请求信息,并指定SOAP的版本  
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
    	envelope.bodyOut = soapObject;          
    	//设置是否调用的是.Net开发的WebService  
    	envelope.dotNet = true;                 
    	try {
    		String soapAction = this.NameSpace+this.DataTablePartMethod;
			transport.call(soapAction, envelope);
	        if(envelope.getResponse()!=null){
	        	SoapObject result = (SoapObject)envelope.getResponse(); 
	        	strRet = result.getProperty("Data").toString();
	        }
    	} catch (IOException e) {
    		baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
		}
    	
    	if(strRet!="") strRet = strRet.replace("{", "<").replace("}", ">");
    	
        return strRet;
	}
	
	/**
	 * Returns the count in the reply's "Data" text. "3" gives 3, while "", a failed call or any
	 * text that baseinfo.Isnumber rejects gives -1.
	 */
	public Integer ExecuteNonQuery(String sql){
    	if(debug) Log.i(TAG, sql); 
    	
    	iserror = false;
        
    	String execCount="";
        String url = baseinfo.webserver+requestURL;
         
        HttpTransportSE transport = new HttpTransportSE(url);
        transport.debug = true; 
        SoapObject soapObject = new SoapObject(NameSpace, ExecuteNonQueryMethod);
        soapObject.addProperty("sql", sql);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 

        envelope.bodyOut = soapObject;           
        envelope.dotNet = true;                   
        
        try {
        	String soapAction = this.NameSpace+this.ExecuteNonQueryMethod;
			transport.call(soapAction, envelope);
	        if(envelope.getResponse()!=null){
	        	SoapObject result = (SoapObject)envelope.getResponse(); 
	        	execCount = result.getProperty("Data").toString();
	        }
        } catch (IOException e) {
        	baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
		}
    	
    	// -1 therefore covers both a failed call and an unreadable reply; check iserror to tell
    	// them apart.
    	return baseinfo.Isnumber(execCount) ? Integer.parseInt(execCount) : -1;

	}

	/**
	 * Flattens a table into one list. Each child of the root is a row, and the trimmed text of
	 * each element inside it is added in row-major order. Two rows of three columns give six
	 * entries, and the caller must know the column count to rebuild rows. The result is null when
	 * the table text is empty, which includes a failed call.
	 */
	public List<String> ExecuteDataArray(String sql){
		// Newlines are removed before parsing so that line breaks never become text content.
		String xml=ExecuteDataTable(sql).replace("\n","");

		List<String> list = null;

		if(TextUtils.isEmpty(xml)) return list;

		list = new ArrayList<String>();

		ByteArrayInputStream  tInputStringStream = new ByteArrayInputStream(xml.getBytes());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(tInputStringStream);

			Element root = document.getDocumentElement();

			NodeList nodelist = root.getChildNodes();

			// Whitespace text nodes between rows have no children, so they add nothing to the
			// list.
			for(int row=0;row< nodelist.getLength();row++){
				Node elementMain = nodelist.item(row);
				NodeList nodelist2 = elementMain.getChildNodes();
				int size = nodelist2.getLength();
				for(int i=0;i < size; i++) {
					Node element2 = nodelist2.item(i);
					String tagName = element2.getNodeName().trim();
					// getTextContent gathers all text nested under the column, so a column with
					// sub-elements gives their joined text.
					String tagContent = element2.getTextContent().trim();
					if (tagName!="#text")	list.add(tagContent);
				}
			}

		} catch (Exception e) {
			baseinfo.log("执行网络数据库命令失败:("+sql+") "+e.getMessage(),"database");
			e.printStackTrace();
		}
		return list;
    }
    
    /**
     * Returns item nodeid of the list, or null when the list is empty, nodeid is past the end, or
     * the node's name or trimmed text is empty.
     */
    private Node getNode(NodeList nodelist, int nodeid){
    	Node element2 = null;
    	int size = nodelist.getLength();
    	if (size == 0) return  element2;
    	else{
    		if (nodeid>=size) return element2;    		
    		element2 = nodelist.item(nodeid);
    		String tagName = element2.getNodeName().trim();
			String tagContent = element2.getTextContent().trim();
			if (TextUtils.isEmpty(tagName) || TextUtils.isEmpty(tagContent))
				element2 = null;
    	}
    	
    	return element2;
    }
	
	/**
	 * Turns a malformed URL into iserror and lasterror and returns null. A null result can also
	 * come from a failed download or an undecodable body.
	 */
	public Bitmap downloadImage(String PhotoID, int mode) {  
  
	    Bitmap bitmap = null;    
	    try {    
	    	bitmap = DownloadImage(PhotoID,mode);    
	    } catch (MalformedURLException e) {    
	    	baseinfo.log("执行网络下载照片失败:("+PhotoID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
	    }  
	  
	    return bitmap;  
	}  	
	
	private Bitmap DownloadImage(String PhotoID, int mode) throws MalformedURLException {
	      
	    // PhotoID is added to the query without URL encoding, so it must already be safe in a
	    // query string.
	    String url = baseinfo.webserver+this.downloadPic+"?PhotoID="+PhotoID+"&Mode="+mode;    //获得图片的地址  
	      
	    URL urlobj = new URL(url);
	    InputStream is;  
	    Bitmap bmImg=null;  
	    try {  
	        // No timeouts are set here, unlike downloadPersonalImage.
	        HttpURLConnection conn = (HttpURLConnection) urlobj.openConnection();  
	        conn.setDoInput(true);  
	          
	        conn.connect();  
	        is = conn.getInputStream();
	        
	        // decodeStream returns null for a body that is not an image; that case does not set
	        // iserror.
	        bmImg = BitmapFactory.decodeStream(is);         
	        is.close();
	        conn.disconnect();
	    } catch (IOException e) { 
	    	baseinfo.log("执行网络下载照片失败:("+PhotoID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
	        // IO failures return null; other exceptions are only printed, and bmImg stays null
	        // unless decoding had finished.
	        return null;
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return bmImg;  
	} 	
	
	/**
	 * Downloads the photo, re-encodes it as JPEG at quality 80 into PhotoFile, and returns the
	 * bitmap. A null result means nothing was written, either because the download failed or
	 * because the write failed.
	 */
	public Bitmap downloadPersonalPhoto(int PersonalID, String PhotoFile) {  
	  
	    Bitmap bitmap = null;    
	    try {    
	    	bitmap = downloadPersonalImage(PersonalID);  
	    	if(bitmap!=null){
	    		File picFile = new File(PhotoFile);  
	    		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picFile));  
	            // The file holds a fresh JPEG encoding of the bitmap, not the bytes the server
	            // sent.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
	            bos.flush();  
	            bos.close();  
	    	}
	    } catch (MalformedURLException e) {    
	    	baseinfo.log("下载个人照片失败:(PersonalID="+PersonalID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
			bitmap = null;
	    } catch (FileNotFoundException e) {    
	    	baseinfo.log("写入个人照片文件失败:(PersonalID="+PersonalID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
			bitmap = null;
	    } catch (IOException e) {
	    	baseinfo.log("写入个人照片文件失败:(PersonalID="+PersonalID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
			bitmap = null;
	    }	  
	  
	    return bitmap;  
	}  	
	
	private Bitmap downloadPersonalImage(int PersonalID) throws MalformedURLException {
	      
	    String url = baseinfo.webserver+this.downloadPersonalPhoto+"?PersonalID="+PersonalID;    //获得图片的地址  
	      
	    URL urlobj = new URL(url);
	    InputStream is;  
	    Bitmap bmImg=null;  
	    try {  
	        HttpURLConnection conn = (HttpURLConnection) urlobj.openConnection(); 
	        // 6000 ms connect timeout; no read timeout is set.
	        conn.setConnectTimeout(6000);
	        conn.setDoInput(true);  
	        conn.connect();  
	        is = conn.getInputStream();
	        bmImg = BitmapFactory.decodeStream(is);         
	        is.close();
	        conn.disconnect();
	    } catch (IOException e) { 
	    	baseinfo.log("下载个人照片失败:(PersonalID="+PersonalID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
	        return null;
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return bmImg;  
	} 	
	
    /**
     * Posts PhotoFile as hand-built multipart/form-data with one part named FileUpload1, always
     * using the file name personal1.jpg. Returns true only when the response body is exactly "OK";
     * any exception gives false with iserror set.
     */
    public boolean uploadPersonalPhoto(String PersonalID, String PhotoFile){
    	String url0 = baseinfo.webserver+this.uploadPersonalPhoto+"?PersonalID="+PersonalID; 

        try {  
        	String end = "\r\n";  
            String twoHyphens = "--"; 
            // Every part opens with "--*****\r\n", and the body closes with "--*****--\r\n". This
            // must match the boundary in the Content-Type header.
            String boundary = "*****"; 
            URL url = new URL(url0);  
            HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
            // 300000 ms, that is five minutes, to connect.
            con.setConnectTimeout(300000); 
            con.setDoInput(true); 
            con.setDoOutput(true); 
            con.setUseCaches(false); 
            con.setRequestMethod("POST"); 
            con.setRequestProperty("Connection", "Keep-Alive"); 
            con.setRequestProperty("Charset", "UTF-8"); 
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            
            DataOutputStream ds=new DataOutputStream(con.getOutputStream());
            ds.writeBytes(twoHyphens + boundary + end); 
            ds.writeBytes("Content-Disposition: form-data; " 
                            + "name=\"FileUpload1\";filename=\"" 
                            + "personal1.jpg" + "\"" + end); 
            // The empty line ends the part headers; no Content-Type header is sent for the file
            // part.
            ds.writeBytes(end); 
            
            /* 取得文件的FileInputStream */ 
            FileInputStream fStream = new FileInputStream(PhotoFile); 

            /* 设置每次写入1024bytes */ 
            int bufferSize = 1024; 
            byte[] buffer = new byte[bufferSize];

            int length = -1; 
            /* 从文件读取数据至缓冲区 */ 
            while( (length = fStream.read(buffer)) != -1) 
            { 
            /* 将资料写入DataOutputStream中 */ 
            ds.write(buffer, 0, length); 
            } 
            // CRLF ending the file data, required before the closing boundary.
            ds.writeBytes(end); 
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end); 

            /* close streams */
            fStream.close(); 
            ds.flush();
            
        	// Reading the response completes the request; an error status makes getInputStream
        	// throw, which leads to the catch and false.
        	InputStream is = con.getInputStream(); 
        	int ch; 
        	StringBuffer b =new StringBuffer(); 
        	while( (ch = is.read()) != -1) 
        	{ 
        		// Each byte is cast to a char, which is enough to compare against "OK".
        		b.append( (char)ch ); 
        	} 
        	// Logged as a success whenever a response arrives, even when the method then returns
        	// false.
        	baseinfo.log("上传个人照片成功:(PersonalID="+PersonalID+")", "database");
        	ds.close(); 
        	// The match is exact, so "OK\r\n" or " OK" returns false.
        	return b.toString().equals("OK");                 
            
        } 
        catch (Exception e) 
        {
           	baseinfo.log("上传个人照片失败:(PersonalID="+PersonalID+") "+e.getMessage(),"database");
	        e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
			return false;
        }         
    }	
	
	/**
	 * Copies baseinfo.webserver + fromFile into toFile. Unlike most methods it throws IOException
	 * to the caller instead of setting the flags. It returns true once the input stream closes
	 * cleanly, and a failed copy can leave a partial file.
	 */
	public boolean DownloadFile(String fromFile, String toFile) throws IOException { 
		boolean ret = false;
		String urlStr = baseinfo.webserver+fromFile;

		URL url = new URL(urlStr);  
		// 打开连接
		URLConnection conn = url.openConnection();
		// 打开输入流
		conn.connect();
		InputStream is = conn.getInputStream();  
		// 是否得到输入流
		if (is == null) {  
			throw new RuntimeException("stream is null");  
		}  
		// 把得到的流存成临时文件
		File file = new File(toFile);

		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);

			byte[] buf = new byte[1024];  
			while (true) {  
				int numread = is.read(buf);  
				if (numread == -1) {  
					break;  
				}  
				fos.write(buf, 0, numread);  
			}  
		} catch (IOException e) {
			// 读写出错时关闭输入流后再抛出
			is.close();
			throw e;
		} finally {
			if (fos != null)
				fos.close();
		}
		// The file is already complete here; an error while closing only makes the result false.
		try {  
			is.close();  
			ret = true;
		} catch (Exception ex) {  
			ex.printStackTrace();
		}  
		
		return ret;
	}
	
	/**
	 * Downloads url as given (a full URL, not prefixed with baseinfo.webserver) into toFile and
	 * updates pBar from 0 to 100. Returns the number of bytes written, or -1 when the reply has no
	 * content or any exception occurs, with iserror and lasterror set.
	 */
	public long DownloadFile(ProgressBar pBar, String url, String toFile){
    	iserror = false;
    	downloadfilelen = 0;
    	if (pBar!=null){
    		pBar.setMax(100);
    		// Progress starts at 1 so the bar shows the download has begun.
    		pBar.setProgress(1);
    	}
		HttpClient client = new DefaultHttpClient(); 
		
	    try { 
	    	HttpGet get = new HttpGet(url); 
	    	HttpResponse response = client.execute(get);
	    	HttpEntity entity = response.getEntity(); 
	    	long length = entity.getContentLength(); 
	    	long downlen = 0;
	    	InputStream is = entity.getContent(); 
	    	if (is != null) { 
	    		File file = new File(toFile); 
	    		FileOutputStream fileOutputStream = null; 
	    		try {
		    		fileOutputStream = new FileOutputStream(file); 
		    		byte[] buf = new byte[1024]; 
		    		int ch = -1; 
		    		float p = 0;  
	    		
		    		while ((ch = is.read(buf)) > 0) { 
		    			downlen = downlen + ch;
		    			if (pBar!=null){
		    				// Percent of the declared length; 512 of 2048 bytes gives 25. It is
		    				// capped at 100 for a body longer than declared, and the int cast
		    				// drops the fraction.
		    				p = (float)downlen/length*100;
		    				if (p>100) p= 100;
					        pBar.setProgress((int)p);
		    			}
		    	        fileOutputStream.write(buf, 0, ch); 
		    	    } 
	    		} finally {
		    	    // 读写出错时也关闭输入流和文件
		    	    is.close(); 
		    	    if (fileOutputStream != null)
		    	    	fileOutputStream.close(); 
	    		}
	    	    if (pBar!=null){
			        pBar.setProgress(100);
	    	    }
	    	    // Kept in the field as well so callers can read it after the call.
	    	    downloadfilelen = downlen;
	    	    return downloadfilelen;
	    	} 
	    	else { 
	    	   return -1; 
	    	} 
	    } 
	    catch (ClientProtocolException e) { 
	    	iserror = true;
	    	lasterror = "从服务器下载文件失败."+e.getMessage();
	    } 
	    catch (IOException e) { 
	    	iserror = true;
	    	lasterror = "从服务器下载文件失败."+e.getMessage();
	    }
	    catch(Exception e){
	    	iserror = true;
	    	lasterror = "从服务器下载文件失败."+e.getMessage();
	    }
	    // Every caught exception ends here.
	    return -1; 
    }
	
	//下载数据表
	public String ExecuteDataTableXml(ProgressBar pBar, String sql){
		// Downloads the result of sql as an XML file and returns its path, or "" when nothing was
		// received. The SQL is URL-encoded so it can travel in the query string; a space becomes
		// "+".
		sql = URLEncoder.encode(sql); 
		String url = baseinfo.webserver+"DownloadXml.aspx?sql="+sql;
		// A fixed file name under baseinfo.PhotoDirector, so each call replaces the previous
		// table.
		String XmlFile = baseinfo.PhotoDirector+"datatable.xml";
		File file2 = new File(XmlFile);
		// Deleting first ensures an old file never remains under this path after a failed
		// download.
		if (file2.exists()) file2.delete();		

		long k = DownloadFile(pBar, url, XmlFile);
		// Zero bytes counts as failure as well as -1.
		if (k<=0) 
			XmlFile = "";		

		return XmlFile;
	}
	
	// 图片转base64 上传图片文件  
    public boolean UploadImg(String picPath, String serverpath) {  
        // Reads the whole file into memory, Base64-encodes it and sends it through the UploadImage
        // SOAP call, using the last path segment as the file name. Returns false when the file
        // does not exist (flags untouched) or when reading or sending fails.
        File file = new File(picPath);  
  
        if (file.exists()) {  
            FileInputStream fis;  
            try {  
                fis = new FileInputStream(picPath);  
                ByteArrayOutputStream baos = new ByteArrayOutputStream();  
                  
                byte[] buffer = new byte[8192];  
                int count = 0;  
   
                    // read returns -1 only at the end of the file, so the loop stops there; a read
                    // of 0 bytes writes nothing.
                    while ((count = fis.read(buffer)) >= 0) {  
                        baos.write(buffer, 0, count);  
                    }  
                fis.close();  
                  
                String uploadBuffer = new String(  
                        Base64.encodeBase64(baos.toByteArray()));// 进行Base64编码  
          
                // 取路径最后一段作为上传的文件名  
                String[] filenamesArray=picPath.split("/");
                // "/sdcard/pic/a.jpg" gives "a.jpg"; a path without "/" is used whole.
                String FileName= filenamesArray[filenamesArray.length-1];  
                  
               return connectWebService(uploadBuffer, FileName, serverpath);  
         
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
    			iserror = true;
    			lasterror = e.getMessage();
    		} 
    		catch (IOException e) {  
                e.printStackTrace();  
    			iserror = true;
    			lasterror = e.getMessage();
            }catch(Exception e){
            	e.printStackTrace();
            }  
  
        } 
        return false;  
    }  	
    
    // 连接WebService远程调用服务器 
	private boolean connectWebService(String imgBuffer, String filename, String serverpath) {  

		// Sends the encoded image, file name and server path with a 30000 ms transport timeout.
		// The reply must be a primitive value; a complex one fails the cast and returns false
		// without flags.
		boolean ret = false;
        // 第一步：创建HttpTransportSE对象，传递WebService服务器地址  
        HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver+requestURL, 30000);
        
        // 第二步：创建SoapObject对象  
        SoapObject request = new SoapObject( NameSpace, UploadImageMethod);  
          
        // 第三步：设置WebService方法参数  
        request.addProperty("imgBuffer", imgBuffer);  
        request.addProperty("filename", filename);  
        request.addProperty("filepath", serverpath); 
         
        // 第四步：设置SoapSerializationEnvelope  
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);  
        envelope.bodyOut = request;//由于是发送请求，所以是设置bodyOut  
        envelope.dotNet = true;  

          
        try {  
        	// 第五步：调用WebService  
        	String soapAction = this.NameSpace+this.UploadImageMethod;
			transport.call(soapAction, envelope);
			
			// 第六步：使用getResponse方法获得WebService方法的返回结果  
        	if(envelope.getResponse()!=null){
	        	SoapPrimitive response = (SoapPrimitive)envelope.getResponse(); 
	            String result = response.toString();  
	            
	            // parseBoolean ignores case, so "True" gives true and every other text gives
	            // false.
	            ret = Boolean.parseBoolean(result);
        	}
        	else
        		ret = false;
  
        } catch (IOException e) {  
            e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
        } catch (XmlPullParserException e) {  
            e.printStackTrace();
			iserror = true;
			lasterror = e.getMessage();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return ret;  
    }  
    
    /**
     * Sends params as the request body and returns the response lines joined together, or null
     * when the response is empty or the request fails. setDoOutput(true) makes HttpURLConnection
     * use POST.
     */
    public String sendHttpRequest(String urlpage, String params){

     	String result = new String();
     	try {

     		// 新建一个URL对象
     		URL url = new URL(urlpage);

     		// 打开一个HttpURLConnection连接
     		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
     		// 设置是否向HttpURLConnection输出，因为这个是post请求，参数要放在http正文内，因此需要设为true
     		connection.setDoOutput(true);
     		// println adds a line separator after params.
     		PrintWriter out = new PrintWriter(connection.getOutputStream());
     	    // 发送数据
     	    out.println(params);
     	    // 关闭输出流
     	    out.close();

     		// 由这个对象通过方法getInputStream()得到服务器返回信息。
     		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

     		String inputLine;

     		while ((inputLine = in.readLine()) != null) {
     			// Line breaks are dropped; a response of "a\nb" becomes "ab".
     			result = result.concat(inputLine);
     		}

     		// 关闭输入流
     		in.close();
     		
     	} catch (MalformedURLException e) {
     		e.printStackTrace();
     		iserror = true;
  	    	lasterror = e.getMessage();
     	} catch (IOException e) {
     		e.printStackTrace();
     		iserror = true;
  	    	lasterror = e.getMessage();
     	}catch(Exception e){
        	e.printStackTrace();
        }
     	// An empty response and a failure both return null; only a failure sets iserror.
     	if (result.length()==0) result = null;

     	return result;
     }    
    
    /**
     * Static, so failures are thrown rather than stored in iserror. Connect and read timeouts are
     * each 15000 ms, and each line keeps a trailing "\n". Returns "" when the response has no
     * entity.
     */
    public static String getUpdataVerJSON(String serverPath) throws Exception {
        //创建一个StringBuilder对象用来保存服务器返回的JSON数据
        StringBuilder newVerJSON = new StringBuilder();
        //创建一个默认的Http客户端
        HttpClient client = new DefaultHttpClient();
        //设置连接超时
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        //设置读取超时
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        //创建一个HTTP请求对象
        HttpGet get = new HttpGet(baseinfo.webserver+serverPath);
        //使用执行器得到返回对象
        HttpResponse response = client.execute(get);
        //同样从应该对象中取得消息主体
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            //创建一个缓存流读取对象
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "GB2312"), 8192);
            String line = null;
            //读取每一行的数据
            while ((line = reader.readLine()) != null) {
                newVerJSON.append(line + "\n");
            }
            reader.close();
        }
        //返回我们得到的字符串
        return newVerJSON.toString();
    }
    
	/**
	 * Calls the SOAP method getUserPhotoInfo with DeptID and returns the "Data" text, or "" on
	 * failure. Unlike the SQL methods, it neither resets iserror first nor writes to the baseinfo
	 * log.
	 */
	public String getUserPhotoInfo(String DeptID){
    	String strRet = "";
    	
        String method = "getUserPhotoInfo"; //调用方法名称       
    	HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver+requestURL);
    	transport.debug = true;
    	//生成调用WebService方法的SOAP请求信息。该信息由SoapObject对象描述  
    	SoapObject  soapObject = new SoapObject(NameSpace, method); 
    	//设置需调用WebService接口需要传入的参数
    	soapObject.addProperty("DeptID", DeptID);
    	

    	//生成调用WebService方法的SOAP请求信息,并指定SOAP的版本  
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
    	envelope.bodyOut = soapObject;          
    	//设置是否调用的是.Net开发的WebService  
    	envelope.dotNet = true;                 
    	try {
    		String soapAction = this.NameSpace+method;
			transport.call(soapAction, envelope);
	        if(envelope.getResponse()!=null){
	        	// The reply must be a complex object; any other type lands in the general catch,
	        	// which leaves iserror unchanged.
	        	SoapObject result = (SoapObject)envelope.getResponse(); 
	        	strRet = result.getProperty("Data").toString();
	        }
    	} catch (IOException e) {
			e.printStackTrace();
			iserror = true;
	    	lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror = true;
	    	lasterror = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
        return strRet;
	}
}
