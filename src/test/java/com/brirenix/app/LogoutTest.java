/*
 * Logs a user in with a current baby, then logs out from settings through the confirmation dialog.
 * It checks that the login screen opens and that the stored uid, token, baby id and baby table are
 * cleared. Finally it checks that the server no longer accepts the old token.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brirenix.MyApplication;
import com.brirenix.activity.GlobalSetActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.db.BabyTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log out on the server, clear the user, return to login. */
public class LogoutTest extends AppTest {

    @Test
    public void logoutClearsUserAndReturnsToLogin() throws Exception {
        int uid = loginUser("13500000006");
        // The token is saved before logout so it can be put back afterwards.
        String token = SharedPrefer.getString("token", "");
        currentBaby("Lele", 1, 0);

        GlobalSetActivity settings = start(GlobalSetActivity.class, new Intent());
        settings.findViewById(R.id.logout_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertEquals(NewLoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertEquals(0, SharedPrefer.getInt("uid", 0));
        assertEquals("", SharedPrefer.getString("token", ""));
        assertEquals(0, MyApplication.getBabyId());
        assertTrue(BabyTable.getAllBabies().isEmpty());
        // the server forgot the token: a call with it is refused
        SharedPrefer.setInt("uid", uid);
        SharedPrefer.setString("token", token);
        assertEquals(10001, new RequestUtil().getBabies().rescode);
    }
}
