/*
 * Base class for the app's fragment-hosting activities, with the same lifecycle bookkeeping as the
 * plain base activity plus a cached MyApplication reference. onCreate records the first creation
 * time, notifies the push agent and forces portrait on tablets; onResume and onPause report to
 * both analytics services and move pageState between onScreen and onBack. onDestroy resets
 * pageState to onMiss and swaps in an empty layout before the framework tears the activity down.
 * The progress dialog helpers keep at most one dialog referenced, only show it while the page is
 * on screen, and onPause dismisses it.
 */
package com.brirenix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.brirenix.analytics.ActivityLifeTime;
import com.brirenix.analytics.T0Event;
import com.brirenix.bean.PageState;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.ProgressDialog;
import com.baidu.mobstat.StatService;
import com.ralmeza.brirenix.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Activities of this application should be derived from this class.
 *
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Set at the start of onCreate, so it is null in field initializers and constructors.
     */
    public MyApplication app;
    /**
     * onMiss until the first onResume; showProgressDial compares it with onScreen both before
     * posting and inside the posted runnable.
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
     * try to judge if the running device is a tablet. we assume a tablet device has a
     * Configuration.SCREENLAYOUT_SIZE_LARGE(or higher) screen size
     */
    public static boolean isTablet(Context context) {

        // Keeps only the size bits of screenLayout; since the size constants rise with screen
        // size, large and xlarge screens return true and normal or small ones false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cast requires the process's Application object to be MyApplication; any other class
        // makes onCreate throw ClassCastException.
        app= (MyApplication) getApplication();
        // 仅记录进程内首次创建的时间
        if(ActivityLifeTime.onCreate<=0){
            // ActivityLifeTime.onCreate is static and stays positive once set, so this keeps the
            // time of the first activity created in the process.
            ActivityLifeTime.onCreate=System.currentTimeMillis();
        }
        PushAgent.getInstance(this).onAppStart();
        super.onCreate(savedInstanceState);
        if (BaseFragmentActivity.isTablet(this)) {
            // Non-tablets are not locked here and keep the orientation set elsewhere.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * ------------------------------------------------------------------------
     * shortcut method for start another activity. for example: for start
     * activity "TaskList", just do like so:
     * startActi(TaskListActivity.class);
     * ------------------------------------------------------------------------
     */

    public void startActi(Class<?> clas) {
        Intent intent = new Intent(this, clas);
        startActivity(intent);
    }

    /**
     * Runs on the UI thread via runOnUiThread, so background work can switch pages; the new
     * activity is started before this one finishes.
     */
    public void AsyncStartActiAndFinish(final Class<?> clas) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(BaseFragmentActivity.this, clas);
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
     * Wraps the Toast in runOnUiThread so that worker threads can report messages.
     */
    public void AsyncToast(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BaseFragmentActivity.this, msg, Toast.LENGTH_SHORT).show();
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
        // Overwritten on each resume by any subclass, so the shared field always holds the most
        // recent resume.
        ActivityLifeTime.onResume =System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageState = PageState.onBack;
        // Called on the UI thread, so dismissProgressDial's runnable runs immediately and the
        // dialog is gone before the page is marked paused to analytics.
        dismissProgressDial();
        MobclickAgent.onPause(this);
        StatService.onPause(this);
        ActivityLifeTime.onPause =System.currentTimeMillis();
        T0Event.saveT0_firstUseDuration();
    }

    @Override
    protected void onDestroy() {
        pageState = PageState.onMiss;
        // The activity's content is replaced with the baby_null layout before super.onDestroy, so
        // the old view hierarchy is no longer attached as content at teardown.
        setContentView(R.layout.baby_null);
        ActivityLifeTime.onDestroy =System.currentTimeMillis();
        super.onDestroy();
    }

    private ProgressDialog progressDial;

    /**
     * The outer check skips posting while the page is not resumed; the runnable repeats the check
     * because the state can change before it runs.
     */
    public void showProgressDial(final String msg) {
        if (pageState == PageState.onScreen) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Already on the UI thread here, so this call dismisses and clears any earlier
                    // dialog at once, leaving at most one dialog referenced.
                    dismissProgressDial();
                    // The page may have left the screen between posting and running.
                    if (pageState != PageState.onScreen) {
                        // This check also stops a dialog from being shown on a paused page, not
                        // only on a destroyed one.
                        return;
                    }
                    progressDial = DialogUtil.getProgressDialog(
                            BaseFragmentActivity.this, msg,true);
                    progressDial.show();
                }
            });
        }
    }

    public void dismissProgressDial() {
        runOnUiThread(new Runnable() {
            public void run() {
                // A dialog that is no longer showing is left referenced; the next showProgressDial
                // overwrites it.
                if (null!=progressDial && progressDial.isShowing()) {
                    progressDial.dismiss();
                    progressDial=null;
                }
            }
        });
    }
}
