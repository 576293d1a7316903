/*
 * Runs a two-step sign-in screen by phone number and SMS code, with third-party sign-in as an
 * alternative. The text watchers check the country code and number and turn the next-step button
 * on or off. Confirming the number reveals the code row and sends LoginCodeEvent. Server replies
 * come back through the onEventMainThread handlers. A successful code login or third-party auth
 * stores uid and token, then login() fetches babies, and that result picks the next activity.
 * loginState blocks repeat submissions while a request is pending, and an SMS receiver can fill in
 * the code and submit it automatically.
 */
package com.brirenix.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.RetainedData;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.analytics.UserGroupTag;
import com.brirenix.analytics.UserType;
import com.brirenix.bean.Baby;
import com.brirenix.bean.RequestState;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.RescodeType;
import com.brirenix.common.UtilTool;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.LoginDialog;
import com.brirenix.net.okhttp.HttpHeader;
import com.brirenix.net.okhttp.eventbus.GetBabiesEvent;
import com.brirenix.net.okhttp.eventbus.LoginCodeEvent;
import com.brirenix.net.okhttp.eventbus.LoginTelephotoEvent;
import com.brirenix.net.okhttp.eventbus.LoginThirdPartyEvent;
import com.brirenix.share.AuthSuccessCallback;
import com.brirenix.share.QQShare;
import com.brirenix.share.SinaShare;
import com.brirenix.share.WinxinShare;
import com.brirenix.util.CountryCodeUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.brirenix.view.DummyResizeListenerView;
import com.ralmeza.brirenix.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.socialize.UMShareAPI;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewLoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText areaET;
    private EditText telNumET;
    private EditText codeET;
    private Button getCodeTV;
    private Button loginBtn;
    private TextView tipTV;
    private RelativeLayout userOrdianceRL;
    private RelativeLayout newLoginRL;
    private RelativeLayout codeRL;
    private RelativeLayout otherLoginRL;
    private Button nextStepBtn;
    private ImageView logoIV;
    private DummyResizeListenerView hideLogoView;
    /**
     * Request code that onActivityResult matches to recognise the country picker's answer.
     */
    private final int REQUESTCODE_COUNTRY_CODE = 99292;
    private LinearLayout content_ll;

    private AuthSuccessCallback authSuccessCallback;
    private SinaShare sina;
    private QQShare qq;
    private WinxinShare wx;

    /**
     * Created with the activity on the main thread, so everything posted here (countdown ticks,
     * layout changes) runs on the UI thread.
     */
    private Handler handler = new Handler();
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private Runnable countDownRunnable;
    /**
     * Length in seconds of the resend countdown; startCountDown copies it into countDownNum, and
     * each tick decrements countDownNum.
     */
    private int CountDowmMax = 60;
    private int countDownNum = CountDowmMax;
    /**
     * Set to REQUESTING by doLogin and login(). It returns to IDLE on every failure path and when
     * GetBabiesEvent is handled, so it stays REQUESTING from a successful login until the babies
     * request answers.
     */
    private RequestState loginState = RequestState.IDLE;
    /**
     * Number of taps on the other-login area so far, included in the crash-report breadcrumbs sent
     * from onClick.
     */
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login_new);
        getViews();
        setViews();
        // The receiver and the EventBus subscription are both undone in onDestroy.
        registerSmsReceiver();
        EventBus.getDefault().register(this);
        // An optional "msg" extra from the caller is shown once in a single-button dialog.
        String msg = getIntent().getStringExtra("msg");
        if(!StringUtil.isEmpty(msg)){
            DialogUtil.getWXStringDialog(this, "", msg, "确定",
                    null, null, null, true).show();
        }
    }

    @Override
    protected void getViews() {
        areaET = (EditText) findViewById(R.id.area_number_et);
        telNumET = (EditText) findViewById(R.id.tel_num_et);
        codeET = (EditText) findViewById(R.id.code_et);
        getCodeTV = (Button) findViewById(R.id.get_code_tv);
        loginBtn = (Button) findViewById(R.id.login_btn);
        logoIV = (ImageView) findViewById(R.id.logo_iv);
        hideLogoView = (DummyResizeListenerView) findViewById(R.id.hide_logo_view);
        userOrdianceRL = (RelativeLayout) findViewById(R.id.user_ordiance_rl);
        newLoginRL = (RelativeLayout) findViewById(R.id.new_login_rl);
        codeRL = (RelativeLayout) findViewById(R.id.code_rl);
        otherLoginRL = (RelativeLayout) findViewById(R.id.other_login_rl);
        nextStepBtn = (Button) findViewById(R.id.next_btn);
        content_ll = (LinearLayout)findViewById(R.id.content_ll);
        tipTV = (TextView) findViewById(R.id.tip_tv);
        // Must follow the lookups above because it changes codeRL, loginBtn and nextStepBtn.
        initFirstStep();
    }

    @Override
    protected void setViews() {
        otherLoginRL.setOnClickListener(this);
        getCodeTV.setOnClickListener(this);
        // Stays hidden until the number field has text; the number watcher toggles it.
        getCodeTV.setVisibility(View.GONE);
        loginBtn.setOnClickListener(this);
        areaET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String countryCode = areaET.getText().toString();
                int length = telNumET.getText().toString().length();
                // The code must be non-empty and valid once "+" is prepended. The number must be
                // non-empty, and for code 86 it needs at least 11 characters. Example: "86" with
                // 10 digits disables the button, while "44" with 5 digits enables it.
                if (!StringUtil.isEmpty(countryCode) && CountryCodeUtil.isCountryCodeValid("+"+countryCode) ) {
                    if(length != 0 && (length >=11 || !StringUtil.equal(countryCode, "86"))){
                        tipTV.setText("");
                        enableOperate();

                    }else{
                        tipTV.setText("");
                        disableOperate();
                    }
                }else{
                    tipTV.setText("请填写正确的国家代码");
                    disableOperate();
                }
            }
        });
        telNumET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                String mobileNum = telNumET.getText().toString();
                int length = mobileNum.length();
                String countryCode = areaET.getText().toString();
                if(length <= 0){
                    getCodeTV.setVisibility(View.GONE);
                }else{
                    getCodeTV.setVisibility(View.VISIBLE);
                }
                // For code 86 only exactly 11 digits pass. Example: 10 digits shows the "已输入10位"
                // tip and disables the button. Other codes just need to be valid.
                if(length != 11 && StringUtil.equal(countryCode, "86") ){
                    tipTV.setText("已输入"+length+"位,"+"请填写11位号码，国际手机号请使用“+国际代码”开头");
                    disableOperate();
                }else if (StringUtil.isEmpty(countryCode) || 
                        !CountryCodeUtil.isCountryCodeValid("+"+countryCode) ) {
                    tipTV.setText("");
                    disableOperate();
                }else{
                    tipTV.setText("");
                    enableOperate();
                }
                // A valid 11-digit mainland number opens the confirm dialog at once, without
                // waiting for the next-step button.
                if(StringUtil.equal(countryCode, "86") && length == 11 && StringUtil.isCNMobileValid(mobileNum)){
                    getCodeTV.setTextColor(0xFFFF5D6C);
                    nextStepBtn.setAlpha(1f);
                    nextStepBtn.setEnabled(true);
                    showConfirmTeleNumDialog("+"+countryCode, mobileNum);
                }
            }
        });
        initOtherLogin();
        Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(this,
                R.drawable.baby_logo);
        if (CommonBitmapUtil.isUsable(bitmap)) {
            logoIV.setImageBitmap(bitmap);
        }

        // Reacts to height changes of this view. Growth from a non-zero height shows the logo, the
        // terms row and the other-login row, and moves the form down. Shrinking hides them and
        // moves the form up.
        hideLogoView
                .setOnSizeChangedListener(new DummyResizeListenerView.Callback() {
                    @Override
                    public void OnSizeChanged(final int prevHeight, final int curHeight) {
                        // The first measurement (prevHeight 0) is ignored. Example: 800 to 500
                        // gives false and collapses the header; 500 to 800 gives true and restores
                        // it.
                        final boolean isActive = prevHeight == 0 ? false
                                : ((curHeight <= prevHeight) ? false : true);
                        if (prevHeight != 0) {
                            // The view changes are deferred to a later main-thread message instead
                            // of running inside the size callback.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    logoIV.setVisibility(isActive ? View.VISIBLE
                                            : View.INVISIBLE);
                                    userOrdianceRL
                                            .setVisibility(isActive ? View.VISIBLE
                                                    : View.GONE);
                                    otherLoginRL
                                            .setVisibility(isActive ? View.VISIBLE
                                                    : View.GONE);
                                    ShowEditAnimation(isActive);
                                }

                            });
                        }
                    }
                });
        // A touch on the background hides the soft keyboard from both input fields. Returning true
        // consumes every touch on this layout.
        newLoginRL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN are both 0, so this matches the
                // first touch of a gesture.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(telNumET.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(codeET.getWindowToken(), 0);
                }
                return true;
            }
        });
        nextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Checks the fields again at click time. A valid code with a non-empty number
                // opens the confirm dialog; otherwise the tip names the first problem, the country
                // code before the number.
                if (CountryCodeUtil.isCountryCodeValid("+"+areaET.getText().toString()) 
                        && !StringUtil.isEmpty(telNumET.getText().toString())) {
                    showConfirmTeleNumDialog("+" + areaET.getText().toString(), telNumET.getText().toString());
                }else if(!CountryCodeUtil.isCountryCodeValid("+" + areaET.getText().toString())){
                    showTip("国家代码不正确哦，请重新输入");
                } else {
                	showTip("手机号不能为空哦");
                }
            }
        });
    }
    
    /**
     * Changes only the get-code button's colour; whether it can be clicked is set separately by
     * the confirm dialog, the countdown and the event handlers.
     */
    private void enableOperate(){
        getCodeTV.setTextColor(0xFFFF5D6C);
        nextStepBtn.setAlpha(1f);
        nextStepBtn.setEnabled(true);
    }
    private void disableOperate(){
        getCodeTV.setTextColor(0xFFF29C9F);
        nextStepBtn.setAlpha(0.6f);
        nextStepBtn.setEnabled(false);
    }
    
    
    /**
     * Initial state: code row and login button hidden, next-step button dimmed and disabled until
     * a watcher enables it.
     */
    private void initFirstStep() {
        codeRL.setVisibility(View.GONE);
        loginBtn.setVisibility(View.GONE);
        nextStepBtn.setAlpha(0.6f);
        nextStepBtn.setEnabled(false);

    }

    /**
     * Moves to the code-entry step. Nothing in this class calls initFirstStep again, so the screen
     * stays in this step.
     */
    private void switchToNextStep() {
        codeRL.setVisibility(View.VISIBLE);
        loginBtn.setVisibility(View.VISIBLE);
        nextStepBtn.setVisibility(View.GONE);
    }

    /**
     * Animates content_ll's top margin over 300 ms, from 50dp to 200dp when isUp is true and from
     * 200dp to 50dp otherwise.
     */
    private void ShowEditAnimation(boolean isUp){
        ValueAnimator valueAnime = null;
        if(!isUp) {
            valueAnime = ValueAnimator.ofInt(UtilTool.dipTopx(200), UtilTool.dipTopx(50));
        }else {
            valueAnime = ValueAnimator.ofInt(UtilTool.dipTopx(50), UtilTool.dipTopx(200));
        }
        valueAnime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) content_ll.getLayoutParams();
                mp.topMargin = currentValue;
                // The params must be set again for the new margin to trigger a relayout; changing
                // mp alone would not move the view.
                content_ll.setLayoutParams(mp);
            }
        });
        valueAnime.setDuration(300).start();
    }

    /**
     * Only the confirm button does anything. It locks the get-code button, shows the code step and
     * requests a code. The reply arrives in onEventMainThread(LoginCodeEvent), which starts the
     * countdown or unlocks the button again.
     */
    private void showConfirmTeleNumDialog(final String areaNum, final String mobileNum) {
        DialogUtil.getWXStringDialog(this, "确认手机号码", "我们将发送验证码到这个号码：\n" +
                areaNum+ mobileNum, "取消", "确定", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Unlocked again either by a failed LoginCodeEvent or when the countdown
                        // finishes.
                        getCodeTV.setClickable(false);
                        getCodeTV.setTextColor(0xFFF29C9F);
                        switchToNextStep();
                        LoginCodeEvent.request(areaNum, mobileNum);
                    }
                }, true).show();
    }

    /**
     * Pending ticks are removed first. Otherwise a second chain would run alongside the first, and
     * the count would drop twice per second.
     */
    private void startCountDown() {
        countDownNum = CountDowmMax;
        handler.removeCallbacks(getCountDownRunnable());
        handler.post(getCountDownRunnable());
    }


    /**
     * Created once and reused, so removeCallbacks in startCountDown and onDestroy refers to the
     * same object that was posted.
     */
    private Runnable getCountDownRunnable() {
        if (countDownRunnable == null) {
            countDownRunnable = new Runnable() {

                @Override
                public void run() {
                    // Each tick shows the current value and then decrements it. Starting at 60,
                    // ticks show 60, 59 and so on. The tick that shows 1 drops the count to 0 and
                    // restores the button in the same run, about 59 seconds after the start.
                    getCodeTV.setText(String.format("重新获取(%d)", countDownNum));
                    getCodeTV.setTextColor(0xFFF29C9F);
                    countDownNum--;
                    if (countDownNum > 0) {
                        handler.postDelayed(getCountDownRunnable(), 1000);
                    } else {
                        getCodeTV.setText("获取验证码");
                        getCodeTV.setClickable(true);
                        // The restored colour depends only on an 11-character number, whatever the
                        // country code.
                        if (telNumET.getText().toString().length() == 11) {
                            getCodeTV.setTextColor(0xFFFF5D6C);
                        } else {
                            getCodeTV.setTextColor(0xFFF29C9F);
                        }
                    }
                }
            };
        }
        return countDownRunnable;
    }

    /**
     * Back is consumed: the whole task moves to the background instead of this activity finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键时将应用退到后台
            moveTaskToBack(true);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Reads the raw PDUs from the "pdus" extra and builds one SmsMessage from each with the
     * single-argument createFromPdu. Any exception here reaches the catch in the receiver.
     */
    public final SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[messages.length][];
        SmsMessage msgs[];
        for (int i = 0; i < messages.length; i++)
            pduObjs[i] = (byte[]) messages[i];

        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        return msgs;
    }

    /**
     * The checks run in order, and the first failure shows its tip and stops. Example: an empty
     * number reports the number even if the code is also empty.
     */
    private void doLogin() {
        String areaNum = areaET.getText().toString();
        String mobileNum = telNumET.getText().toString();
        String rescodeNum = codeET.getText().toString();
        if (StringUtil.isEmpty(mobileNum)) {
            showTip("手机号码不能为空");
        } else if (("86").equals(areaNum) && mobileNum.length() != 11) {
            showTip("请输入11位手机号码");
        } else if (StringUtil.isEmpty(rescodeNum)) {
            showTip("验证码不能为空");
        } else if (!CountryCodeUtil.isCountryCodeValid("+"+areaNum)) {
            showTip("请输入正确的国家代码");
        } else if (loginState == RequestState.REQUESTING) {
            showTip("登录中，请稍后重试！");
        } else {
            // Both buttons and the state stay locked until onEventMainThread(LoginTelephotoEvent)
            // reports a failure, or until the babies request answers.
            loginState = RequestState.REQUESTING;
            getCodeTV.setClickable(false);
            loginBtn.setClickable(false);
            showProgressDial("登录中");
            // The country code is sent with a leading "+", and the last two arguments are empty
            // strings.
            LoginTelephotoEvent.request("+" + areaNum, mobileNum, rescodeNum,
                    "", "");
        }
    }

    /**
     * Second stage shared by code login and third-party login. It needs uid and token to be in
     * HttpHeader already, and it completes in onEventMainThread(GetBabiesEvent).
     */
    private void login() {
        loginState = RequestState.REQUESTING;
        showProgressDial("登录中...");
        GetBabiesEvent.request();
    }

    /**
     * Registered dynamically for SMS_RECEIVED_ACTION and unregistered in onDestroy.
     */
    private void registerSmsReceiver() {

        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // 从短信中自动提取验证码并登录
                        if (StringUtil.isEmpty(codeET.getText().toString())) {
                            android.telephony.SmsMessage[] messages = getMessagesFromIntent(intent);
                            for (SmsMessage msg : messages) {
                                String msge = msg.getDisplayMessageBody();
                                if (!StringUtil.isEmpty(msge)
                                        && msge.contains("口袋宝宝")) {
                                    // Every non-digit is removed, and the digits of the whole
                                    // message are kept up to the first six. Example:
                                    // "验证码123456，5分钟内有效" becomes "1234565" and then "123456".
                                    String regEx = "[^0-9]";
                                    Pattern p = Pattern.compile(regEx);
                                    Matcher m = p.matcher(msge);
                                    String code = m.replaceAll("").trim();
                                    if(code.length() > 6){
                                        code = code.substring(0, 6);
                                    }
                                    codeET.setText(code);
                                    // Submits at once; doLogin still applies all its field checks
                                    // and the loginState guard.
                                    doLogin();
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
        registerReceiver(smsReceiver, filter);
    }

    private void unRegisterSmsReceiver() {
        if (smsReceiver != null) {
            // Clearing the field means a second call does nothing, because unregistering the same
            // receiver twice throws IllegalArgumentException.
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick so the runnable does not touch views after the activity is
        // gone.
        handler.removeCallbacks(countDownRunnable);
        unRegisterSmsReceiver();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private BroadcastReceiver smsReceiver;

    /**
     * Runs on a get-code tap. It checks only the number and the pending state, then asks again for
     * confirmation before a new code is requested.
     */
    private void verifyMobile() {
        String areaNum = areaET.getText().toString();
        String mobileNum = telNumET.getText().toString();
        if (StringUtil.isEmpty(mobileNum)) {
            showTip("手机号码不能为空");
        } else if (("86").equals(areaNum) && mobileNum.length() != 11) {
            showTip("请输入11位手机号码");
        } else if (loginState == RequestState.REQUESTING) {
            showTip("登录中，请稍后重试！");
        } else {
            showConfirmTeleNumDialog("+"+areaNum, mobileNum);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity, so each branch handles exactly one of the registered
        // views.
        if (otherLoginRL == view) {
            count++;
            // Reported as caught exceptions so crash reports show how often the dialog was
            // requested and shown, numbered by count.
            CrashReport.postCatchedException(new Throwable("clicked other login , time : " + count));
            LoginDialog loginDialog = DialogUtil.getLoginDialog(this, new Runnable() {

                @Override
                public void run() {
                    qq.auth();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    wx.auth();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    sina.auth();
                }
            }, true);
            CrashReport.postCatchedException(new Throwable("show other login , time : " + count));
            loginDialog.show();
        } else if (getCodeTV == view) {
            verifyMobile();
        } else if (loginBtn == view) {
            doLogin();
        } else if (areaET == view) {
            // Opens the country picker; its answer comes back in onActivityResult under
            // REQUESTCODE_COUNTRY_CODE.
            Intent intent = new Intent(this, CountryAreaNumSelectActivity.class);
            startActivityForResult(intent, REQUESTCODE_COUNTRY_CODE);
        }
    }

    private void initOtherLogin() {
        // One callback is shared by sina, qq and wx. onstart shows progress, and onerror hides it
        // with a failure message. Success stores the platform, openId and accessToken in
        // preferences and sends LoginThirdPartyEvent, whose reply comes to
        // onEventMainThread(LoginThirdPartyEvent).
        authSuccessCallback = new AuthSuccessCallback() {

            @Override
            public void callback(String openId, String accessToken,
                                 String platform) {
                SharedPrefer.setString("platform", platform);
                SharedPrefer.setString("openId", openId);
                SharedPrefer.setString("accessToken", accessToken);

                LoginThirdPartyEvent.request(openId, accessToken, platform);
            }

            @Override
            public void onerror() {
                dismissProgressDial();
                AsyncToast("登录失败");
            }

            @Override
            public void onstart() {
                showProgressDial("登录中...");
            }
        };

        sina = new SinaShare(this);
        sina.setCallback(authSuccessCallback);
        qq = new QQShare(this);
        qq.setCallback(authSuccessCallback);
        wx = new WinxinShare(this);
        wx.setCallback(authSuccessCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to UMShareAPI first so the social sign-in flows can finish,
        // before this class checks for its own request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_COUNTRY_CODE) {
            String code = data.getStringExtra("country_code");

            // The validity check runs on the string as returned. A leading "+" is then removed to
            // match areaET's format: "+86" becomes "86".
            if (!StringUtil.isEmpty(code) && CountryCodeUtil.isCountryCodeValid(code)) {
                if (code.startsWith("+")) {
                    code = code.substring(1);
                }
                // Setting the text fires areaET's watcher, which checks both fields again and
                // updates the next-step button.
                areaET.setText(code);
                if (StringUtil.equal(code, "86")) {
                    tipTV.setText("");
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The onEventMainThread name makes EventBus call this on the main thread. On success it
     * focuses the code field, opens the keyboard and starts the resend countdown. On failure it
     * shows a toast for the result code and unlocks the get-code button.
     */
    public void onEventMainThread(LoginCodeEvent loginCodeEvent) {
        if (loginCodeEvent.rescode == RescodeType.SUCCESS) {
            codeET.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) codeET
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(codeET, 0);
            startCountDown();
        } else {
            if (loginCodeEvent.rescode == RescodeType.MOBILE_VERIFY_TOO_FAST) {
                ToastUtil.shortToast("请求过于频繁，请稍后再试");
            } else if (loginCodeEvent.rescode == RescodeType.ERROR_REQ) {
                ToastUtil.shortToast("请求失败，请检查网络");
            } else {
                ToastUtil.shortToast("验证码获取失败");
            }
            getCodeTV.setClickable(true);
        }
    }

    public void onEventMainThread(LoginTelephotoEvent event) {
        if (event.rescode == RescodeType.SUCCESS) {
            // Stored in preferences and in HttpHeader before login(), so the babies request that
            // follows carries the new uid and token.
            SharedPrefer.setInt("uid", event.uid);
            SharedPrefer.setString("token", event.token);
            HttpHeader.setUid("" + event.uid);
            HttpHeader.setToken("" + event.token);
            login();
        } else {
            // Every failure gets a tip and resets the buttons, the progress dialog and loginState,
            // so the user can try again at once.
            if (event.rescode == RescodeType.MOBILE_CODE_INCORRECT) {
                showTip("验证码错误");
            } else if (event.rescode == RescodeType.MOBILE_CODE_EXPIRED) {
                showTip("验证码过期");
            } else if (event.rescode == RescodeType.MOBILE_CODE_NOT_EXIST) {
                showTip("验证码不存在");
            } else if (event.rescode == RescodeType.ERROR_REQ) {
                showTip("网络错误");
            } else if (event.rescode == RescodeType.SYS_BUSY) {
                showTip("系统忙碌");
            } else {
                showTip("登陆失败");
            }
            getCodeTV.setClickable(true);
            loginBtn.setClickable(true);
            dismissProgressDial();
            loginState = RequestState.IDLE;
        }
    }

    public void onEventMainThread(LoginThirdPartyEvent event) {
        // Failure resets the state and hides progress. Success stores the credentials the same way
        // as code login and goes on to login().
        if (event.rescode != RescodeType.SUCCESS) {
            loginState = RequestState.IDLE;
            dismissProgressDial();
            AsyncToast("登录失败");
        } else {
            SharedPrefer.setInt("uid", event.uid);
            SharedPrefer.setString("token", event.token);
            HttpHeader.setUid("" + event.uid);
            HttpHeader.setToken("" + event.token);
            login();
        }
    }

    /**
     * Ends the sign-in. Failure shows the result code and makes loginState IDLE again. Success
     * first records analytics, then opens CreateBabyPopupActivity when there are no babies, or
     * caches the first baby and opens LoginTransitionActivity. Either way, finish() removes this
     * screen from the back stack.
     */
    public void onEventMainThread(GetBabiesEvent event) {
        if (event.rescode != RescodeType.SUCCESS) {
            ToastUtil.shortToast("初始化数据失败，请重试" + event.rescode);
            dismissProgressDial();
            loginState = RequestState.IDLE;
        } else {

            // Must be stored before the checks below, because the invited-user test reads the user
            // type back from RetainedData.
            RetainedData.setUserType(event.getUserType());
            UserGroupTag.sendUserTagT0T1_T0();
            if(T0Event.isT0_1()){
                UmengEvent.sendCountData("t0All_loginSuccess");
            }
            if(T0Event.isT0()){
                UmengEvent.sendCountData("t0_openApp");
                UmengEvent.sendCountData("t0_loginSuccess");
            }
            // Counts users whose first install was today (day gap 0) and who joined by invitation.
            if(DateUtil.gapDay(RetainedData.getFirstInstallTimemillis() , System.currentTimeMillis()) == 0
                    && RetainedData.getUserType() == UserType.Invited_User){
                UmengEvent.sendCountData("t0All_invitedToFamily");
            }
            if (!event.hasData()) {
                dismissProgressDial();
                loginState = RequestState.IDLE;
                Intent intent = new Intent(this, CreateBabyPopupActivity.class);
                startActivity(intent);
                finish();
            } else {
                loginState = RequestState.IDLE;
                // Only the first baby is cached, both in MyApplication and in preferences.
                Baby baby = event.getFirstBaby();
                MyApplication.setBabyInfo(baby);
                SharedPrefer.setInt("babyNo", baby.babyno);
                SharedPrefer.setInt("babyGender", baby.gender);
                SharedPrefer.setString("albumCover", baby.albumCover);
                SharedPrefer.setString("albumCoverKey", baby.albumCoverKey);
                dismissProgressDial();
                Intent intent = new Intent(this, LoginTransitionActivity.class);
                startActivity(intent);
                dismissProgressDial();
                finish();

            }
        }
    }
    /**
     * Shows the message in the tip line and as a toast at the same time.
     */
    private void showTip(String tip){
        tipTV.setText(tip);
        toastString(tip);
    }
}
