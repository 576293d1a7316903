/*
 * Renames the current baby on its rename screen, then checks the new name in the application
 * state, in the baby table and in the server's baby list.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.brirenix.MyApplication;
import com.brirenix.activity.ModifyBabyNameActivity;
import com.brirenix.db.BabyTable;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;

/** The baby is renamed on the server, in the app and in its table. */
public class RenameBabyTest extends AppTest {

    @Test
    public void renameReachesServerAndApp() throws Exception {
        loginUser("13200000010");
        final RequestUtil request = new RequestUtil();
        currentBaby("Nini", 30, 1);

        // The screen starts with no extras and renames the current baby set above.
        final ModifyBabyNameActivity rename = start(ModifyBabyNameActivity.class, new Intent());
        ((EditText) rename.findViewById(R.id.remark_et)).setText("Niuniu");
        rename.findViewById(R.id.next_btn).performClick();
        // The screen finishes after the rename, so the test waits for it before reading the three
        // stored names.
        waitFor(rename::isFinishing);
        assertEquals("Niuniu", MyApplication.getBabyName());
        assertEquals("Niuniu", BabyTable.getBaby(MyApplication.getBabyId()).name);
        // The server is queried directly, so this check does not depend on the app's local copies.
        assertEquals("Niuniu", request.getBabies().babyItemList.get(0).baby.name);
    }
}
