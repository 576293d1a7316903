/*
 * Runs the app's main screen: a bottom menu switches between a dynamic feed fragment and an album
 * fragment, each with its own top bar, and a popup lets the user pick which baby is current. Push
 * intents, local broadcasts and EventBus version events all lead to the same few paths, mostly
 * switchToBaby, the fragments' refresh calls or the checkAddBaby and checkDeleteBaby server
 * checks. A handler loop polls the server about every 15 seconds for reminder counts and drives
 * the red dots. Network work runs on plain threads and returns to the UI through handler or
 * runOnUiThread. Results are often dropped when the current baby id changed during the request.
 * Static flags such as isOn, unreadMsgCount and bNewJoinedBaby are shared with code outside this
 * class.
 */
package com.brirenix.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.service.RequestService;
import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.solderio.upload.VideoCompressStateUtil;
import com.brirenix.BaseFragmentActivity;
import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.adapter.BabyBannerAdapter;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.T1Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.analytics.UserGroupTag;
import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.BabyDetail;
import com.brirenix.bean.BabyItem;
import com.brirenix.bean.BabyResult;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bean.ReminderM;
import com.brirenix.bean.ReminderMResult;
import com.brirenix.bean.RequestState;
import com.brirenix.bean.ServerConfig;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.broadcast.DetectAlarmBroadcast;
import com.brirenix.comment.CommentUtil;
import com.brirenix.common.RelationType;
import com.brirenix.common.RescodeType;
import com.brirenix.common.UtilTool;
import com.brirenix.db.BabyTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.WXDialog;
import com.brirenix.dialog.WXUpdateDialog;
import com.brirenix.dialog.specials.PraiseInMarket;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.fragment.AlbumFragment_new;
import com.brirenix.fragment.AlbumTabType;
import com.brirenix.fragment.DynamicFragment;
import com.brirenix.log.LogUtil;
import com.brirenix.memory.MemoryUtil;
import com.brirenix.musicstory.MusicStoryFeelingActivity;
import com.brirenix.musicstory.bean.MusicLetterResult;
import com.brirenix.musicstory.modle.MusicPreviewUploadModle;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.VersionCheckEvent;
import com.brirenix.notification.umeng.UmengMessageTypes;
import com.brirenix.popupwind.GuidePopupWindow;
import com.brirenix.update.AppUpdateManager;
import com.brirenix.update.AppVersion;
import com.brirenix.util.DateUtil;
import com.brirenix.util.PromptUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.ScrollableListView;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.altezo.bean.PhotoInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.UmengRegistrar;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements View.OnClickListener so that one onClick, keyed on view id, handles every tap on the
 * top bars and the bottom menu.
 */
public class BabyMainActivity extends BaseFragmentActivity implements View.OnClickListener {

    // TOP
    private RelativeLayout tipRL;

    /**
     * Anchor view for the babies popup, which showBabies drops down beneath it.
     */
    private FrameLayout topFL;

    /**
     * Top bar of the dynamic tab; switchItem keeps exactly one of this and albumTopRL visible.
     */
    private RelativeLayout dynamicTopRL;

    private RelativeLayout albumTopRL;

    private RelativeLayout dynamicBabyRL;

    private TextView dynamicNameTV;

    private TextView dynamicAgeTV;

    /**
     * Tapping this opens InviteMembersActivity; its label comes from changeInvateTxt.
     */
    private LinearLayout dynamicInvateLL;

    private LinearLayout dynamicAddPhotoLL;

    private TextView dynamicInvateTV;

    /**
     * Top red dots for both tabs, shown or hidden together by showTopRedDot according to whether
     * another baby has pending messages.
     */
    private View dynamicTopRedDot;

    private View albumTopRedDot;

    private TextView albumNameTV;

    private LinearLayout albumsettingLL;

    private LinearLayout albumactiveLL;

    // BOTTOM
    private LinearLayout menuLL;

    private RelativeLayout dynamicMenuRL;

    private RelativeLayout albumMenuRL;

    /**
     * Holds both fragments; showMenu and hideMenu change its bottom margin so content is not
     * covered by the menu bar.
     */
    private FrameLayout contentFL;

    private ImageView takeCameraIV;

    private ImageView dynamicMenuIV;

    private ImageView albumMenuIV;

    /**
     * Bottom-menu red dots, set by the reminder polling loop and cleared on a baby switch or by
     * the fragments through the public hide methods.
     */
    private ImageView dynamicRedDotIV;

    private ImageView albumRedDotIV;

    // Babies
    private PopupWindow babiesPop;

    /**
     * Created lazily together with babiesPop and reused; its adapter is replaced each time the
     * popup is shown.
     */
    private ScrollableListView babiesHLV;

    // Fragments
    private FragmentManager fm;

    /**
     * Both fragments are declared in the layout and looked up by id in initData, so they are null
     * before initData runs.
     */
    private DynamicFragment dynamicFragment;

    private AlbumFragment_new albumFragment;

    // Others
    public static boolean isOn = false;
    /**
     * True from onCreate until onDestroy; the low-storage dialog in checkMemory is only built
     * while it is true.
     */
    public static boolean isReadingMsg = false;
    /**
     * Highest unread count already broadcast; the polling loop broadcasts only when a larger count
     * arrives, and the destroy-all broadcast resets it to 0.
     */
    public static int unreadMsgCount = 0;
    /**
     * One-shot flag set elsewhere: onCreate opens WelcomeJoinedActivity once and clears it.
     */
    public static boolean bNewJoinedBaby = false;
    /**
     * One-shot flag consumed by showBindingMobileGuide.
     */
    public static boolean bindMobileGuide = false;

    private BroadcastReceiver babyBroadcast;

    private BroadcastReceiver destroyReceiver;

    private BroadcastReceiver detectReceiver;

    /**
     * Delay in milliseconds (15 s) between the end of one reminder request and the next run of the
     * polling runnable.
     */
    private final int CHECK_TIMELINE_GAP = 15 * 1000;

    /**
     * Created with the activity, so its runnables run on the main thread; worker threads use it to
     * touch views.
     */
    private Handler handler = new Handler();

    private RequestUtil requestUtil = new RequestUtil();

    public int newDiaryCount = 0;

    /**
     * Time of the previous onResume; 0 means there has not been one yet, which skips the
     * ten-minute refresh check.
     */
    private long lastResumeTime = 0;

    /**
     * Story letter that arrived while the screen was not on screen; onResume opens it and clears
     * this field.
     */
    private MusicLetterResult musicLetterResult;

