/*
 * Downloads the houses for the current user's area and replaces the local GridHouse table with
 * them. Download sends one select to DbsWebserver, WS_Download parses the returned XML into the
 * static beautyList through the recursive parse, and Download then inserts each record. A service
 * error or parse failure returns -1 and an empty result returns 0. Only a non-empty result clears
 * and rewrites the local table.
 */
package com.mimetra.data;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.baseinfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class gridhouseapp {

	/**
	 * Record being filled by parse; it is replaced on each Table element.
	 */
	private static gridhouse beauty = null;
	private static ArrayList<gridhouse> beautyList = new ArrayList<gridhouse>();

	// 解析xml字符串
	private static ArrayList<gridhouse> WS_Download(String xml) {
		// On failure this returns null rather than an empty list, which lets Download tell a
		// broken response from an empty one.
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
			return null; //解析出错
		}
		return beautyList;
	}

	/**
	 * A Table element creates a record, its child tags set fields by name, and the record is
	 * appended. HouseID goes through parseInt, so non-numeric text throws to WS_Download's catch.
	 */
	private static void parse(Element element) {
		NodeList nodelist = element.getChildNodes();
		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			Node element2 = nodelist.item(i);
			String tagName = element2.getNodeName();
			if (tagName.equals("Table")) {
				if (element2.getNodeType() == Node.ELEMENT_NODE) {
					beauty = new gridhouse();
					if (element2.getNodeType() == Node.ELEMENT_NODE) {
						parse((Element) element2);
					}
					beautyList.add(beauty);
				}
			}
			if (tagName.equals("HouseID"))
				beauty.HouseID = Integer.parseInt(element2.getTextContent());
			if (tagName.equals("HouseTypeID"))
				beauty.HouseTypeID = element2.getTextContent();
			if (tagName.equals("HouseContent"))
				beauty.HouseContent = element2.getTextContent();
			if (tagName.equals("HousePnt"))
				beauty.HousePnt = element2.getTextContent();
			if (tagName.equals("HousePeople"))
				beauty.HousePeople = element2.getTextContent();
			if (tagName.equals("Mobile"))
				beauty.Mobile = element2.getTextContent();
			if (tagName.equals("HouseNote"))
				beauty.HouseNote = element2.getTextContent();
		}
	}

	/**
	 * Null becomes an empty string and single quotes are doubled, so the value fits inside the
	 * quoted literals of the insert.
	 */
	private static String sqlText(Object value) {
		return value == null ? "" : String.valueOf(value).replace("'", "''");
	}

	public static int Download(DatabaseHelper db) {
		int result;
		// Picks houses whose department's DeptList contains '<X>'. X is the DeptID of a department
		// with DeptTypeID 112 whose '<ID>' appears in the DeptList of baseinfo.DeptID. The Convert
		// calls and the string concatenation are evaluated by the server.
		String sql = "select GridHouse.HouseID,GridHouse.HouseTypeID,GridHouse.HouseContent,GridHouse.HousePnt,GridHouse.HousePeople,GridHouse.Mobile,GridHouse.HouseNote from GridHouse inner join Department on Department.DeptID=GridHouse.DeptID where Department.DeptList like '%<'+(select Convert(varchar,DeptID) from Department where (select DeptList from Department where DeptID="
				+ baseinfo.DeptID
				+ ") like '%<' + Convert(varchar,DeptID) + '>%' and DeptTypeID=112)+'>%'";
		DbsWebserver download = new DbsWebserver();
		String xml = download.ExecuteDataTable(sql);
		// The || short-circuits, so the XML is parsed only when the service reported no error.
		if (download.iserror || WS_Download(xml) == null) {
			result = -1;
		} else {
			if (beautyList.size() > 0) {
				gridhouse prj;
				String sqlupdate = "";
				db.executeSQL("delete from GridHouse");
				for (int i = 0; i < beautyList.size(); i++) {
					prj = beautyList.get(i);
					sqlupdate = "insert into GridHouse(HouseID,HouseTypeID,HouseContent,HousePnt,HousePeople,Mobile,HouseNote) values('"
							+ sqlText(prj.HouseID)
							+ "','"
							+ sqlText(prj.HouseTypeID)
							+ "','"
							+ sqlText(prj.HouseContent)
							+ "','"
							+ sqlText(prj.HousePnt)
							+ "','"
							+ sqlText(prj.HousePeople)
							+ "','"
							+ sqlText(prj.Mobile) + "','" + sqlText(prj.HouseNote) + "')";
					db.executeSQL(sqlupdate);
				}
				result = beautyList.size();
			} else
				result = 0;
		}
		return result;
	}
}
