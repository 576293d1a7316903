package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.AccountSecurityActivity;
import com.brirenix.activity.BindingPhoneActivity;
import com.brirenix.activity.CountryAreaNumSelectActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.activity.VerificationCodeActivity;
import com.brirenix.bean.Baby;
import com.brirenix.common.RelationType;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B3 country code on the login screen; B4 account security and B5 binding a phone number. */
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
        // a QQ login (no phone number) with a baby, as after creating it
        NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        login.findViewById(R.id.other_login_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.qqLayout).performClick();
        nextStarted(login);
        RequestUtil request = new RequestUtil();
        request.createBaby("Tutu", System.currentTimeMillis() - 86400000L * 50, 0, RelationType.MOM);
        Baby baby = request.getBabies().babyItemList.get(0).baby;
        request.getBabyDetail(baby.id);
        MyApplication.setBabyInfo(baby);

        // B4: no phone yet; the QQ account row asks to set one first
        AccountSecurityActivity account = start(AccountSecurityActivity.class, new Intent());
        assertEquals("绑定", text(account, R.id.mobile_binding_tv));
        assertEquals("腾讯QQ", text(account, R.id.sns_tv));
        account.findViewById(R.id.binding_sns_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();

        // B5: number, then the SMS code (a wrong one first)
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

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
