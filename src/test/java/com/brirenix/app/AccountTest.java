package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.AccountSecurityActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.BindingPhoneActivity;
import com.brirenix.activity.CountryAreaNumSelectActivity;
import com.brirenix.activity.LoginTransitionActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.activity.VerificationCodeActivity;
import com.brirenix.bean.Baby;
import com.brirenix.common.RelationType;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Country code on the login screen; account security, binding a phone number, the nudge to bind one; forced re-login. */
public class AccountTest extends AppTest {

    @Test
    public void loginAreaFieldTakesTheChosenCountryCode() throws Exception {
        NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        login.findViewById(R.id.area_number_et).performClick();
        Intent toCodes = nextStarted(login);
        CountryAreaNumSelectActivity codes = start(CountryAreaNumSelectActivity.class, toCodes);
        // the second entry of the bundled list is Hong Kong, +852
        ((ListView) codes.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        shadowOf(login).receiveResult(toCodes, shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
        assertEquals("852", text(login, R.id.area_number_et));
    }

    @Test
    public void qqUserBindsAPhoneNumber() throws Exception {
        Baby baby = qqUserWithBaby();
        RequestUtil request = new RequestUtil();
        request.getBabyDetail(baby.id);

        // no phone yet; the QQ account row asks to set one first
        AccountSecurityActivity account = start(AccountSecurityActivity.class, new Intent());
        assertEquals("绑定", text(account, R.id.mobile_binding_tv));
        assertEquals("腾讯QQ", text(account, R.id.sns_tv));
        account.findViewById(R.id.binding_sns_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();

        // number, then the SMS code (a wrong one first)
        BindingPhoneActivity bind = start(BindingPhoneActivity.class, nextStarted(account));
        ((EditText) bind.findViewById(R.id.phone_number_et)).setText("13900000071");
        bind.findViewById(R.id.next_btn).performClick();
        Intent toCode = nextStarted(bind);
        VerificationCodeActivity verify = start(VerificationCodeActivity.class, toCode);
        waitFor(() -> server.lastCode("13900000071") != null);
        String code = server.lastCode("13900000071");
        EditText codeET = (EditText) verify.findViewById(R.id.verification_code_et);
        codeET.setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "验证码错误(10008)".equals(ShadowToast.getTextOfLatestToast()));
        codeET.setText(code);
        verify.findViewById(R.id.next_btn).performClick();
        waitFor(verify::isFinishing);
        shadowOf(bind).receiveResult(toCode, shadowOf(verify).getResultCode(), null);
        assertEquals(true, bind.isFinishing());

        // back on the account screen the number shows masked
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(account);
        assertEquals("139***0071", text(account, R.id.mobile_info_tv));
        assertEquals("更换", text(account, R.id.mobile_binding_tv));
        assertEquals("13900000071", request.getBabyDetail(baby.id)
                .getRelativeInfo(MyApplication.getLoginUserId()).userInfo.mobile);
    }

    /** A creator without a phone number, on main after the post-login preload, is asked to bind one. */
    @Test
    public void creatorWithoutPhoneIsAskedToBindOne() throws Exception {
        qqUserWithBaby();
        start(LoginTransitionActivity.class, new Intent());
        BabyMainActivity main = start(BabyMainActivity.class, nextStartedOf(BabyMainActivity.class));
        // the first open shows the camera guide; the next return to main asks for the number
        waitFor(() -> !SharedPrefer.getBoolean("need_show_camera_guide", true));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        nextStartedOf(BindingPhoneActivity.class);
    }

    /** When the server refuses the phone's token, the feed logs the user out and the login screen says why. */
    @Test
    public void refusedTokenLeadsBackToLogin() throws Exception {
        loginUser("13900000073");
        currentBaby("Tutu", 50, 0);
        // the server ends this phone's session
        new RequestUtil().logOut("");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        start(NewLoginActivity.class, nextStartedOf(NewLoginActivity.class));
        assertTrue(main.isFinishing());
        assertEquals(0, SharedPrefer.getInt("uid", 0));
        assertEquals("账号资料更新，请重新登录",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    /** A QQ login (no phone number) on the login screen, with a baby as after creating it; the baby. */
    private Baby qqUserWithBaby() throws Exception {
        NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        login.findViewById(R.id.other_login_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.qqLayout).performClick();
        nextStarted(login);
        RequestUtil request = new RequestUtil();
        request.createBaby("Tutu", System.currentTimeMillis() - 86400000L * 50, 0, RelationType.MOM);
        Baby baby = request.getBabies().babyItemList.get(0).baby;
        MyApplication.setBabyInfo(baby);
        return baby;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
