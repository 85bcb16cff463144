/*
 * Fetches the grid cells the current user may see from the remote service and replaces the local
 * GridCell table with them. Each Download builds one select with a grid or department filter and
 * gets XML back through DbsWebserver. It hands that XML to a WS_Download variant, whose recursive
 * parse fills the static beautyList, and then reads that same list. Only when the list holds at
 * least one record does it delete every local row and insert the new ones, so an empty or failed
 * fetch leaves the old table in place. Both methods return the number of rows written, or 0.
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

public class gridcellapp {

	/**
	 * Record currently being filled: parse points it at a new gridcell on each Table element, and
	 * the field tags below it write into it.
	 */
	private static gridcell beauty = null;
	/**
	 * One list reused by every call: each WS_Download variant clears it first, so its contents
	 * belong to the last parse only.
	 */
	private static ArrayList<gridcell> beautyList = new ArrayList<gridcell>();

	// 解析xml字符串
	private static ArrayList<gridcell> WS_Download(String xml) {
		// Parses the XML text itself. Any failure, including a NumberFormatException from an int
		// field, leaves an empty list, so Download returns 0 and skips the local delete.
		beautyList.clear();
		ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(xml.getBytes());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(tInputStringStream);
			Element root = document.getDocumentElement();
			parse(root);
		} catch (Exception e) {
			e.printStackTrace();
			beautyList.clear(); //解析中途出错时不留部分记录
		}
		return beautyList;
	}

	// 解析xml文件
	private static ArrayList<gridcell> WS_Download1(String xml) {
		// Same as WS_Download, but the argument is opened as a file path rather than parsed as XML
		// text.
		beautyList.clear();
		File file = new File(xml);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			Element root = document.getDocumentElement();
			parse(root);
		} catch (Exception e) {
			e.printStackTrace();
			beautyList.clear(); //解析中途出错时不留部分记录
		}
		return beautyList;
	}

	/**
	 * Walks an element's children: a Table child starts a new record, recursion sets its fields by
	 * tag name, and the record is then appended. Tags match at any depth, and the three int fields
	 * go through Integer.parseInt, so blank or non-numeric text throws to the caller's catch.
	 */
	private static void parse(Element element) {
		NodeList nodelist = element.getChildNodes();
		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			Node element2 = nodelist.item(i);
			String tagName = element2.getNodeName();
			if (tagName.equals("Table")) {
				if (element2.getNodeType() == Node.ELEMENT_NODE) {
					beauty = new gridcell();
					if (element2.getNodeType() == Node.ELEMENT_NODE) {
						parse((Element) element2);
					}
					beautyList.add(beauty);
				}
			}
			if (tagName.equals("CellID"))
				beauty.CellID = Integer.parseInt(element2.getTextContent());
			if (tagName.equals("GridID"))
				beauty.GridID = Integer.parseInt(element2.getTextContent());
			if (tagName.equals("CellNo"))
				beauty.CellNo = Integer.parseInt(element2.getTextContent());
			if (tagName.equals("CellName"))
				beauty.CellName = element2.getTextContent();
			if (tagName.equals("CellAddress"))
				beauty.CellAddress = element2.getTextContent();
			if (tagName.equals("CompanyName"))
				beauty.CompanyName = element2.getTextContent();
			if (tagName.equals("LeaderName"))
				beauty.LeaderName = element2.getTextContent();
			if (tagName.equals("LeaderTel"))
				beauty.LeaderTel = element2.getTextContent();
			if (tagName.equals("LeaderMobil"))
				beauty.LeaderMobil = element2.getTextContent();
			if (tagName.equals("CellGps"))
				beauty.CellGps = element2.getTextContent();
			// The server column CellGpsCenter is stored in the CellCenter field, which is the
			// local column name the insert uses.
			if (tagName.equals("CellGpsCenter"))
				beauty.CellCenter = element2.getTextContent();
		}
	}

	/**
	 * Renders a value for a quoted SQL literal: null becomes an empty string and each single quote
	 * is doubled, so it's becomes it''s and the Integer 12 becomes 12.
	 */
	private static String sqlText(Object value) {
		return value == null ? "" : String.valueOf(value).replace("'", "''");
	}

	// 下载网格单元信息存放网格库中
	public static int Download(DatabaseHelper db, ProgressBar pBar) {
		// With baseinfo.GridID 5 the where clause is ' GridID=5 '. Otherwise it matches grids of
		// departments whose DeptList contains '<DeptID>', such as '%<7>%' for DeptID 7.
		String sql0 = "";
		String sql1 = " GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<"
				+ baseinfo.DeptID + ">%')) ";
		if (baseinfo.GridID > 0)
			sql0 = " GridID=" + baseinfo.GridID + " ";
		else
			sql0 = sql1;
		String sql = "select CellID, GridID, CellNo, CellName, CellAddress, CompanyName, LeaderName, LeaderTel, LeaderMobil, CellGps, CellGpsCenter from GridCell where "
				+ sql0 + "order by CellNo";
		DbsWebserver download = new DbsWebserver();
		// The string returned by ExecuteDataTableXml is handed to WS_Download1, so it is used as
		// the path of an XML file, not as XML text.
		String xml = download.ExecuteDataTableXml(pBar, sql);
		WS_Download1(xml);
		if (beautyList.size() > 0) {
			gridcell prj;
			String sqlupdate = "";
			// The delete runs only after a non-empty parse, and every value, ints included, is
			// inserted as a quoted literal through sqlText.
			db.executeSQL("delete from GridCell");
			for (int i = 0; i < beautyList.size(); i++) {
				prj = beautyList.get(i);
				sqlupdate = "insert into GridCell(CellID,GridID,CellNo,CellName,CellAddress,CompanyName,LeaderName,LeaderTel,LeaderMobil,CellGps,CellCenter) values('"
						+ sqlText(prj.CellID)
						+ "','"
						+ sqlText(prj.GridID)
						+ "','"
						+ sqlText(prj.CellNo)
						+ "','"
						+ sqlText(prj.CellName)
						+ "','"
						+ sqlText(prj.CellAddress)
						+ "','"
						+ sqlText(prj.CompanyName)
						+ "','"
						+ sqlText(prj.LeaderName)
						+ "','"
						+ sqlText(prj.LeaderTel)
						+ "','"
						+ sqlText(prj.LeaderMobil)
						+ "','"
						+ sqlText(prj.CellGps)
						+ "','" + sqlText(prj.CellCenter) + "')";

				db.executeSQL(sqlupdate);
			}
			return beautyList.size();
		} else
			return 0;

	}

	/**
	 * Same query and table replacement as the ProgressBar overload, but the service returns XML
	 * text, which WS_Download parses in memory.
	 */
	public static int Download(DatabaseHelper db) {
		String sql0 = "";
		String sql1 = " GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<"
				+ baseinfo.DeptID + ">%')) ";
		if (baseinfo.GridID > 0)
			sql0 = " GridID=" + baseinfo.GridID + " ";
		else
			sql0 = sql1;
		String sql = "select CellID, GridID, CellNo, CellName, CellAddress, CompanyName, LeaderName, LeaderTel, LeaderMobil, CellGps, CellGpsCenter from GridCell where "
				+ sql0 + "order by CellNo";
		DbsWebserver download = new DbsWebserver();
		String xml = download.ExecuteDataTable(sql);
		WS_Download(xml);
		if (beautyList.size() > 0) {
			gridcell prj;
			String sqlupdate = "";
			db.executeSQL("delete from GridCell");
			for (int i = 0; i < beautyList.size(); i++) {
				prj = beautyList.get(i);
				sqlupdate = "insert into GridCell(CellID,GridID,CellNo,CellName,CellAddress,CompanyName,LeaderName,LeaderTel,LeaderMobil,CellGps,CellCenter) values('"
						+ sqlText(prj.CellID)
						+ "','"
						+ sqlText(prj.GridID)
						+ "','"
						+ sqlText(prj.CellNo)
						+ "','"
						+ sqlText(prj.CellName)
						+ "','"
						+ sqlText(prj.CellAddress)
						+ "','"
						+ sqlText(prj.CompanyName)
						+ "','"
						+ sqlText(prj.LeaderName)
						+ "','"
						+ sqlText(prj.LeaderTel)
						+ "','"
						+ sqlText(prj.LeaderMobil)
						+ "','"
						+ sqlText(prj.CellGps)
						+ "','" + sqlText(prj.CellCenter) + "')";

				db.executeSQL(sqlupdate);
			}
			return beautyList.size();
		} else
			return 0;

	}

}
