package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.ClearCacheActivity;
import com.brirenix.activity.DynamicDetailActivity;
import com.brirenix.activity.LoginTransitionActivity;
import com.brirenix.activity.MessageListActivity;
import com.brirenix.activity.MissBabyActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.activity.WelcomeJoinedActivity;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.MessageInfo;
import com.brirenix.bean.ServerConfig;
import com.brirenix.comment.Comment;
import com.brirenix.db.SharedPrefer;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.RandomFileDownThread;
import com.brirenix.fragment.DynamicDataModle;
import com.brirenix.fragment.DynamicFragment;
import com.brirenix.media.AudioRecorder;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The feed's parts around the timeline: likes, comments, unread polling, notices, discovery menu, prompts. */
public class FeedTest extends AppTest {

    private final RequestUtil request = new RequestUtil();

    /** A like on the detail screen reaches the server, a second tap takes it back; the post's row on main takes a like back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the like's words take their drawn width beside the icon
    public void likeAndUnlikePost() throws Exception {
        int uid = loginUser("13200000101");
        final long post = babyWithPost("Nini");
        DynamicDetailActivity detail = start(DynamicDetailActivity.class, new Intent().putExtra("timeLineId", post));
        final ListView lv = (ListView) detail.findViewById(R.id.content_lv);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getView(0, null, lv).findViewById(R.id.nice_iv_rl).hasOnClickListeners());
        View like = lv.getAdapter().getView(0, null, lv).findViewById(R.id.nice_iv_rl);
        like.performClick();
        waitFor(() -> likes(post).contains(uid));
        like.performClick();
        waitFor(() -> likes(post).isEmpty());

        request.setTimelineNice(post);
        View feed = start(BabyMainActivity.class, new Intent()).findViewById(R.id.dynamic_fragment);
        waitFor(() -> feed.findViewById(R.id.nice_tv) != null && feed.findViewById(R.id.nice_tv).isShown()); // the liker's name
        tapOnScreen(feed.findViewById(R.id.nice_iv));
        waitFor(() -> likes(post).isEmpty());
    }

    /**
     * Holding the voice key records AMR from the microphone; releasing it uploads the sound
     * (Qiniu, mediaUpload token) and adds it to the post as a voice comment with its length.
     */
    @Test
    public void voiceCommentIsRecorded() throws Exception {
        loginUser("13200000110");
        long post = babyWithPost("Huanhuan");
        DynamicDetailActivity detail = start(DynamicDetailActivity.class, new Intent().putExtra("timeLineId", post));
        final ListView lv = (ListView) detail.findViewById(R.id.content_lv);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getView(0, null, lv).findViewById(R.id.nice_iv_rl).hasOnClickListeners());
        detail.findViewById(R.id.voice_btn_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        holdToTalk(detail.findViewById(R.id.voice_ll), ReflectionHelpers.getField(detail, "audioRecorder"));
        waitFor(() -> comments(post).size() == 1);
        Comment voice = comments(post).get(0);
        assertEquals(1, voice.type);
        assertEquals(2, voice.duration);
        View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.comment_voice_bar).getVisibility());
        assertEquals("2\"", ((TextView) row.findViewById(R.id.voice_duration_tv)).getText().toString());
    }

    /** On the detail screen, the typed comment reaches the server and the input is left empty. */
    @Test
    public void detailSendsCommentAndEmptiesTheInput() throws Exception {
        loginUser("13200000117");
        long post = babyWithPost("Tiantian");
        DynamicDetailActivity detail = start(DynamicDetailActivity.class, new Intent().putExtra("timeLineId", post));
        final ListView lv = (ListView) detail.findViewById(R.id.content_lv);
        waitFor(() -> lv.getAdapter() != null);
        EditText input = (EditText) detail.findViewById(R.id.comment_et);
        input.setText("so cute");
        detail.findViewById(R.id.comment_send_btn).performClick();
        waitFor(() -> comments(post).size() == 1);
        assertEquals("so cute", comments(post).get(0).content);
        assertEquals("", input.getText().toString());
    }

    /** On main's timeline, a post's row opens the comment bar; with the keyboard open the comment is typed and sent. */
    @Test
    public void feedRowSendsCommentWithKeyboardOpen() throws Exception {
        loginUser("13200000112");
        long post = babyWithPost("Yuanyuan");
        View feed = commentFromFeedRow();
        keyboardOpens(feed);
        ((EditText) feed.findViewById(R.id.comment_et)).setText("so sweet");
        feed.findViewById(R.id.comment_send_btn).performClick();
        waitFor(() -> comments(post).size() == 1);
        assertEquals("so sweet", comments(post).get(0).content);
    }

    /**
     * On main's timeline, a press slid up is cancelled; the next voice comment sent from a post's row reaches
     * the server, and the row shows its voice bar.
     */
    @Test
    public void feedRowSendsVoiceComment() throws Exception {
        loginUser("13200000113");
        long post = babyWithPost("Guoguo");
        View feed = commentFromFeedRow();
        feed.findViewById(R.id.voice_btn_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View key = feed.findViewById(R.id.add_voice_iv);
        TextView hint = (TextView) feed.findViewById(R.id.hint_tv);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 1, -200, 0));
        assertEquals("松开手指，取消发送", hint.getText().toString());
        key.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 1, -200, 0));
        feed.findViewById(R.id.do_comment_ll).performClick();
        feed.findViewById(R.id.voice_btn_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BabyMainActivity main = (BabyMainActivity) feed.getContext();
        holdToTalk(feed.findViewById(R.id.voice_ll), ReflectionHelpers.getField(
                main.getFragmentManager().findFragmentById(R.id.dynamic_fragment), "audioRecorder"));
        // the second press asked again to slide up to cancel
        assertEquals("手指上滑，取消发送", hint.getText().toString());
        waitFor(() -> comments(post).size() == 1);
        assertEquals(1, comments(post).get(0).type);
        waitFor(() -> feed.findViewById(R.id.voice_bar) != null && feed.findViewById(R.id.voice_bar).isShown());
        View bar = feed.findViewById(R.id.voice_bar);
        assertEquals(MyApplication.getScreenWidth() / 4 + 2 * MyApplication.getScreenWidth() / 24, bar.getWidth());
        assertEquals("2\"", ((TextView) bar.findViewById(R.id.voice_duration_tv)).getText().toString());
    }

    /**
     * A relative likes the user's post and comments on it; main's unread poll shows the message
     * notice and its tap opens the message list with them. On the next visit, older messages bring the newest
     * fifteen that the list saved before, in order.
     */
    @Test
    public void relativesLikeShowsAsNewMessage() throws Exception {
        loginUser("13200000102");
        long post = babyWithPost("Duoduo");
        int babyId = MyApplication.getBabyId();
        ArrayList<AddRelItem> rel = new ArrayList<AddRelItem>();
        rel.add(new AddRelItem(2, "13200000103", "Grandma", "86"));
        request.addFullRel(babyId, rel);
        loginUser("13200000103");
        request.setTimelineNice(post);
        comment(babyId, post, 1, 19);
        loginUser("13200000102");

        ListView lv = messagesFromNotice(20);
        waitFor(() -> rowWithText(lv, "喜欢"));
        // older messages: none left
        TextView more = (TextView) lv.findViewById(R.id.more_message_tv);
        tapOnScreen(more);
        assertEquals("没有更多消息了", more.getText().toString());

        loginUser("13200000103");
        comment(babyId, post, 20, 23);
        loginUser("13200000102");
        ListView next = messagesFromNotice(4);
        waitFor(() -> next.getAdapter().getCount() == 4 + 1);
        tapOnScreen(next.findViewById(R.id.more_message_tv));
        assertEquals(4 + 15 + 1, next.getAdapter().getCount());
        for (int i = 0; i < 4 + 15; i++) {
            assertEquals("c" + (23 - i), ((MessageInfo) next.getAdapter().getItem(i)).text);
        }
    }

    /** A relative's comment on a video post shows in the message list with the video mark on its thumbnail. */
    @Test
    public void commentOnVideoPostShowsVideoMark() throws Exception {
        loginUser("13200000115");
        int babyId = currentBaby("Xixi", 90, 0);
        // a video uploaded to the upload host as the app's uploader sends it, then posted
        File clip = new File(MyApplication.getFilePath(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'});
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("x:type", "1");
        params.put("x:babyId", "" + babyId);
        params.put("x:c_ext", ".mp4");
        final long[] video = new long[1];
        new UploadManager().put(clip.getPath(), null, request.getUploadToken().uploadToken,
                (key, info, reply) -> video[0] = reply.optLong("fileId"), new UploadOptions(params, null, false, null, null));
        waitFor(() -> video[0] > 0);
        request.createTimeline(babyId, "", "%7B%22photoIds%22%3A%5B" + video[0] + "%5D%7D");
        long post = request.getNewRecentDynamics(babyId).dynamicList.get(0).id;
        ArrayList<AddRelItem> rel = new ArrayList<AddRelItem>();
        rel.add(new AddRelItem(2, "13200000116", "Grandma", "86"));
        request.addFullRel(babyId, rel);
        loginUser("13200000116");
        comment(babyId, post, 1, 1);
        loginUser("13200000115");

        ListView lv = messagesFromNotice(1);
        waitFor(() -> rowWithText(lv, "c1"));
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.video_iv).getVisibility());
    }

    /** The grandma's comments c{from}..c{to} on the post, one message each for its poster. */
    private void comment(int babyId, long post, int from, int to) {
        for (int i = from; i <= to; i++) {
            request.addComment(babyId, post, null, null, "c" + i, 0, null);
        }
    }

    /** Main's message notice with that many new messages, tapped: the message list once they are read. */
    private ListView messagesFromNotice(int count) throws Exception {
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        final View notice = main.findViewById(R.id.notice_message_ll);
        waitFor(() -> notice.isShown());
        assertEquals(count + "条新消息", ((TextView) main.findViewById(R.id.notice_message_tv)).getText().toString());
        notice.performClick();
        Intent list = nextStarted(main);
        assertEquals(count, list.getIntExtra("msgCount", 0));
        MessageListActivity messages = start(MessageListActivity.class, list);
        waitFor(() -> request.remindGetM(MyApplication.getBabyId(), 0).reminderMList.get(0).mc == 0);
        return (ListView) messages.findViewById(R.id.messages_lv);
    }

    /** The discovery menu from the server opens the miss screen, whose tap tells the family. */
    @Test
    public void discoveryMenuMissesTheBaby() throws Exception {
        loginUser("13200000104");
        babyWithPost("Beibei");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        final View menu = main.findViewById(R.id.discovery_menu);
        waitFor(() -> withText(menu, "活动") != null);
        menu.findViewById(R.id.flex_menu_home).performClick();
        ((View) withText(menu, "想宝宝").getParent().getParent()).performClick();
        Intent miss = nextStarted(main);
        assertEquals(MissBabyActivity.class.getName(), miss.getComponent().getClassName());

        MissBabyActivity missScreen = start(MissBabyActivity.class, miss);
        missScreen.findViewById(R.id.miss_iv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "想念成功") != null);
    }

    /** The server's current activity shows as a banner over the feed, and its 参加 opens its page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the words take their drawn height above 参加
    public void activityBannerOpensItsPage() throws Exception {
        loginUser("13200000109");
        babyWithPost("Tongtong");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        // the feed shows the post (and with it the discovery menu); a tap on the timeline tab
        // refreshes it, and with posts the activities come
        waitFor(() -> main.findViewById(R.id.discovery_menu).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.dynamic_rl).performClick();
        // the activity's page, its poster still on the way, so it shows the words and 参加
        String poster = server.baseUrl() + "/f/act_1_post.jpg";
        HashMap<String, Thread> downloads = ReflectionHelpers.getStaticField(RandomFileDownManager.class, "taskMap");
        downloads.put(poster, new RandomFileDownThread(poster, "", null));
        try {
            waitFor(() -> main.findViewById(R.id.bannerView) != null && ((ViewGroup) main.findViewById(R.id.bannerView)).getChildCount() > 0);
            View page = ((ViewGroup) main.findViewById(R.id.bannerView)).getChildAt(0);
            waitFor(() -> page.findViewById(R.id.join_btn).getWidth() > 0);
            tapOnScreen(page.findViewById(R.id.join_btn));
        } finally {
            downloads.remove(poster);
        }
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActiveActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("url").endsWith("act_1.html"));
    }

    /** Main's config refresh brings the activity page address its album button opens. */
    @Test
    public void configGivesActivityPage() throws Exception {
        loginUser("13200000105");
        babyWithPost("Kaka");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        waitFor(() -> !ServerConfig.getAct_index_url().isEmpty());
        main.findViewById(R.id.active_ll).performClick();
        Intent page = nextStarted(main);
        assertEquals(ActiveActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("?babyId=" + MyApplication.getBabyId()));
    }

    /** A relative invited by phone logs in on the login screen and is greeted by the call the family gave him. */
    @Test
    public void joinedRelativeIsWelcomed() throws Exception {
        loginUser("13200000111");
        int babyId = currentBaby("Lulu", 90, 0);
        ArrayList<AddRelItem> rel = new ArrayList<AddRelItem>();
        rel.add(new AddRelItem(2, "13200000106", "Grandpa", "86"));
        request.addFullRel(babyId, rel);

        NewLoginActivity login = start(NewLoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.tel_num_et)).setText("13200000106");
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
        waitFor(() -> server.lastCode("13200000106") != null);
        ((EditText) login.findViewById(R.id.code_et)).setText(server.lastCode("13200000106"));
        login.findViewById(R.id.login_btn).performClick();
        start(LoginTransitionActivity.class, nextStarted(login));
        start(BabyMainActivity.class, nextStartedOf(BabyMainActivity.class));
        WelcomeJoinedActivity welcome = start(WelcomeJoinedActivity.class, nextStartedOf(WelcomeJoinedActivity.class));
        assertTrue(((TextView) welcome.findViewById(R.id.welcome_tv)).getText().toString().startsWith("LuluGrandpa，你好"));
        welcome.findViewById(R.id.enter_btn).performClick();
        assertTrue(welcome.isFinishing());
        // main has opened the baby: he is now one of the family, no longer invited
        waitFor(() -> request.getBabies().getBabyItem(babyId).userRelation.status == 0);
    }

    /** On a nearly full card main offers clearing the cache. */
    @Test
    public void lowStorageOffersClearCache() throws Exception {
        BabyMainActivity main = mainOnFullCard("13200000107", "Momo");
        ShadowDialog.getLatestDialog().findViewById(R.id.go_tv).performClick();
        assertEquals(ClearCacheActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** The low-storage dialog, which no back key cancels, closes from its close sign and opens nothing. */
    @Test
    public void lowStorageDialogCloses() throws Exception {
        BabyMainActivity main = mainOnFullCard("13200000114", "Mumu");
        tapOnScreen(ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_iv));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** After ten opens over a week main asks for a rating; "去好评" opens the store page. */
    @Test
    public void ratingRequestOpensStore() throws Exception {
        loginUser("13200000108");
        babyWithPost("Qiqi");
        SharedPrefer.setInt("main_open_main_count", 9);
        SharedPrefer.setLong("main_first_open_time", System.currentTimeMillis() - 8 * 86400000L);
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        View rate = ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn);
        assertEquals("去好评", ((TextView) rate).getText().toString());
        rate.performClick();
        Intent market = nextStarted(main);
        assertEquals("market://details?id=com.ralmeza.brirenix", market.getDataString());
    }

    /** On the fourth day of use (the first three days ago), main's timeline asks to recommend the app. */
    @Test
    public void fourthDayAsksToRecommendTheApp() throws Exception {
        loginUser("13200000151");
        babyWithPost("Anan");
        request.getBabyDetail(MyApplication.getBabyId()); // its family loaded, as after login
        SharedPrefer.setLong("com.ralmeza.brirenix.guide.first_use_date", DateUtil.getDateByTime(System.currentTimeMillis()) - 3);
        start(BabyMainActivity.class, new Intent());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> d.isShowing() && withText(d.getWindow().getDecorView(), "好产品推荐给朋友用吧") != null));
    }

    /** Main on a nearly full card, once it shows the low-storage dialog. */
    private BabyMainActivity mainOnFullCard(String mobile, String baby) throws Exception {
        loginUser(mobile);
        babyWithPost(baby);
        ShadowStatFs.registerStats(MyApplication.getFilePath(), 2000000, 1000, 1000);
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.go_tv) != null);
        return main;
    }

    /** Two refreshes asked for at once bring a new post onto the timeline once. */
    @Test
    public void quickSecondRefreshAddsNoPostTwice() throws Exception {
        loginUser("13200000118");
        babyWithPost("Lele");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        DynamicFragment timeline = (DynamicFragment) main.getFragmentManager().findFragmentById(R.id.dynamic_fragment);
        DynamicDataModle data = ReflectionHelpers.getField(timeline, "dynamicData");
        waitFor(() -> !DynamicDataModle.dynamicList.isEmpty() && ReflectionHelpers.getField(data, "topRefreshThread") != null
                && !ReflectionHelpers.<Thread>getField(data, "topRefreshThread").isAlive());
        request.createDiary(MyApplication.getBabyId(), "", "Crawling", System.currentTimeMillis(), "", "", null);
        long post = request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.get(0).id;
        data.topRefresh();
        Thread first = ReflectionHelpers.getField(data, "topRefreshThread");
        data.topRefresh();
        first.join();
        ReflectionHelpers.<Thread>getField(data, "topRefreshThread").join();
        int times = 0;
        for (Dynamic dynamic : DynamicDataModle.dynamicList) {
            times += dynamic.id == post ? 1 : 0;
        }
        assertEquals(1, times);
    }

    /** For the logged-in user: creates the baby, makes it current and posts a text diary; returns the post's timeline id. */
    private long babyWithPost(String name) throws Exception {
        currentBaby(name, 90, 0);
        request.createDiary(MyApplication.getBabyId(), "", "Laughing", System.currentTimeMillis(), "", "", null);
        return request.getNewRecentDynamics(MyApplication.getBabyId()).dynamicList.get(0).id;
    }

    /** Main's timeline (its fragment's view) once its post's row has opened the comment bar. */
    private View commentFromFeedRow() throws Exception {
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        View feed = main.findViewById(R.id.dynamic_fragment);
        waitFor(() -> feed.findViewById(R.id.do_comment_ll) != null);
        feed.findViewById(R.id.do_comment_ll).performClick();
        return feed;
    }

    /** Holds the voice panel's key two seconds while the microphone records, then lets go. */
    private static void holdToTalk(View voicePanel, AudioRecorder recorder) throws Exception {
        View key = voicePanel.findViewById(R.id.add_voice_iv);
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, voicePanel.getRootView().findViewById(R.id.voice_rcd_hint_rcding).getVisibility());
        microphoneRecords(recorder, 2);
        Thread.sleep(2000); // the app times the voice by the clock
        key.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private List<Comment> comments(long post) {
        List<Comment> c = request.getDynamicDetail(MyApplication.getBabyId(), post).dynamic.commentList;
        return c == null ? new ArrayList<Comment>() : c;
    }

    private List<Integer> likes(long post) {
        List<Integer> l = request.getDynamicDetail(MyApplication.getBabyId(), post).dynamic.likeUsers;
        return l == null ? new ArrayList<Integer>() : l;
    }

    private static boolean rowWithText(ListView lv, String text) {
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (withText(lv.getAdapter().getView(i, null, lv), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** The TextView under root with exactly this text, or null. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
