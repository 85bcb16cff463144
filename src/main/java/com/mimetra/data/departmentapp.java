/*
 * Downloads the departments visible to the current department from the web service, parses the XML
 * rows into department objects and replaces the local department table with them. Download builds
 * the query from baseinfo.DeptID. One of the WS_Download methods then fills the shared static list
 * through parse, and Download deletes the table and reinserts every row. The overload taking a
 * ProgressBar treats the reply as a file path; the other parses it as XML text in memory.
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

public class departmentapp {
	  /**
	   * Record that parse is filling; it is replaced at each Table element and written by the
	   * field branches of the recursive call beneath it.
	   */
	  private static department current=null; //当前正在创建的department 
	  /**
	   * Shared by both overloads and parse: each WS_Download clears it, and Download reads it
	   * afterwards instead of the return value, so calls must not overlap.
	   */
	  private static ArrayList<department> list=new ArrayList<department>(); //所有的department集合 
	 

		private static ArrayList<department> WS_Download(String xml) {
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
		    }
		    return list;
		}	  
		
		private static ArrayList<department> WS_Download1(String xml) {
			list.clear();
			// The string is taken as a path, and the parser reads that file rather than the string
			// itself.
			File file =new File(xml); 
		    try {  
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        Document document = builder.parse(file);
		        Element root = document.getDocumentElement();   
		        parse(root);
		    } catch (Exception e) {  
		        e.printStackTrace(); 
		    }
		    return list;
		}	  
		
		/**
		 * Walks the children of element. Each Table child starts a new department, is parsed
		 * recursively so its DeptID, ParentDept, DeptName, ShortName and DeptNo children land on
		 * current, and is then appended. Text and other nodes match no name and are skipped.
		 * Example: a root holding one Table with DeptID 7 yields one department with DeptID "7".
		 */
		private static void parse(Element element){  
		        NodeList nodelist = element.getChildNodes();  
		        int size = nodelist.getLength();  
		        for(int i=0;i<size;i++){  
		            Node node = nodelist.item(i);  
		            String nodeName =  node.getNodeName();	      
		            if(nodeName.equals("Table")&&node.getNodeType()==Node.ELEMENT_NODE){  
		                //创建department对象 
		            	current = new department();  
		                if(node.getNodeType() == Node.ELEMENT_NODE){
		                	parse((Element)node); 
		                }
		                list.add(current); 
		            }
		            if(nodeName.equals("DeptID")){
		            	current.DeptID = node.getTextContent();; 
		            } 
		            if(nodeName.equals("ParentDept")){
		            	current.ParentDept = node.getTextContent();; 
		            } 
		            if(nodeName.equals("DeptName")){
		            	current.DeptName = node.getTextContent();; 
		            }  
		            if(nodeName.equals("ShortName")){
		            	current.ShortName = node.getTextContent();; 
		            } 
		            if(nodeName.equals("DeptNo")){
		            	current.DeptNo = node.getTextContent();; 
		            } 
		        }  
		}  	
		
		//转义SQL文本中的单引号
		private static String sqlText(String s) {
			// Doubles single quotes so the text fits inside a quoted SQL literal, and maps null to
			// an empty string; for example, A'B becomes A''B.
			return s==null ? "" : s.replace("'", "''");
		}
		
		  /**
		  * 从服务器下载基础信息：部门
		  */  
		  public static int Download(DatabaseHelper db,ProgressBar pBar) {
	  		  // The LIKE pattern wraps the id in angle brackets, so with DeptID 12 it matches a
	  		  // DeptList containing <12> but not <123>.
	  		  String sql="select DeptID,ParentDept,DeptName,ShortName,DeptNo  from department  where DeptList like '%<"+baseinfo.DeptID+">%'  order by DeptNo";		  
			  DbsWebserver d=new DbsWebserver();   
			  String typedata=d.ExecuteDataTableXml(pBar,sql); 
			  
			  WS_Download1(typedata);
			  
			  // The local table is cleared only when rows came back, so an empty reply keeps the
			  // old departments. The result is the number parsed, not the number inserted.
			  if(list.size()>0) {
				  db.executeSQL("delete from department"); 
		    	  for(int i=0;i<list.size();i++) {
		    		   department prj=list.get(i);         
		    		   String sqlupdate="insert into department(DeptID,ParentDept,DeptName,ShortName,DeptNo) "+ 
		    				   "values('"+sqlText(prj.DeptID)+"','"+sqlText(prj.ParentDept)+"','"+sqlText(prj.DeptName)+"','"+sqlText(prj.ShortName)+"','"+sqlText(prj.DeptNo)+"')";              
		    		   db.executeSQL(sqlupdate);
		    	   }
			      return list.size();   
			  } else {
			      return 0; 		  
			  }
		  }  
		  /**
		   * Same steps as the other overload, but ExecuteDataTable returns XML text, which is
		   * parsed from memory.
		   */
		  public static int Download(DatabaseHelper db) {
		  		  String sql="select DeptID,ParentDept,DeptName,ShortName,DeptNo  from department  where DeptList like '%<"+baseinfo.DeptID+">%'  order by DeptNo";		  
				  DbsWebserver d=new DbsWebserver();   
				  String typedata=d.ExecuteDataTable(sql); 
				  
				  WS_Download(typedata);
				  
				  if(list.size()>0) {
					  db.executeSQL("delete from department"); 
			    	  for(int i=0;i<list.size();i++) {
			    		   department prj=list.get(i);         
			    		   String sqlupdate="insert into department(DeptID,ParentDept,DeptName,ShortName,DeptNo) "+ 
			    				   "values('"+sqlText(prj.DeptID)+"','"+sqlText(prj.ParentDept)+"','"+sqlText(prj.DeptName)+"','"+sqlText(prj.ShortName)+"','"+sqlText(prj.DeptNo)+"')";              
			    		   db.executeSQL(sqlupdate);
			    	   }
				      return list.size();   
				  } else {
				      return 0; 		  
				  }
			  }  	
	  
}
