/*
 * Refreshes only the local SysCode rows of one CodeFlag from the server's sys_code table. Download
 * queries by flag, and WS_Download parses the XML reply into the shared static codeList through
 * the recursive parse. When anything was parsed, the local rows with that flag are deleted and
 * replaced by the list.
 */
package com.mimetra.data;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class syscodeeventapp {
	private static syscode code = null;
	private static ArrayList<syscode> codeList = new ArrayList<syscode>();

	private static ArrayList<syscode> WS_Download(String result) {

		codeList.clear();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(result.getBytes());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded, and the resolver below returns an empty
			// source for every external entity. Anything the reply points to outside itself is
			// therefore read as empty text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			Document doc = builder.parse(inputStream);
			Element root = doc.getDocumentElement();

			parse(root);

		} catch (Exception e) {
			e.printStackTrace();
			codeList.clear(); //解析中途出错时不留部分记录
		}

		return codeList;
	}

	private static void parse(Element node) {
		NodeList nodeList = node.getChildNodes();
		int count = nodeList.getLength();
		Node n;
		for (int i = 0; i < count; i++) {
			n = nodeList.item(i);

			String name = n.getNodeName();
			// A reply with two Table elements produces two syscode entries in document order.
			// Reserve is the only numeric field, so a non-numeric value makes WS_Download return
			// an empty list.
			if (name.equals("Table") && n.getNodeType() == Node.ELEMENT_NODE) {
				code = new syscode();
				// 递归
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					parse((Element) n);
				}
				codeList.add(code);
			}

			if (name.equals("CodeID"))
				code.CodeID = n.getTextContent();
			if (name.equals("CodeNo"))
				code.CodeNo = n.getTextContent();
			if (name.equals("CodeName"))
				code.CodeName = n.getTextContent();
			if (name.equals("CodeFlag"))
				code.CodeFlag = n.getTextContent();
			if (name.equals("FuncCode"))
				code.FuncCode = n.getTextContent();
			if (name.equals("Reserve"))
				code.Reserve = Integer.parseInt(n.getTextContent());
		}
	}

	// doubles single quotes so a text value can sit inside an SQL string literal
	private static String escape(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * Returns the number of rows inserted, or 0 when the reply parsed to nothing; in that case the
	 * local rows for the flag are kept.
	 */
	public static int Download(DatabaseHelper db, String CodeFlag) {

		// The flag is escaped before it goes into the quoted literal, so O'B becomes O''B.
		String sql="select CodeID,CodeNo,CodeName,CodeFlag,Reserve,replace(FuncCode,'/','') as FuncCode from sys_code where CodeFlag= '" + escape(CodeFlag) + "'";
		DbsWebserver ws = new DbsWebserver();
		String result = ws.ExecuteDataTable(sql);
		WS_Download(result);
		if (codeList.size() > 0) {
			String sql_update;
			syscode prj;
			// Only rows with the same flag are removed, so codes under other flags stay as they
			// are.
			db.executeSQL("delete from SysCode where CodeFlag= '" + escape(CodeFlag) + "'");

			for (int i = 0; i < codeList.size(); i++) {
				prj = codeList.get(i);
				sql_update = "insert into SysCode(CodeID,CodeNo,CodeName,CodeFlag,FuncCode,Reserve) values('" + escape(prj.CodeID) + "','" + escape(prj.CodeNo) + "','" + escape(prj.CodeName) + "','" + escape(prj.CodeFlag) + "','" + escape(prj.FuncCode) + "','" + prj.Reserve + "')";
				db.executeSQL(sql_update);
			}
			return codeList.size();
		} else
			return 0;
	}
}
