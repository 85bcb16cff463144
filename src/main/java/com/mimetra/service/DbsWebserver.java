/*
 * Connects the Android app to a remote server whose base address is baseinfo.webserver. SOAP calls
 * to the sqlserver.asmx service run SQL text and return a scalar, a table or a row count. Plain
 * HTTP is used to download images and files, send a POST and fetch version text, and a file upload
 * goes through SOAP as Base64. Each SOAP method builds a SoapObject with its parameters, wraps it
 * in a SOAP 1.1 envelope in .NET mode, sends it with the namespace plus method name as the action,
 * and reads the "Data" property of the reply. Table replies become XML-like text by swapping
 * braces for angle brackets, and ExecuteDataArray and ExecuteDataArray2 parse that text with DOM
 * into a flat list of cell values. Most methods do not throw; they print failures and record them
 * in the public iserror and lasterror fields, which callers should read right after a call.
 */
package com.mimetra.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.mimetra.common.Utilities;
import com.mimetra.common.baseinfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

/**
 * Keeps no connection between calls, because every method opens its own transport or connection;
 * an instance only carries the endpoint names, the debug flag and the last-error state.
 */
public class DbsWebserver {
	
	private static final String TAG = "WebServer";
	
	/**
	 * Relative page names that are joined straight onto baseinfo.webserver, with no slash added,
	 * so the base address has to end with its own separator.
	 */
	private String requestURL="sqlserver.asmx";
	private String downloadPic="AcceptPhoto.aspx";
	
	/**
	 * Used twice: as the SoapObject namespace, and joined directly with a method name to form the
	 * SOAPAction, e.g. NameSpace + "ExecuteDataTable".
	 */
	private String NameSpace="http://www.service.example/";
	private String ScalarStringMethod="ExecuteScalarString";
	private String DataTableMethod="ExecuteDataTable";
	private String DataTablePartMethod="ExecuteDataTablePart";
	private String ExecuteNonQueryMethod="ExecuteNonQuery";
	private String UploadImageMethod="UploadImage";
	
	//是否出错了
    public boolean iserror=false;
    //最后一条错误是什么
    public String lasterror="";
	
    //调试日志
   	private boolean debug=false;
   	
   	//下载文件时 下载的长度多少
   	public long downloadfilelen=0;
	
	//执行常规的存储过程 返回一个变量
    public String ExecuteScalarString(String sql){
    	if(debug) Log.i(TAG, sql);
		iserror=false;
		String strRet="";
		
		HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver + requestURL);
		
		// Makes the ksoap2 transport keep request and response dumps; nothing in this method reads
		// them.
		transport.debug = true;
		
