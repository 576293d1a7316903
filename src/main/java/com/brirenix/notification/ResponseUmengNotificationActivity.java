/*
 * Activity opened with intent extras from a push message; when the type extra is MissBaby it shows
 * a dialog with the pushed text. The positive button sends a follow request for the baby id on a
 * background thread, the negative one opens the camera activity, and either choice, like
 * cancelling the dialog, finishes the activity.
 */
package com.brirenix.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brirenix.BaseActivity;
import com.brirenix.common.UtilTool;
import com.brirenix.net.RequestUtil;
import com.brirenix.notification.umeng.UmengMessageTypes;
import com.ralmeza.brirenix.R;

public class ResponseUmengNotificationActivity extends BaseActivity{

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.response_umeng_notification);
		getViews();
		setViews();
		
		// The starting intent must carry extras; a missing "type" reads as 0, which matches no
		// message type, so no dialog appears.
		Bundle bd = getIntent().getExtras();
		
		int type = bd.getInt("type");
		
		if(type == UmengMessageTypes.MissBaby){
			String text = bd.getString("text");
			String babyid=bd.getString("babyId");
			
			ResponseMissBaby(babyid,text);
		}
	}

	@Override
	protected void getViews() {

	}

	@Override
	protected void setViews() {
		
	}
	
	public void ResponseMissBaby(final String babyid,String text){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		 builder.setMessage(text)  
         .setTitle("温馨提示" )
         .setPositiveButton("我也想",  new DialogInterface.OnClickListener() {  
             @Override  
             public void onClick(DialogInterface dialog, int which) {  
 				new Thread() {
 					public void run() {
 						RequestUtil httpRequest = new RequestUtil();
 						// The network call runs off the main thread; babyid must be a decimal
 						// integer string for parseInt to accept it.
 						httpRequest.missBabyFollowing(Integer.parseInt(babyid));
 					}
 				}.start();
 				finish();
             }  
         })  
         .setNegativeButton("去拍",   new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int which) {  
            	 startActivity(UtilTool.getProperCameraActivityIntent(ResponseUmengNotificationActivity.this));
                  
            	 
            	 finish();
             }  
         });
		  AlertDialog ad = builder.create();  
		  ad.setCanceledOnTouchOutside(true);
		  // Cancelling by back press or by the outside touch enabled above also finishes the
		  // activity, so it does not stay open without its dialog.
		  ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		  });
		  ad.show();  
	}

}
