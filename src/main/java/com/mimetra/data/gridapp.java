/*
 * Downloads either the grids of one department or the single grid stored in baseinfo.GridID,
 * parses the XML reply into grid objects and replaces the local ComplaintsGrid table. Download
 * picks the WHERE clause and returns -1 when DbsWebserver reports an error. It then fills the
 * shared static list through a WS_Download method and parse, deletes the table, reinserts the rows
 * and counts the successful inserts. A parse failure empties the list, so nothing is deleted. The
 * ProgressBar overload reads the reply as a file path and also stores the grid centre.
 */
package com.mimetra.data;

import android.text.TextUtils;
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

public class gridapp {
	  private static grid current=null; //当前正在创建的grid 
	  /**
	   * Shared by parse, both WS_Download methods and both Download overloads, so calls must not
	   * overlap.
	   */
	  private static ArrayList<grid> list=new ArrayList<grid>(); //所有的grid集合 
	 

		private static ArrayList<grid> WS_Download(String xml) {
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
		
		private static ArrayList<grid> WS_Download1(String xml) {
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
		 * Each Table child creates a grid, is parsed recursively so its named children fill
		 * current, and is then appended. GridID and GridNo go through Integer.parseInt, so empty
		 * or non-numeric text throws NumberFormatException, which the WS_Download catch turns into
		 * an empty list.
		 */
		private static void parse(Element element){  
		        NodeList nodelist = element.getChildNodes();  
		        int size = nodelist.getLength();  
		        for(int i=0;i<size;i++){  
		            Node node = nodelist.item(i);  
		            String nodeName =  node.getNodeName();	      
		            if(nodeName.equals("Table")&&node.getNodeType()==Node.ELEMENT_NODE){  
		                //创建grid对象 
		                current = new grid(); 
		                if(node.getNodeType() == Node.ELEMENT_NODE){
		                	parse((Element)node); 
		                }
		                list.add(current); 
		            }	 
		            if(nodeName.equals("GridID")){
		            	current.GridID = Integer.parseInt(node.getTextContent()); 
		            } 
		            if(nodeName.equals("GridName")){
		            	current.GridName = node.getTextContent();; 
		            } 
		            if(nodeName.equals("GridNo")){
		            	current.GridNo = Integer.parseInt(node.getTextContent()); 
		            } 	 
		            if(nodeName.equals("GridGps")){
		            	current.GridGps = node.getTextContent();; 
		            } 	  
		            if(nodeName.equals("GridGpsCenter")){
		            	current.GridGpsCenter = node.getTextContent();; 
		            } 
		        }  
		}  	
		
		//转义SQL文本中的单引号
		private static String sqlText(String s) {
			return s==null ? "" : s.replace("'", "''");
		}
		
		public static int Download(DatabaseHelper db,int DeptID, ProgressBar pBar) {
			  String sql0="";
 		      // A stored GridID narrows the query to that grid. Otherwise every grid of the
 		      // departments whose DeptList contains <DeptID> is fetched; for example, DeptID 5
 		      // matches <5>. sql0 keeps a trailing space because order by is appended directly
 		      // after it.
 		      if(baseinfo.GridID>0) {
 			     sql0=" GridID="+baseinfo.GridID+" ";
 		      } else {
 				 sql0=" DeptID in (select DeptID from Department where DeptList like '%<"+DeptID+">%') ";
  		      }
 		      String sql="select GridID, GridName, GridNo, GridGps, GridGpsCenter"
 		    		   + " from ComplaintsGrid where "+sql0+"order by GridNo";		  
			  DbsWebserver d=new DbsWebserver();   
			  String typedata=d.ExecuteDataTableXml(pBar,sql); 
			  if(d.iserror) {
				  return -1;
			  }
			  
			  WS_Download1(typedata);
			  int gridcount=0; 
			  if(list.size()>0) {
				  // Only reached with at least one parsed grid, so an empty reply keeps the old
				  // rows.
				  db.executeSQL("delete from ComplaintsGrid"); 
		    	  for(int i=0;i<list.size();i++) {
		    		   grid prj=list.get(i);         
		    		   if(TextUtils.isEmpty(prj.GridGps)) prj.GridGps="";
		    		   if(TextUtils.isEmpty(prj.GridGpsCenter)) prj.GridGpsCenter="";
		    		   
		    		   String sqlupdate="insert into ComplaintsGrid(GridID, DeptID, GridName, GridNo, GridGps,GridCenter) "+ 
		    				   "values('"+prj.GridID+"','"+DeptID+"','"+sqlText(prj.GridName)+"','"+prj.GridNo+"','"+sqlText(prj.GridGps)+"','"+sqlText(prj.GridGpsCenter)+"')";              
		    		   if(db.executeSQL(sqlupdate)) {gridcount=gridcount+1;}
		    	   }
			  }
			  return gridcount;
		  } 
	  
		/**
		 * Variant without GridGpsCenter: the XML text is parsed in memory, and a lone grid becomes
		 * the default for later calls.
		 */
		public static int Download(DatabaseHelper db,int DeptID) {
			  String sql0="";
		      if(baseinfo.GridID>0) {
			     sql0=" GridID="+baseinfo.GridID+" ";
		      } else {
				 sql0=" DeptID in (select DeptID from Department where DeptList like '%<"+DeptID+">%') ";
 		      }
		      String sql="select GridID, GridName, GridNo, GridGps from ComplaintsGrid where "+sql0+"order by GridNo";		  
			  DbsWebserver d=new DbsWebserver();   
			  String typedata=d.ExecuteDataTable(sql); 
			  if(d.iserror) {
				  return -1;
			  }
			  
			  WS_Download(typedata);
			  int gridcount=0; 
			  if(list.size()>0) {
				  db.executeSQL("delete from ComplaintsGrid"); 
		    	  for(int i=0;i<list.size();i++) {
		    		   grid prj=list.get(i);         
		    		   String sqlupdate="insert into ComplaintsGrid(GridID, DeptID, GridName, GridNo, GridGps) "+ 
		    				   "values('"+prj.GridID+"','"+DeptID+"','"+sqlText(prj.GridName)+"','"+prj.GridNo+"','"+sqlText(prj.GridGps)+"')";              
		    		   if(db.executeSQL(sqlupdate)) {
		    			   gridcount=gridcount+1;
		    			   // Once this is set, later calls to both Download overloads here and in
		    			   // gridbuildingapp take the GridID branch and fetch only that grid.
		    			   if(list.size()==1) baseinfo.GridID=prj.GridID; //多个网格时不设,下次仍下载部门的全部网格
		    		   }
		    	   }
			  }
			  return gridcount;
		  } 	 
	  
}
