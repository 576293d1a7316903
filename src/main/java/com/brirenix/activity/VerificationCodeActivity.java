/*
 * Runs the phone-binding step: it shows the number passed in the Intent, asks the server for a
 * verification code as soon as it opens, and then checks the code the user types in. Network calls
 * run on plain worker threads, and their results reach the views through the field Handler,
 * runOnUiThread or AsyncToast. The get-code button is driven by a 45-step countdown on that
 * Handler, restarted after each successful send. onDestroy clears the Handler so no pending tick
 * or posted update runs after the screen is gone.
 */
package com.brirenix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.RequestResult;
import com.brirenix.common.RescodeType;
import com.brirenix.db.RelativesTable;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

public class VerificationCodeActivity extends BaseActivity {

	private LinearLayout backLL;
	private Button nextBTN;
	private Button getCodeBTN;
	private TextView numberTV;
	private EditText codeET;
	private ImageView codeStateIV;
	private TextView codeStateTV;

	private String country;
	private String mobileNumber;

	/**
	 * CountDowmMax is the value each countdown restarts from; countDownNum is the live value shown
	 * on the button and lowered once per tick.
	 */
	private int CountDowmMax = 45;
	private int countDownNum = 45;
	/**
	 * One lazily built instance is kept so that removeCallbacks in startCountDown matches the tick
	 * that is already queued.
	 */
	private Runnable countDownRunnable;
	private Handler handler = new Handler();
	