    /**
     * Persisted count of main-screen opens; tempCount is a copy that onResume sets to 0 once the
     * switch-baby tooltip has been shown.
     */
    public int openCount = 0;
    private int tempCount;
    /**
     * Starts at -1 so the first switchItem(0) takes the switching branch instead of the re-tap
     * branch.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that code run during creation already sees the activity as
        // alive.
        isOn = true;
        // Removing the saved fragments entry from the bundle before super.onCreate means the base
        // class does not restore fragment state under that key; the layout's fragments are used
        // instead.
        if (savedInstanceState != null) {
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_activity_main_new);

        // Runs before the views are built; with isCreate true it can only change the current baby
        // and defers message handling by 500 ms, so setViews below already shows the pushed baby.
        handleUmengPush(getIntent(), true);
        // Order matters: views are looked up, then filled and wired, then initData finds the
        // fragments and calls switchItem(0), which needs both.
        getViews();
        setViews();
        initData();

        // Registration lets onEventMainThread receive VersionCheckEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        registerBabyBroadcast();

        registerDestroyReceiver();

        registerDetectReceiver();

        sendDeviceToken();

        // A newly joined user sees the welcome screen once. Otherwise a non-empty calls extra is
        // forwarded to the same screen, and only in this branch is the detect alarm scheduled.
        if (bNewJoinedBaby) {
            startActi(WelcomeJoinedActivity.class);
            bNewJoinedBaby = false;
        } else {
            String calls = getIntent().getStringExtra("calls");
            if (!StringUtil.isEmpty(calls)) {
                Intent intent = new Intent(this, WelcomeJoinedActivity.class);
                intent.putExtra("calls", calls);
                startActivity(intent);
            }

            startDetectAlarm();
        }

        FeedbackAgent agent = new FeedbackAgent(this);
        agent.openFeedbackPush();
        agent.sync();

        FeedbackPush.getInstance(this).init(true);

        // Refreshes the current baby's data from the server as soon as the screen opens.
        Baby.refreshNow(this, MyApplication.getBabyId());

        retainedAnalytic();

        getStoryLetter();

        PraiseInMarket.addMainOpenCount();
    }

    /**
     * Fetches a story letter for the current baby on a worker thread. The baby id is read before
     * the request and compared after it, so a result arriving after a baby switch is dropped. Only
     * a successful result with both letter and storyLink set is used.
     */
    private void getStoryLetter() {
        new Thread() {
            public void run() {
                super.run();
                int babyId = MyApplication.getBabyId();
                final MusicLetterResult result = requestUtil.getStoryLetter(babyId);
                if (babyId == MyApplication.getBabyId() && result.rescode == RescodeType.SUCCESS) {
                    if (!StringUtil.isEmpty(result.letter) && !StringUtil.isEmpty(result.storyLink)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Runs on the UI thread: when the screen is on screen the letter
                                // opens now; otherwise it is kept in musicLetterResult for the
                                // next onResume.
                                if (pageState != PageState.onScreen) {
                                    musicLetterResult = result;
                                } else {
                                    Intent intent = new Intent(BabyMainActivity.this,
                                            MusicStoryFeelingActivity.class);
                                    intent.putExtra("musicLetterResult", result);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            };
        }.start();
    }

    /**
     * Sends user-group tags from local data on a worker thread. Relation types up to 5 are sent as
     * they are and anything higher is collapsed to 100; for example, 3 is sent as 3 and 8 as 100.
     * The owner tag is true only when the baby's creator is the logged-in user.
     */
    private void retainedAnalytic() {
        new Thread() {
            public void run() {
                RelativeInfo relativeInfo = RelationUtil.getRelativeInfo(MyApplication.getBabyId());
                if (relativeInfo != null) {
                    if (relativeInfo.relationType <= 5) {
                        UserGroupTag.sendUserTagRelation(relativeInfo.relationType);
                    } else {
                        UserGroupTag.sendUserTagRelation(100);
                    }
                }

                Baby baby = BabyTable.getBaby(MyApplication.getBabyId());
                if (baby != null) {
                    UserGroupTag.sendUserTagOW(baby.creator == MyApplication.getLoginUserId());
                }

                T1Event.sendT1Msg();
            };
        }.start();
    }

    /**
     * Prepares upload state, counts opens and picks the first tab; it must run after getViews and
     * setViews.
     */
    private void initData() {
        UploadingDynamic.initData(MyApplication.getBabyId());

        // Read, increment, write back: a stored 1 becomes 2 on this open, and tempCount 2 later
        // triggers the add-baby tooltip in onResume.
        openCount = SharedPrefer.getInt("com.ralmeza.brirenix.guide.main_activity_open_count", 0);
        openCount += 1;
        SharedPrefer.setInt("com.ralmeza.brirenix.guide.main_activity_open_count", openCount);

        tempCount = openCount;

        // The fragments must be found before switchItem(0), which shows and hides them through fm.
        fm = getFragmentManager();
        dynamicFragment = (DynamicFragment) fm.findFragmentById(R.id.dynamic_fragment);
        albumFragment = (AlbumFragment_new) fm.findFragmentById(R.id.album_fragment);

        switchItem(0);

        MusicPreviewUploadModle.clear();

    }

    /**
     * A second launch of this activity reaches here with isCreate false, so a push for another
     * baby switches to it right away.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleUmengPush(intent, false);
    }

    /**
     * Each resume restarts the polling loop and runs several time-gated checks; most of them
     * compare the current time against a stored timestamp.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showCameraGuide();

        checkMemory();

        // Posts the single shared remind runnable; it removes its own pending callbacks first, so
        // repeated resumes do not start parallel loops.
        handler.post(getRemindRunnable());

        // The argument is 3600 * 1000 ms, one hour.
        ServerConfig.refreshConfig(3600 * 1000);

        long currentResumeTime = System.currentTimeMillis();
        // More than ten minutes (600000 ms) since the previous resume refreshes the feed as if its
        // menu item were tapped again; for example, resuming at t and again at t + 11 min triggers
        // it.
        if (lastResumeTime > 0 && currentResumeTime - lastResumeTime > 10 * 60 * 1000) {
            dynamicFragment.handlerMemuClick();
        }
        lastResumeTime = currentResumeTime;

        // Online analytics config is updated at most once per hour; the timestamp is stored before
        // the update call.
        if (System.currentTimeMillis() - SharedPrefer.getLong("last_update_analytics_timemillis", 0) > 1 * 60 * 60 * 1000) {
            SharedPrefer.setLong("last_update_analytics_timemillis", System.currentTimeMillis());
            MobclickAgent.updateOnlineConfig(this);
        }

        AppUpdateManager.autoCheckVersion();

        checkRefreshAlbum();

        handler.post(uploadPromptRunnable);

        // On the second recorded open, with fewer than two babies, a switch-baby tooltip appears
        // after 2 s. tempCount is cleared only when the tip is actually shown, so if the screen
        // was off screen the tip is tried again on a later resume.
        if (tempCount == 2) {
            if (BabyTable.getAllBabies().size() < 2) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (pageState == PageState.onScreen) {
                            tempCount = 0;
                            showToolTips2("点击宝宝名字，添加多个宝宝");
                        }
                    }
                }, 2000);
            }
        }

        T1Event.sendT1_appOpenSource(0);

        T0Event.sendOpenMain();

        // Delivers a story letter that getStoryLetter kept while the screen was off screen, then
        // clears it so it opens only once.
        if (musicLetterResult != null) {
            Intent intent = new Intent(this, MusicStoryFeelingActivity.class);
            intent.putExtra("musicLetterResult", musicLetterResult);
            startActivity(intent);
            musicLetterResult = null;
        }

        PraiseInMarket.showMainPraiseDialog(this);

    }

    /**
     * Undoes each registration made in onCreate, in the same order.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        isOn = false;

        unRegisterBabyBroadcast();

        unregisterDestroyReceiver();

        unRegisterDetectReceiver();

        super.onDestroy();
    }

    /**
     * Looks up the top and bottom views; setViews then fills them and attaches listeners.
     */
    @Override
    protected void getViews() {
        getTopViews();

        getBottomViews();

        contentFL = (FrameLayout) findViewById(R.id.content_fl);

        tipRL = (RelativeLayout) findViewById(R.id.tip_rl);

    }

    private void getTopViews() {
        topFL = (FrameLayout) findViewById(R.id.top_fl);

        dynamicTopRL = (RelativeLayout) findViewById(R.id.dynamic_top_rl);
        albumTopRL = (RelativeLayout) findViewById(R.id.album_top_rl);

        dynamicBabyRL = (RelativeLayout) findViewById(R.id.baby_info_rl);

        dynamicNameTV = (TextView) findViewById(R.id.title_tv);

        dynamicAgeTV = (TextView) findViewById(R.id.baby_info_tv);

        dynamicInvateTV = (TextView) findViewById(R.id.invate_tv);
        dynamicInvateLL = (LinearLayout) findViewById(R.id.invate_ll);

        dynamicAddPhotoLL = (LinearLayout) findViewById(R.id.add_photo_ll);

        dynamicTopRedDot = findViewById(R.id.red_dot_v);

        albumTopRedDot = findViewById(R.id.album_red_dot_v);

        albumNameTV = (TextView) findViewById(R.id.album_info_tv);

        albumsettingLL = (LinearLayout) findViewById(R.id.setting_ll);
        albumactiveLL = (LinearLayout) findViewById(R.id.active_ll);

    }

    private void getBottomViews() {
        menuLL = (LinearLayout) findViewById(R.id.menu_ll);

        dynamicMenuRL = (RelativeLayout) findViewById(R.id.dynamic_rl);
        albumMenuRL = (RelativeLayout) findViewById(R.id.album_rl);

        takeCameraIV = (ImageView) findViewById(R.id.video_iv);

        dynamicMenuIV = (ImageView) findViewById(R.id.dynamic_iv);
        albumMenuIV = (ImageView) findViewById(R.id.album_iv);

        dynamicRedDotIV = (ImageView) findViewById(R.id.red_dot_iv);
        albumRedDotIV = (ImageView) findViewById(R.id.album_red_dot_iv);

    }

    @Override
    protected void setViews() {
        initTop();

        initBottom();
    }

    private void initTop() {
        initTopContent();

        initTopListeners();
    }

    private void initBottom() {
        dynamicMenuRL.setOnClickListener(this);
        albumMenuRL.setOnClickListener(this);
        takeCameraIV.setOnClickListener(this);
    }

    /**
     * Rebuilds the dynamic tab's age and title, the album tab's title, the red dots and the invite
     * label for whatever baby MyApplication currently holds; switchToBaby and the baby broadcasts
     * call it again after a change.
     */
    private void initTopContent() {

        // The age text is computed for the present moment from DateUtil's current baby data, which
        // switchToBaby resets with DateUtil.clearCache.
        BabyAge babyAge = DateUtil.getCurrentBabyAge(System.currentTimeMillis());
        String ageTxt = babyAge.getDayString();

        dynamicAgeTV.setText(ageTxt);

        dynamicNameTV.setText(MyApplication.getBabyName() + "宝宝动态");
        albumNameTV.setText(MyApplication.getBabyName() + "成长时光轴");

        showTopRedDot();

        changeInvateTxt();
    }

    /**
     * Every tappable top view goes to onClick; baby_info_rl and album_info_tv both open the babies
     * popup.
     */
    private void initTopListeners() {
        dynamicInvateLL.setOnClickListener(this);

        dynamicAddPhotoLL.setOnClickListener(this);

        albumsettingLL.setOnClickListener(this);

        albumactiveLL.setOnClickListener(this);

        dynamicBabyRL.setOnClickListener(this);

        albumNameTV.setOnClickListener(this);
    }

    /**
     * Tapping the tab that is already selected asks that fragment to handle the repeat tap (index
     * 0 dynamic, 1 album). Otherwise the top bars, menu icons and fragment visibility are swapped;
     * in that branch any index other than 0 selects the album.
     */
    public void switchItem(int index) {
        if (currentIndex == index) {
            if (index == 0) {
                dynamicFragment.handlerMemuClick();
            } else if (index == 1) {
                albumFragment.handlerMemuClick();
            }
        } else {
            currentIndex = index;
            if (index == 0) {
                dynamicTopRL.setVisibility(View.VISIBLE);
                albumTopRL.setVisibility(View.GONE);

                dynamicMenuIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.baby_dynamic_selected));
                albumMenuIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.baby_album_unselect));

                // commitAllowingStateLoss lets the transaction commit even after the activity
                // state has been saved, for example when this is reached from a push or broadcast.
                fm.beginTransaction().show(dynamicFragment).hide(albumFragment).commitAllowingStateLoss();
            } else {
                dynamicTopRL.setVisibility(View.GONE);
                albumTopRL.setVisibility(View.VISIBLE);
                dynamicMenuIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.baby_dynamic_unselect));
                albumMenuIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.baby_album_selected));

                fm.beginTransaction().show(albumFragment).hide(dynamicFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Switches the album to its time tab only once that fragment reports its setup is done.
     */
    public void chooseAlbumPhotoTab() {
        if (albumFragment != null && albumFragment.initOver()) {
            albumFragment.switchItem(AlbumTabType.TYPE_TIME);
        }
    }

    /**
     * Returns -1 before initData has selected the first tab, otherwise the last index that
     * switchItem switched to.
     */
    public int getCurrentItem() {
        return currentIndex;
    }

    /**
     * Shows the bottom menu and sets the content's bottom margin from CommentUtil so the menu bar
     * does not cover it; hideMenu sets the margin back to 0.
     */
    public void showMenu() {
        menuLL.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentFL.getLayoutParams();
        params.bottomMargin = CommentUtil.getMainContentBottomMargin(this);
        contentFL.setLayoutParams(params);
    }

    public void hideMenu() {
        menuLL.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentFL.getLayoutParams();
        params.bottomMargin = 0;
        contentFL.setLayoutParams(params);
    }

    public void dismissDynamicRedDot() {
        dynamicRedDotIV.setVisibility(View.GONE);
    }

    /**
     * Makes the given baby current. A null baby, or the baby that is already current, only
     * refreshes the fragments' footer tips; a baby with status 3 is ignored; any other baby runs
     * the full switch below.
     */
    private void switchToBaby(Baby baby) {

        if (babiesPop != null && babiesPop.isShowing()) {
            babiesPop.dismiss();
        }

        if (baby == null) {
            if (dynamicFragment != null) {
                dynamicFragment.setFootip();
            }

            if (albumFragment != null) {
                albumFragment.setFootTip();
            }
        } else if (baby.status == 3) {
            // Nothing
        } else if (baby.id == MyApplication.getBabyId()) {
            if (dynamicFragment != null) {
                dynamicFragment.setFootip();
            }

            if (albumFragment != null) {
                albumFragment.setFootTip();
            }

        } else {
            // From here the steps run in this order: the last online time is stored for the old
            // baby, then setBabyInfo replaces the current baby, and every later step reads the new
            // id.
            dynamicRedDotIV.setVisibility(View.GONE);
            albumRedDotIV.setVisibility(View.GONE);

            long currentTime = System.currentTimeMillis();
            // MyApplication.getBabyId still returns the previous baby at this point, so the old
            // baby gets the timestamp.
            BabyTable.updateLastOnlineTime(MyApplication.getBabyId(), currentTime);
            VideoCompressStateUtil.endCompress();
            MyApplication.setBabyInfo(baby);

            // The new baby's album cover and cover key are saved in shared preferences.
            SharedPrefer.setString("albumCover", baby.albumCover);
            SharedPrefer.setString("albumCoverKey", baby.albumCoverKey);

            // Upload state is reloaded for the new baby, and the upload service is told to stop
            // the uploads that are running.
            UploadingDynamic.initData(MyApplication.getBabyId());
            Intent service = new Intent(this, UploadService.class);
            service.putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload");
            startService(service);

            initTopContent();

            DateUtil.clearCache();

            // Asks the request service to load every baby's album data again.
            Intent initAlbumService = new Intent(this, RequestService.class);
            initAlbumService.putExtra("req_method", "action_get_all_baby_album");
            startService(initAlbumService);

            Baby.refreshNow(this, baby.id);

            RelationUtil.clearData();

            // Both fragments reload for the new baby, and the story letter check runs again for
            // it.
            dynamicFragment.switchBaby();
            albumFragment.resetData();
            getStoryLetter();
        }
    }

    /**
     * Entry point for push intents. On create, or when switch_to is not "dynamic", the push type
     * and babyId extras are read and handled; a switch_to of "dynamic" on a new intent only
     * refreshes the feed and selects its tab.
     */
    private void handleUmengPush(final Intent intent, boolean isCreate) {
        boolean isSwitchBaby = false;
        if (isCreate || !StringUtil.equal(intent.getStringExtra("switch_to"), "dynamic")) {

            final int type = intent.getIntExtra("umeng_push_type", 0);
            final int babyId = intent.getIntExtra("babyId", 0);
            LogUtil.log("umengpush", "type:" + type + ", babyId:" + babyId + ", currentbabyid:"
                    + MyApplication.getBabyId());

            // The open-source analytics call runs before the babyId check, so pushes without a
            // baby are still counted.
            T1Event.sendT1_appOpenSource(type);

            // Pushes without a positive baby id stop here, after being counted.
            if (babyId <= 0) {
                return;
            }

            // During onCreate the baby is made current quietly through setBabyInfo, with no
            // switchToBaby, and only when it is known locally and its status is not 3.
            if (isCreate) {
                if (babyId != MyApplication.getBabyId()) {
                    Baby baby = BabyTable.getBaby(babyId);
                    LogUtil.log("umengpush", "getBaby baby:" + baby);

                    if (baby != null && baby.status != 3) {
                        MyApplication.setBabyInfo(baby);
                        LogUtil.log("umengpush", "isCreate setbabyInfo");
                    }
                }

                // Message handling is delayed 500 ms here, giving the rest of onCreate time to
                // finish first.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        handleUmengMsgType(intent, babyId, type, false);
                    }
                }, 500);
            } else {

                // A push for a baby other than the current one switches to it first, except for
                // ChangeBaby pushes, which handleUmengMsgType checks against the server instead.
                if (babyId != MyApplication.getBabyId()) {
                    isSwitchBaby = true;
                }

                // a baby or relative change
                if (isSwitchBaby && type != UmengMessageTypes.ChangeBaby) {

                    Baby baby = BabyTable.getBaby(babyId);
                    switchToBaby(baby);

                    LogUtil.log("umengpush", "switchTobaby:" + baby);
                }

                handleUmengMsgType(intent, babyId, type, isSwitchBaby);
            }

        } else {
            dynamicFragment.refreshTop();

            switchItem(0);
        }
    }

    /**
     * Acts on one push type. Types with no case here are ignored. The isSwitchBaby flag skips the
     * feed refresh when switchToBaby has just reloaded the fragments.
     */
    private void handleUmengMsgType(Intent intent, final int babyId, int type, boolean isSwitchBaby) {
        switch (type) {

            case UmengMessageTypes.LikeTimeLine:
            case UmengMessageTypes.LikePhoto:
            case UmengMessageTypes.AddComment: {

                // The tid extra is parsed as a long, and the detail screen opens only when it is
                // present.
                String timelineId = intent.getStringExtra("tid");
                Intent intent1 = new Intent(this, DynamicDetailActivity.class);
                if (!StringUtil.isEmpty(timelineId)) {
                    intent1.putExtra("timeLineId", Long.parseLong(timelineId));
                    startActivity(intent1);
                }

                if (!isSwitchBaby) {
                    // The 300 ms delay lets an activity started above open first; then the feed's
                    // top is refreshed.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dynamicFragment.refreshTop();
                        }
                    }, 300);
                }

                break;
            }

            case UmengMessageTypes.NewTimeLine: {
                if (!isSwitchBaby) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            dynamicFragment.refreshTop();
                        }
                    }, 300);
                }
                break;
            }
            case UmengMessageTypes.MissBaby: {
                final String missMsg = intent.getStringExtra("text");

                // Two-button dialog: the first button sends the follow request for this baby on a
                // worker thread, and the second opens the camera screen.
                Dialog dialog = DialogUtil.getWXStringDialog(this, "温馨提示", missMsg, "我也想", "去拍",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        RequestUtil httpRequest = new RequestUtil();
                                        httpRequest.missBabyFollowing(babyId);
                                    }
                                }.start();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(UtilTool.getProperCameraActivityIntent(BabyMainActivity.this));
                            }
                        }, true);
                // Shown unless the page state is onMiss; the same check guards the other dialogs
                // in this class.
                if (pageState != PageState.onMiss) {
                    dialog.show();
                }
                break;
            }
            case UmengMessageTypes.AddRelation: {
                // A relation change for the baby is handled by refreshing that baby's data.
                Baby.refreshNow(this, babyId);
                break;
            }
            case UmengMessageTypes.DailyRecord: {
                startActivity(UtilTool.getProperCameraActivityIntent(this));
                break;
            }

            case UmengMessageTypes.ActivityPush: {
                String url = intent.getStringExtra("url");
                Intent intent2 = new Intent(this, ActiveActivity.class);
                intent2.putExtra("url", url);
                startActivity(intent2);

                break;
            }
            // The bc extra chooses the check: "1" runs checkAddBaby and "-1" runs checkDeleteBaby,
            // each on a new thread because both make network requests; any other value does
            // nothing.
            case UmengMessageTypes.ChangeBaby: {
                String bc = intent.getStringExtra("bc");

                if (StringUtil.equal(bc, "1")) {
                    final int _babyId = babyId;
                    new Thread() {
                        @Override
                        public void run() {
                            checkAddBaby(_babyId);
                        }
                    }.start();
                } else if (StringUtil.equal(bc, "-1")) {
                    final int _babyId = babyId;
                    new Thread() {
                        @Override
                        public void run() {
                            checkDeleteBaby(_babyId);
                        }
                    }.start();
                }
                break;
            }
        }
    }

    /**
     * Kept as a single instance so that removeCallbacks and postDelayed always refer to the same
     * runnable.
     */
    private Runnable remindRunnable = null;

    /**
     * Builds the polling runnable once. Each run asks the server for reminders and then schedules
     * itself CHECK_TIMELINE_GAP later from the finally block. When a request is still in flight or
     * the screen is not on screen, a run does nothing and does not reschedule, so polling resumes
     * only when onResume posts it again.
     */
    private Runnable getRemindRunnable() {
        if (remindRunnable == null) {
            remindRunnable = new Runnable() {

                @Override
                public void run() {
                    // Removes any other pending copy first, so that a run started from onResume
                    // and one scheduled by the loop do not both stay queued.
                    handler.removeCallbacks(getRemindRunnable());

                    if (remindState != RequestState.REQUESTING && pageState == PageState.onScreen) {
                        // Marked as requesting on the main thread before the worker starts, so
                        // runs that arrive in the meantime skip.
                        remindState = RequestState.REQUESTING;
                        Baby.refreshBaby(BabyMainActivity.this, MyApplication.getBabyId());
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The current baby id is read before the request and compared
                                    // after it; if the user switched babies meanwhile, the whole
                                    // result is ignored but the loop still reschedules.
                                    int babyId = MyApplication.getBabyId();
                                    final ReminderMResult reminderMResult = requestUtil.remindGetM(
                                            MyApplication.getBabyId(), 0);
                                    if (babyId == MyApplication.getBabyId()) {

                                        if (reminderMResult.rescode == RescodeType.SUCCESS) {
                                            final ArrayList<ReminderM> reminderMList = reminderMResult.reminderMList;
                                            // Returning inside try still runs the finally block,
                                            // so an empty list leaves the loop idle and
                                            // rescheduled.
                                            if (reminderMList == null || reminderMList.size() <= 0) {
                                                return;
                                            }

                                            // Each entry is for one baby. The current baby's entry
                                            // drives the bottom dots and message broadcast; other
                                            // babies only get a local message flag; any entry can
                                            // trigger a data refresh or an add or delete check.
                                            for (int i = 0; i < reminderMList.size(); i++) {
                                                final ReminderM reminderM = reminderMList.get(i);
                                                if (reminderM.babyId == MyApplication.getBabyId()) {
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // View changes are posted to the main thread. A
                                                            // positive tc shows the dynamic dot, and a positive
                                                            // dc shows the album dot and broadcasts the
                                                            // new-diary action.
                                                            dynamicRedDotIV.setVisibility(reminderM.tc > 0 ? View.VISIBLE
                                                                    : View.GONE);
                                                            albumRedDotIV.setVisibility(reminderM.dc > 0 ? View.VISIBLE
                                                                    : View.GONE);
                                                            if (reminderM.dc > 0) {
                                                                sendBroadcast(new Intent("com.ralmeza.brirenix.refresh.action_remind_new_diary"));
                                                            }
                                                        }
                                                    });

                                                    // The broadcast fires only when mc rises above the
                                                    // last count sent, and not while isReadingMsg is
                                                    // set; for example, with unreadMsgCount 2, an mc of
                                                    // 3 updates it to 3 and broadcasts, and a later 3
                                                    // does nothing.
                                                    if (!isReadingMsg && reminderM.mc > unreadMsgCount) {
                                                        unreadMsgCount = reminderM.mc;
                                                        handler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                Log.d("zxf", "send new message broadcast");
                                                                sendBroadcast(new Intent(
                                                                        "com.ralmeza.remind.receive_new_message"));
                                                            }
                                                        });
                                                    }

                                                } else if (reminderM.tc > 0 || reminderM.mc > 0 || reminderM.dc > 0) {
                                                    // Another baby with any positive count gets msgNum
                                                    // 1, which BabyTable.hasMsg reads in showTopRedDot.
                                                    BabyTable.updateMsgNum(reminderM.babyId, 1);
                                                }

                                                // A positive rc or bi refreshes that baby's data on
                                                // the main thread.
                                                if (reminderM.rc > 0 || reminderM.bi > 0) {
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Baby.refreshNow(BabyMainActivity.this, reminderM.babyId);
                                                        }
                                                    });
                                                }

                                                // These checks run right here on the polling worker
                                                // thread, so their network requests delay the next
                                                // poll.
                                                if (reminderM.bc == ReminderM.BC_DELETE) {
                                                    checkDeleteBaby(reminderM.babyId);
                                                } else if (reminderM.bc == ReminderM.BC_ADD) {
                                                    checkAddBaby(reminderM.babyId);
                                                }
                                            }

                                        } else if (reminderMResult.rescode == RescodeType.BABY_NO_PERMISSION) {
                                            checkDeleteBaby(MyApplication.getBabyId());
                                        }

                                        // Runs only when the baby did not change during the
                                        // request.
                                        long currentTime = System.currentTimeMillis();
                                        BabyTable.updateLastOnlineTime(MyApplication.getBabyId(), currentTime);
                                    }

                                } catch (Exception e) {

                                } finally {
                                    // Always resets the state and schedules the next poll, even
                                    // after an exception or an early return.
                                    remindState = RequestState.IDLE;
                                    handler.postDelayed(getRemindRunnable(), CHECK_TIMELINE_GAP);
                                }
                            };
                        }.start();
                    }
                }
            };

        }

        return remindRunnable;
    }

    /**
     * Written on the main thread and on the polling worker, and read by each run to skip while a
     * request is in flight.
     */
    private RequestState remindState = RequestState.IDLE;

    /**
     * Clears the current baby's message count first, so the top dots reflect only messages for
     * other babies.
     */
    public void showTopRedDot() {
        BabyTable.resetMsgNum(MyApplication.getBabyId());

        if (BabyTable.hasMsg()) {
            dynamicTopRedDot.setVisibility(View.VISIBLE);
            albumTopRedDot.setVisibility(View.VISIBLE);
        } else {
            dynamicTopRedDot.setVisibility(View.GONE);
            albumTopRedDot.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the baby picker under the top bar. The popup is built once and reused, but its adapter
     * is rebuilt from BabyTable on each show so the list reflects the latest babies and message
     * counts.
     */
    private void showBabies() {

        if (babiesPop == null) {
            View view = View.inflate(this, R.layout.baby_pop_babies, null);
            babiesHLV = (ScrollableListView) view.findViewById(R.id.babies_hlv);
            babiesHLV.setHorizonPadding(getResources().getDimensionPixelSize(
                    R.dimen.banner_new_photo_head_text2_margin_right));

            babiesPop = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT, false);
            babiesPop.setAnimationStyle(R.style.babies_pop_style);
            // Translucent background; with outside touch and focus enabled, a tap outside the
            // popup dismisses it.
            babiesPop.setBackgroundDrawable(new ColorDrawable(Color.argb(0x33, 0x33, 0x33, 0x33)));
            babiesPop.setOutsideTouchable(true);
            babiesPop.setFocusable(true);
        }

        ArrayList<Baby> babyList = BabyTable.getAllBabies();

        BabyBannerAdapter babiesAdapter = new BabyBannerAdapter(BabyMainActivity.this, babyList,
                new BabyBannerAdapter.OnItemClick() {

                    @Override
                    public void onItemClick(Baby baby) {
                        int babyId = MyApplication.getBabyId();
                        // Picking a baby clears its message count in the table and in the list
                        // item; switchToBaby runs only for a baby other than the current one.
                        if (baby.msgNum > 0) {
                            BabyTable.updateMsgNum(baby.id, 0);
                            baby.msgNum = 0;
                        }

                        if (babyId != baby.id) {
                            switchToBaby(baby);

                        }
                    }
                });
        babiesHLV.setAdapter(babiesAdapter);

        // Clears any tooltip, since the popup opening already answers the tooltip's prompt.
        tipRL.removeAllViews();

        babiesPop.showAsDropDown(topFL);
    }

    public void HideAlbumRedDot() {
        albumRedDotIV.setVisibility(View.GONE);
    }

    public void showAlbumRedDot() {
        albumRedDotIV.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches taps from the views wired in initTopListeners and initBottom by their ids.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_rl:
                switchItem(1);
                break;

            case R.id.baby_info_rl:
            case R.id.album_info_tv:
                showBabies();
                break;

            case R.id.invate_ll:
                startActi(InviteMembersActivity.class);
                break;

            case R.id.add_photo_ll:
                T0Event.sendT0OpenAddPhoto("navigation_icon");
                startActi(BabyAddPhotoActivity.class);
                break;

            case R.id.setting_ll:
                startActi(GlobalSetActivity.class);
                break;

            case R.id.active_ll:
                // The activity index URL comes from server config; a {babyId} placeholder in it is
                // replaced with the current baby id, and nothing opens when no URL is configured.
                String url = ServerConfig.getAct_index_url();
                if (!StringUtil.isEmpty(url)) {
                    url = url.replace("{babyId}", "" + MyApplication.getBabyId());

                    Intent intent = new Intent(this, ActiveActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

                break;

            case R.id.dynamic_rl:
                switchItem(0);
                break;

            case R.id.video_iv: {
                startActivity(UtilTool.getProperCameraActivityIntent(this));

                // The count event is sent only when T0Event.isT0() is true; the T1 event is sent
                // every time.
                if (T0Event.isT0()) {
                    UmengEvent.sendCountData("t0_clickOpenCameraButton");
                }
                T1Event.sendT1_appFirstOpenBehavior("take_photos");
                break;
            }

            default:
                break;
        }
    }

    /**
     * While the babies popup is showing, a touch dismisses it and is consumed; otherwise normal
     * touch handling applies.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = false;
        if (babiesPop != null && babiesPop.isShowing()) {
            babiesPop.dismiss();
            flag = true;
        } else {
            flag = super.onTouchEvent(event);
        }
        return flag;
    }

    /**
     * Back closes an open comment box first; otherwise the task is moved to the background instead
     * of finishing this activity. Other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dynamicFragment != null && dynamicFragment.isCommentShow()) {
                dynamicFragment.hideComment();
            } else {
                moveTaskToBack(true);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * The invite label has text only while the baby has at most one existing relative; with two or
     * more it is set to an empty string.
     */
    private void changeInvateTxt() {
        java.util.List<RelativeInfo> existRelatives = RelativesTable.getExistRelatives(MyApplication.getBabyId());
        if (existRelatives.size() > 1) {
            dynamicInvateTV.setText("");
        } else {
            dynamicInvateTV.setText("家人");
        }
    }

    /**
     * One second after the call, a one-shot RTC_WAKEUP alarm is set for the current time, so
     * DetectAlarmBroadcast receives it almost at once.
     */
    private void startDetectAlarm() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

                PendingIntent pi = PendingIntent.getBroadcast(BabyMainActivity.this, 0, new Intent(
                        BabyMainActivity.this, DetectAlarmBroadcast.class), 0);
                Calendar c = Calendar.getInstance();

                am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
            }
        },
                1000);
    }

    /**
     * Sends the push registration id on a worker thread. If the id is not ready, the thread waits
     * 60 s and reads it once more; a failed send is retried once and the retry's result is not
     * checked.
     */
    public void sendDeviceToken() {

        new Thread() {
            public void run() {
                String device_token = UmengRegistrar.getRegistrationId(getApplication().getBaseContext());
                if (device_token == null || device_token.equals("")) {
                    try {
                        sleep(60 * 1000);
                        device_token = UmengRegistrar.getRegistrationId(getApplication().getBaseContext());
                    } catch (InterruptedException e) {
                    }
                }

                if (device_token != null) {
                    boolean success = requestUtil.sendDeviceToken(device_token);
                    Log.d("device_token", "senddevicetoken:" + success);
                    if (!success) {
                        requestUtil.sendDeviceToken(device_token);
                    }
                }
            };
        }.start();
    }

    /**
     * Checks storage on a worker thread; below 50 * 1024 * 1024 bytes (52,428,800) of free space,
     * a dialog on the main thread shows the app's own size and offers ClearCacheActivity.
     */
    private void checkMemory() {
        new Thread() {
            public void run() {
                MemoryUtil.checkMemory(new MemoryUtil.CheckMemoryCallback() {

                    @Override
                    public void onError(String errorMsg) {
                    }

                    @Override
                    public void backCacheSize(long sdSize, long sdAvailSize, final long ralmezaSize) {
                        if (sdAvailSize < 50 * 1024 * 1024) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (isOn) {
                                        Dialog dialog = DialogUtil.getMemoryDialog(BabyMainActivity.this,
                                                "口袋宝宝所占空间：" + Formatter.formatFileSize(BabyMainActivity.this, ralmezaSize),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        startActi(ClearCacheActivity.class);
                                                    }
                                                }, false);
                                        if (pageState != PageState.onMiss) {
                                            dialog.show();
                                        }
                                    }
                                }
                            });

                        }
                    }
                });
            };
        }.start();

    }

    /**
     * EventBus calls this method on the main thread because of its name. Only successful main-type
     * checks that report a version code higher than the installed one show the dialog.
     */
    public void onEventMainThread(final VersionCheckEvent event) {
        if (event.eventType == VersionCheckEvent.TYPE_MAIN) {
            if (event.rescode == RescodeType.SUCCESS) {
                int currentVersionCode = AppUpdateManager.getCurrentVersion(MyApplication.getInstance());
                if (currentVersionCode < event.version.versionCode) {
                    // For a forced update no cancel button text is passed, leaving only the update
                    // button.
                    Dialog dialog = DialogUtil.getWXStringDialog(this, "版本更新", event.version.desc,
                            event.version.force ? null : "下次再说", "立刻更新", null, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startUpdate(event.version);
                                }
                            }, false);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Downloads the new package while the dialog shows progress; each callback is posted to the
     * main thread. Progress, errors and the install step all act only while the dialog is still
     * showing, so the installer opens only then.
     */
    private void startUpdate(final AppVersion version) {
        final WXUpdateDialog wxUpdateDialog = DialogUtil.getWXUpdateDialog(this, "版本更新 (" + version.currentVersion
                + ")", "正在下载", true);
        if (pageState != PageState.onMiss) {
            wxUpdateDialog.show();
        }

        AppUpdateManager.downApk(version, new OnDownloadStausListener() {

            @Override
            public void onSuccess() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (wxUpdateDialog.isShowing()) {
                            wxUpdateDialog.dismiss();
                            // Opens the downloaded file with the Android package archive MIME type
                            // so the system installer handles it.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(version.getLocalPath())),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void onProgress(final long progress, final long total) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (wxUpdateDialog.isShowing()) {
                            wxUpdateDialog.msgTV.setText("下载进度"
                                    + StringUtil.getFileSize(progress) + "/"
                                    + StringUtil.getFileSize(total));
                            wxUpdateDialog.wxPb.setProgress(progress, total);
                        }
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (wxUpdateDialog.isShowing()) {
                            wxUpdateDialog.dismiss();
                            toastString(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Refreshes the album from the top when its stored refresh time is more than one day old
     * (86,400,000 ms); a missing timestamp reads as 0, so the first check always refreshes.
     */
    private void checkRefreshAlbum() {
        if (System.currentTimeMillis() - SharedPrefer.getLong("com.ralmeza.brirenix.ablum.last_refresh_time", 0) >
                1 * 24 * 60 * 60 * 1000) {
            albumFragment.topRefreshPhoto();
        }
    }

    /**
     * Builds the baby-event receiver once and registers it for its five actions; onDestroy
     * unregisters it.
     */
    private void registerBabyBroadcast() {
        if (babyBroadcast == null) {
            babyBroadcast = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (!StringUtil.isEmpty(action)) {
                        // A baby data change updates the top bars and the album's baby info
                        // without switching.
                        if (action.equals("com.ralmeza.brirenix.baby_action")) {
                            initTopContent();

                            if (albumFragment != null) {
                                albumFragment.setBabyInfo();
                            }

                        } else if (action.equals("com.ralmeza.brirenix.babies.action_baby_info_change")) {
                            initTopContent();

                            if (albumFragment != null) {
                                albumFragment.setBabyInfo();
                            }

                            // The changed baby id comes from the intent, with -1 when absent, and
                            // is passed to switchToBaby; a null or already-current baby there only
                            // refreshes the footer tips.
                            int babyId = intent.getIntExtra("babyId", -1);
                            Baby baby = BabyTable.getBaby(babyId);
                            switchToBaby(baby);
                        } else if (StringUtil.equal(action, "com.ralmeza.brirenix.dynamic.action_top_refresh")) {
                            if (dynamicFragment != null && dynamicFragment.initOver()) {
                                dynamicFragment.handlerMemuClick();
                            }

                        } else if (action.equals("com.ralmeza.brirenix.babies.action_exit_baby")) {
                            // Leaving a baby deletes it locally and switches to the first
                            // remaining baby. When none are left, every screen is told to close,
                            // uploads stop, and the app opens account creation and finishes this
                            // activity.
                            int babyId = intent.getIntExtra("babyId", -1);
                            BabyTable.deleteBaby(babyId);
                            ArrayList<Baby> babies = BabyTable.getAllBabies();
                            if (babies.size() > 0) {
                                switchToBaby(babies.get(0));
                            } else {
                                Intent destroyMsg = new Intent("com.ralmeza.brirenix.destroy.action_destroy_all");
                                sendBroadcast(destroyMsg);

                                Intent service = new Intent(BabyMainActivity.this, UploadService.class);
                                service.putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload");
                                startService(service);

                                Intent intent2 = new Intent(BabyMainActivity.this, CreateBabyAccountActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                                finish();
                            }

                        } else if (action.equals("com.ralmeza.brirenix.babies.action_relative_deleted")) {
                            int babyId = intent.getIntExtra("babyId", -1);
                            int userId = intent.getIntExtra("userId", -1);
                            int deletor = intent.getIntExtra("deletor", -1);

                            Baby baby = BabyTable.getBaby(babyId);
                            // Nothing is shown when the baby is unknown locally or the logged-in
                            // user did the deletion.
                            if (baby == null || MyApplication.getLoginUserId() == deletor) {
                                return;
                            }

                            // A non-negative deletor different from the removed user means someone
                            // removed another person; otherwise the removed user left on their
                            // own. Each side is named by remark, then by relation name, then by a
                            // generic label when the relative is unknown.
                            if (userId != deletor && deletor >= 0) { // 别人被他人删除了关系
                                RelativeInfo deletedUser = RelativesTable.getRelativeInfo(userId, babyId);
                                RelativeInfo deletorRela = RelativesTable.getRelativeInfo(deletor, babyId);

                                String userRemark = "";
                                if (deletedUser == null) {
                                    userRemark = "宝宝亲友";
                                } else if (StringUtil.isEmpty(deletedUser.remark)) {
                                    userRemark = RelationType.getRelation(deletedUser.relationType);
                                } else {
                                    userRemark = deletedUser.remark;
                                }
                                String s = deletorRela == null ? "宝宝亲友" :
                                        StringUtil.isEmpty(deletorRela.remark) ? RelationType
                                        .getRelation(deletorRela.relationType) : deletorRela.remark;

                                String info = baby.name + userRemark + "已被" + s + "移出" + baby.name + "家，以后无法再看到" +
                                        baby.name + "宝宝动态";
                                Dialog dialog = DialogUtil.getWXStringDialog(BabyMainActivity.this, null, info, "确定",
                                        null, null, null, false);
                                if (pageState != PageState.onMiss) {
                                    dialog.show();
                                }
                            } else {
                                RelativeInfo deletedUser = RelativesTable.getRelativeInfo(userId, babyId);

                                String userRemark = "";
                                if (deletedUser == null) {
                                    userRemark = "宝宝亲友";
                                } else if (StringUtil.isEmpty(deletedUser.remark)) {
                                    userRemark = RelationType.getRelation(deletedUser.relationType);
                                } else {
                                    userRemark = deletedUser.remark;
                                }

                                String info = baby.name + userRemark + "已主动退出" + baby.name + "家，以后无法再看到" +
                                        baby.name + "宝宝动态";
                                Dialog dialog = DialogUtil.getWXStringDialog(BabyMainActivity.this, null, info, "确定",
                                        null, null, null, false);
                                if (pageState != PageState.onMiss) {
                                    dialog.show();
                                }
                            }
                        }
                    }

                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralmeza.brirenix.baby_action");
        intentFilter.addAction("com.ralmeza.brirenix.babies.action_baby_info_change");
        intentFilter.addAction("com.ralmeza.brirenix.dynamic.action_top_refresh");
        intentFilter.addAction("com.ralmeza.brirenix.babies.action_exit_baby");
        intentFilter.addAction("com.ralmeza.brirenix.babies.action_relative_deleted");
        registerReceiver(babyBroadcast, intentFilter);
    }

    private void unRegisterBabyBroadcast() {
        if (babyBroadcast != null) {
            unregisterReceiver(babyBroadcast);
        }
    }

    /**
     * Handles two actions: destroy-all resets the unread count and finishes this activity, and a
     * diary delete with a positive id removes the diary from the feed and refreshes the album's
     * diaries.
     */
    private void registerDestroyReceiver() {
        if (destroyReceiver == null) {
            destroyReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (StringUtil.equal(action, "com.ralmeza.brirenix.destroy.action_destroy_all")) {
                        unreadMsgCount = 0;
                        finish();
                    } else if (StringUtil.equal(action, "com.ralmeza.brirenix.diary.action_diary_delete")) {
                        long diaryId = intent.getLongExtra("com.ralmeza.brirenix.diary.diary_delete_id", 0);
                        if (diaryId > 0) {
                            ArrayList<Long> deleteIds = new ArrayList<Long>();
                            deleteIds.add(diaryId);
                            if (dynamicFragment != null) {
                                dynamicFragment.deleteDiary(deleteIds);
                            }

                            if (albumFragment != null) {
                                albumFragment.dynamicDiaryRefresh();
                            }
                        }
                    }
                }

            };
        }
        IntentFilter filter = new IntentFilter("com.ralmeza.brirenix.destroy.action_destroy_all");
        filter.addAction("com.ralmeza.brirenix.diary.action_diary_delete");
        registerReceiver(destroyReceiver, filter);
    }

    private void unregisterDestroyReceiver() {
        if (destroyReceiver != null) {
            unregisterReceiver(destroyReceiver);
        }
    }

    /**
     * These public methods pass changes between the two fragments: dynamic changes refresh the
     * album, and album changes are sent to the feed.
     */
    public void dynamicRefresh() {
        albumFragment.refreshPhoto();
    }

    public void dynamicDiaryRefresh() {
        albumFragment.dynamicDiaryRefresh();
    }

    public void albumRefresh(ArrayList<Long> deletedIdList, ArrayList<Photo> modifiedPhotoList) {
        // Forwards only when at least one of the two lists has entries.
        if (!isNull(deletedIdList) || !isNull(modifiedPhotoList)) {
            dynamicFragment.albumRefresh(deletedIdList, modifiedPhotoList);
        }
    }

    public void albumDiaryRefresh(ArrayList<DeletedDiary> deletedDiaryList, ArrayList<DiaryInfo> modifiedDiaryList) {
        if (!isNull(deletedDiaryList) || !isNull(modifiedDiaryList)) {
            dynamicFragment.albumDiaryRefresh(deletedDiaryList, modifiedDiaryList);
        }
    }

    /**
     * Treats null and empty lists alike.
     */
    private boolean isNull(ArrayList<?> list) {
        if (list == null || list.size() <= 0) {
            return true;
        }

        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks the server whether the user lost access to a baby; it makes a blocking request, and the
     * callers shown run it on worker threads. It is skipped only for a baby known locally with
     * status 3 while the page state is not onMiss.
     */
    public void checkDeleteBaby(int babyId) {
        Baby baby = BabyTable.getBaby(babyId);
        if (baby == null || pageState == PageState.onMiss || baby.status != 3) {
            // 是否取消关注?遭受移出?
            final BabyResult babyResult = requestUtil.getBabies();
            if (babyResult.rescode == RescodeType.SUCCESS) {
                // When the server lists no babies, account creation opens instead, unless the page
                // state is onMiss.
                if (!babyResult.hasData() && pageState != PageState.onMiss) {
                    AsyncStartActiAndFinish(CreateBabyAccountActivity.class);

                } else {
                    final BabyItem item = babyResult.getBabyItem(babyId);
                    if (item == null) {
                        // Nothing
                    } else if (item.userRelation.status == 3) {// 我被宝宝家庭成员移除
                        RelativeInfo deletor = RelativesTable
                                .getRelativeInfo(item.userRelation.deletor, babyId);
                        String deletorCall = "";
                        if (deletor != null) {
                            deletorCall = RelationType.getRelation(deletor.relationType);
                            if (StringUtil.isEmpty(deletorCall)) {
                                deletorCall = deletor.remark;
                            }
                        }
                        final String _deletorCall = deletorCall;
                        Baby currentBaby = BabyTable.getBaby(MyApplication.getBabyId());
                        // Worked out on the worker thread: when the current baby is missing or has
                        // status 3, the UI step switches to the server's first baby; otherwise it
                        // only rebuilds the top bar.
                        final boolean switchBaby = currentBaby == null || currentBaby.status == 3;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog dialog = DialogUtil.getWXStringDialog(BabyMainActivity.this, "宝宝关系解除",
                                        (StringUtil.isEmpty(_deletorCall) ? "您已经被移出" + item.baby.name + "宝宝家庭，以后无法再看到" :
                                        item.baby.name + _deletorCall + "已将你移出" + item.baby.name + "宝宝家庭，以后无法再看到")
                                        + item.baby.name + "宝宝的动态了", "知道了", null, null, null, false);
                                if (pageState != PageState.onMiss) {
                                    dialog.show();
                                }

                                if (switchBaby) {
                                    switchToBaby(babyResult.getFirstBaby());
                                } else {
                                    initTopContent();
                                }
                            }
                        });

                    } else {
                        // Nothing
                    }
                }
            }
        }
    }

    /**
     * Blocking check run on worker threads that announces a baby the user was just added to. It
     * goes on only when the baby is unknown locally or has status 3, then loads the baby list and
     * detail and stops if the baby is not in the list.
     */
    private void checkAddBaby(int babyId) {
        try {
            Baby baby = BabyTable.getBaby(babyId);
            if (baby != null || pageState != PageState.onScreen) {
                if (baby != null && baby.status != 3) {
                    return;
                }
            }

            final BabyResult babyResult = requestUtil.getBabies();
            final BabyDetail babyDetail = requestUtil.getBabyDetail(babyId);
            final BabyItem babyItem = babyResult.getBabyItem(babyId);
            if (babyItem == null) {
                return;
            }

            String userCall = "";
            String invtorCall = "";
            // Names come from the baby detail only when it succeeded; each prefers the relation
            // name and falls back to the remark.
            if (babyDetail.rescode == RescodeType.SUCCESS) {
                String relationCall = RelationType.getRelation(babyItem.userRelation.relationType);
                if (StringUtil.isEmpty(relationCall)) {
                    userCall = babyItem.userRelation.remark;
                } else {
                    userCall = relationCall;
                }

                RelativeInfo invitor = babyDetail.getRelativeInfo(babyItem.userRelation.invitor);
                if (invitor != null) {
                    String invitorRelationCall = RelationType.getRelation(invitor.relationType);
                    if (StringUtil.isEmpty(invitorRelationCall)) {
                        invtorCall = invitor.remark;
                    } else {
                        invtorCall = invitorRelationCall;
                    }
                }
            }

            // Empty names drop out together with their baby-name prefix; for example, with baby
            // name "Mia", an empty user name and inviter name "Dad", the text begins "MiaDad" and
            // then adds the fixed invitation text around the baby's name.
            final String tipString = (StringUtil.isEmpty(userCall) ? "" : babyItem.baby.name + userCall + ",")
                    + (StringUtil.isEmpty(invtorCall) ? "" : babyItem.baby.name + invtorCall) + "邀请你去看"
                    + babyItem.baby.name + "哦，点击这里切换宝宝";

            // On the main thread, the dots are refreshed, the tip is shown unless the page state
            // is onMiss, and an open babies popup gets a new adapter so the new baby appears.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showTopRedDot();
                    if (pageState != PageState.onMiss) {
                        showToolTips(tipString);

                        if (babiesPop != null && babiesPop.isShowing()) {
                            ArrayList<Baby> babyList = BabyTable.getAllBabies();

                            BabyBannerAdapter babiesAdapter = new BabyBannerAdapter(BabyMainActivity.this, babyList,
                                    new BabyBannerAdapter.OnItemClick() {

                                        @Override
                                        public void onItemClick(Baby baby) {
                                            int babyId = MyApplication.getBabyId();
                                            if (baby.msgNum > 0) {
                                                BabyTable.updateMsgNum(baby.id, 0);
                                                baby.msgNum = 0;
                                            }

                                            if (babyId != baby.id) {
                                                switchToBaby(baby);
                                            }
                                        }
                                    });
                            babiesHLV.setAdapter(babiesAdapter);
                        }
                    }
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Counts the photos in the table plus the paths still uploading, and lets PromptUtil decide
     * whether a prompt dialog applies; a null dialog means nothing is shown.
     */
    private Runnable uploadPromptRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(uploadPromptRunnable);

            int currentCount = PhotoTable.getCount() + UploadingDynamic.getAllUploadingPath().size();

            WXDialog dialog = PromptUtil.getPromptWxDialog(BabyMainActivity.this, currentCount);
            if (dialog != null && pageState != PageState.onMiss) {
                dialog.show();
            }

        }
    };

    /**
     * Replaces the tooltip area's content with one tooltip view, so at most one tip shows at a
     * time; showToolTips2 does the same with the switch-baby layout.
     */
    private void showToolTips(String msg) {
        tipRL.removeAllViews();

        View view = View.inflate(this, R.layout.popup_tool_tip, null);
        TextView tipTV = (TextView) view.findViewById(R.id.tip_tv);
        ImageView backIV = (ImageView) view.findViewById(R.id.tip_bg_iv);
        backIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.tooltip));

        tipTV.setText(msg);

        tipRL.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    private void showToolTips2(String msg) {
        tipRL.removeAllViews();

        View view = View.inflate(this, R.layout.popup_tool_tip_switch_baby, null);
        TextView tipTV = (TextView) view.findViewById(R.id.tip_tv);
        ImageView backIV = (ImageView) view.findViewById(R.id.tip_bg_iv);
        backIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.tooltip));

        tipTV.setText(msg);
        tipRL.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Registers for the detect action; only a PhotoInfo extra whose baby_type is TYPE_BABY makes
     * both fragments handle the detection.
     */
    private void registerDetectReceiver() {
        if (detectReceiver == null) {
            detectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (StringUtil.equal(action, "com.brirenix.detect_action")) {
                        PhotoInfo info = (PhotoInfo) intent.getSerializableExtra("photo_url");
                        boolean isDynamicUpgrade = info != null && info.baby_type == PhotoInfo.TYPE_BABY;

                        if (isDynamicUpgrade) {
                            if (dynamicFragment != null) {
                                dynamicFragment.handleDetect();
                            }

                            if (albumFragment != null) {
                                albumFragment.handleDetect();
                            }
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brirenix.detect_action");
        registerReceiver(detectReceiver, filter);
    }

    private void unRegisterDetectReceiver() {
        if (detectReceiver != null) {
            unregisterReceiver(detectReceiver);
            detectReceiver = null;
        }
    }

    /**
     * Runs once per set of the static flag: the creator of the current baby whose user info has no
     * mobile number is sent to the phone binding screen.
     */
    private void showBindingMobileGuide() {
        if (bindMobileGuide) {
            bindMobileGuide = false;

            RelativeInfo relativeInfo = RelativesTable.getRelativeInfo(MyApplication.getLoginUserId(),
                    MyApplication.getBabyId());
            Baby baby = BabyTable.getBaby(MyApplication.getBabyId());
            if (baby != null && baby.creator == MyApplication.getLoginUserId() && relativeInfo != null
                    && relativeInfo.userInfo != null && StringUtil.isEmpty(relativeInfo.userInfo.mobile)) {
                startActi(BindingPhoneActivity.class);
            }
        }

    }

    /**
     * The camera guide is shown once, one second after a resume while on screen, and its flag is
     * cleared only when it actually shows. The binding-phone guide is checked only on resumes
     * after the camera guide has been shown.
     */
    private void showCameraGuide() {
        if (SharedPrefer.getBoolean("need_show_camera_guide", true)) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (pageState == PageState.onScreen) {
                        SharedPrefer.setBoolean("need_show_camera_guide", false);
                        SharedPrefer.setLong("show_camera_guide_time_stamp", System.currentTimeMillis());
                        GuidePopupWindow pop = new GuidePopupWindow(BabyMainActivity.this, 3);
                        pop.showAtLocation(BabyMainActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }

                }
            }, 1000);

        } else {
            showBindingMobileGuide();
        }

    }

}
