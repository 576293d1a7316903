/*
 * Holds per-baby reminder counters and parses them from a server response. parseString reads
 * "reminders" as an object whose keys are baby ids and whose values carry the counters. It builds
 * one ReminderM per key and returns them in a ReminderMResult.
 */
package com.brirenix.bean;

import com.brirenix.common.RescodeType;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 信号量类
 */
public class ReminderM {
	//tc(int):时间轴信号量
	//pc(int):照片信号量
	//rc(int):亲友信号量
	//bi(int):宝宝信息信号量(babyInfo)
	//mc(int):发布或接收到的大管家消息数
	//dc(int):新的达成目标数（未读）
	//bc(int):新的宝宝数
	
	public static final int BC_ADD = 1;
	public static final int BC_DELETE = -1;
	
	public ReminderM() {
	}
	
	public ReminderM(int babyId, int tc, int pc, int rc, int bi, int mc,
			int dc, int bc) {
		super();
		this.babyId = babyId;
		this.tc = tc;
		this.pc = pc;
		this.rc = rc;
		this.bi = bi;
		this.mc = mc;
		this.dc = dc;
		this.bc = bc;
	}
	
	public int babyId;
	public int tc;
	public int pc;
	public int rc;
	public int bi;
	public int mc;
	public int dc;
	public int bc;
	
	public static ReminderMResult parseString(String result) {
		ReminderMResult requestResult = new ReminderMResult();
		
		if(StringUtil.isEmpty(result)){
			requestResult.rescode = RescodeType.ERROR_REQ;
			return requestResult;
		}
		
		try {
			JSONObject jo = new JSONObject(result);
			// getInt throws if rescode is missing, and that ends in ERROR_REQ below.
			requestResult.rescode = jo.getInt("rescode");
			if (requestResult.rescode == RescodeType.SUCCESS) {
				JSONObject reminderJo = jo.optJSONObject("reminders");
				// A success response without a "reminders" object is reported as ERROR_REQ.
				if(reminderJo == null){
					requestResult.rescode = RescodeType.ERROR_REQ;
					return requestResult;
				}
				
				ArrayList<ReminderM> reminderMList = new ArrayList<ReminderM>();
				Iterator<String> keys = reminderJo.keys();
				while(keys.hasNext()){
					// Each key has its own try, so a key that Integer.parseInt rejects is skipped
					// while the remaining babies are still parsed. Values that are not objects are
					// skipped too.
					try {
						String key = keys.next();
						JSONObject rJo = reminderJo.optJSONObject(key);
						if(rJo != null){
							// Absent counters default to 0.
							int tc = rJo.optInt("tc");
							int pc = rJo.optInt("pc");
							int rc = rJo.optInt("rc");
							int bi = rJo.optInt("bi");
							int mc = rJo.optInt("mc");
							int dc = rJo.optInt("dc");
							int bc = rJo.optInt("bc");
							ReminderM reminderM = new ReminderM(
									Integer.parseInt(key), tc, pc, rc, bi, mc, dc, bc);
							reminderMList.add(reminderM);
						}
					} catch (Exception e) {
						
					}
				}
				
				requestResult.reminderMList = reminderMList;
			}
		} catch (Exception e) {
			requestResult.rescode = RescodeType.ERROR_REQ;
		}
		
		return requestResult;
	}
}
