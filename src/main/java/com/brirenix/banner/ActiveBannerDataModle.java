/*
 * Throttles fetching of the active list for the current baby. refreshData starts a background
 * request only when the baby id differs from the one it remembers, or when more than ten hours
 * have passed since the last request started. On success, the worker thread passes the list to the
 * callback, but only if that baby is still the current one.
 */
package com.brirenix.banner;

import com.brirenix.MyApplication;
import com.brirenix.bean.Active;
import com.brirenix.bean.ActiveGroup;
import com.brirenix.common.RescodeType;
import com.brirenix.net.RequestUtil;

import java.util.ArrayList;

public class ActiveBannerDataModle {
	public interface OnDataCallback
	{
		public void callback(ArrayList<Active> activeList);
	}
	//刷新banner中的activity
	private long lastGetActiveTime = 0;
	/**
	 * Clearing the remembered id makes the next refreshData count as a baby switch and fetch
	 * regardless of the time check, unless the current baby id is also 0.
	 */
	public void reset()
	{
		babyId = 0;
	}
	//宝宝切换或距上次获取超过10小时才刷新activity列表
	public void refreshData(OnDataCallback callback)
	{
		boolean doit = false;
		if(MyApplication.getBabyId() != babyId)
		{
			babyId = MyApplication.getBabyId();
			doit = true;
		}
		if(!doit)
		{
			long now = System.currentTimeMillis();
			if(now-lastGetActiveTime > 1000 * 3600*10)
			{
				doit = true;	
			}
		}
		
		if(!doit)
		{
			return;
		}
		// The time is stamped when the request starts, not when it succeeds, so a failed request
		// also holds off the next one for ten hours unless the baby changes.
		lastGetActiveTime = System.currentTimeMillis();
		RefreshThread refreshThread = new RefreshThread(babyId, callback);
		refreshThread.start();
	}
	
	private int babyId = 0;
	class RefreshThread extends Thread
	{
		private int babyId;
		private OnDataCallback callback;
		public RefreshThread(int babyId,OnDataCallback callback)
		{
			this.babyId = babyId;
			this.callback = callback;
		}
		public boolean isAlive = false;
		@Override
		public void run() {
			super.run();
			try
			{
				isAlive = true;
				RequestUtil requestUtil = new RequestUtil();
				ActiveGroup group = requestUtil.getActiveList(babyId);
				if (group.rescode == RescodeType.SUCCESS) 
				{
					// Drops the result if the user switched babies while the request ran. The
					// callback runs on this worker thread, so the receiver must hop to the UI
					// thread itself.
					if(MyApplication.getBabyId() != babyId)
					{
						return;
					}
					if(callback != null)
					{
						callback.callback(group.activeList);	
					}
				}
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				isAlive = false;
			}
		}
	}

}
