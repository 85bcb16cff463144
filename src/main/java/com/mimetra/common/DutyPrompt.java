/*
 * Reminds the user about duty slots that still lack a check-in. startprompt reads the schedule
 * from BaseInfo, turns each slot into a half-hour reminder window, and starts a Timer that calls
 * checkduty every 10 minutes; with the setting off it cancels the timer instead. checkduty finds
 * which window the current time falls in and broadcasts a "duty prompt" intent once per window if
 * today's LastDuty entry for that slot is blank. isprompt keeps repeated startprompt calls from
 * starting a second timer.
 */
package com.mimetra.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DutyPrompt {
	private Context mContext;
	private Timer timer;
	/**
	 * Used as both the initial delay and the period, so the first check runs 10 minutes after
	 * startprompt.
	 */
	private final int update_timer = 10*60*1000;
	/**
	 * isprompt is 1 while the timer runs; promptid is the last slot announced, -1 for none.
	 */
	private int isprompt = 0,promptid = -1;
	String[] DutyNames,DutyTimes,DutyTypes;
	/**
	 * After startprompt, DutyTimes holds each window's start and DutyEndTimes its end, both as
	 * "HH:mm".
	 */
	String[] DutyEndTimes={"","","","","",""};
	public static DutyPrompt DutyPromptApp;
	
	public DutyPrompt(Context context) {
		mContext = context;
	}
	
	public void startprompt(){
		if(baseinfo.isdutypromptsound==1){
			if(isprompt==1)
				return;
			DatabaseHelper db = new DatabaseHelper(mContext);
			List<String> dutyinfo = db.executeScalarArray("select DutyName,DutyTime,DutyType from BaseInfo");
			db.close();
			String DutyName = dutyinfo.get(0);
			String DutyTime = dutyinfo.get(1);
			String DutyType = dutyinfo.get(2);
			if(TextUtils.isEmpty(DutyName))
				return;
			isprompt=1;
			// The -1 limit keeps empty fields, so "A,B,C,D,E,F," yields seven entries and blank
			// slots stay as "".
			DutyNames = DutyName.split(",",-1);
			DutyTimes = DutyTime.split(",",-1);
			DutyTypes = DutyType.split(",",-1);
			for(int i=0;i<6;i++){
				if(!TextUtils.isEmpty(DutyTimes[i])){
					String CurDate = Utilities.getCurDate("yyyy-MM-dd");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					try {
						long d0=format.parse(CurDate+" "+DutyTimes[i]).getTime();
						// Half an hour is 1800000 ms. Start slots get a window from 30 minutes
						// before up to the duty time, e.g. 08:00 gives 07:30 to 08:00; other slots
						// run from the duty time to 30 minutes after, e.g. 17:30 to 18:00.
						if(DutyTypes[i].equals("1"))
							d0=d0-60*60*1000/2;
						else
							d0=d0+60*60*1000/2;
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
						String  msg=formatter.format(d0);
						if(DutyTypes[i].equals("1")){
							DutyEndTimes[i]=DutyTimes[i];
							DutyTimes[i]=msg;
						}
						else{
							DutyEndTimes[i]=msg;
						}
				    } catch (ParseException e) {
						e.printStackTrace();
					}
				}
				else{
					// A blank slot copies the previous slot's start as both its start and end, a
					// zero-width window that checkduty can never land in.
					if(i>0){
						DutyTimes[i]=DutyTimes[i-1];
						DutyEndTimes[i]=DutyTimes[i-1];
					}
				}
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				   checkduty();
			    }
			}, update_timer,update_timer);
		}
		else{
			isprompt=0;
			if(timer!=null)
				timer.cancel();
		}
	}
	
	private void checkduty(){
		int curpromptid=-1;
		String CurDate = "";
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String CurTime=formatter.format(System.currentTimeMillis());
		// Comparing zero-padded "HH:mm" strings follows clock order; the chain walks slots in
		// index order, so it relies on the slots being listed in ascending time. A time between
		// windows gives -1, and one after the last window returns at once.
		if(CurTime.compareTo(DutyTimes[0])<0)
			curpromptid=-1;
		else if(CurTime.compareTo(DutyEndTimes[0])<0)
			curpromptid=0;
		else if(CurTime.compareTo(DutyTimes[1])<0)
			curpromptid=-1;
		else if(CurTime.compareTo(DutyEndTimes[1])<0)
			curpromptid=1;
		else if(CurTime.compareTo(DutyTimes[2])<0)
			curpromptid=-1;
		else if(CurTime.compareTo(DutyEndTimes[2])<0)
			curpromptid=2;
		else if(CurTime.compareTo(DutyTimes[3])<0)
			curpromptid=-1;
		else if(CurTime.compareTo(DutyEndTimes[3])<0)
			curpromptid=3;
		else if(CurTime.compareTo(DutyTimes[4])<0)
			curpromptid=-1;
		else if(CurTime.compareTo(DutyEndTimes[4])<0)
			curpromptid=4;
		else if(CurTime.compareTo(DutyTimes[5])<0)
			curpromptid=-1;
		else if(CurTime.compareTo(DutyEndTimes[5])<0)
			curpromptid=5;
		else
			return;
		if(curpromptid<0)
			return;
		// Consecutive ticks inside the same window are skipped, so one window produces at most one
		// broadcast.
		if(promptid==curpromptid)
			return;
		else
			promptid=curpromptid;
		DatabaseHelper db = new DatabaseHelper(mContext);
		String LastDuty = db.executeScalarString("select LastDuty from BaseInfo");
		db.close();
		CurDate = Utilities.getCurDate("yyyy-MM-dd");
		// Uses the same reset rule as DutyActivity: a LastDuty from another day counts as no
		// check-ins.
		if(TextUtils.isEmpty(LastDuty))
			LastDuty=CurDate+", , , , , , ,";
		else{
			if(!LastDuty.subSequence(0, 10).equals(CurDate))
				LastDuty=CurDate+", , , , , , ,";
		}
		String[] LastDutys=LastDuty.split(",");
		// Entry curpromptid+1 is checked because entry 0 of LastDuty is the date.
		if(TextUtils.isEmpty(LastDutys[curpromptid+1].trim())){
			Intent i = new Intent("duty prompt");
			i.putExtra("message", "考勤通知:"+DutyNames[curpromptid]);
			mContext.sendBroadcast(i);
		}
	}
}
