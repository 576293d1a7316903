/*
 * Base class for the app's plain activities, which tracks whether the page is on screen, reports
 * lifecycle events to analytics and offers shortcuts for launching, toasting and progress dialogs.
 * onCreate stamps the first creation time into shared ActivityLifeTime fields, notifies the push
 * agent and locks tablets to portrait. onResume and onPause move pageState between onScreen and
 * onBack, and onDestroy returns it to onMiss. showProgressDial only acts while pageState is
 * onScreen, and onPause always dismisses any open dialog, so a dialog never outlives the visible
 * page.
 */
package com.brirenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.brirenix.analytics.ActivityLifeTime;
import com.brirenix.analytics.T0Event;
import com.brirenix.bean.PageState;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.ProgressDialog;
import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Activities of this application should be derived from this class.
 * 
 * 
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Starts as onMiss, becomes onScreen in onResume and onBack in onPause, and returns to onMiss
	 * in onDestroy; showProgressDial reads it to decide whether a dialog may appear.
	 */
	public PageState pageState = PageState.onMiss;

	/**
	 * ------------------------------------------------------------------------
	 * initialization required
	 * ------------------------------------------------------------------------
	 */

	protected abstract void getViews();

	protected abstract void setViews();

	/**
	 * try to judge if the running device is a tablet. we assume a tablet device
	 * has a Configuration.SCREENLAYOUT_SIZE_LARGE(or higher) screen size
	 */
	public static boolean isTablet(Context context) {

		// Only the screen-size bits of screenLayout are kept; the size constants are ordered, so
		// >= LARGE accepts large and xlarge, while a normal phone screen yields SIZE_NORMAL and
		// returns false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 仅记录进程内首次创建的时间
		if(ActivityLifeTime.onCreate<=0){
			// The field is static and process-wide, so only the first activity created in the
			// process sets it, and later creations leave that time alone.
			ActivityLifeTime.onCreate=System.currentTimeMillis();
		}
		PushAgent.getInstance(this).onAppStart();
		super.onCreate(savedInstanceState);
		if (BaseActivity.isTablet(this)) {
			// Only devices judged to be tablets are locked to portrait; other devices keep
			// whatever orientation applies otherwise.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	/**
	 * ------------------------------------------------------------------------
	 * shortcut method for start another activity. for example: for start
	 * activity "TaskList", just do like so: startActi(TaskListActivity.class);
	 * ------------------------------------------------------------------------
	 */

	public void startActi(Class<?> clas) {
		Intent intent = new Intent(this, clas);
		startActivity(intent);
	}

	/**
	 * runOnUiThread lets worker threads call this; from the UI thread it runs at once, and
	 * finishing after the start removes this page from the back stack.
	 */
	public void AsyncStartActiAndFinish(final Class<?> clas) {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(BaseActivity.this, clas);
				startActivity(intent);
				finish();
			}
		});
	}

	public void startActiAndFinish(Class<?> clas) {
		Intent intent = new Intent(this, clas);
		startActivity(intent);
		finish();
	}


	/**
	 * Posts to the UI thread, because a Toast must be built there; callers on any thread may use
	 * it.
	 */
	public void AsyncToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void AsyncFinish() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}


	public void toastString(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
		pageState = PageState.onScreen;
		// Overwritten on every resume of any subclass, so it holds the latest resume time in the
		// process.
		ActivityLifeTime.onResume =System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pageState = PageState.onBack;
		// onPause runs on the UI thread, so the dismiss runnable executes immediately, before the
		// analytics calls.
		dismissProgressDial();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
		ActivityLifeTime.onPause =System.currentTimeMillis();
		T0Event.saveT0_firstUseDuration();
	}

	@Override
	protected void onDestroy() {
		pageState = PageState.onMiss;
		ActivityLifeTime.onDestroy =System.currentTimeMillis();
		super.onDestroy();
	}

	private ProgressDialog progressDial;

	/**
	 * Does nothing unless the page is resumed; inside the runnable, any showing dialog is replaced
	 * by a new one with the given message.
	 */
	public void showProgressDial(final String msg) {
		if (pageState == PageState.onScreen) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (null != progressDial && progressDial.isShowing()) {
						progressDial.dismiss();
						progressDial = null;
					}
					// pageState can change between posting and running, so creation and show are
					// both skipped once the activity is destroyed.
					if (!(pageState == PageState.onMiss)) {
						progressDial = DialogUtil.
								getProgressDialog(BaseActivity.this, msg,true);
						if (!(pageState == PageState.onMiss)) {
							progressDial.show();
						}
					}
				}
			});
		}
	}

	public void dismissProgressDial() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The reference is cleared only when the dialog is still showing; a dialog that
				// was already closed keeps its reference until the next show replaces it.
				if (null!=progressDial && progressDial.isShowing()) {
					progressDial.dismiss();		
					progressDial=null;
				}
			}
		});
	}
}
