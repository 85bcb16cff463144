/*
 * Shows one visit's full text. It marks the InterView record as read, reads seven columns by
 * InterViewID and joins them, with labels, into one multi-line TextView. The id arrives as the
 * "InterViewID" string extra. Reply details are added only when IsReply is "1".
 */
package com.mimetra.interview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.wtgrid2.R;

import java.util.List;

public class InterviewDetailActivity extends Activity
{
	String InterViewID="";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.interview_detail);        
        Bundle extras = getIntent().getExtras();
        // This expects the starting intent to carry InterViewID as a string extra.
        InterViewID = extras.getString("InterViewID");
        TextView interview_detail_content = (TextView)findViewById(R.id.interview_detail_content);
        initLoginTitle();
        
        // Parsing to long keeps the SQL below numeric; text that is not a number throws
        // NumberFormatException.
        long interViewId = Long.parseLong(InterViewID.trim());
        DatabaseHelper db=new DatabaseHelper(this);
        // The record is marked read before it is fetched, and both run on the same connection,
        // which is closed after the select.
        String sql="update InterView set IsRead=1 where InterViewID="+interViewId;
        db.executeSQL(sql);
        sql="select InterViewDate,NextInterViewDate,InterViewContent,IsReply,ReplyUserName,ReplyContent,ReplyDate from InterView where InterViewID="+interViewId;
        // Indexes 0 to 6 below follow the column order of this select, so reordering the columns
        // would shift every get.
        List<String> interviewlist =db.executeScalarArray(sql);
        db.close();
        
        // Appending the char '\n' to a String adds a newline, so each label after it starts on a
        // new line.
        String InterViewDate=Utilities.getTimeInfo(interviewlist.get(0))+'\n';
        String NextInterViewDate=Utilities.getTimeInfo(interviewlist.get(1))+'\n';
		String InterViewContent=interviewlist.get(2)+'\n';
		String IsReply=interviewlist.get(3);
		String interview_detail="上次:"+InterViewDate+"下次:"+NextInterViewDate+"走访内容:"+InterViewContent;
		// Reply fields are appended only for "1". ReplyContent comes last, so it gets no trailing
		// newline.
		if(IsReply.equals("1"))
		{
			String ReplyUserName=interviewlist.get(4)+'\n';
			String ReplyContent=interviewlist.get(5);
			String ReplyDate=Utilities.getTimeInfo(interviewlist.get(6))+'\n';
			interview_detail+="回复人:"+ReplyUserName+"回复时间:"+ReplyDate+"回复内容:"+ReplyContent;
		}
		interview_detail_content.setText(interview_detail);
    }
	private void initLoginTitle()
	{					
		MMImageButton leftBtn =  (MMImageButton)findViewById(R.id.title_btn4);	
		MMImageButton rightBtn =  (MMImageButton)findViewById(R.id.title_btn1);					
		TextView title_info =  (TextView)findViewById(R.id.title);
		TextView title_info2 =  (TextView)findViewById(R.id.chat_WarnNote);

		leftBtn.setVisibility(View.VISIBLE);	
		leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);	
		leftBtn.setTitle("返回");
		leftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				InterviewDetailActivity.this.finish();
			}
		});		
		
		rightBtn.setVisibility(View.INVISIBLE);		
	
		title_info.setText("走访信息");
		title_info2.setVisibility(View.GONE);
	}
}
