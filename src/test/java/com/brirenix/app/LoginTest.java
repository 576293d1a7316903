/*
 * Exercises the login screen against the test server. The SMS path first shows that a wrong code
 * stores no user. It then shows that the right code stores uid and token, opens baby creation for
 * a user without a baby and finishes the screen. The QQ path checks for the same landing screen
 * and the stored platform.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenix.activity.CreateBabyPopupActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.db.SharedPrefer;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Phone number and SMS code login; QQ login. */
public class LoginTest extends AppTest {

    @Test
    public void smsCodeLogsInAndLoadsBabies() throws Exception {
        final NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        // a full mainland number opens the confirmation; its "确定" asks the server for a code
        ((EditText) login.findViewById(R.id.tel_num_et)).setText("13800000001");
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
        // The code arrives asynchronously, so the test waits until the server has recorded one for
        // this number before reading it.
        waitFor(() -> server.lastCode("13800000001") != null);
        String code = server.lastCode("13800000001");

        EditText codeET = (EditText) login.findViewById(R.id.code_et);
        final TextView tip = (TextView) login.findViewById(R.id.tip_tv);
        // This always picks a code that differs from the real one: if the server sent 000000 the
        // test types 111111, otherwise it types 000000.
        codeET.setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> "验证码错误".equals(tip.getText().toString()));
        // After the rejected code no uid is saved, so the default 0 comes back.
        assertEquals(0, SharedPrefer.getInt("uid", 0));

        codeET.setText(code);
        login.findViewById(R.id.login_btn).performClick();
        // a new user has no baby: the babies call sends it to creating one
        assertEquals(CreateBabyPopupActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertNotEquals(0, SharedPrefer.getInt("uid", 0));
        assertFalse(SharedPrefer.getString("token", "").isEmpty());
        assertTrue(login.isFinishing());
    }

    @Test
    public void qqLoginGoesToServerAndLoadsBabies() throws Exception {
        final NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        login.findViewById(R.id.other_login_rl).performClick();
        // Choosing QQ in the other-login dialog is enough to reach the server and land on baby
        // creation.
        ShadowDialog.getLatestDialog().findViewById(R.id.qqLayout).performClick();
        assertEquals(CreateBabyPopupActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("qq", SharedPrefer.getString("platform", ""));
        assertNotEquals(0, SharedPrefer.getInt("uid", 0));
    }
}
