/*
 * Shows a greeting to a user who has just joined, then closes when the enter button is tapped; the
 * back icon runs the normal back action.
 */
package com.brirenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.common.RelationType;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class WelcomeJoinedActivity extends BaseActivity {

	private Button btnEnterMain;
	private TextView welcomeTV;
	private ImageView backIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_joined);

		getViews();
		setViews();
		init();
	}

	@Override
	protected void getViews() {
		welcomeTV = (TextView) findViewById(R.id.welcome_tv);
		btnEnterMain = (Button) findViewById(R.id.enter_btn);
		backIv = (ImageView) findViewById(R.id.iv_back);
	}

	/**
	 * With no "calls" extra, the greeting joins the baby's name and the user's relation name and
	 * names the baby again. With it, the greeting uses that text and refers to "the baby" in
	 * general.
	 */
	private void init() {
		String calls = getIntent().getStringExtra("calls");
		String text = "";
		if (StringUtil.isEmpty(calls)) {
			String babyname = MyApplication.getBabyName();
			String username = RelationType.getUsername();
			text = babyname + username + "，你好！欢迎加入口袋宝宝。" + babyname + "的照片视频都在这里。";
		} else {
			text = calls + "，你好！欢迎加入口袋宝宝。宝宝的照片视频都在这里。";
		}
		welcomeTV.setText(text);
	}

	@Override
	protected void setViews() {
		btnEnterMain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}
