/*
 * Downloads building rows for the current grid or department from the web service, parses the XML
 * into gridbuilding objects and replaces the local GridBuilding table. Download chooses the filter
 * from baseinfo, a WS_Download method parses the reply into the shared static list through parse,
 * and Download then deletes the table and reinserts every row. A parse failure empties the list,
 * so the old table stays. Unlike gridapp, no DbsWebserver error flag is checked, and the return
 * value is the parsed count.
 */
package com.mimetra.data;

import android.widget.ProgressBar;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.baseinfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class gridbuildingapp {
	  private static gridbuilding current=null; //当前正在创建的gridbuilding 
	  /**
	   * Shared by both overloads and parse: each WS_Download clears it first and Download reads it
	   * afterwards, so calls must not overlap.
	   */
	  private static ArrayList<gridbuilding> list=new ArrayList<gridbuilding>(); //所有的gridbuilding集合 
	 

		private static ArrayList<gridbuilding> WS_Download(String xml) {
			list.clear();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes()); 
		    try {  
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document document = builder.parse(inputStream); 
		        Element root = document.getDocumentElement();   
		        parse(root);
		    } catch (Exception e) {  
		        e.printStackTrace(); 
		        list.clear(); //解析中途出错时不留部分记录
		    }
		    return list;
		}	  
		
		/**
		 * Treats its argument as a file path and parses that file.
		 */
		private static ArrayList<gridbuilding> WS_Download1(String xml) {
			list.clear();
			File file =new File(xml); 
		    try {  
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document document = builder.parse(file);
		        Element root = document.getDocumentElement();   
		        parse(root);
		    } catch (Exception e) {  
		        e.printStackTrace(); 
		        list.clear(); //解析中途出错时不留部分记录
		    }
		    return list;
		}	  
		
		/**
		 * Each Table child creates a gridbuilding, is parsed recursively so its children fill
		 * current, and is appended afterwards; nodes with other names, including text, are
		 * ignored. BuildingID, GridID, CellID, BuildingNo and UserTypeID use Integer.parseInt, so
		 * an empty or non-numeric value throws, and the catch above discards the whole list, not
		 * just that row.
		 */
		private static void parse(Element element){  
		        NodeList nodelist = element.getChildNodes();  
		        int size = nodelist.getLength();  
		        for(int i=0;i<size;i++){  
		            Node node = nodelist.item(i);  
		            String nodeName =  node.getNodeName();	      
		            if(nodeName.equals("Table")&&node.getNodeType()==Node.ELEMENT_NODE){  
		                //创建gridbuilding对象 
		                current = new gridbuilding();  
		        
		                if(node.getNodeType() == Node.ELEMENT_NODE){
		                	parse((Element)node); 
		                }
		                list.add(current); 
		            }
		            
		            if(nodeName.equals("BuildingID")){
		            	current.BuildingID = Integer.parseInt(node.getTextContent()); 
		            } 
		            if(nodeName.equals("GridID")){
		            	current.GridID = Integer.parseInt(node.getTextContent()); 
		            } 	  
		            if(nodeName.equals("CellID")){
		            	current.CellID = Integer.parseInt(node.getTextContent()); 
		            } 	
		            if(nodeName.equals("BuildingNo")){
		            	current.BuildingNo = Integer.parseInt(node.getTextContent()); 
		            } 			 	
		            if(nodeName.equals("UserTypeID")){
		            	current.UserTypeID = Integer.parseInt(node.getTextContent()); 
		            } 		
		            if(nodeName.equals("BuildingName")){
		            	current.BuildingName = node.getTextContent();; 
		            } 	 
		            if(nodeName.equals("BuildingAddress")){
		            	current.BuildingAddress = node.getTextContent();; 
		            } 
		            if(nodeName.equals("BuildingGps")){
		            	current.BuildingGps = node.getTextContent();; 
		            } 
		            if(nodeName.equals("BuildingGpsCenter")){
		            	current.BuildingGpsCenter = node.getTextContent();; 
		            } 
		            if(nodeName.equals("BuildingMap")){
		            	current.BuildingMap = node.getTextContent();; 
		            } 
		        }  
		}  	
		
		//转义SQL文本中的单引号
		private static String sqlText(String s) {
			// Doubles single quotes and turns null into an empty string, so A'B becomes A''B and
			// cannot end the SQL literal early.
			return s==null ? "" : s.replace("'", "''");
		}
		
		  /**
		  * 从服务器下载基础信息：楼栋
		  */  
		  public static int Download(DatabaseHelper db,ProgressBar pBar) {
 		      // Nested filter for the buildings of grids whose department's DeptList contains
 		      // <DeptID>; for example, DeptID 3 matches <3> but not <30>.
 		      String sql1=" GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<"+baseinfo.DeptID+">%')) ";
	  	      
 		      String sql0="";
 		      // A stored GridID overrides the department filter. Both branches end with a space
 		      // because order by follows directly.
 		      if(baseinfo.GridID>0) {
 			     sql0=" GridID="+baseinfo.GridID+" ";
 		      } else {
 		    	 sql0=sql1;
  		      }
 		      String sql="select BuildingID,GridID,CellID,BuildingNo,UserTypeID,BuildingName,BuildingAddress,BuildingGps,BuildingGpsCenter,BuildingMap from GridBuilding where "+sql0+
 		    		   "order by BuildingNo";		  
			  DbsWebserver d=new DbsWebserver();   
			  String typedata=d.ExecuteDataTableXml(pBar,sql); 
			  
			  WS_Download1(typedata);
			  
			  if(list.size()>0) {
				  // Reached only with parsed rows, so an empty or failed reply leaves the existing
				  // buildings in place.
				  db.executeSQL("delete from GridBuilding"); 
		    	  for(int i=0;i<list.size();i++) {
		    		   gridbuilding prj=list.get(i);         
		    		   String sqlupdate="insert into GridBuilding(BuildingID,GridID,CellID,BuildingNo,UserTypeID,BuildingName,BuildingAddress,BuildingGps,BuildingGpsCenter,BuildingMap)"+
		    				   "values('"+prj.BuildingID+"','"+prj.GridID+"','"+prj.CellID+"','"+prj.BuildingNo+"','"+prj.UserTypeID+"','"+sqlText(prj.BuildingName)+"','"+sqlText(prj.BuildingAddress)+"','"+sqlText(prj.BuildingGps)+"','"+sqlText(prj.BuildingGpsCenter)+"','"+sqlText(prj.BuildingMap)+"')";              
		    		   db.executeSQL(sqlupdate);
		    	   }
			      // Returns the parsed count whether or not each insert succeeded.
			      return list.size();   
			  } else {
			      return 0; 		  
			  }
		  }   
		  
		  /**
		   * Same query and replace steps, but ExecuteDataTable returns the XML text itself, which
		   * is parsed from memory.
		   */
		  public static int Download(DatabaseHelper db) {
	 		      String sql1=" GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<"+baseinfo.DeptID+">%')) ";
		  	      
	 		      String sql0="";
	 		      if(baseinfo.GridID>0) {
	 			     sql0=" GridID="+baseinfo.GridID+" ";
	 		      } else {
	 		    	 sql0=sql1;
	  		      }
	 		      String sql="select BuildingID,GridID,CellID,BuildingNo,UserTypeID,BuildingName,BuildingAddress,BuildingGps,BuildingGpsCenter,BuildingMap from GridBuilding where "+sql0+
	 		    		   "order by BuildingNo";		  
				  DbsWebserver d=new DbsWebserver();   
				  String typedata=d.ExecuteDataTable(sql); 
				  
				  WS_Download(typedata);
				  
				  if(list.size()>0) {
					  db.executeSQL("delete from GridBuilding"); 
			    	  for(int i=0;i<list.size();i++) {
			    		   gridbuilding prj=list.get(i);         
			    		   String sqlupdate="insert into GridBuilding(BuildingID,GridID,CellID,BuildingNo,UserTypeID,BuildingName,BuildingAddress,BuildingGps,BuildingGpsCenter,BuildingMap)"+
			    				   "values('"+prj.BuildingID+"','"+prj.GridID+"','"+prj.CellID+"','"+prj.BuildingNo+"','"+prj.UserTypeID+"','"+sqlText(prj.BuildingName)+"','"+sqlText(prj.BuildingAddress)+"','"+sqlText(prj.BuildingGps)+"','"+sqlText(prj.BuildingGpsCenter)+"','"+sqlText(prj.BuildingMap)+"')";              
			    		   db.executeSQL(sqlupdate);
			    	   }
				      return list.size();   
				  } else {
				      return 0; 		  
				  }
			  }  	
}
