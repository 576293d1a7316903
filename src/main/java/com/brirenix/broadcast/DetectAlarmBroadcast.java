/*
 * On each alarm broadcast, starts the detect service when the current baby type is 1. It then sets
 * a single wake-up alarm one hour later aimed at this same receiver, so each delivery arms the
 * next and the check repeats hourly.
 */
package com.brirenix.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solderio.service.DetectService;
import com.ralmeza.relation.RelationUtil;

import java.util.Calendar;

/**
 * 波动检测 
 * 
 * 接收闹钟广播进行每小时检测
 */
public class DetectAlarmBroadcast extends BroadcastReceiver {

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final int SPAN = 60 * 60 * 1000;
	
	/**
	 * Cached across receives. The intent and request code 0 are the same each time, so cancel
	 * matches an alarm set earlier.
	 */
	private static PendingIntent pi;
	
	private static AlarmManager am;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		startDetect(context);
     	if(am == null){
     		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
     	}
     	if(pi == null){
     		pi = PendingIntent.getBroadcast(context, 0, new Intent(context,DetectAlarmBroadcast.class), 0); 
     	}
     	// Cancelling first keeps at most one pending alarm from this PendingIntent before the new
     	// one is set.
     	am.cancel(pi);
		Calendar c = Calendar.getInstance();
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + SPAN ,pi);
	}
	
	/**
	 * 开始检测
	 * @param context
	 */
	private void startDetect(Context context){
		if(RelationUtil.getCurrentBabyType() == 1){		//当且仅当为宝贝模式才开启检测服务
			Intent detectService = new Intent(context,DetectService.class);
			detectService.putExtra("com.brirenix.detect.method", "com.brirenix.detect.begin");
			context.startService(detectService);	
		}
	}
	
}
