/*
 * Has a logged-in user invite another phone number to the current baby from the invite screen. It
 * then logs in as that number and checks that the server's baby list holds exactly that baby.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brirenix.activity.InviteOthersActivity;
import com.brirenix.bean.BabyItem;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;

import java.util.List;

/** A relative invited by phone number finds the baby when logging in. */
public class InviteTest extends AppTest {

    @Test
    public void invitedRelativeSeesTheBaby() throws Exception {
        loginUser("13000000013");
        final RequestUtil request = new RequestUtil();
        currentBaby("Guoguo", 10, 0);

        InviteOthersActivity invite = start(InviteOthersActivity.class, new Intent());
        ((EditText) invite.findViewById(R.id.remark_et)).setText("Uncle");
        ((EditText) invite.findViewById(R.id.mobile_et)).setText("13700000014");
        invite.findViewById(R.id.next_btn).performClick();
        // The test takes a popup window appearing as the sign that the invite request has
        // finished.
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);

        loginUser("13700000014");
        // This request is made after switching users, so it returns the invited number's babies.
        List<BabyItem> babies = request.getBabies().babyItemList;
        assertEquals(1, babies.size());
        assertEquals("Guoguo", babies.get(0).baby.name);
    }
}
