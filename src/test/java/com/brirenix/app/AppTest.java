package com.brirenix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.altezo.bean.PhotoInfo;
import com.brirenix.MyApplication;
import com.brirenix.activity.AlbumScanActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.DynamicResult;
import com.brirenix.db.SharedPrefer;
import com.brirenix.diary.SelectTietuActivity;
import com.brirenix.diary.manager.DiaryModleLoadManager;
import com.brirenix.media.AudioRecorder;
import com.brirenix.memory.MemoryUtil;
import com.brirenix.mess.DetectData;
import com.brirenix.mess.MediaData;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.HttpHeader;

import com.ralmeza.brirenix.R;
import com.solderio.service.DetectService;
import com.solderio.service.RequestService;
import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.Harness;
import stubserver.StubServer;

/**
 * Runs the app as its host does: Robolectric creates MyApplication from the manifest, the
 * replacement server (stubs/stubserver) runs beside it on loopback and the harness points the
 * app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** One server for the whole run, as the app has one: the app keeps URLs and data it was given. */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
    }

    @Before
    public void pointApp() {
        // the device has its SD card (8 GB, half free) and OpenGL ES 2; the app's cached user values come from this test's prefs
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000);
        ShadowStatFs.registerStats(MyApplication.getFilePath(), 2000000, 1000000, 1000000);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        Harness.pointAppAt(server);
        MyApplication.clearData();
        // a new process: no main screen is running yet, its counters and the hourly storage check start afresh
        BabyMainActivity.isOn = false;
        BabyMainActivity.bindMobileGuide = false;
        BabyMainActivity.unreadMsgCount = 0;
        BabyMainActivity.isReadingMsg = false;
        ReflectionHelpers.setStaticField(MemoryUtil.class, "lastClearTime", 0L);
        // and asks the server for the diary templates on its first editor, not a cache an earlier one wrote
        ReflectionHelpers.setStaticField(DiaryModleLoadManager.class, "lastTimemillis", 0L);
        // and reads the phone's media afresh, from a media store that starts empty
        MediaData.getLocalMediaList().clear();
        DetectData.babyPhotoList.clear();
        if (mediaStore != null) {
            mediaStore.db.close(); // the last test's phone
        }
        mediaStore = Robolectric.setupContentProvider(MediaStoreOfPhone.class, MediaStore.AUTHORITY);
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and lets the app's threads work) until done() holds, at most 60 s (a busy machine is slow). */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The next activity the given one starts, waiting for it. */
    protected static Intent nextStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The next started activity of the given class (others started meanwhile are passed over), waiting for it. */
    protected static Intent nextStartedOf(final Class<? extends Activity> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** The next started service of the given class (others are passed over), waiting for it. */
    protected static Intent nextService(final Class<?> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** The latest RequestService call of the given method that the app started (others are passed over), waiting for one. */
    protected static Intent startedRequest(String method) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                if (method.equals(next.getStringExtra("req_method"))) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The main screen with its album tab tapped, once the album sync main started has run. */
    protected BabyMainActivity albumTab() throws Exception {
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        main.findViewById(R.id.album_rl).performClick();
        Robolectric.buildService(RequestService.class, startedRequest("action_get_all_baby_album")).create().startCommand(0, 1);
        final int babyId = MyApplication.getBabyId();
        // the sync ends by loading the featured photos
        waitFor(() -> SharedPrefer.getBoolean("choice_load_finish" + babyId, false));
        return main;
    }

    /** Taps the photo in the album list of main and opens the viewer it starts. */
    protected AlbumScanActivity openInAlbum(BabyMainActivity main, long photoId) throws Exception {
        View list = main.findViewById(R.id.album_fragment).findViewById(R.id.zListView);
        waitFor(() -> list.findViewWithTag("" + photoId) != null);
        list.findViewWithTag("" + photoId).performClick();
        return start(AlbumScanActivity.class, nextStartedOf(AlbumScanActivity.class));
    }

    /** Creates a baby on the server for the logged-in user and makes it the app's current baby; its id. */
    protected static int currentBaby(String name, int daysOld, int gender) {
        RequestUtil request = new RequestUtil();
        request.createBaby(name, System.currentTimeMillis() - 86400000L * daysOld, gender, 1);
        MyApplication.setBabyInfo(request.getBabies().babyItemList.get(0).baby);
        return MyApplication.getBabyId();
    }

    /** A JPEG the phone's camera took, DCIM/Camera/name: an oval moved right by shift pixels. */
    protected static File cameraPhoto(String name, int shift) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        photo.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(100 + shift, 100, 300, 200);
        ImageIO.write(image, "jpg", photo);
        return photo;
    }

    /** The photos chosen on the phone are uploaded on Wi-Fi until the feed's newest post holds them all; that post. */
    protected static Dynamic uploadOnWifi(File... photos) throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        choose(photos);
        final RequestUtil request = new RequestUtil();
        final int babyId = MyApplication.getBabyId();
        waitFor(() -> {
            DynamicResult feed = request.getNewRecentDynamics(babyId);
            return feed.rescode == 0 && feed.dynamicList != null && !feed.dynamicList.isEmpty()
                    && feed.dynamicList.get(0).photoList.size() == photos.length;
        });
        return request.getNewRecentDynamics(babyId).dynamicList.get(0);
    }

    /** The phone is connected to a network of the given ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE). */
    protected static void onNetwork(int type) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** The photos chosen on the phone are handed to UploadService, as the app's picker does. */
    protected static void choose(File... photos) {
        ArrayList<PhotoInfo> chosen = new ArrayList<PhotoInfo>();
        for (File photo : photos) {
            PhotoInfo info = new PhotoInfo();
            info.setPath_absolute(photo.getAbsolutePath());
            info.lastModifyDate = photo.lastModified();
            chosen.add(info);
        }
        Robolectric.buildService(UploadService.class, new Intent(app(), UploadService.class)
                .putExtra("upload_type", "upload_multi").putExtra("upload_path_list", chosen)).create().startCommand(0, 1);
    }

    /** A finger taps the view: it is shown with a size, and down and up reach its window at the view's centre. */
    protected static void tapOnScreen(View view) {
        assertTrue("not shown with a size: " + view, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sticker page's row chosen (1: the built-in tag), as the editor's button opens it and takes its result. */
    protected void chooseSticker(Activity editor, int button, int row) throws Exception {
        editor.findViewById(button).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        final SelectTietuActivity select = start(SelectTietuActivity.class, pick);
        RecyclerView stickers = (RecyclerView) select.findViewById(R.id.recycleView);
        shadowOf(Looper.getMainLooper()).idle();
        stickers.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.container_rl_1).performClick();
        waitFor(select::isFinishing);
        shadowOf(editor).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** The keyboard opens: the screen's root is laid out again at half the screen's height, from its full height. */
    protected static void keyboardOpens(View root) {
        assertTrue(root.getHeight() > MyApplication.getScreenHeight() * 2 / 3);
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getTop() + MyApplication.getScreenHeight() / 2);
    }

    /**
     * The microphone's part, which Robolectric's recorder leaves out: seconds of AMR-NB (12.2 kbit/s
     * frames, 50 a second) in the segment the app's recorder is writing.
     */
    protected static void microphoneRecords(AudioRecorder recorder, int seconds) throws Exception {
        List<String> segments = ReflectionHelpers.getField(recorder, "segments");
        try (FileOutputStream out = new FileOutputStream(segments.get(segments.size() - 1))) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (int i = 0; i < seconds * 50; i++) {
                byte[] frame = new byte[32];
                frame[0] = 0x3C;
                out.write(frame);
            }
        }
    }

    private static MediaStoreOfPhone mediaStore;

    /** The phone's media store lists the picture (in its folder), as the app that saved it would have it do. */
    protected static void mediaStoreLists(int id, File picture) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, picture.getParentFile().getName());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, picture.lastModified() / 1000);
        mediaStore.db.insert("images", null, row);
    }

    /** The device's media store: image and video rows in memory, queried with the app's where clauses. */
    private static class MediaStoreOfPhone extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        MediaStoreOfPhone() {
            String columns = "(_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_modified INTEGER,"
                    + " latitude REAL, longitude REAL, duration INTEGER, _size INTEGER, mime_type TEXT)";
            db.execSQL("CREATE TABLE images " + columns);
            db.execSQL("CREATE TABLE video " + columns);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // a row's own URI (.../media/<id>) reads that row only
            String id = uri.getLastPathSegment();
            if (id != null && id.matches("\\d+")) {
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] {id});
            }
            return db.query(uri.getPath().contains("/video/") ? "video" : "images",
                    projection == null || projection.length == 0 ? null : projection, selection,
                    args == null || args.length == 0 ? null : args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** Scans a file into a new row, as the framework asks when a camera intent carries a file:// output; its URI. */
        @Override
        public Bundle call(String authority, String method, String path, Bundle extras) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, row)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Logs a phone user in with the server as NewLoginActivity does on success; returns the uid. */
    protected static int loginUser(String mobile) throws Exception {
        get("/api/user/verifyMobile?country=%2B86&mobile=" + mobile);
        JSONObject r = new JSONObject(get("/api/user/login?country=%2B86&email=&password=&mobile=" + mobile
                + "&code=" + server.lastCode(mobile)));
        SharedPrefer.setInt("uid", r.getInt("uid"));
        SharedPrefer.setString("token", r.getString("token"));
        HttpHeader.setUid("" + r.getInt("uid"));
        HttpHeader.setToken(r.getString("token"));
        return r.getInt("uid");
    }

    private static String get(String path) throws Exception {
        try (java.io.InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        return c.setup().get();
    }

    private final List<DetectService> detectors = new ArrayList<DetectService>();

    /** The photo detector runs the command the app sent it, as the system starts the service. */
    protected DetectService startDetector(Intent command) {
        DetectService detector = Robolectric.buildService(DetectService.class, command).create().startCommand(0, 1).get();
        detectors.add(detector);
        return detector;
    }

    /** The screens a test opened are closed, its detectors' scans and its uploads stopped, as the end of the app's process would. */
    @After
    public void endProcess() throws Exception {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        for (DetectService detector : detectors) {
            Thread scan = ReflectionHelpers.getField(detector, "detectThread");
            if (scan != null) {
                ReflectionHelpers.callInstanceMethod(scan, "stopDetect");
                scan.join(60000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle(); // what the scans handed to the main thread runs in this test, not in the next
        Robolectric.buildService(UploadService.class,
                new Intent().putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload")).create().startCommand(0, 1);
        UploadingDynamic.clear();
    }
}
