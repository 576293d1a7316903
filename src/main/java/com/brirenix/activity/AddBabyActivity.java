/*
 * Offers two ways to add a baby, creating a new account or joining with an invite code, and both
 * open CreateBabyAccountActivity with an isCreateMode flag while passing the add_baby extra on.
 * That extra sets what back does: when true the screen just closes, and when false back asks to
 * log out, runs Login.unLoginForCreateBaby on a worker thread and then opens NewLoginActivity. A
 * receiver for ACTION_FINISH is registered in onCreate and removed in onDestroy, so a broadcast
 * can close this screen. The logout path sends that broadcast itself.
 */
package com.brirenix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirenix.BaseActivity;
import com.brirenix.bean.PageState;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.login.Login;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class AddBabyActivity extends BaseActivity {
    
    private LinearLayout backLl;
    private ImageView createBabyIV;
    private ImageView inviteJoinIV;
    private ProgressDialog progressDialog;
    /**
     * True when opened to add another baby; false makes back a logout prompt.
     */
    private boolean addBaby = false;

    private BroadcastReceiver finishReceiver;
    /**
     * Any broadcast with this action closes each instance whose receiver is registered.
     */
    public static final String ACTION_FINISH = "com.brirenix.activity.addbabyactivity.finish_action";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_baby);
        addBaby = getIntent().getBooleanExtra("add_baby", false);
        getViews();
        setViews();
        init();
        registerFinishReceiver();
    }

    @Override
    protected void getViews() {
        backLl = (LinearLayout) findViewById(R.id.back_ll);
        createBabyIV = (ImageView) findViewById(R.id.create_account_iv);
        inviteJoinIV = (ImageView) findViewById(R.id.invite_code_iv);
        createBabyIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.create_account_icon));
        inviteJoinIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.invite_code_icon));
        progressDialog = new ProgressDialog(this);
    }
    
    private void init() {
        
    }

    @Override
    protected void setViews() {
        createBabyIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 创建宝宝账号
                Intent intent = new Intent(AddBabyActivity.this, CreateBabyAccountActivity.class);
                intent.putExtra("isCreateMode", true);
                intent.putExtra("add_baby", addBaby);
                startActivity(intent);
            }
        });

        inviteJoinIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 邀请码加入
                Intent intent = new Intent(AddBabyActivity.this, CreateBabyAccountActivity.class);
                intent.putExtra("add_baby", addBaby);
                intent.putExtra("isCreateMode", false);
                startActivity(intent);
                
            }
        });
        
        backLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
                
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the receiver from outliving the activity; the
        // null check and reset turn a second call into a no-op.
        unRegisterFinishReceiver();
        super.onDestroy();
    }
   
    private void registerFinishReceiver() {
        // The receiver object is built once and reused, but registration runs on every call.
        if(finishReceiver == null) {
            finishReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(StringUtil.equal(action, ACTION_FINISH)) {
                        finish();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(ACTION_FINISH);
        registerReceiver(finishReceiver, filter);
    }
    
    private void unRegisterFinishReceiver() {
        if(finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }
    
    @Override
    public void onBackPressed() {
        if(addBaby) {
            finish();
        }
        else {
            DialogUtil.getWXStringDialog(this, "退出登录", "是否退出登录？", "确定", "取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog("正在退出");
                    // The logout runs off the main thread; the dialog and navigation work is
                    // posted back with runOnUiThread.
                    new Thread() {
                        public void run() {
                            Login.unLoginForCreateBaby();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    // Opens the login screen and finishes this one, then
                                    // broadcasts ACTION_FINISH so any other registered instances
                                    // close too.
                                    startActiAndFinish(NewLoginActivity.class);
                                    sendBroadcast(new Intent(ACTION_FINISH));
                                }
                            });
                        };
                    }.start();
                }
            }, null, false).show();
        }
    }
    
    private void showProgressDialog(String msg) {
       // Shown only while pageState is onScreen; a call at any other time does nothing.
       if(pageState == PageState.onScreen) {
           progressDialog.setMessage(msg);
           progressDialog.setCancelable(true);
           progressDialog.show();
       }
    }
    
    private void dismissProgressDialog() {
        // Posting to the UI thread lets it be called from any thread, and dismissing only when
        // showing makes it harmless if showProgressDialog skipped the dialog.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

}
