/*
 * Syncs complaints between the server and the local Complaints table. Download sends getsql plus a
 * grid filter through DbsWebserver, parses the returned XML into complaints objects, and replaces
 * the whole local table with them. SaveSocket and SaveSocketOver handle pushed comma-separated
 * messages instead. Each creates a placeholder row for a new id, then overwrites its message
 * fields in a single update. The static beauty and beautyList are shared by every parse, and the
 * returned list is the same instance that the next download clears.
 */
package com.mimetra.data;

import android.text.TextUtils;

import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.DbsWebserver;
import com.mimetra.common.baseinfo;
import com.mimetra.service.UploadQueue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class complaintsapp {
    /**
     * Record being filled; set when a Table element is entered, so field elements nested in it
     * land there.
     */
    private static complaints beauty = null;
    private static ArrayList<complaints> beautyList = new ArrayList<complaints>();

    /**
     * Returns the shared list, which is empty when the XML has no Table rows or any parse step
     * throws.
     */
    private static ArrayList<complaints> WS_Download(String xml) {
        beautyList.clear();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(xml.getBytes());
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Parsers without this feature throw here, and parsing then continues with default
            // settings.
            try {
                // 禁止DOCTYPE，防止外部实体注入
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(tInputStringStream);
            Element root = document.getDocumentElement();
            // Any exception thrown while walking the tree, including a bad number, is caught
            // below.
            parse(root);
        } catch (Exception e) {
            e.printStackTrace();
            beautyList.clear(); //解析中途出错时不留部分记录
        }
        return beautyList;
    }

    /**
     * Walks child nodes recursively. A Table child starts a new record, recursion fills it from
     * its own children, and the record is added only afterwards. For example,
     * <Table><ComplaintsID>5</ComplaintsID></Table> yields one record with ID 5.
     */
    private static void parse(Element element) {
        NodeList nodelist = element.getChildNodes();
        int size = nodelist.getLength();
        for (int i = 0; i < size; i++) {
            Node element2 = nodelist.item(i);
            String tagName = element2.getNodeName();
            if (tagName.equals("Table") && element2.getNodeType() == Node.ELEMENT_NODE) {
                beauty = new complaints();
                if (element2.getNodeType() == Node.ELEMENT_NODE) {
                    parse((Element) element2);
                }
                // Added after recursion so the record is complete when listed.
                beautyList.add(beauty);
            }

            // Integer.parseInt throws on empty or non-numeric text, and WS_Download then discards
            // the whole batch.
            if (tagName.equals("ComplaintsID")) {beauty.ComplaintsID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("DvcID")) {beauty.DvcID =  element2.getTextContent();}
            if (tagName.equals("RecID")) {beauty.RecID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("StepID")) {beauty.StepID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("StepName")) {beauty.StepName =  element2.getTextContent();}
            if (tagName.equals("RequestTypeID")) {beauty.RequestTypeID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("RequestType")) {beauty.RequestType =  element2.getTextContent();}
            if (tagName.equals("ComplaintsNo")) {beauty.ComplaintsNo =  element2.getTextContent();}
            if (tagName.equals("AcceptDate")) {beauty.AcceptDate =  element2.getTextContent();}
            if (tagName.equals("StatusID")) {beauty.StatusID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("Status")) {beauty.Status =  element2.getTextContent();}
            if (tagName.equals("DataSource")) {beauty.DataSource =  element2.getTextContent();}
            if (tagName.equals("PersonalID")) {beauty.PersonalID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("RequUser")) {beauty.RequUser =  element2.getTextContent();}
            if (tagName.equals("RequSex")) {beauty.RequSex =  element2.getTextContent();}
            if (tagName.equals("RequAge")) {beauty.RequAge =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("RequID")) {beauty.RequID =  element2.getTextContent();}
            if (tagName.equals("RequAddress")) {beauty.RequAddress =  element2.getTextContent();}
            if (tagName.equals("RequMobil")) {beauty.RequMobil =  element2.getTextContent();}
            if (tagName.equals("RequTogetherID")) {beauty.RequTogetherID =  element2.getTextContent();}
            if (tagName.equals("RequTogether")) {beauty.RequTogether =  element2.getTextContent();}
            if (tagName.equals("RequSubject")) {beauty.RequSubject =  element2.getTextContent();}
            if (tagName.equals("RequContent")) {beauty.RequContent =  element2.getTextContent();}
            if (tagName.equals("HostDeptID")) {beauty.HostDeptID =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("HostToUser")) {beauty.HostToUser =  element2.getTextContent();}
            if (tagName.equals("HostPlanDate")) {beauty.HostPlanDate =  element2.getTextContent();}
            if (tagName.equals("IsComplete")) {beauty.IsComplete =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("IsReply")) {beauty.IsReply =  Integer.parseInt(element2.getTextContent());}
            if (tagName.equals("ReplyContent")) {beauty.ReplyContent =  element2.getTextContent();}
            // Missing elements keep defaults: 0 for ints and null for strings.
            if (tagName.equals("GpsCenter")) {beauty.GpsCenter =  element2.getTextContent();}
        }
    }

    /***********
     *在线获取
     */
    public static int Download(DatabaseHelper db){
        // Only complaints of the current user's grid are requested.
        String sql = getsql() + " where GridID=" + baseinfo.GridID ;
        DbsWebserver download=new DbsWebserver();
        String xml = download.ExecuteDataTable(sql);
        WS_Download(xml);
        // An empty result, from no rows or a parse error, leaves the local table untouched.
        if (beautyList.size()>0){
            // The whole table is cleared so rows gone from the server disappear locally.
            db.executeSQL("delete from Complaints");
            for (int i=0;i<beautyList.size();i++){
                complaints prj =beautyList.get(i);
                // sqlText turns null strings into '' and doubles quotes; numeric fields are quoted
                // too.
                String sqlupdate = "insert into Complaints(ComplaintsID,DvcID,RecID,StepID,StepName,RequestTypeID,RequestType,ComplaintsNo,AcceptDate,StatusID,Status,DataSource,PersonalID,RequUser,RequSex,RequAge,RequID,RequAddress,RequMobil,RequTogetherID,RequTogether,RequSubject,RequContent,HostDeptID,HostToUser,HostPlanDate, IsComplete,IsReply,ReplyContent,GpsCenter) values('" +
                                 prj.ComplaintsID + "','" + sqlText(prj.DvcID) + "','" + prj.RecID + "','" + prj.StepID + "','" + sqlText(prj.StepName) + "','" + prj.RequestTypeID + "','" + sqlText(prj.RequestType) + "','" + sqlText(prj.ComplaintsNo) + "','" + sqlText(prj.AcceptDate) + "','" + prj.StatusID + "','" + sqlText(prj.Status) + "','" + sqlText(prj.DataSource) + "','" + prj.PersonalID + "','" + sqlText(prj.RequUser) + "','" + sqlText(prj.RequSex) + "','" + prj.RequAge + "','" + sqlText(prj.RequID) + "','" + sqlText(prj.RequAddress) + "','" + sqlText(prj.RequMobil) + "','" + sqlText(prj.RequTogetherID) + "','" + sqlText(prj.RequTogether) + "','" + sqlText(prj.RequSubject) + "','" + sqlText(prj.RequContent) + "','" + prj.HostDeptID + "','" + sqlText(prj.HostToUser) + "','" + sqlText(prj.HostPlanDate) + "','" + prj.IsComplete + "','" + prj.IsReply + "','" + sqlText(prj.ReplyContent) + "','" + sqlText(prj.GpsCenter)+ "')";

                db.executeSQL(sqlupdate);
            }
            // Returns the number of parsed records.
            return beautyList.size();
        }
        return 0;
    }
    /**
     * sql语句
     * return String sql语句
     * */
    public static String getsql(){
        String getstr ="select ComplaintsID,DvcID,RecID,Complaints.StepID,ComplaintsStep.StepName,Complaints.RequestTypeID,ComplaintsRequestType.RequestType,ComplaintsNo,AcceptDate,Complaints.StatusID,StatusTable.CodeName as Status,DataSourceTable.CodeName as DataSource,PersonalID,RequUser,RequSex,RequAge,RequID,RequAddress,RequMobil,RequTogetherID,RequTogether,RequSubject,RequContent,HostDeptID,HostToUser,HostPlanDate, IsComplete,IsReply,ReplyContent,GpsCenter from Complaints inner join ComplaintsStep on ComplaintsStep.StepID=Complaints.StepID " +
                "inner join ComplaintsRequestType on ComplaintsRequestType.RequestTypeID = Complaints.RequestTypeID " +
                "left join Sys_Code DataSourceTable on DataSourceTable.CodeNo=Complaints.DataSourceID and DataSourceTable.CodeFlag='Step_DataSource' " +
                "left join Sys_Code StatusTable on StatusTable.CodeNo=Complaints.StatusID and StatusTable.CodeFlag='Step_Status' ";

        return getstr;
    }
    /*
    * 保存推送的事件数据
	//p0={0}	ComplaintsID
	//p1={1}	StepName
	//p2={2}	RequestTypeID
	//p3={3}	ComplaintsNo
	//p4={4}	AcceptDate
	//p5={5}	Status
	//p6={6}	DataSource
	//p7={7}	RequUser
	//p8={8}	RequSex
	//p9={9}	RequAge
	//p10={10}	RequID
	//p11={11}	RequAddress
	//p12={12}	RequMobil
	//p13={13}	RequTogether
	//p14={14}	RequSubject
	//p15={15}	RequContent
    * */
    public static int SaveSocket(DatabaseHelper db,String acceptmsg) {
        int i=-1;
        String[] data= acceptmsg.split(",", 16); //RequContent在最后,可含逗号
        int id = Integer.parseInt(data[0]);
        int requestTypeId = Integer.parseInt(data[2]);
        int count1=db.executeScalarInt("select count(1) from Complaints where ComplaintsID="+id);
        // The placeholder sets columns the message lacks, such as IsNew 1 and IsUpload -1.
        // Existing rows skip it and keep those columns.
        if (count1==0){  //不存在事件、增加事件
            String sql = "insert into Complaints(ComplaintsID,DvcID,RecID,PersonalID,RequTogetherID,IsComplete,IsReply,ReplyContent,GpsCenter,IsUpload,IsNew,EventTypeID,PhotoUpload,PhotoSize,PhotoFile,RoomID) values("+id +",'',0,0,'',0,0,'','',-1,1,90,-1,0,'',0);";
            if (!db.executeSQL(sql)) {return i ;}
        }
        // HostDept is cleared, since this message carries none.
        String sql1 = "update Complaints set StepName='"+sqlText(data[1])+"',RequestTypeID="+requestTypeId+",ComplaintsNo='"+sqlText(data[3])+"',AcceptDate='"+sqlText(data[4])+"',Status='"+sqlText(data[5])+"',DataSource='"+sqlText(data[6])+"',RequUser='"+sqlText(data[7])+"',RequSex='"+sqlText(data[8])+"',RequAge='"+sqlText(data[9])+"',RequID='"+sqlText(data[10])+"',RequAddress='"+sqlText(data[11])+"',RequMobil='"+sqlText(data[12])+"',RequTogether='"+sqlText(data[13])+"',RequSubject='"+sqlText(data[14])+"',RequContent='"+sqlText(data[15])+"',HostDept=''  where ComplaintsID="+id ;
        if (db.executeSQL(sql1)){i = id; }
        return i;
    }

    private static String sqlText(String s) {
        // Null becomes empty text, so missing fields are stored as ''.
        return s == null ? "" : s.replace("'", "''");
    }

    /*
    * 保存已办结的事件数据
    * 0 ComplaintsID, 1 StepName, 2 RequestTypeID, 3 ComplaintsNo, 4 AcceptDate, 5 Status, 6 DataSource,
    * 7 RequUser, 8 RequSex, 9 RequAge, 10 RequID, 11 RequAddress, 12 RequMobil, 13 RequTogether,
    * 14 RequSubject, 15 RequContent, 16 HostDept, 17 EventTypeID, 18 PhotoFile, 19 PhotoSize
    * */
    public static int  SaveSocketOver(DatabaseHelper db,String acceptmsg){
        int i=-1;
        //RequContent可含逗号: 前15项从头取,后4项从末尾取
        String[] parts= acceptmsg.split(",", -1);
        String[] data= Arrays.copyOf(parts, 20);
        data[15]= TextUtils.join(",", Arrays.copyOfRange(parts, 15, parts.length - 4));
        System.arraycopy(parts, parts.length - 4, data, 16, 4);
        int id = Integer.parseInt(data[0]);
        int requestTypeId = Integer.parseInt(data[2]);
        // Non-numeric EventTypeID or PhotoSize throws to the caller before anything is written.
        int eventTypeId = Integer.parseInt(data[17]);
        long photoSize = Long.parseLong(data[19]);
        int count1=db.executeScalarInt("select count(1) from Complaints where ComplaintsID="+id);
        if (count1==0){  //不存在事件、增加事件
            // Photo name and size are saved only when the row is first created.
            String sql = "insert into Complaints(ComplaintsID,DvcID,RecID,PersonalID,RequTogetherID,IsComplete,IsReply,ReplyContent,GpsCenter,RoomID,IsUpload,PhotoUpload,PhotoSize,PhotoFile) values("+id +",'',0,0,'',0,0,'','',0,-1,-1,"+photoSize+",'"+sqlText(data[18])+"');";
            if (!db.executeSQL(sql)) {return i ;}
            //如果有照片加入上传队列
            if (photoSize>0){
                UploadQueue.UploadQueueApp.AddQueue("ComplaintsPhoto",id,data[0]);
            }
        }
        //更新为办结事件
        String sql1 = "update Complaints set IsComplete=1,IsNew=1,StepName='"+sqlText(data[1])+"',RequestTypeID="+requestTypeId+",ComplaintsNo='"+sqlText(data[3])+"',AcceptDate='"+sqlText(data[4])+"',Status='"+sqlText(data[5])+"',DataSource='"+sqlText(data[6])+"',RequUser='"+sqlText(data[7])+"',RequSex='"+sqlText(data[8])+"',RequAge='"+sqlText(data[9])+"',RequID='"+sqlText(data[10])+"',RequAddress='"+sqlText(data[11])+"',RequMobil='"+sqlText(data[12])+"',RequTogether='"+sqlText(data[13])+"',RequSubject='"+sqlText(data[14])+"',RequContent='"+sqlText(data[15])+"',HostDept='"+sqlText(data[16])+"',EventTypeID="+eventTypeId+" where ComplaintsID="+id ;
        if (db.executeSQL(sql1)){i = id; }
        return i;
    }


}
