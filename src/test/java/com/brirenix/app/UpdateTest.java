package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brirenix.activity.GlobalSetActivity;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** M2: a newer version on the server is offered, downloaded and handed to the installer. */
public class UpdateTest extends AppTest {

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        loginUser("12900000015");
        server.setLatestVersion(26, "2.6.0", false);
        GlobalSetActivity settings = start(GlobalSetActivity.class, new Intent());
        settings.findViewById(R.id.check_update_rl).performClick();
        // the progress dialog first, then the offer with its "立刻更新" button
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("版本更新(2.6.0)", ((TextView) offer.findViewById(R.id.title)).getText().toString());
        offer.findViewById(R.id.negative_btn).performClick();
        Intent install = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        server.setLatestVersion(0, null, false);
    }
}
