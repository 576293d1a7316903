package com.brirenix.app;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brirenix.activity.GlobalSetActivity;
import com.brirenix.cache.sdcache.Storages;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A newer version on the server is offered, downloaded and handed to the installer; the
 * download goes on from where an earlier attempt stopped.
 */
public class UpdateTest extends AppTest {

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        loginUser("12900000015");
        server.setLatestVersion(26, "2.6.0", false);
        // an earlier attempt stopped after 40000 bytes
        byte[] earlier = new byte[40000];
        Arrays.fill(earlier, (byte) 'x');
        new File(Storages.versionPath).mkdirs();
        Files.write(new File(Storages.versionPath, "koudaibaobao_2.6.0.apk_temp").toPath(), earlier);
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
        // the whole file, its start kept from the earlier attempt
        byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
        assertEquals(65536, apk.length);
        assertEquals('x', apk[0]);
        server.setLatestVersion(0, null, false);
    }
}
