package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.DynamicDetailActivity;
import com.brirenix.activity.WelcomeActivity;
import com.brirenix.log.LogUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.notification.umeng.CustomUmengMessageHandler;
import com.brirenix.notification.umeng.CustomUmengNotificationClickHandler;
import com.ralmeza.brirenix.R;
import com.ralmeza.brirenix.wxapi.WXPayEntryActivity;
import com.solderio.service.DetectService;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Pushes and the in-app web page with its JS bridge and payment. */
public class PushTest extends AppTest {

    private final RequestUtil request = new RequestUtil();

    /** The phone's push token reaches the server, from the launch screen with nobody logged in, then from main with the user. */
    @Test
    public void pushTokenReachesServer() throws Exception {
        String token = UmengRegistrar.getRegistrationId(app());
        start(WelcomeActivity.class, new Intent());
        waitFor(() -> token.equals(server.deviceToken(0)));
        loginWithBaby("13400000304");
        start(BabyMainActivity.class, new Intent());
        waitFor(() -> token.equals(server.deviceToken(MyApplication.getLoginUserId())));
    }

    /** A tapped push opens main, which routes it by type: a like to the post, an activity to its page. */
    @Test
    public void tappedPushIsRoutedByType() throws Exception {
        loginWithBaby("13400000301");
        request.createDiary(MyApplication.getBabyId(), "", "Walking", System.currentTimeMillis(), "", "", null);
        long post = request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.get(0).id;

        Intent like = tap("3", "tid", "" + post);
        BabyMainActivity main = start(BabyMainActivity.class, like);
        Intent detail = nextStartedOf(DynamicDetailActivity.class);
        assertEquals(post, detail.getLongExtra("timeLineId", 0));

        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, tap("7", "url", "http://127.0.0.1/act.html")));
        assertEquals("http://127.0.0.1/act.html", nextStartedOf(ActiveActivity.class).getStringExtra("url"));
    }

    /** A silent log command uploads the baby's log; a daily-record command starts a detect run, which ends even when that day's reminder was already shown. */
    @Test
    public void silentCommandsActWithoutAsking() throws Exception {
        loginWithBaby("13400000302");
        int babyId = MyApplication.getBabyId();
        LogUtil.log("test", "crash trace");
        final File log = new File(LogUtil.getLogPath(babyId));
        waitFor(log::exists);
        UMessage upload = new UMessage();
        upload.custom = "{\"type\":10,\"babyId\":" + babyId + "}";
        new CustomUmengMessageHandler(Looper.getMainLooper()).dealWithCustomMessage(app(), upload);
        waitFor(() -> !log.exists());

        UMessage daily = new UMessage();
        daily.custom = "{\"type\":5,\"babyId\":" + babyId + ",\"message\":\"Take a photo today\"}";
        new CustomUmengMessageHandler(Looper.getMainLooper()).dealWithCustomMessage(app(), daily);
        Intent detect = nextService(DetectService.class);
        assertTrue(detect.getBooleanExtra("com.ralmeza.brirenix.detect.notify_when", false));
        assertEquals("Take a photo today", detect.getStringExtra("com.ralmeza.brirenix.detect.daily_message"));
        // the reminder shows once a day; a second command that day still ends its run, and the detector stops
        for (int i = 0; i < 2; i++) {
            DetectService detector = startDetector(detect);
            waitFor(() -> shadowOf(detector).isStoppedBySelf());
        }
    }

    /**
     * The page loads in the web view; its openPay call through the bridge lets the user
     * pick a channel, the server makes the charge, and the unpaid answer goes back to the page.
     */
    @Test
    public void pagePaysThroughBridge() throws Exception {
        loginWithBaby("13400000303");
        String url = server.baseUrl() + "/files/act_1.html";
        ActivityController<ActiveActivity> screen = Robolectric.buildActivity(ActiveActivity.class,
                new Intent().putExtra("url", url)).create();
        ActiveActivity page = screen.get();
        WebView web = (WebView) page.findViewById(R.id.active_wv);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        screen.start().resume();

        Object bridge = shadowOf(web).getJavascriptInterface("_shanghaibaoyunwangluo");
        Method alert = bridge.getClass().getMethod("alert", String.class, String.class, String.class);
        alert.setAccessible(true);
        alert.invoke(bridge, "openPay", "{\"orderId\":77}", "\"onPaid\"");
        ShadowDialog.getLatestDialog().findViewById(R.id.alipay_ll).performClick();
        Intent pay = nextStartedOf(WXPayEntryActivity.class);
        assertTrue(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").contains("\"channel\":\"alipay\""));

        WXPayEntryActivity billing = Robolectric.buildActivity(WXPayEntryActivity.class, pay).create().get();
        shadowOf(page).receiveResult(pay, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        assertEquals("javascript:(onPaid)(0);void(0);", shadowOf(web).getLastLoadedUrl());
        screen.pause().stop().destroy();
    }

    /** A tap on the notification of a push with a picture opens main. */
    @Test
    public void picturePushOpensMain() throws Exception {
        loginWithBaby("13400000305");
        UMessage msg = new UMessage();
        msg.title = "宝宝的新照片";
        msg.text = "push";
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("icon", server.baseUrl() + "/icon.jpg");
        msg.extra = extra;
        Notification shown = new CustomUmengMessageHandler(Looper.getMainLooper()).getNotification(app(), msg);
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        assertEquals(BabyMainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void loginWithBaby(String mobile) throws Exception {
        loginUser(mobile);
        currentBaby("Yuanyuan", 30, 1);
    }

    /** Taps a push of the given type for the current baby; returns the intent the handler started. */
    private Intent tap(String type, String key, String value) throws Exception {
        UMessage msg = new UMessage();
        msg.text = "push " + type;
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("type", type);
        extra.put("babyId", "" + MyApplication.getBabyId());
        extra.put(key, value);
        msg.extra = extra;
        new CustomUmengNotificationClickHandler().launchApp(app(), msg);
        return nextStartedOf(BabyMainActivity.class);
    }
}
