/*
 * Pulls GridRoom rows from the web service and rebuilds the local GridRoom table from them.
 * Download builds a select filtered by grid or department and sends it through DbsWebserver. It
 * then hands the reply to one of the two WS_Download variants, which fill the shared static
 * roomList through the recursive parse. Download reads that same list to insert the local rows, so
 * one call must finish before another call reuses roomList. The local table is wiped only when at
 * least one room was parsed.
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

public class gridroomapp {

	/**
	 * Row currently being filled: parse sets it on each Table element, and the field branches
	 * write into it while the recursion walks that element's children.
	 */
	private static gridroom room = null;
	/**
	 * Shared result buffer, cleared at the start of each WS_Download call and read afterwards by
	 * Download; the WS_Download methods return this same list object.
	 */
	private static ArrayList<gridroom> roomList = new ArrayList<gridroom>();

	/**
	 * Parses XML text held in memory. Any parser or number-format error empties the list, so the
	 * caller sees either every row or none.
	 */
	private static ArrayList<gridroom> WS_Download(String result) {

		roomList.clear();

		ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(inputStream);
			Element root = doc.getDocumentElement();

			parse(root);

		} catch (Exception e) {
			e.printStackTrace();
			roomList.clear(); //解析中途出错时不留部分记录
		}

		return roomList;
	}

	/**
	 * Same as WS_Download, except the argument is opened as the path of an XML file rather than
	 * parsed as XML text.
	 */
	private static ArrayList<gridroom> WS_Download1(String result) {

		roomList.clear();

		File file = new File(result);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(file);
			Element root = doc.getDocumentElement();

			parse(root);

		} catch (Exception e) {
			e.printStackTrace();
			roomList.clear(); //解析中途出错时不留部分记录
		}

		return roomList;
	}

	/**
	 * Walks the children of one element. A Table child starts a new gridroom, the recursion fills
	 * it from the Table's own children, and then it is appended. Field tags are matched by name,
	 * and numeric fields go through Integer.parseInt, so an empty or non-numeric value throws and
	 * aborts the whole parse.
	 */
	private static void parse(Element node) {
		NodeList nodeList = node.getChildNodes();
		int count = nodeList.getLength();
		Node n;
		for (int i = 0; i < count; i++) {
			n = nodeList.item(i);

			String name = n.getNodeName();
			// Example: <Table><RoomID>7</RoomID><RoomAddress>A-1</RoomAddress></Table> gives one
			// gridroom with RoomID 7 and RoomAddress "A-1". Fields absent from the Table keep
			// whatever the new object starts with.
			if (name.equals("Table") && n.getNodeType() == Node.ELEMENT_NODE) {
				room = new gridroom();
				// 递归

				if (n.getNodeType() == Node.ELEMENT_NODE) {
					parse((Element) n);
				}
				// The room is added only after the recursion returns, so the list follows the
				// Table order of the reply, which the query sorts by RoomID.
				roomList.add(room);
			}

			if (name.equals("RoomID"))
				room.RoomID = Integer.parseInt(n.getTextContent());
			if (name.equals("GridID"))
				room.GridID = Integer.parseInt(n.getTextContent());
			if (name.equals("CellID"))
				room.CellID = Integer.parseInt(n.getTextContent());
			if (name.equals("BuildingID"))
				room.BuildingID = Integer.parseInt(n.getTextContent());
			if (name.equals("RoomNo"))
				room.RoomNo = Integer.parseInt(n.getTextContent());
			if (name.equals("RoomAddress"))
				room.RoomAddress = n.getTextContent();
			if (name.equals("PeopleTypeID"))
				room.PeopleTypeID = Integer.parseInt(n.getTextContent());
			if (name.equals("PersonalTypeID"))
				room.PersonalTypeID = Integer.parseInt(n.getTextContent());
			if (name.equals("RoomSourceID"))
				room.RoomSourceID = Integer.parseInt(n.getTextContent());
			if (name.equals("PeopleCount"))
				room.PeopleCount = Integer.parseInt(n.getTextContent());
			if (name.equals("OriginAddress"))
				room.OriginAddress = n.getTextContent();
			if (name.equals("AccountTypeID"))
				room.AccountTypeID = Integer.parseInt(n.getTextContent());
			if (name.equals("AreaNumber"))
				room.AreaNumber = n.getTextContent();
			if (name.equals("PeopleArea"))
				room.PeopleArea = n.getTextContent();
			if (name.equals("LeaseDate"))
				room.LeaseDate = n.getTextContent();
			if (name.equals("IsLease"))
				room.IsLease = Integer.parseInt(n.getTextContent());
			if (name.equals("LayerNumber"))
				room.LayerNumber = Integer.parseInt(n.getTextContent());
			if (name.equals("LayerID"))
				room.LayerID = Integer.parseInt(n.getTextContent());
			if (name.equals("IsMap"))
				room.IsMap = Integer.parseInt(n.getTextContent());
			if (name.equals("RoomParameter"))
				room.RoomParameter = n.getTextContent();
		}
	}

	// doubles single quotes so a text value can sit inside an SQL string literal
	private static String escape(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * Refreshes the local GridRoom table while showing a progress bar. Returns -1 on a web-service
	 * error, 0 when nothing was parsed (local rows are left as they were), or the number of rows
	 * inserted.
	 */
	public static int Download(DatabaseHelper db, ProgressBar pBar) {
		String filter;
		String filter1 = " GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<" + baseinfo.DeptID + ">%')) ";
		// A positive baseinfo.GridID limits the download to that grid: GridID 12 yields "where
		// GridID=12 order by RoomID". Otherwise rows come from every grid whose department's
		// DeptList contains "<DeptID>". Both filters end with a space so that "order by" stays a
		// separate word.
		if (baseinfo.GridID > 0)
			filter = " GridID=" + baseinfo.GridID + " ";
		else
			filter = filter1;
		String sql = "select RoomID,GridID,CellID,BuildingID,RoomNo,RoomAddress,PersonalTypeID,PeopleTypeID,RoomSourceID,PeopleCount,OriginAddress,AccountTypeID,AreaNumber,PeopleArea,LeaseDate,IsLease,LayerNumber,LayerID from GridRoom where " + filter + "order by RoomID";
		DbsWebserver ws = new DbsWebserver();
		String result = ws.ExecuteDataTableXml(pBar, sql);
		if (ws.iserror)
			return -1;
		else
			WS_Download1(result);
		if (roomList.size() > 0) {

			String sql_update;
			gridroom prj;
			// Runs only after a non-empty parse, so a failed or empty download never clears the
			// existing rows. The delete and each insert are separate executeSQL calls.
			db.executeSQL("delete from GridRoom");

			for (int i = 0; i < roomList.size(); i++) {
				prj = roomList.get(i);

				// Every value, numeric ones too, is wrapped in single quotes. Text fields pass
				// through escape, so an address such as O'Hara is stored as written.
				sql_update = "insert into GridRoom(RoomID,GridID,CellID,BuildingID,RoomNo,RoomAddress,PersonalTypeID,PeopleTypeID,RoomSourceID,PeopleCount,OriginAddress,AccountTypeID,AreaNumber,PeopleArea,LeaseDate,IsLease,LayerNumber,LayerID,IsMap,RoomParameter) values('" + prj.RoomID + "','" + prj.GridID + "','" + prj.CellID + "','" + prj.BuildingID + "','" + prj.RoomNo + "','" + escape(prj.RoomAddress) + "','" + prj.PersonalTypeID + "','" + prj.PeopleTypeID + "','" + prj.RoomSourceID + "','" + prj.PeopleCount + "','" + escape(prj.OriginAddress) + "','" + prj.AccountTypeID + "','" + escape(prj.AreaNumber) + "','" + escape(prj.PeopleArea) + "','"
						+ escape(prj.LeaseDate) + "','" + prj.IsLease + "','" + prj.LayerNumber + "','" + prj.LayerID + "','" + prj.IsMap + "','" + escape(prj.RoomParameter) + "')";
				db.executeSQL(sql_update);
			}
			return roomList.size();
		} else
			return 0;
	}

	/**
	 * Same flow as the ProgressBar overload, except the reply is XML text that WS_Download parses
	 * in memory.
	 */
	public static int Download(DatabaseHelper db) {
		String filter;
		String filter1 = " GridID in (select GridID from ComplaintsGrid where DeptID in (select DeptID from Department where DeptList like '%<" + baseinfo.DeptID + ">%')) ";
		if (baseinfo.GridID > 0)
			filter = " GridID=" + baseinfo.GridID + " ";
		else
			filter = filter1;
		String sql = "select RoomID,GridID,CellID,BuildingID,RoomNo,RoomAddress,PersonalTypeID,PeopleTypeID,RoomSourceID,PeopleCount,OriginAddress,AccountTypeID,AreaNumber,PeopleArea,LeaseDate,IsLease,LayerNumber,LayerID from GridRoom where " + filter + "order by RoomID";
		DbsWebserver ws = new DbsWebserver();
		String result = ws.ExecuteDataTable(sql);
		if (ws.iserror)
			return -1;
		else
			WS_Download(result);
		if (roomList.size() > 0) {

			String sql_update;
			gridroom prj;
			db.executeSQL("delete from GridRoom");

			for (int i = 0; i < roomList.size(); i++) {
				prj = roomList.get(i);

				sql_update = "insert into GridRoom(RoomID,GridID,CellID,BuildingID,RoomNo,RoomAddress,PersonalTypeID,PeopleTypeID,RoomSourceID,PeopleCount,OriginAddress,AccountTypeID,AreaNumber,PeopleArea,LeaseDate,IsLease,LayerNumber,LayerID,IsMap,RoomParameter) values('" + prj.RoomID + "','" + prj.GridID + "','" + prj.CellID + "','" + prj.BuildingID + "','" + prj.RoomNo + "','" + escape(prj.RoomAddress) + "','" + prj.PersonalTypeID + "','" + prj.PeopleTypeID + "','" + prj.RoomSourceID + "','" + prj.PeopleCount + "','" + escape(prj.OriginAddress) + "','" + prj.AccountTypeID + "','" + escape(prj.AreaNumber) + "','" + escape(prj.PeopleArea) + "','"
						+ escape(prj.LeaseDate) + "','" + prj.IsLease + "','" + prj.LayerNumber + "','" + prj.LayerID + "','" + prj.IsMap + "','" + escape(prj.RoomParameter) + "')";
				db.executeSQL(sql_update);
			}
			return roomList.size();
		} else
			return 0;
	}
}
