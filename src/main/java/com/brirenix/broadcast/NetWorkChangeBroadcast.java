/*
 * On a connectivity-change broadcast, makes sure the pending upload list is loaded for the current
 * baby id and starts the upload service if anything is still not uploaded. Every received intent,
 * whatever its action, then triggers a further app-specific broadcast.
 */
package com.brirenix.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.MyApplication;
import com.brirenix.util.StringUtil;

public class NetWorkChangeBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context , Intent intent) {
		String action = intent.getAction();
		if(!StringUtil.isEmpty(action) && action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			try{
				// Loading happens only when the in-memory list is empty, so a list already filled
				// is not reloaded.
				boolean isInitData = false;
				if(UploadingDynamic.uploadingDynamicList.size() > 0)
				{
					isInitData = true;
				}
				if(!isInitData)
				{
					UploadingDynamic.initData(MyApplication.getBabyId());
				}
			}catch(Exception e){}
			if(UploadingDynamic.hasUnUploadedDynamic()){
				Intent uploadIntent = new Intent(context,UploadService.class);
				uploadIntent.putExtra("upload_type", "com.brirenix.network.change");
				context.startService(uploadIntent);
			}
		}
		
		// Sent outside the action check, so it fires for every intent this receiver gets.
		Intent upNetIntent = new Intent("com.ralmeza.brirenix.action_upload_net_change");
		context.sendBroadcast(upNetIntent);
		
	}
}
