/*
 * Shows the login user's mobile binding and third-party account binding for the current baby, and
 * leads to the phone binding screen. getViews saves the mobile action label's default text colors
 * before setViews can change them, so later passes can restore them. setViews reads the user's
 * record from RelativesTable and fills the labels and listeners. It runs from onCreate and again
 * from every onResume, so data changed on the binding screen shows on return.
 */
package com.brirenix.activity;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.db.RelativesTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class AccountSecurityActivity extends BaseActivity {
    
    private LinearLayout backLL;
    private RelativeLayout bindingMobileRL;
    private RelativeLayout bindingSNSRL;
    private TextView mobileInfoTV;
    private TextView snsInfoTV;
    private TextView mobileBindTV;
    private TextView snsBindTV;
    private TextView snsTV;
    private ColorStateList mobileBindDefaultColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        getViews();
        setViews();
    }

    @Override
    protected void getViews() {
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        bindingMobileRL = (RelativeLayout) findViewById(R.id.binding_mobile_rl);
        bindingSNSRL = (RelativeLayout) findViewById(R.id.binding_sns_rl);
        mobileInfoTV = (TextView) findViewById(R.id.mobile_info_tv);
        snsInfoTV = (TextView) findViewById(R.id.sns_info_tv);
        mobileBindTV = (TextView) findViewById(R.id.mobile_binding_tv);
        snsBindTV = (TextView) findViewById(R.id.sns_binding_tv);
        snsTV = (TextView) findViewById(R.id.sns_tv);
        // Captured once, before any setTextColor call, so the bound state can restore the layout's
        // colors after the unbound state has replaced them.
        mobileBindDefaultColors = mobileBindTV.getTextColors();
        
    }

    @Override
    protected void setViews() {
        final RelativeInfo userInfo = RelativesTable.getRelativeInfo(MyApplication.getLoginUserId(), MyApplication.getBabyId());
        if(!StringUtil.isEmpty(userInfo.userInfo.mobile)) {
            // A bound number is shown through StringUtil.hindMobileNumber with a change action; an
            // empty number clears the info and shows a bind action in a fixed color.
            mobileInfoTV.setText(StringUtil.hindMobileNumber(userInfo.userInfo.mobile));
            mobileInfoTV.setVisibility(View.VISIBLE);
            mobileBindTV.setText("更换");
            mobileBindTV.setTextColor(mobileBindDefaultColors);
        }
        else {
            mobileInfoTV.setText("");
            mobileBindTV.setText("绑定");
            mobileBindTV.setTextColor(0xFF2BCD6C);
        }
        // Only the three platform strings checked below show a platform label and the nickname;
        // any other value, null included, hides the whole row.
        String platform = userInfo.userInfo.platform;
        if(StringUtil.equal(platform, "sina")) {
            snsTV.setText("新浪微博");
            snsInfoTV.setText(userInfo.userInfo.nick);
        } else if(StringUtil.equal(platform, "qq")) {
            snsTV.setText("腾讯QQ");
            snsInfoTV.setText(userInfo.userInfo.nick);
        } else if(StringUtil.equal(platform, "wechat")) {
            snsTV.setText("微信");
            snsInfoTV.setText(userInfo.userInfo.nick);
        } else {
            bindingSNSRL.setVisibility(View.GONE);
        }
        backLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        bindingMobileRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActi(BindingPhoneActivity.class);
            }
        });
        
        // The tap acts only when no mobile is bound: the dialog asks the user to set a login phone
        // first, and its confirm button opens BindingPhoneActivity; with a mobile bound the tap
        // does nothing.
        bindingSNSRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(StringUtil.isEmpty(userInfo.userInfo.mobile)) {
                    DialogUtil.getStringDialog(AccountSecurityActivity.this, "解绑账号", 
                            "这是你唯一的登录账号，如果要解绑，请先设置登录手机号，立即去设置？", 
                            "取消", "确定", null, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActi(BindingPhoneActivity.class);
                                    
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds labels and listeners so changes made on the binding screen appear when the user
        // comes back.
        setViews();
    }
}
