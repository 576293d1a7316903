/*
 * Edits the current baby's name. The field is prefilled from MyApplication, and the confirm button
 * is enabled only while the text is non-empty and its weighted length (from judgeNameLength) is at
 * most 15. On confirm, a worker thread sends the name to the server. On a 0 result it stores the
 * new name in shared preferences, MyApplication and the local BabyTable row, then broadcasts a
 * baby-info change. In every case the progress dialog is dismissed and the screen finishes.
 */
package com.brirenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.db.BabyTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class ModifyBabyNameActivity extends BaseActivity {
	private EditText remarkEdit;
	private Button btnNext;
	private LinearLayout backLl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_baby_name);
		// getViews must run before setViews, which attaches listeners to the fields it assigns.
		getViews();
		setViews();
		// init runs after setViews so the prefilled name passes through the text watcher, and the
		// button starts enabled or disabled to match it.
		init();
	}

	@Override
	protected void getViews() {
		remarkEdit = (EditText) findViewById(R.id.remark_et);
		btnNext = (Button) findViewById(R.id.next_btn);
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		btnNext.setText("确定");
		((TextView)findViewById(R.id.top_rl_tv)).setText("修改宝宝姓名");
	}

	/**
	 * 初始化
	 * 
	 */
	private void init() {
		remarkEdit.setText(MyApplication.getBabyName());
	}

	@Override
	protected void setViews() {
		// The button stays disabled until afterTextChanged sees a valid name.
		btnNext.setEnabled(false);
		btnNext.setAlpha(0.5f);
		remarkEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = remarkEdit.getText().toString();
				if (StringUtil.isEmpty(str)) {
					btnNext.setEnabled(false);
					btnNext.setAlpha(0.5f);
				} else {
					// The limit uses the weighted length, so five characters in the counted range
					// (5 + 5*2 = 15) pass, while six (18) are rejected with a toast.
					if (judgeNameLength(str) > 15) {
						btnNext.setEnabled(false);
						btnNext.setAlpha(0.5f);
						toastString("宝宝名字不能多于5个汉字或者15个英文字母！");
					} else {
						btnNext.setEnabled(true);
						btnNext.setAlpha(1);
					}
				}
			}

		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String remark = remarkEdit.getText().toString();
				// An unchanged name returns silently, with no request and no finish.
				if (remark.equals(MyApplication.getBabyName())) {
					return;
				} else {
					if (StringUtil.isEmpty(remark)) {
						toastString("昵称不能为空");
					} else {
						if (judgeNameLength(remark) > 15) {
							toastString("宝宝名字不能多于5个汉字或者15个英文字母！");
						} else {

							final ProgressDialog procDialog = ProgressDialog
									.show(ModifyBabyNameActivity.this, "请等待...", "修改宝宝信息", true);
							// The request runs off the UI thread; every UI change inside it is
							// posted back with runOnUiThread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									RequestUtil requestUtil = new RequestUtil();
									final int result = requestUtil.modifyBabyName(
											MyApplication.getBabyId(), remark);
									// 0 is treated as success; any other value only shows the
									// failure toast.
									if (result == 0) {
										SharedPrefer.setString("babyName", remark);
										MyApplication.resetBabyInfo();

										Baby baby = BabyTable.getBaby(MyApplication
												.getBabyId());
										baby.name = remark;
										BabyTable.updateBaby(baby);
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												
													sendBroadcast(new Intent(
															"com.ralmeza.brirenix.babies.action_baby_info_change"));
													
											}
										});
									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												toastString("修改宝宝信息失败");
											}
										});				
									}
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											procDialog.dismiss();

										}
									});
									
									// finish is reached after both success and failure, once the
									// dismiss has been posted.
									finish();
								}
							}).start();
						}
					}
				}
			}
		});

		backLl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Starts from the char count and adds 2 for each char in 0x4E00–0x9FA5, so each such char
	 * weighs 3. For example, "ab" plus two such chars gives 4 + 2*2 = 8.
	 */
	private int judgeNameLength(String str) {
		char[] chars = str.toCharArray();
		int count = chars.length;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 0x4E00 && chars[i] <= 0x9FA5) {
				count += 2;
			}
		}
		return count;
	}
}