	private RequestUtil requestUtil=new RequestUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_veriification_code);

		getViews();
		setViews();
		sendCodeRequest();
	}

	@Override
	protected void onDestroy() {
		// Drops all queued countdown ticks and posted UI updates at once, since they touch this
		// activity's views.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		nextBTN = (Button) findViewById(R.id.next_btn);
		getCodeBTN = (Button) findViewById(R.id.get_code_btn);
		numberTV = (TextView) findViewById(R.id.number_tv);
		codeET = (EditText) findViewById(R.id.verification_code_et);
		codeStateIV = (ImageView) findViewById(R.id.code_state_iv);
		codeStateTV = (TextView) findViewById(R.id.code_state_tv);
		// The get-code button stays unusable until the first send request, started from onCreate,
		// reports back.
		getCodeBTN.setClickable(false);
		Intent intent = getIntent();
		country = intent.getStringExtra("country");
		mobileNumber = intent.getStringExtra("phoneNUM");
		// Country and number are joined with no separator, e.g. "+86" and "13800000000" give
		// "+8613800000000".
		numberTV.setText(country + mobileNumber);
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nextBTN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The binding call blocks, so it runs off the main thread; each result code maps
				// to its own toast text.
				new Thread() {
					@Override
					public void run() {
						RequestResult result = requestUtil.bindingPhone(country,
								mobileNumber, codeET.getText().toString());
						if (result.rescode == RescodeType.SUCCESS) {
							// On success the baby list and current baby info are fetched again and
							// the new number is stored locally before the screen closes with
							// result code 2 for the caller.
							requestUtil.getBabies();
							requestUtil.getBabyInfo(MyApplication.getBabyId());
							RelativesTable.setMobileByUserId(MyApplication.getLoginUserId(), mobileNumber);
							setResult(2);
							finish();
						} else if (result.rescode == RescodeType.CURRENT_MOBILE) {
							AsyncToast("绑定账号为当前手机号");
						} else if (result.rescode == RescodeType.MOBILE_CODE_INCORRECT) {
							AsyncToast("验证码错误" + "(" + result.rescode + ")");
						} else if (result.rescode == RescodeType.MOBILE_CODE_EXPIRED) {
							AsyncToast("验证码过期" + "(" + result.rescode + ")");
						} else if (result.rescode == RescodeType.MOBILE_CODE_NOT_EXIST) {
							AsyncToast("验证码不存在" + "(" + result.rescode + ")");
						} else if (result.rescode == RescodeType.ERROR_REQ) {
							AsyncToast("网络错误" + "(" + result.rescode + ")");
						} else if (result.rescode == RescodeType.SYS_BUSY) {
							AsyncToast("系统忙碌" + "(" + result.rescode + ")");
						} else if (result.rescode == RescodeType.MOBILE_ALREADY_BINDED) {
							AsyncToast("手机号已绑定其他账号");
						} else if (result.rescode == RescodeType.MOBILE_EXSIT) {							
							AsyncToast("手机号异常冲突");
						} else {
							AsyncToast("验证失败");
						}
						// Runs for every result code; if a countdown is still going, its next tick
						// disables the button again.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getCodeBTN.setClickable(true);
								getCodeBTN.setEnabled(true);
							}
						});
					}
				}.start();
			}
		});
		getCodeBTN.setEnabled(false);
		getCodeBTN.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCodeRequest();
			}
		});

	}

	/**
	 * Posting to the Handler lets this be called from the send thread while all button changes
	 * still happen on the main thread. Removing the queued tick first keeps two tick chains from
	 * running at once after a repeat send.
	 */
	private void startCountDown() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(getCountDownRunnable());
				countDownNum = CountDowmMax;
				getCountDownRunnable().run();
			}
		});
	}

	/**
	 * Each tick shows the current number, lowers it and queues itself again in 1000 ms while it
	 * stays above 0. From 45 the button shows 45 down to 1; after the tick that shows 1 the value
	 * is 0, so the button text resets and the button is usable again, about 45 seconds later.
	 */
	private Runnable getCountDownRunnable() {
		if (countDownRunnable == null) {
			countDownRunnable = new Runnable() {
				@Override
				public void run() {
					getCodeBTN.setEnabled(false);
					getCodeBTN.setText(String.format("重新获取(%d)", countDownNum));
					getCodeBTN.setTextColor(0xFFF29C9F);
					countDownNum--;
					if (countDownNum > 0) {
						handler.postDelayed(getCountDownRunnable(), 1000);
					} else {
						getCodeBTN.setText("获取验证码");
						getCodeBTN.setTextColor(0xFFFF5D6C);
						getCodeBTN.setClickable(true);
						getCodeBTN.setEnabled(true);
					}
				}
			};
		}
		return countDownRunnable;
	}

	// 发送验证码 请求
	private void sendCodeRequest() {
		// 显示正在发送 动画
		Animation codeStateIVAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_rotate);
		// A linear interpolator keeps the sending icon turning at a steady speed instead of easing
		// in and out.
		LinearInterpolator lin = new LinearInterpolator();
		codeStateIVAnim.setInterpolator(lin);
		codeStateIV.setImageResource(R.drawable.code_sending_icon);
		if (codeStateIVAnim != null) {
			codeStateIV.startAnimation(codeStateIVAnim);
		}

		codeStateTV.setText("验证码发送中···");
		// The send request blocks, so it runs here; an exception from it is caught and ignored,
		// leaving the sending animation running.
		new Thread() {
			@Override
			public void run() {
				try {
					RequestResult result = requestUtil.verifyNewMobile(country,
							mobileNumber);

					if (result.rescode == RescodeType.SUCCESS) {
						// 显示发送成功
						handler.post(new Runnable() {
							@Override
							public void run() {
								codeStateIV.clearAnimation();
								codeStateIV.setImageResource(R.drawable.code_success_icon);
								codeStateTV.setText("验证码发送成功");
								codeET.requestFocus();
								InputMethodManager inputManager = (InputMethodManager) codeET
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(codeET, 0);
							}
						});
						// Called from the worker thread; startCountDown only posts to the Handler,
						// so the countdown still runs on the main thread.
						startCountDown();
					} else {
						// 显示发送失败
						handler.post(new Runnable() {
							@Override
							public void run() {
								codeStateIV.clearAnimation();
								codeStateIV.setImageResource(R.drawable.tietu_delete);
								codeStateTV.setText("验证码发送失败");
							}
						});
						
						// These toasts follow the failure state posted above, choosing text by
						// result code.
						if (result.rescode == RescodeType.CURRENT_MOBILE) {
							AsyncToast("绑定账号为当前手机号");
						}  else if (result.rescode == RescodeType.MOBILE_VERIFY_TOO_FAST) {
							AsyncToast("请求过于频繁，请稍后再试");
						} else if (result.rescode == RescodeType.ERROR_REQ) {
							AsyncToast("请求失败，请检查网络");
						}  else if (result.rescode == RescodeType.MOBILE_ALREADY_BINDED) {
							AsyncToast("手机号已绑定其他账号");
						}  else {
							AsyncToast("验证码获取失败");
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getCodeBTN.setClickable(true);
								getCodeBTN.setEnabled(true);
							}
						});
					}
				} catch (Exception e) {

				}
			}
		}.start();
	}
}
