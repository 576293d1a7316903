/*
 * Hosts a RalmezaWebView and bridges its page to native screens. setWebView registers a
 * WebInterface under a fixed JavaScript name and, after each page load, injects a ralmeza object
 * whose send() passes a method name, a JSON payload and a quoted callback to WebInterface.alert.
 * alert dispatches by name to photo picking, sharing, invites, uploads, camera, store, diary,
 * story creation, payment or closing, and remembers the callback in lastCallback. Results return
 * through onActivityResult or the share callback and reach the page via loadJavaScriptCb, which
 * turns that callback into a javascript: URL run on the UI thread.
 */
package com.brirenix.view.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonWriter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.activity.AlbumPhotoSelectActivity;
import com.brirenix.activity.BabyAddPhotoActivity;
import com.brirenix.activity.InviteMembersActivity;
import com.brirenix.analytics.T0Event;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.UtilTool;
import com.brirenix.db.InviteCodeTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.PaySelectDialog;
import com.brirenix.diary.BlinkingDiaryEditActivity;
import com.brirenix.log.LogUtil;
import com.brirenix.musicstory.MusicStoryCreateActivity;
import com.brirenix.pay.PaymentRequest;
import com.brirenix.pay.PaymentTask;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.relation.RelationUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalmezaBrowserActivity extends BaseActivity {

    /**
     * Holds the callback from the most recent alert call, still wrapped in the double quotes the
     * injected send() adds. Every later result, from an activity result or a finished share, goes
     * to whichever callback was stored last, so a second bridge call before the first finishes
     * redirects the first result.
     */
    protected String lastCallback;

    /**
     * These request codes must stay distinct from each other and from FILECHOOSER_RESULTCODE and
     * 1112, because onActivityResult routes results by code alone.
     */
    private static final int SelectPhotoRequestCode = 111;
    private static final int OpenInviteRequestCode = 222;
    private static final int OpenUploadRequestCode = 333;

    /**
     * Set when openInvite is dispatched and later handed to InviteCodeTable.isRecentlyInvited, so
     * only invitations made after that moment cause the page callback.
     */
    private long openInviteTime = 0;

    private RalmezaWebView webView;

    /**
     * Pending WebView upload callback, kept from openFileChooser1 until the chooser result
     * arrives, then cleared so it receives exactly one value.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 444;

    class WebInterface {
        private Context context;

        public WebInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void alert(final String method, final String msg, final String callback) {
            // Stored before any parsing, so even a method that later throws JSONException replaces
            // the previous callback.
            lastCallback = callback;
            try {
                if (StringUtil.equal(method, "selectPhoto")) {
                    JSONObject jo = new JSONObject(msg);
                    // parse photoType
                    int select_type = 2; // Both photo and video
                    boolean bSelectPhoto = false;
                    boolean bSelectVideo = false;

                    JSONArray photoTypes = jo.optJSONArray("photoType");
                    if (photoTypes != null) {
                        int length = photoTypes.length();
                        for (int i = 0; i < length; i++) {
                            int type = photoTypes.optInt(i);
                            if (type == 0) {
                                bSelectPhoto = true;
                            } else if (type == 1) {
                                bSelectVideo = true;
                            }
                        }
                    }

                    if (bSelectPhoto && !bSelectVideo) {
                        select_type = 0;
                    } else if (!bSelectPhoto && bSelectVideo) {
                        select_type = 1;
                    }

                    Intent intent = new Intent(RalmezaBrowserActivity.this, AlbumPhotoSelectActivity.class);
                    intent.putExtra("select_type", select_type);
                    startActivityForResult(intent, SelectPhotoRequestCode);

                } else if (StringUtil.equal(method, "openShare")) {
                    // an empty platform pops the selection window
                    JSONObject jo = new JSONObject(msg);
                    final String title = jo.optString("title");
                    final String content = jo.optString("content");
                    final String thumb = jo.optString("thumb");
                    final String url = jo.optString("url");
                    // Always empty here, so openShare takes its popup branch and the user picks
                    // the platform.
                    final String platforms = "";
                    int type = 0;
                    openShare(platforms, title, content, thumb, url, type);

                } else if (StringUtil.equal(method, "openInvite")) {
                    JSONObject jo = new JSONObject(msg);
                    // Recorded before the relative lookup, so the timestamp exists whichever
                    // branch runs.
                    openInviteTime = System.currentTimeMillis();
                    
                    int destUser = jo.optInt("destUser");
                    RelativeInfo relaInfo = RelativesTable.getRelativeInfo(destUser, MyApplication.getBabyId());
                    // A relative already in invite status is re-notified through RelationUtil;
                    // this path does not call openInvite, so no OpenInviteRequestCode result
                    // follows from it.
                    if (relaInfo != null && relaInfo.status == RelativeInfo.Status_Invite) {
                        RelationUtil.reinformMember(RalmezaBrowserActivity.this, relaInfo);
                    } else {
                        openInvite();
                    }

                } else if (StringUtil.equal(method, "openUploading")) {
                    openUploading();

                } else if (StringUtil.equal(method, "openCamera")) {
                    JSONObject jo = new JSONObject(msg);
                    String coolType = jo.optString("animate");
                    String pendantType = jo.optString("face");
                    // The camera is started without a result request, so this method never answers
                    // the page callback.
                    openCamera(coolType, pendantType);

                } else if (StringUtil.equal(method, "openStore")) {
                    openStore();
                    // For store, diary and story the page gets '1' as soon as the screen is
                    // launched, not when the user finishes there.
                    loadJavaScriptCb(lastCallback, "1", false);
                } else if (StringUtil.equal(method, "openDiary")) {
                    openDiary();
                    loadJavaScriptCb(lastCallback, "1", false);
                } else if (StringUtil.equal(method, "openCreateStory")) {
                    openCreateStory();
                    loadJavaScriptCb(lastCallback, "1", false);
                } else if (StringUtil.equal(method, "openPay")) {
                    JSONObject jo = new JSONObject(msg);
                    String channel = jo.optString("channel");
                    int orderId = jo.optInt("orderId");

                    // The payment outcome reaches the page later through the request code 1112
                    // branch of onActivityResult.
                    openPay(channel, orderId);

                } else if (StringUtil.equal(method, "closePage")) {
                    // When the page calls send() without a callback, the injected wrapper builds
                    // the quoted text "undefined", so that value is skipped along with an empty
                    // one. The callback is queued on the UI thread before finish() runs.
                    if (!StringUtil.isEmpty(lastCallback) && !StringUtil.equal(lastCallback, "\"undefined\"")) {
                        loadJavaScriptCb(lastCallback, "1", false);
                    }
                    finish();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public int isValidMethod(String methodname) {
            int res = 0;
            if (StringUtil.equal(methodname, "selectPhoto")
                    || StringUtil.equal(methodname, "openShare")
                    || StringUtil.equal(methodname, "openInvite")
                    || StringUtil.equal(methodname, "openUploading")
                    || StringUtil.equal(methodname, "openCamera")
                    || StringUtil.equal(methodname, "openStore")
                    || StringUtil.equal(methodname, "openDiary")
                    || StringUtil.equal(methodname, "openCreateStory")
                    || StringUtil.equal(methodname, "openPay")
                    || StringUtil.equal(methodname, "closePage")) {
                res = 1;
            }
            return res;
        }

        public void openInvite() {
            Intent inviteI = new Intent(RalmezaBrowserActivity.this, InviteMembersActivity.class);
            startActivityForResult(inviteI, OpenInviteRequestCode);
        }

        public void openUploading() {
            T0Event.sendT0OpenAddPhoto("activity");
            Intent intent = new Intent(RalmezaBrowserActivity.this, BabyAddPhotoActivity.class);
            intent.putExtra("from_active", true);
            startActivityForResult(intent, OpenUploadRequestCode);
        }

        public void openCamera(String coolType, String pendantType) {
            Intent kameraI = UtilTool.getProperCameraActivityIntent(RalmezaBrowserActivity.this);
            kameraI.putExtra("animate", coolType);
            kameraI.putExtra("face", pendantType);
            startActivity(kameraI);
        }

        /**
         * Sharing UI must be built on the main thread, so the work is posted with runOnUiThread.
         * Every branch reports completion through activeShareCb, which answers lastCallback with
         * '1'.
         */
        public void openShare(final String platforms, final String title, final String content,
                final String thumb, final String url, final int type) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (StringUtil.equal(platforms, "wechat_session")) {
                        SocialShareUtil.getInstance().shareToWeixin(title, content, thumb, url, type,
                                context, activeShareCb);
                    } else if (StringUtil.equal(platforms, "wechat_timeline")) {
                        SocialShareUtil.getInstance().shareToCircle(title, content, thumb, url, type,
                                context, activeShareCb);
                    } else if (StringUtil.equal(platforms, "qq")) {
                        SocialShareUtil.getInstance().shareToQQ(title, content, thumb, url, type,
                                context, activeShareCb);
                    } else if (StringUtil.equal(platforms, "qqzone")) {
                        SocialShareUtil.getInstance().shareToQzone(title, content, thumb, url, type,
                                context, activeShareCb);
                    } else if (StringUtil.equal(platforms, "sina")) {
                        SocialShareUtil.getInstance().shareToWeibo(title, content, thumb, url, type,
                                context, activeShareCb);
                    } else { // popup window for selection
                        // The DiaryInfo given through setDiaryInfo, null if never set, is attached
                        // only for the popup choice.
                        SocialShareUtil.getInstance().setDiaryInfo(diaryInfo)
                           .popSocialShareWindow(title, content, thumb, url, type, context,
                                activeShareCb);
                    }
                }
            });

        }

        /**
         * Launched through the stored context with FLAG_ACTIVITY_NEW_TASK. Any failure, such as no
         * app handling market: URIs, is caught and shown as a toast instead.
         */
        public void openStore() {
            try {
                Uri uri = Uri.parse("market://details?id=com.ralmeza.brirenix");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                toastString("没有在您的手机上找到应用商店");
            }
        }

        public void openDiary() {
            Intent intent = new Intent(RalmezaBrowserActivity.this,
                    BlinkingDiaryEditActivity.class);
            intent.putExtra("type", "dynamic_menu");
            startActivity(intent);
        }

        public void openCreateStory() {
            Intent intent = new Intent(RalmezaBrowserActivity.this, MusicStoryCreateActivity.class);
            startActivity(intent);
        }

        public void openPay(String channel, final int orderId) {
            LogUtil.log("openPay", "chann:" + channel + " order:" + orderId);

            // Only the exact channel names "alipay" and "wx" pay at once; any other value, empty
            // included, shows a selection dialog whose first action pays with alipay and second
            // with wx.
            if (StringUtil.equal(channel, "alipay") || StringUtil.equal(channel, "wx")) {
                // pay directly
                LogUtil.log("openPay", "new PaymentRequest:" + channel);
                new PaymentTask().execute(new PaymentRequest(channel, orderId, RalmezaBrowserActivity.this));
            } else {
                // unspecified channel or unsupported
                PaySelectDialog dialog = DialogUtil.getPaySelectDialog(RalmezaBrowserActivity.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                new PaymentTask().execute(new PaymentRequest("alipay", orderId,
                                        RalmezaBrowserActivity.this));
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                new PaymentTask().execute(new PaymentRequest("wx", orderId,
                                        RalmezaBrowserActivity.this));
                            }
                        }, true);
                dialog.show();
            }

        }

    }

    /**
     * Called by SocialShareUtil when a share finishes. It checks pageState itself even though
     * loadJavaScriptCb checks it again.
     */
    protected SocialShareUtil.PostListenerCallback activeShareCb = new SocialShareUtil.PostListenerCallback() {

        @Override
        public void onComplete() {
            if (pageState != PageState.onMiss) {
                loadJavaScriptCb(lastCallback, "1", false);
            }
        }
    };

    /**
     * Must run before the page needs the bridge. The injection on page finish is installed only
     * when callback is non-null, and so is the file chooser routing; the Java interface itself is
     * registered either way.
     */
    public void setWebView(RalmezaWebView webView, final RalmezaWebView.OnWebViewLoadCallback callback) {
        this.webView = webView;
        if (callback != null) {
            webView.setOnWebViewLoadCallback(new RalmezaWebView.OnWebViewLoadCallback() {

                @Override
                public void onPageFinished() {
                    callback.onPageFinished();

                    // Re-injected after every finished load, because each new page starts without
                    // the ralmeza object.
                    loadJavaScript();
                }

                @Override
                public void onProgressChanged(int newProgress) {
                    callback.onProgressChanged(newProgress);
                }

                @Override
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser1(uploadMsg, acceptType);
                }

                @Override
                public void onReceiveTitle(String title) {
                    callback.onReceiveTitle(title);
                }
            });
        }
        webView.addJavascriptInterface(new WebInterface(RalmezaBrowserActivity.this),
                "_shanghaibaoyunwangluo");
    }

    /**
     * Example: a stored callback "function(r){done(r)}" with param 1 and bJsonFormat false becomes
     * javascript:(function(r){done(r)})('1');void(0);. With bJsonFormat true the param is inserted
     * raw, so it must already be a JavaScript literal.
     */
    protected void loadJavaScriptCb(String callback, String param, boolean bJsonFormat) {

        if (pageState == PageState.onMiss) {
            Log.d("zxf", "page miss");
            return;
        }

        // A stored callback shorter than two characters cannot contain the two surrounding quotes
        // that substring removes, so it is dropped.
        if (StringUtil.isEmpty(callback) || callback.length() < 2) { // too short.
            return;
        }
        if (!bJsonFormat) {
            param = "'" + param + "'";
        }
        String cmd = "javascript:(" + callback.substring(1, callback.length() - 1) + ")(" + param
                + ");void(0);";

        // Line breaks are removed because the whole command is loaded as a single javascript: URL;
        // this also affects newlines inside the param.
        final String finalCmd = cmd.replace("\n", "");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl(finalCmd);
                }
            }
        });
    }

    private void loadJavaScript() {

        // send() stringifies the payload and wraps the callback in double quotes, which is the
        // form alert and loadJavaScriptCb expect. isValidMethod lets the page test support before
        // calling.
        String jsStr = "var ralmeza={}; ralmeza.send = function(method, json, callback){_shanghaibaoyunwangluo.alert(method, JSON.stringify(json), '\"'+callback+'\"');};ralmeza.isValidMethod = function(methodname){return _shanghaibaoyunwangluo.isValidMethod(methodname);};void(0);";

        webView.loadUrl("javascript:" + jsStr);
    }

    private void openFileChooser1(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty accept type widens the picker to every MIME type.
        if (StringUtil.isEmpty(acceptType)) {
            i.setType("*/*");
        } else {
            i.setType(acceptType);
        }
        startActivityForResult(Intent.createChooser(i, "文件选择"), FILECHOOSER_RESULTCODE);
    }

    private DiaryInfo diaryInfo = null;

    public void setDiaryInfo(DiaryInfo diaryInfo) {
        this.diaryInfo = diaryInfo;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean myCode = false;

        // Back first walks the WebView's own history, and only leaves the activity once there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            myCode = true;
        } else {
            myCode = super.onKeyDown(keyCode, event);
        }

        return myCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SelectPhotoRequestCode) {
            if (data != null) {
                // The page gets a one-element JSON array, for example
                // [{"id":"5","type":"0","url":"…","thumb":"…"}], with every field sent as a
                // string. A cancelled picker with no data sends nothing.
                Photo photo = (Photo) data.getSerializableExtra("photo");
                loadJavaScriptCb(lastCallback, "[" + "{" + "\"id" + "\":\"" + photo.id + "\","
                        + "\"type" + "\":\"" + photo.type + "\", " + "\"url" + "\":\""
                        + photo.photoUrl + "\", " + "\"thumb" + "\":\"" + photo.photoThumb + "\""
                        + "}" + "]", true);
            }
        } else if (requestCode == OpenInviteRequestCode) {
            // The page hears about the invite screen only if an invitation was recorded after
            // openInviteTime; otherwise it gets no callback.
            if (InviteCodeTable.isRecentlyInvited(MyApplication.getBabyId(),
                    openInviteTime)) {
                loadJavaScriptCb(lastCallback, "1", false);
            }
        } else if (requestCode == OpenUploadRequestCode) {
            if (data != null) {
                int selectCount = data.getIntExtra("selectCount", 0);
                int uploadingCount = data.getIntExtra("uploadingCount", 0);

                String param = "";
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                    // An empty indent gives compact output, for example
                    // {"selectCount":3,"uploadingCount":2}. If writing fails, param stays empty
                    // and the callback is invoked with no argument.
                    writer.setIndent("");

                    writer.beginObject();

                    writer.name("selectCount").value(selectCount);
                    writer.name("uploadingCount").value(uploadingCount);

                    writer.endObject();
                    writer.close();
                    param = out.toString();
                } catch (Exception e) {
                }
                loadJavaScriptCb(lastCallback, param, true);
            }
        } else {
            // Called with null when the chooser is cancelled or returns no data, so the WebView is
            // always answered and can open a chooser again.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) {
                    return;
                }
                Uri result = null;
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

            // Result code 1112 carries the payment result in the pay_result extra. The page
            // receives 1 for "success" and 0 for anything else, passed as a raw number.
            if (requestCode == 1112) {
                String result = data.getExtras().getString("pay_result");
                LogUtil.log("pay", "pay result:" + result); // 支付结果

                // js stuff
                if (StringUtil.equal(result, "success")) {
                    loadJavaScriptCb(lastCallback, "1", true);
                } else {
                    loadJavaScriptCb(lastCallback, "0", true);
                }

                // Only "fail" and "invalid" show an error dialog; its message changes when
                // error_msg reports that the WeChat app is not installed.
                if (StringUtil.equal(result, "fail") || StringUtil.equal(result, "invalid")) {
                    String desc1 = data.getExtras().getString("error_msg");
                    data.getExtras().getString("extra_msg");
                    String tips = "支付失败，请稍后重试";
                    if (StringUtil.equal(desc1, "wx_app_not_installed")) {
                        tips = "请先安装微信客户端";
                    }

                    DialogUtil.getStringDialog(this, "支付失败", tips, "确定", null, null, null).show();
                }
            }
        }
    }

    @Override
    protected void getViews() {
    }

    @Override
    protected void setViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        WindowManager w = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        // Runs before super.onCreate, so the window manager is set before any WebView is created
        // by the base class.
        setConfigCallback(w);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
            // After resuming the WebView, the page's first audio element, if any, is started
            // again; onPause stops it the same way.
            webView.loadUrl("javascript:"
                    + "(function() {var videos = document.getElementsByTagName('audio');"
                    + " if(videos.length>0){videos[0].play();}})()");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause(); // 暂停网页中正在播放的视频
            webView.loadUrl("javascript:"
                    + "(function() {var videos = document.getElementsByTagName('audio');"
                    + " if(videos.length>0){videos[0].pause();}})()");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (webView != null) {
                // History, cache and view are cleared before destroy, and the field is nulled so
                // late loadJavaScriptCb runnables skip the call. Any exception here is ignored so
                // super.onDestroy still runs.
                webView.clearHistory();
                webView.clearCache(true);
                webView.clearView();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    /**
     * Reflectively follows the private WebView fields mWebViewCore, mBrowserFrame and static
     * sConfigCallback; if that static object exists, its mWindowManager is replaced with the
     * application-context window manager passed in. Where these fields do not exist, the lookup
     * throws and the exception is ignored.
     */
    private void setConfigCallback(WindowManager windowManager) {
        try {
            Field field = WebView.class.getDeclaredField("mWebViewCore");
            field = field.getType().getDeclaredField("mBrowserFrame");
            field = field.getType().getDeclaredField("sConfigCallback");
            field.setAccessible(true);
            Object configCallback = field.get(null);

            if (null == configCallback) {
                return;
            }

            field = field.getType().getDeclaredField("mWindowManager");
            field.setAccessible(true);
            field.set(configCallback, windowManager);
        } catch (Exception e) {
        }
    }

    /**
     * True for a null or empty title or for either of two fixed default titles.
     */
    protected boolean isDefaultTitle(String title){
        return StringUtil.isEmpty(title) || StringUtil.equal(title,"音乐故事") || StringUtil.equal(title,"活动");
    }
}
