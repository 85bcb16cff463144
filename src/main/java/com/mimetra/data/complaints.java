/*
 * Plain record for one complaint. complaintsapp fills each field from the XML element of the same
 * name, and writes fields that are never filled as 0 or empty text.
 */
package com.mimetra.data;

public class complaints {
    public int ComplaintsID;
    public String DvcID ;
    public int RecID ;
    public int StepID;
    public String StepName ;
    public int RequestTypeID ;
    public String RequestType ;
    public String ComplaintsNo ;
    public String AcceptDate ;
    public int StatusID;
    public String Status ;
    public String DataSource ;
    public int PersonalID ;
    public String RequUser ;
    public String RequSex ;
    public int RequAge ;
    public String RequID ;
    public String RequAddress ;
    public String RequMobil ;
    public String RequTogetherID ;
    public String RequTogether ;
    public String RequSubject ;
    public String RequContent ;
    public int HostDeptID ;
    public String HostToUser ;
    public String HostPlanDate ;

    public int IsComplete ;
    /**
     * Holds the same IsReply column that the reply screen sets to 1 or 2.
     */
    public int IsReply ;
    public String ReplyContent ;

    public String GpsCenter ;
}
