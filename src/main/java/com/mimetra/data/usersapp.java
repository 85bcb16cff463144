/*
 * Downloads the user list from a web service, parses it into users objects and replaces the local
 * Users table with them. Both public Download overloads build the same query, call DbsWebserver,
 * parse the reply with parse, then delete and re-insert rows through DatabaseHelper. The overload
 * taking a ProgressBar gets a reply it treats as a file path (WS_Download1); the other gets the
 * XML itself (WS_Download). All parsing goes through the static fields beauty and beautyList, so
 * each call clears and refills the same list instance.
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

public class usersapp {
	/**
	 * Row being filled while parse walks the children of one Table element; it is set before the
	 * Table's child tags are read.
	 */
	private static users beauty = null;
	/**
	 * Shared result list: both loaders clear it first and return this same object, so a list
	 * returned earlier is emptied by the next call.
	 */
	private static ArrayList<users> beautyList = new ArrayList<users>();

	/**
	 * Parses XmlStr as XML text (platform default charset for the bytes); on any parse error the
	 * stack trace is printed and the list is returned empty or partly filled.
	 */
	private static ArrayList<users> WS_Download(String XmlStr) {
		beautyList.clear();
		ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(XmlStr.getBytes());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(tInputStringStream);
			Element root = doc.getDocumentElement();
			parse(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return beautyList;
	}

	/**
	 * Same as WS_Download, but XmlStr is opened as a file path rather than parsed as text.
	 */
	private static ArrayList<users> WS_Download1(String XmlStr) {
		beautyList.clear();
		File f=new File(XmlStr);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(f);
			Element root = doc.getDocumentElement();
			parse(root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return beautyList;
	}

	/**
	 * Recursive walk: a Table child starts a new users object, recursion fills its fields from
	 * child tags such as UserID or Mobile, then the object is appended. Tags not listed are
	 * ignored.
	 */
	private static void parse(Element pre) {
		NodeList nodelist = pre.getChildNodes();
		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			Node element = nodelist.item(i);
			String tagName = element.getNodeName();
			if (tagName.equals("Table")) {
				if (element.getNodeType() == Node.ELEMENT_NODE) {
					beauty = new users();
					// 此处是对取得的XML格式字符串进行该节点子节点的遍历
					if (element.getNodeType() == Node.ELEMENT_NODE) {
						parse((Element) element);
					}
					beautyList.add(beauty);
				}
			}
			if (tagName.equals("UserID")) {
				beauty.UserID = element.getTextContent();
			}
			if (tagName.equals("DeptID")) {
				beauty.DeptID = element.getTextContent();
			}
			if (tagName.equals("UserName")) {
				beauty.UserName = element.getTextContent();
			}
			if (tagName.equals("Mobile")) {
				beauty.Mobile = element.getTextContent();
			}
			if (tagName.equals("DvcID")) {
				beauty.DvcID = element.getTextContent();
			}
			if (tagName.equals("UserNo")) {
				beauty.UserNo = element.getTextContent();
			}
			if (tagName.equals("PrivID")) {
				beauty.PrivID = element.getTextContent();
			}
		}
	}

	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String sqlText(String value) {
		// Null becomes an empty string; for example O'Neil becomes O''Neil.
		return value == null ? "" : value.replace("'", "''");
	}

	// Returns the value as a SQL numeric literal, or null when it is not a number
	private static String sqlNumber(String value) {
		if (value == null) {
			return "null";
		}
		String v = value.trim();
		// Accepts an optional minus, digits and an optional fraction: " 7 " gives 7, "1.5" stays,
		// while ".5" or "7a" give the literal null.
		return v.matches("-?\\d+(\\.\\d+)?") ? v : "null";
	}

	/**
	 * Returns the number of parsed rows written, or 0 when nothing was parsed.
	 */
	public static int Download(DatabaseHelper db, ProgressBar pBar) {
		int countNum = 0;
		// UserNo in this query comes from Users.GridID, while the overload without a ProgressBar
		// reads Users.UserNo.
		String sql = "select Users.UserID,Users.DeptID,Users.UserName,Users.Mobile,Users.IMEI as DvcID,Users.GridID as UserNo,Users.PrivID from Users "
				+ "inner join Department on Department.DeptID=Users.DeptID "
				+ "where DeptList like '%<" + baseinfo.DeptID + ">%' or Users.UserID='" + baseinfo.UserId 
				+ "'order by Department.DeptNo,Users.UserNo";

		DbsWebserver download = new DbsWebserver();
		String xml = download.ExecuteDataTableXml(pBar, sql);
		WS_Download1(xml);

		// The local table is cleared only when at least one row was parsed, so a failed or empty
		// download keeps the existing users.
		if (beautyList.size() > 0) {
			String sqlupdate = "delete from Users";
			db.executeSQL(sqlupdate);
			for (int i = 0; i < beautyList.size(); i++) {
				users prj = beautyList.get(i);

				sqlupdate = "insert into Users(UserID,DeptID,UserName,Mobile,DvcID,UserNo,PrivID) values('"
						+ sqlText(prj.UserID)
						+ "','"
						+ sqlText(prj.DeptID)
						+ "','"
						+ sqlText(prj.UserName)
						+ "','"
						+ sqlText(prj.Mobile) + "','" + sqlText(prj.DvcID) + "','" + sqlText(prj.UserNo)
						+ "'," + sqlNumber(prj.PrivID) + ")";
				db.executeSQL(sqlupdate);
			}
			// The count is the list size, not a tally of executeSQL results.
			countNum = beautyList.size();
		}
		return countNum;
	}
	
	public static int Download(DatabaseHelper db) {
		int countNum = 0;
		String sql = "select Users.UserID,Users.DeptID,Users.UserName,Users.Mobile,Users.IMEI as DvcID,Users.UserNo,Users.PrivID from Users "
				+ "inner join Department on Department.DeptID=Users.DeptID "
				+ "where DeptList like '%<" + baseinfo.DeptID + ">%' or Users.UserID='" + baseinfo.UserId 
				+ "'order by Department.DeptNo,Users.UserNo";

		DbsWebserver download = new DbsWebserver();
		// The reply is parsed directly as XML text.
		String xml = download.ExecuteDataTable(sql);
		WS_Download(xml);

		if (beautyList.size() > 0) {
			String sqlupdate = "delete from Users";
			db.executeSQL(sqlupdate);
			for (int i = 0; i < beautyList.size(); i++) {
				users prj = beautyList.get(i);

				sqlupdate = "insert into Users(UserID,DeptID,UserName,Mobile,DvcID,UserNo,PrivID) values('"
						+ sqlText(prj.UserID)
						+ "','"
						+ sqlText(prj.DeptID)
						+ "','"
						+ sqlText(prj.UserName)
						+ "','"
						+ sqlText(prj.Mobile) + "','" + sqlText(prj.DvcID) + "','" + sqlText(prj.UserNo)
						+ "'," + sqlNumber(prj.PrivID) + ")";
				db.executeSQL(sqlupdate);
			}
			countNum = beautyList.size();
		}
		return countNum;
	}

}