		SoapObject soapObject = new SoapObject(NameSpace, ScalarStringMethod);// 创建一个WebService对象
		soapObject.addProperty("sql", sql);// 为这一对象设置属性名和属性值
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);// 创建一个SoapSerializationEnvelope对象
		envelope.bodyOut = soapObject;
		// Switches ksoap2 to the encoding style that ASP.NET web services expect.
		envelope.dotNet = true;
		
		try {
			String soapAction = NameSpace + ScalarStringMethod; // 命名空间 + 方法名
	      	transport.call(soapAction, envelope); //调用WebService
	      	// 获得执行后返回信息
		 	if (envelope.getResponse() != null) {
		 		 // The reply is cast to SoapObject and its Data child is read. A reply of another
		 		 // shape throws, the general handler below catches it, and strRet stays empty.
		 		 strRet=((SoapObject) envelope.getResponse())
		      		 .getProperty("Data").toString();
		 		// An empty Data element prints as anyType{} through ksoap2's toString, so that
		 		// text is mapped to an empty string.
		 		if(strRet.equals("anyType{}"))
		 		{
		 			strRet="";
		 		}
		 	}
		} catch (IOException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		return strRet;
    }
    
	//执行常规的存储过程 返回一个变量
    public String ExecuteDataTable(String sql){
    	if(debug) Log.i(TAG, sql);
		iserror=false;
    	String strRet="";
		
		HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver + requestURL);
		
		transport.debug = true;
		
		SoapObject soapObject = new SoapObject(NameSpace, DataTableMethod);// 创建一个WebService对象
		soapObject.addProperty("sql", sql);// 为这一对象设置属性名和属性值
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);// 创建一个SoapSerializationEnvelope对象
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try {
			String soapAction = NameSpace + DataTableMethod; // 命名空间 + 方法名
	      	transport.call(soapAction, envelope); //调用WebService
	      	// 获得执行后返回信息
		 	if (envelope.getResponse() != null) {
		 		 strRet=((SoapObject) envelope.getResponse())
		      		 .getProperty("Data").toString();
		 	}
		} catch (IOException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		}
		// Braces in ksoap2's text form become angle brackets so the result can be parsed as
		// markup; e.g. "a{b}c" becomes "a<b>c". Literal braces inside cell values are rewritten as
		// well.
		if(strRet!=""){
			strRet=strRet.replace("{", "<");
			strRet=strRet.replace("}", ">");
		}
		return strRet;
    }
    
  //执行常规的存储过程 返回一个变量
    public String ExecuteDataTablePart(String sql,int start,int len){
    	if(debug) Log.i(TAG, sql);
    	iserror=false;
    	String strRet="";
		
		HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver + requestURL);
		
		transport.debug = true;
		
		SoapObject soapObject = new SoapObject(NameSpace, DataTablePartMethod);// 创建一个WebService对象
		soapObject.addProperty("sql", sql);// 为这一对象设置属性名和属性值
		soapObject.addProperty("start", start);
		soapObject.addProperty("len", len);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);// 创建一个SoapSerializationEnvelope对象
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try {
			String soapAction = NameSpace + DataTablePartMethod; // 命名空间 + 方法名
	      	transport.call(soapAction, envelope); //调用WebService
	      	// 获得执行后返回信息
		 	if (envelope.getResponse() != null) {
		 		 strRet=((SoapObject) envelope.getResponse())
		      		 .getProperty("Data").toString();
		 	}
		} catch (IOException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(strRet!=""){
			strRet=strRet.replace("{", "<");
			strRet=strRet.replace("}", ">");
		}
		
		return strRet;
    }
    //执行插入 修改 删除 命令
    public Integer ExecuteNonQuery(String sql){
    	if(debug) Log.i(TAG, sql);
    	
    	iserror=false;
    	String execCount="";
    	
		HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver + requestURL);
		
		transport.debug = true;
		
		SoapObject soapObject = new SoapObject(NameSpace, ExecuteNonQueryMethod);// 创建一个WebService对象
		soapObject.addProperty("sql", sql);// 为这一对象设置属性名和属性值
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);// 创建一个SoapSerializationEnvelope对象
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try {
			String soapAction = NameSpace + ExecuteNonQueryMethod; // 命名空间 + 方法名
	      	transport.call(soapAction, envelope); //调用WebService
	      	// 获得执行后返回信息
		 	if (envelope.getResponse() != null) {
		 		 execCount=((SoapObject) envelope.getResponse())
		      		 .getProperty("Data").toString();
		 	}
		} catch (IOException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		if(Utilities.Isnumber(execCount)){
			return Integer.parseInt(execCount);
		}else{
			return -1;
		}
    }
    
    //执行常规的存储过程 返回一个List
    public List<String> ExecuteDataArray(String sql){
    	String xmlinfo = ExecuteDataTable(sql);
    	// Newlines are stripped first so that fewer whitespace-only text nodes sit between the row
    	// and column elements.
    	xmlinfo=xmlinfo.replace("\n", "");
    	List<String> list = null;
    	if(!TextUtils.isEmpty(xmlinfo)){
    		list = new ArrayList<String>();
    		ByteArrayInputStream tInputStringStream = null;
		    tInputStringStream = new ByteArrayInputStream(xmlinfo.getBytes());
		    	try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// Entity references stay unexpanded in the parsed DOM.
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(tInputStringStream);
					Element rootElement = doc.getDocumentElement(); 
					NodeList nodelist = rootElement.getChildNodes();
					for (int row =0;row<nodelist.getLength();row++){
						Node nodemain = nodelist.item(row);
						NodeList nodelist2=nodemain.getChildNodes();
						int size=nodelist2.getLength();
						for(int i=0;i<size;i++){
							Node element2 = nodelist2.item(i);
							String ContentKey = element2.getNodeName().trim();
							String ContentValue = element2.getTextContent().trim();
							if(ContentKey!="#text"){
								list.add(ContentValue);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    	}
    	return list;
    }
    
    //执行常规的存储过程 返回一个List
    //比前一函数多一个参数 为请求的字符串里面的名称
    public List<String> ExecuteDataArray2(String sql,String fields){
    	String xmlinfo = ExecuteDataTable(sql);
    	xmlinfo=xmlinfo.replace("\n", "");
    	List<String> list = null;
    	if(!TextUtils.isEmpty(xmlinfo)){
    		list = new ArrayList<String>();
    		// Lower-cased once here, so each column name only needs lowering before it is
    		// compared.
    		String xpath=fields.toLowerCase();
    		    		
		    ByteArrayInputStream tInputStringStream = null;
		    tInputStringStream = new ByteArrayInputStream(xmlinfo.getBytes());
		    	try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(tInputStringStream);
					Element rootElement = doc.getDocumentElement(); 
					NodeList nodelist = rootElement.getChildNodes();
					for (int row =0;row<nodelist.getLength();row++){
						Node nodemain = nodelist.item(row);
						NodeList nodelist2=nodemain.getChildNodes();
						int size=nodelist2.getLength();
						for(int i=0;i<size;i++){
							Node element2 = nodelist2.item(i);
							String ContentKey = element2.getNodeName().trim();
							String ContentValue = element2.getTextContent().trim();
							
							if(ContentKey!="#text"){
								if(ContentKey.toLowerCase().equals(xpath)){
									String ContentXml=getXml(element2);
									// getXml returns an empty string for an empty element or on a
									// transform error, and the cell's trimmed text is used in that
									// case.
									if("".equals(ContentXml)){
										list.add(ContentValue);
									}else{
										list.add(ContentXml);
									}
									
								}else{
									list.add(ContentValue);
								}
								
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    	}
    	return list;
    }
    //获取得XML的是子节点
    private Node getNode(NodeList nodelist,int nodeid){
    	int size=nodelist.getLength();
    	if(size==0){
    		return null;
    	}else{
    		if(nodeid>=size){
    			return null;
    		}else{
    			Node item=nodelist.item(nodeid);
    			String nodename=item.getNodeName().trim();
    			String ContentValue=item.getTextContent().trim();
    			if((TextUtils.isEmpty(nodename))||(TextUtils.isEmpty(ContentValue))){
    				return null;
    			}
    			return item;
    		}
    	}
    }
    //取节点的内部XML（去掉外层标签）
    private String getXml(Node ele){
    	TransformerFactory tf = TransformerFactory.newInstance();
    	try {
			Transformer t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			t.transform(new DOMSource(ele), new StreamResult(bos));
			String xmlStr = bos.toString();
			// Trace: "<?xml ...?><c><b>1</b></c>" becomes "<c><b>1</b></c>", then "<b>1</b></c>",
			// then "<b>1</b>". A plain cell "<?xml ...?><c>x</c>" ends as "x".
			xmlStr = xmlStr.substring(xmlStr.indexOf(">") + 1);
			xmlStr = xmlStr.substring(xmlStr.indexOf(">") + 1);
			// Math.max covers the case where no '<' is left. An empty element serialized as "<c/>"
			// leaves nothing after the second cut, lastIndexOf gives -1, and the result is an
			// empty string instead of an exception.
			xmlStr = xmlStr.substring(0, Math.max(0, xmlStr.lastIndexOf("<")));
			return xmlStr;
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
    	return "";
    }
	//下载图片
	public Bitmap downloadImage(String PhotoID,int mode)
    {
     		Bitmap bmImg = null;         
    		 try {
				bmImg = DownloadImage(PhotoID,mode);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				iserror=true;
				lasterror = e.getMessage();
			}
      	
    	return bmImg;
    }

	//下载图片 
    private Bitmap DownloadImage(String PhotoID,int mode) throws MalformedURLException
    {
     		Bitmap bmImg = null;
     		String url=baseinfo.webserver+downloadPic+"?PhotoID="+PhotoID+"&Mode="+mode;
     	    URL urlobj = new URL(url);         
     		try {
     			HttpURLConnection conn = (HttpURLConnection) urlobj.openConnection();
     			 conn.setDoInput(true);
     			 conn.connect();
     			 InputStream is = conn.getInputStream(); 
     			 try {
     				 bmImg = BitmapFactory.decodeStream(is); 
     			 } finally {
     				 is.close();
     				 conn.disconnect();
     			 }
     		} catch (IOException e) {
     			e.printStackTrace();
     			iserror=true;
     			lasterror = e.getMessage();
     		}
     		catch (Exception e) {
				e.printStackTrace();
			}
    	return bmImg;
    }  
    
    /**
     * 下载文件
     * @param fromFile 远程文件在WebServer上的路径 
     * 比如 fromfile="asfd/mp/asdf.apk" 
     * 则Webserver的地址为http://www.server.example/ 
     * 则下载的地址为http://www.server.example/asfd/mp/asdf.apk
     * 
     * @param toFile 当前设备上的全路径长文件名
     * 比如 /mnt/sdcard/download/asdf.apk 
     * 则下载下来后 存在/mnt/sdcard/download/这个目录 
     * 并且命名为asdf.apk
     * 
     * */
    public boolean DownloadFile(String fromFile,String toFile) throws IOException{
    	boolean ret=false;
    	String urlStr=baseinfo.webserver+fromFile;
    	InputStream is=null;
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
    	conn.connect();
		is = conn.getInputStream();
		if (is == null)
			throw new RuntimeException("stream is null");
			
			// 要保存的文件
			File file = new File(toFile);
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int numread = 0;
				while (true) {
					numread = is.read(buf);
					if (numread != -1) {
						fos.write(buf, 0, numread);
					} else {
						break;
					}
				}
			} catch (IOException e) {
				// On a copy error the input stream is closed before the exception is rethrown, and
				// finally closes the output file.
				is.close();
				throw e;
			} finally {
				if (fos != null)
					fos.close();
			}
			try
			{
				is.close();
				ret=true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
    	
    	return ret;
    }
    
    /**
     * 上传文件到服务器(Webservice)
     * @param picPath 需要上传的文件路径
     * 比如 /mnt/sdcard/download/medicine.apk
     * @param serverpath 改文件在服务器要放的位置
     * 比如 asdf/lls/medince.apk 指放到服务器根目录下面
     * */
    public boolean UploadImg(String picPath,String serverpath){
    	boolean ret=false;
    	FileInputStream fis = null;
		File picfile = new File(picPath);
		if (picfile.exists()) {
			try {
				fis = new FileInputStream(picPath);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024 * 8];
				int count = 0;
				try {
					while ((count = fis.read(buffer)) >= 0) {
						baos.write(buffer, 0, count);
					}
					fis.close();

					String uploadBuffer = new String(
							Base64.encodeBase64(baos.toByteArray()));
					// The file name is the part after the last "/", e.g.
					// "/mnt/sdcard/download/a.jpg" gives "a.jpg"; a path with no slash is used
					// whole.
					String [] filenamesArray=picPath.split("/");
					String FileName=filenamesArray[filenamesArray.length-1];
					ret=connectWebService(uploadBuffer,FileName,serverpath);
				} catch (IOException e) {
					e.printStackTrace();
					iserror=true;
					lasterror = e.getMessage();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				iserror=true;
				lasterror = e.getMessage();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
    }
    
  //连接Web Service上传图片
    private boolean connectWebService(String imgBuffer,String filename,String serverpath)
    {
    	boolean ret=false;
    	HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver + requestURL, 30000); 
		
    	SoapObject request = new SoapObject(NameSpace, UploadImageMethod);// 创建一个WebService对象
		request.addProperty("imgBuffer", imgBuffer); //设置属性和属性值
		request.addProperty("filename", filename); //设置属性和属性值
		request.addProperty("filepath", serverpath);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);// 创建SoapSerializationEnvelope对象，并指定soap协议的版本号 
		envelope.bodyOut = request;
		envelope.dotNet = true;
    	
    	try {   
		    String soapAction = NameSpace + UploadImageMethod; // 命名空间 + 方法名
    		transport.call(soapAction, envelope); //调用WebService
    		if(envelope.getResponse() != null)
    		{
    			SoapPrimitive response = (SoapPrimitive)envelope.getResponse();    			
    			ret = Boolean.parseBoolean(response.toString());
    		}
    		else
    		{
    			ret=false;
    		}
    	}catch(IOException e){
    		e.printStackTrace();
    		iserror=true;
			 lasterror = e.getMessage();
    	} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror=true;
			 lasterror = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();		
		}
    	return ret;
    }
    
    //发送Http请求
    public String sendHttpRequest( 
            String urlpage, String params) { 
        String result = new String(); 
        try {
        	
        	URL url = new URL(urlpage); 
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
        	connection.setDoOutput(true); 
        	PrintWriter out = new PrintWriter(connection.getOutputStream()); 
        	out.println(params); 
        	out.close(); 
        	BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream())); 
        	for (String inputLine = in.readLine(); inputLine != null; inputLine = in.readLine()) 
        		result+=inputLine; 
        	in.close(); 
        	
		} catch (MalformedURLException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		}
		catch (Exception e) {
			e.printStackTrace();
	  }
        
      // An empty result, whether from an empty body or a caught failure, is returned as null, so
      // callers must check for null.
      if(result.length() == 0) {
            	result = null;
      }
      return result; 
      
    }
    
    //获取当前版本号
  //获得服务器上当前软件版本号
    public static String getUpdataVerJSON(String serverPath)throws Exception{
    	StringBuilder newVerJSON = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams(); 
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000); 
		HttpConnectionParams.setSoTimeout(httpParams,15000);
		
		HttpGet get=new HttpGet(baseinfo.webserver+serverPath);
		HttpResponse resp=client.execute(get);
		HttpEntity entity=resp.getEntity();

		if(entity!= null){
			BufferedReader reader=new BufferedReader(new InputStreamReader(entity.getContent(),"gb2312"),8192);
			String line=null;  
			while((line=reader.readLine())!=null){  
				newVerJSON.append(line+"\n"); 
			}  
			reader.close();	
		}
		return newVerJSON.toString();	
  }

    //获取用户的照片
    public String getUserPhotoInfo(String DeptID){
    	String strRet="";
    	String method="getUserPhotoInfo";
		HttpTransportSE transport = new HttpTransportSE(baseinfo.webserver + requestURL);		
		transport.debug = true;
		
		SoapObject soapObject = new SoapObject(NameSpace, method);// 创建一个WebService对象
		soapObject.addProperty("DeptID", DeptID);// 为这一对象设置属性名和属性值
				
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);// 创建一个SoapSerializationEnvelope对象
		envelope.bodyOut = soapObject;
		envelope.dotNet = true;
		
		try {
			String soapAction = NameSpace + method; // 命名空间 + 方法名
	      	transport.call(soapAction, envelope); //调用WebService
	      	// 获得执行后返回信息
		 	if (envelope.getResponse() != null) {
		 		 strRet=((SoapObject) envelope.getResponse())
		      		 .getProperty("Data").toString();
		 	}
		} catch (IOException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			iserror=true;
			lasterror = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strRet;
	
    }
}
