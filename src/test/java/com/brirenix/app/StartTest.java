/*
 * Checks where the app goes on start-up. The launcher named by the package manager must be
 * WelcomeActivity and, on fresh preferences, must start SplashActivity. The route helper then
 * writes the stored version code and login values and starts WelcomeActivity directly, so each
 * flag pair is read from the intent it starts next.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.activity.SplashActivity;
import com.brirenix.activity.WelcomeActivity;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;

import org.junit.Test;

import java.io.File;

/** Start-up and launch routing. */
public class StartTest extends AppTest {

    /** The start: the launcher named in the manifest opens on a fresh install and routes to the guide. */
    @Test
    public void appStartsFromItsLauncher() throws Exception {
        // MyApplication.onCreate has set up storage, database, push and the rest
        assertTrue(new File(app().getPhotoPath()).isDirectory());
        // The package manager's launch intent names the launcher declared in the manifest, so the
        // test follows that declaration rather than naming an activity itself.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // asSubclass makes the test fail with a ClassCastException if the launcher component is
        // not an Activity.
        Activity launcher = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        System.out.println("started " + launcher.getClass().getName() + " against " + server.baseUrl());
        Intent route = nextStarted(launcher);
        System.out.println("route taken: " + route.getComponent().getClassName());
        assertEquals(WelcomeActivity.class, launcher.getClass());
        assertEquals(SplashActivity.class.getName(), route.getComponent().getClassName());
    }

    @Test
    public void welcomeRoutesByVersionAndLogin() throws Exception {
        // With the version not seen, both login states go to SplashActivity and only the logged-in
        // one carries login=true; with it seen, logged-out goes to NewLoginActivity and logged-in
        // to BabyMainActivity.
        assertEquals(SplashActivity.class.getName(), route(false, false).getComponent().getClassName());
        Intent guideLoggedIn = route(false, true);
        assertEquals(SplashActivity.class.getName(), guideLoggedIn.getComponent().getClassName());
        assertTrue(guideLoggedIn.getBooleanExtra("login", false));
        assertEquals(NewLoginActivity.class.getName(), route(true, false).getComponent().getClassName());
        assertEquals(BabyMainActivity.class.getName(), route(true, true).getComponent().getClassName());
    }

    private Intent route(boolean seenThisVersion, boolean loggedIn) throws Exception {
        SettingShareedPrefer.setInt("com.ralmeza.brirenix.appinfo.last_version_code", seenThisVersion ? 25 : 0);
        SharedPrefer.setInt("uid", loggedIn ? 7 : 0);
        SharedPrefer.setString("token", loggedIn ? "t" : "");
        SharedPrefer.setInt("babyId", loggedIn ? 3 : 0);
        // The preferences are written before clearData and before WelcomeActivity starts, so each
        // call routes from the values just set.
        com.brirenix.MyApplication.clearData();
        WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
        return nextStarted(welcome);
    }
}
