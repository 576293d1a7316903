/*
 * Shows a loading screen after login while baby data is prepared. It animates a three-step loading
 * prompt and starts two RequestService jobs, one for all baby albums and one for checking baby
 * media. A worker thread fetches details for each stored baby whose status is not 3 and reads the
 * invite calls from BabyUtil. When that thread finishes, it sets BabyMainActivity.bindMobileGuide,
 * opens BabyMainActivity with the calls and the forwarded createBaby flag, and finishes itself.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderio.service.RequestService;
import com.brirenix.BaseActivity;
import com.brirenix.bean.Baby;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.db.BabyTable;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.BabyUtil;

import java.util.List;

public class LoginTransitionActivity extends BaseActivity {

	private RequestUtil requestUtil;
	private TextView promptTV;
	private Handler handler;
	/**
	 * Step counter for the prompt; taken modulo 3, it walks the three strings, e.g. 0, 1, 2, 3
	 * show indices 0, 1, 2, 0.
	 */
	private int promptTime = 0;
	private String prompts[] = new String[] {"加载中.", "加载中..", "加载中..."};
	private Runnable promptRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_login_transition);
		getViews();
		setViews();
		init();
	}

	@Override
	protected void getViews() {
		promptTV = (TextView) findViewById(R.id.prompt_tv);
	}

	@Override
	protected void setViews() {
		((ImageView)findViewById(R.id.iv_1)).setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.welcome_1));
		((ImageView)findViewById(R.id.iv_2)).setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.welcome_2));
		((ImageView)findViewById(R.id.iv_3)).setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.welcome_3));
	}

	private void init() {
		requestUtil = new RequestUtil();
		
		//动画提示文字
		handler = new Handler();
		handler.post(getPromptRunnable());
		
		//请求所有宝宝相册
		Intent initAlbumService = new Intent(this, RequestService.class);
		initAlbumService.putExtra("req_method", "action_get_all_baby_album");
		startService(initAlbumService);
		
		//检查数据上传是否有异常
		Intent checkBabyMedia = new Intent(this, RequestService.class);
		checkBabyMedia.putExtra("req_method", "com.ralmeza.brirenix.check_baby_media_exist");
		startService(checkBabyMedia);
		
		new Thread(){
			@Override
			public void run() {
				List<Baby> babiesList = BabyTable.getAllBabies();
				if(babiesList != null && babiesList.size() > 0){
					for(int i = 0; i < babiesList.size(); i++){
						Baby baby = babiesList.get(i);
						if(baby.status != 3){
							// Detail requests run one after another on this thread, so the main
							// screen opens only after all of them have returned.
							requestUtil.getBabyDetail(baby.id);
						}
					}
				}
				final String calls = BabyUtil.getInvateCalls();
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						BabyMainActivity.bindMobileGuide = true;
						Intent intent = new Intent(LoginTransitionActivity.this, BabyMainActivity.class);
						intent.putExtra("calls", calls);
						// The createBaby flag from this screen's own intent is forwarded,
						// defaulting to false.
						intent.putExtra("createBaby", getIntent().getBooleanExtra("createBaby", false));
						startActivity(intent);
						finish();
					}
				});
			}
		}.start();
	}

	/**
	 * 获取文字提示runnable
	 */
	private Runnable getPromptRunnable() {
		// Created once and reused, so the runnable that reposts itself every 300 ms is the same
		// object onDestroy removes; a fresh instance on each call would leave the loop running.
		if(promptRunnable == null) {
			promptRunnable = new Runnable() {
		
				@Override
				public void run() {
					promptTV.setText(prompts[promptTime % 3]);
					promptTime++;
					handler.postDelayed(getPromptRunnable(), 300);
				}
			};
		}
		return promptRunnable;
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(getPromptRunnable());
		super.onDestroy();
	}
	
}
