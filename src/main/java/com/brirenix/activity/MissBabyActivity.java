/*
 * Sends one "miss baby" request for the current baby when the large image is tapped, and reports
 * the outcome. A tap shows a progress dialog, sets missState to REQUESTING and starts MissThread,
 * which runs the blocking request and posts the result through handler so the dialog stays up for
 * at least a second. The result appears as a dialog that leads on to BabyMainActivity while the
 * activity is in the foreground (onScreen, kept by onResume and onPause); otherwise it appears as
 * a toast. missState goes back to IDLE in that posted runnable, which lets the next tap start a
 * request.
 */
package com.brirenix.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.RequestState;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

public class MissBabyActivity extends BaseActivity {
	private LinearLayout backLL;
	private RelativeLayout missRL;
	private ImageView missIV;
	private ImageView hintIV;
	private ImageView missTxtIV, missBottomIV;
	/**
	 * Guards against a second MissThread while a request is still pending; it is read and written
	 * from both the UI thread and the worker.
	 */
	private RequestState missState = RequestState.IDLE;

	private Handler handler;
	private RequestUtil requestUtil;
	
	private BaseActivity baseActivity;
	private boolean onScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_miss);
		getViews();
		setViews();
		initData();

	}

	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		missRL = (RelativeLayout) findViewById(R.id.miss_rl);
		missIV = (ImageView) findViewById(R.id.miss_iv);
		hintIV = (ImageView) findViewById(R.id.hint_tv);
		missBottomIV = (ImageView) findViewById(R.id.miss_bottom_iv);
	}

	@Override
	protected void setViews() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) missRL
				.getLayoutParams();
		// Makes the image area a square as wide as the screen.
		params.width = MyApplication.getScreenWidth();
		params.height = MyApplication.getScreenWidth();
		missRL.setLayoutParams(params);
		hintIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this,
				R.drawable.miss_baby_back));
		backLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MissBabyActivity.this.finish();
			}
		});
		missIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MissBabyActivity.this.showProgressDial("想念中...");
				if (missState != RequestState.REQUESTING) {
					missState = RequestState.REQUESTING;
					new MissThread().start();
				}
			}
		});
	}

	private void initData() {
		requestUtil = new RequestUtil();
		// Created in onCreate on the main thread, so runnables posted by MissThread run there and
		// can touch views.
		handler = new Handler();
	}

	class MissThread extends Thread {
		@Override
		public void run() {
			super.run();
			if (missState == RequestState.REQUESTING) {
				long beginTime = System.currentTimeMillis();
				final boolean success = requestUtil.missBaby(MyApplication
						.getBabyId());
				// keep the progress dialog visible for at least one second
				long timeLeft = 1000 - (System.currentTimeMillis() - beginTime);
				Runnable run = new Runnable() {
					@Override
					public void run() {
						MissBabyActivity.this.dismissProgressDial();
						if (onScreen) {

							DialogUtil.getStringDialog(MissBabyActivity.this,
									"温馨提示", success ? "想念成功" : "想念失败", "确定",
									null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											MissBabyActivity.this
													.startActiAndFinish(BabyMainActivity.class);
										}
									}, null).show();
						} else {
							MissBabyActivity.this.toastString(success?"想念成功":"想念失败");
						}
						// Reset only after the result is shown, so taps during the one-second hold
						// start no new request.
						missState = RequestState.IDLE;
					}
				};
				// For example, a request taking 300 ms gives timeLeft 700 and a 700 ms delay; one
				// taking 1500 ms gives -500 and is posted at once.
				if (timeLeft <= 0) {
					handler.post(run);
				} else {
					handler.postDelayed(run, timeLeft);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// onScreen decides between the dialog and the toast when the result arrives.
		onScreen = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		onScreen = false;
		super.onPause();
	}
}
