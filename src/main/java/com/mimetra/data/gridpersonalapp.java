/*
 * Fills the local GridPersonal table with resident records in one of two ways: in bulk from a
 * zipped set of per-building XML files, or for one building through a query. Both paths parse
 * through the recursive parse into the static beautyList, one building file or one query result at
 * a time. Each record is then inserted with quoted literals from sqlText. The bulk path clears the
 * whole table first and counts rows across all buildings, while the per-building path replaces
 * only that building's rooms.
 */
package com.mimetra.data;

import android.text.TextUtils;
import android.widget.ProgressBar;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.Utilities;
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

public class gridpersonalapp {

	/**
	 * Record being filled by parse, together with the list that every parse reuses; each
	 * WS_Download variant clears the list first.
	 */
	private static gridpersonal beauty = null;
	private static ArrayList<gridpersonal> beautyList = new ArrayList<gridpersonal>();

	// 解析xml文件
	private static ArrayList<gridpersonal> WS_Download1(String xml) {
		// Parses one unpacked building file. A missing file or bad XML returns null, so the bulk
		// Download can stop with -1.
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
			return null; //文件缺失或解析出错
		}
		return beautyList;
	}

	// 解析xml字符串
	private static ArrayList<gridpersonal> WS_Download(String xml) {
		// Parses XML text. On failure the exception is printed and the list is returned as it
		// stands, never null.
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
		}
		return beautyList;
	}

	/**
	 * Walks children recursively: each Table element becomes a new record whose child tags set
	 * fields by name before it is appended. Every field is text, so no tag value triggers a number
	 * conversion.
	 */
	private static void parse(Element element) {
		NodeList nodelist = element.getChildNodes();
		int size = nodelist.getLength();
		for (int i = 0; i < size; i++) {
			Node element2 = nodelist.item(i);
			String tagName = element2.getNodeName();
			if (tagName.equals("Table")) {
				if (element2.getNodeType() == Node.ELEMENT_NODE) {
					beauty = new gridpersonal();
					if (element2.getNodeType() == Node.ELEMENT_NODE) {
						parse((Element) element2);
					}
					beautyList.add(beauty);
				}
			}
			if (tagName.equals("PersonalID"))
				beauty.PersonalID = element2.getTextContent();
			if (tagName.equals("DvcID"))
				beauty.DvcID = element2.getTextContent();
			if (tagName.equals("RecID"))
				beauty.RecID = element2.getTextContent();
			if (tagName.equals("RoomID"))
				beauty.RoomID = element2.getTextContent();
			if (tagName.equals("PersonalNo"))
				beauty.PersonalNo = element2.getTextContent();
			if (tagName.equals("PersonalName"))
				beauty.PersonalName = element2.getTextContent();
			if (tagName.equals("Sex"))
				beauty.Sex = element2.getTextContent();
			if (tagName.equals("Notional"))
				beauty.Notional = element2.getTextContent();
			if (tagName.equals("PersonalNumber"))
				beauty.PersonalNumber = element2.getTextContent();
			if (tagName.equals("Birthday"))
				beauty.Birthday = element2.getTextContent();
			if (tagName.equals("Relation"))
				beauty.Relation = element2.getTextContent();
			if (tagName.equals("Mobile"))
				beauty.Mobile = element2.getTextContent();
			if (tagName.equals("Company"))
				beauty.Company = element2.getTextContent();
			if (tagName.equals("DeformityLevelID"))
				beauty.DeformityLevelID = element2.getTextContent();
			if (tagName.equals("OldAgeServiceID"))
				beauty.OldAgeServiceID = element2.getTextContent();
			if (tagName.equals("CommunistTypeID"))
				beauty.CommunistTypeID = element2.getTextContent();
			if (tagName.equals("PersonalTypeID"))
				beauty.PersonalTypeID = element2.getTextContent();
			if (tagName.equals("DifficultID"))
				beauty.DifficultID = element2.getTextContent();
		}
	}

	private static String sqlText(Object value) {
		return value == null ? "" : String.valueOf(value).replace("'", "''");
	}

	// 下载网格内居民户信息存放网格库中
	public static int Download(DatabaseHelper db, ProgressBar pBar) {
		// Stays -1 unless the zip downloads and unpacks at least one file; after that it counts
		// inserted rows, starting at 0.
		int PersonalCount = -1;
		DbsWebserver dws = new DbsWebserver();

		String url = baseinfo.webserver + "DownloadInitXml.ashx?UserID="
				+ baseinfo.UserId;
		// The zip is saved as data.zip in baseinfo.PhotoDirector and unpacked into its xmlfile/
		// subfolder. DeleteDirFile is called on that folder before Unzip.
		String toFile = baseinfo.PhotoDirector + "data.zip";

		if (dws.DownloadFile(pBar, url, toFile) > 0) {
			String ToXmlFile = baseinfo.PhotoDirector + "xmlfile/";
			Utilities.DeleteDirFile(ToXmlFile);
			int FileCount = Utilities.Unzip(toFile, ToXmlFile);
			if (FileCount > 0) {
				PersonalCount = 0;
				// Buildings.txt holds comma-separated building IDs; '12,15' leads to the files
				// GP12.xml and GP15.xml.
				String BuildingsInfo = Utilities.getFileInfo(ToXmlFile
						+ "Buildings.txt");
				gridpersonal prj;
				String sqlupdate = "";
				// The whole table is cleared once, before any building file is read, and rows are
				// then appended building by building.
				db.executeSQL("delete from GridPersonal");
				String[] Buildings = BuildingsInfo.split(",");
				// The bar's maximum is the number of split entries, and it advances by one per
				// entry, empty entries included.
				if (pBar != null) {
					pBar.setMax(Buildings.length);
					pBar.setProgress(0);
				}
				for (int j = 0; j < Buildings.length; j++) {
					if (pBar != null)
						pBar.setProgress(j + 1);
					// Empty entries are skipped: ',12' splits into '' and '12'. A trailing comma
					// adds no entry because String.split drops trailing empty strings.
					if (!TextUtils.isEmpty(Buildings[j])) {
						String xmlFile = ToXmlFile + "GP" + Buildings[j]
								+ ".xml";
						// An unreadable building file ends the whole download with -1, even though
						// rows from the buildings before it are already in the table.
						if (WS_Download1(xmlFile) == null)
							return -1;
						if (beautyList.size() > 0) {
							int allcount = beautyList.size();
							PersonalCount += allcount;
							for (int i = 0; i < allcount; i++) {
								prj = beautyList.get(i);
								sqlupdate = "insert into GridPersonal(PersonalID,DvcID,RecID,RoomID,PersonalNo,PersonalName,Sex,Notional,PersonalNumber,Birthday,Relation,Mobile,Company,DeformityLevelID,OldAgeServiceID,CommunistTypeID,PersonalTypeID,DifficultID)values('"
										+ sqlText(prj.PersonalID)
										+ "','"
										+ sqlText(prj.DvcID)
										+ "','"
										+ sqlText(prj.RecID)
										+ "','"
										+ sqlText(prj.RoomID)
										+ "','"
										+ sqlText(prj.PersonalNo)
										+ "','"
										+ sqlText(prj.PersonalName)
										+ "','"
										+ sqlText(prj.Sex)
										+ "','"
										+ sqlText(prj.Notional)
										+ "','"
										+ sqlText(prj.PersonalNumber)
										+ "','"
										+ sqlText(prj.Birthday)
										+ "','"
										+ sqlText(prj.Relation)
										+ "','"
										+ sqlText(prj.Mobile)
										+ "','"
										+ sqlText(prj.Company)
										+ "','"
										+ sqlText(prj.DeformityLevelID)
										+ "','"
										+ sqlText(prj.OldAgeServiceID)
										+ "','"
										+ sqlText(prj.CommunistTypeID)
										+ "','"
										+ sqlText(prj.PersonalTypeID)
										+ "','"
										+ sqlText(prj.DifficultID)
										+ "')";
								db.executeSQL(sqlupdate);
							}
						}
					}
				}
			}
		}
		return PersonalCount;
	}

	/**
	 * Refreshes one building, narrowing the server query with the same grid-or-department filter
	 * as the cell download. BuildingID is pasted in unquoted, so it has to be a numeric ID.
	 */
	public static int Download(DatabaseHelper db, String BuildingID) {
		String sql0 = "";
		String sql1 = " GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<"
				+ baseinfo.DeptID + ">%')) ";
		if (baseinfo.GridID > 0)
			sql0 = " GridID=" + baseinfo.GridID + " ";
		else
			sql0 = sql1;
		// With GridID 3 and BuildingID 12, the clause reads ' GridID=3  and RoomID in (select
		// RoomID from GridRoom where BuildingID=12)', sorted by PersonalNo.
		String sql = "select PersonalID,DvcID,RecID,RoomID,PersonalNo,PersonalName,Sex,Notional,PersonalNumber,Birthday,Relation,Mobile,Company,DeformityLevelID,OldAgeServiceID,CommunistTypeID,PersonalTypeID,DifficultID from GridPersonal where "
				+ sql0
				+ " and RoomID in (select RoomID from GridRoom where BuildingID="
				+ BuildingID + ") order by PersonalNo";
		DbsWebserver download = new DbsWebserver();
		String xml = download.ExecuteDataTable(sql);
		// A service error returns -1 before any parsing, leaving the local rows untouched.
		if (download.iserror) {
			return -1;
		} else {
			// WS_Download returns the same static list, so this assignment leaves the reference
			// unchanged.
			beautyList = WS_Download(xml);
			if (beautyList.size() > 0) {
				gridpersonal prj;
				String sqlupdate = "";
				// Only this building's local rows are deleted, and only when the server returned
				// at least one record; an empty result returns 0 and keeps them.
				db.executeSQL("delete from GridPersonal where RoomID in (select RoomID from GridRoom where BuildingID="
						+ BuildingID + ")");
				for (int i = 0; i < beautyList.size(); i++) {
					prj = beautyList.get(i);
					sqlupdate = "insert into GridPersonal(PersonalID,DvcID,RecID,RoomID,PersonalNo,PersonalName,Sex,Notional,PersonalNumber,Birthday,Relation,Mobile,Company,DeformityLevelID,OldAgeServiceID,CommunistTypeID,PersonalTypeID,DifficultID)values('"
							+ sqlText(prj.PersonalID)
							+ "','"
							+ sqlText(prj.DvcID)
							+ "','"
							+ sqlText(prj.RecID)
							+ "','"
							+ sqlText(prj.RoomID)
							+ "','"
							+ sqlText(prj.PersonalNo)
							+ "','"
							+ sqlText(prj.PersonalName)
							+ "','"
							+ sqlText(prj.Sex)
							+ "','"
							+ sqlText(prj.Notional)
							+ "','"
							+ sqlText(prj.PersonalNumber)
							+ "','"
							+ sqlText(prj.Birthday)
							+ "','"
							+ sqlText(prj.Relation)
							+ "','"
							+ sqlText(prj.Mobile)
							+ "','"
							+ sqlText(prj.Company)
							+ "','"
							+ sqlText(prj.DeformityLevelID)
							+ "','"
							+ sqlText(prj.OldAgeServiceID)
							+ "','"
							+ sqlText(prj.CommunistTypeID)
							+ "','"
							+ sqlText(prj.PersonalTypeID)
							+ "','"
							+ sqlText(prj.DifficultID)
							+ "')";
					db.executeSQL(sqlupdate);
				}
				return beautyList.size();
			} else
				return 0;
		}
	}

}
