/*
 * Shows a finished music story in a web view, taken either from a "url" extra or from a musical
 * diary's story link with a koudai=1 query parameter appended. onCreate works out the address
 * before getViews and setViews run, because setViews sets up the share button and loads the page
 * from the fields filled here. Callbacks from the web view drive the progress bar and the title,
 * and start the first audio element once loading ends. A completed share reports back to the page
 * through the inherited JavaScript callback.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.active.WebProgressView;
import com.brirenix.activity.DiaryDetailsActivity;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.PageState;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.musicstory.bean.MusicStoryItem;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.webview.RalmezaBrowserActivity;
import com.brirenix.view.webview.RalmezaWebView;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

public class MusicStorySuccessBrowserActivity extends RalmezaBrowserActivity implements RalmezaWebView.OnWebViewLoadCallback {
    private String url;
    /**
     * Only set when there is no "url" extra. With a direct url it stays null, so the share button
     * stays hidden and the diary-list button starts DiaryDetailsActivity without date extras.
     */
    private DiaryInfo diaryInfo;
    private RalmezaWebView mWebView;
    /**
     * The story link without the added parameter; this is the link handed to the share window.
     */
    private String baseUrl;
    private WebProgressView webProgress;
    private TextView mWebTitleTV, shareTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_story_success);

        url = getIntent().getStringExtra("url");
        if (StringUtil.isEmpty(url)) {
            diaryInfo = (DiaryInfo) getIntent().getSerializableExtra("diary");
            if (diaryInfo != null && diaryInfo.type == DiaryInfo.TYPE_MUSICAL && !StringUtil.isEmpty(diaryInfo.storyLink)) {
                baseUrl = diaryInfo.storyLink;
                // Picks the separator so the parameter joins any existing query: "…/s?id=5"
                // becomes "…/s?id=5&koudai=1", while "…/s" becomes "…/s?koudai=1".
                if (diaryInfo.storyLink.contains("?")) {
                    url = diaryInfo.storyLink + "&koudai=1";
                } else {
                    url = diaryInfo.storyLink + "?koudai=1";
                }
            }
        }

        getViews();
        setViews();

        overridePendingTransition(R.anim.anim_in_right_to_left, R.anim.anim_null);
    }

    @Override
    protected void getViews() {
        mWebView = (RalmezaWebView) findViewById(R.id.active_wv);
        webProgress = (WebProgressView) findViewById(R.id.active_wpv);
        mWebTitleTV = (TextView) findViewById(R.id.web_title_tv);
        shareTV = (TextView) findViewById(R.id.share_tv);
    }

    @Override
    protected void setViews() {
        if (diaryInfo != null && diaryInfo.type == DiaryInfo.TYPE_MUSICAL) {
            shareTV.setVisibility(View.VISIBLE);
            shareTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share image is the music data's cover if set, else the first story
                    // item's image, and stays empty when there is no data or no items.
                    String imgUrl = "";
                    MusicData musicData = diaryInfo.getData();
                    if (musicData != null) {
                        if (StringUtil.isEmpty(musicData.cover)) {
                            if (musicData != null && musicData.itemList != null && musicData.itemList.size() > 0) {
                                MusicStoryItem item = musicData.itemList.get(0);
                                imgUrl = item.imageUrl;
                            }
                        } else {
                            imgUrl = musicData.cover;
                        }
                    }
                    // The share title joins the diary title, the baby's name and the author's
                    // relation name. The shared link is baseUrl, not the parameterised url.
                    SocialShareUtil.getInstance().setDiaryInfo(diaryInfo)
                            .popSocialShareWindow(
                                    diaryInfo.title + " by " + MyApplication.getBabyName()
                                            + RelationUtil.getName(MusicStorySuccessBrowserActivity.this,
                                            diaryInfo.author),
                                    "我用口袋宝宝创作了一个宝宝音乐故事，快来看吧", imgUrl, baseUrl, 0,
                                    MusicStorySuccessBrowserActivity.this,
                                    activeShareCb);
                }
            });
        }

        findViewById(R.id.go_diary_list_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the details for this diary's record date and time, then finishes this
                // screen so going back does not return here.
                Intent intent = new Intent(MusicStorySuccessBrowserActivity.this, DiaryDetailsActivity.class);
                if (diaryInfo != null) {
                    intent.putExtra("recordDate", diaryInfo.recordDate);
                    intent.putExtra("recordTime", diaryInfo.recordTime);
                }
                startActivity(intent);
                finish();
            }
        });

        // Hands the diary and web view to the inherited browser setup before the first load. If
        // neither extra yields an address, url stays null and nothing is loaded.
        setDiaryInfo(diaryInfo);
        setWebView(mWebView, MusicStorySuccessBrowserActivity.this);
        if (url != null) {
            mWebView.loadUrl(mWebView, url);
        }
    }

    @Override
    public void onPageFinished() {
        String title = mWebView.getTitle();
        setWebTitle(title);
        webProgress.setProgress(0, 0);
        // Runs script in the page that plays the first audio element, if the page has one, so the
        // story's music starts once loading is done.
        mWebView.loadUrl("javascript:(function() {" +
                "var videos = document.getElementsByTagName('audio'); " +
                "if(videos.length>0){" +
                "videos[0].play();}" +
                "})()");
    }

    @Override
    public void onProgressChanged(int newProgress) {
        // At 100 the bar is reset with zeros, as onPageFinished also does. Below that it gets 100
        // and the current value, for example 100, 40 at 40 percent.
        if (newProgress == 100) {
            webProgress.setProgress(0, 0);
        } else {
            webProgress.setProgress(100, newProgress);
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

    }

    @Override
    public void onReceiveTitle(String title) {
        setWebTitle(title);
    }

    /**
     * Runs after a share finishes. Unless pageState is onMiss, it answers the page's pending
     * lastCallback with "1" through the inherited loadJavaScriptCb.
     */
    private SocialShareUtil.PostListenerCallback activeShareCb = new SocialShareUtil.PostListenerCallback() {

        @Override
        public void onComplete() {
            if (pageState != PageState.onMiss) {
                loadJavaScriptCb(lastCallback, "1", false);
            }
        }

    };

    private void setWebTitle(String title) {
        String currentTitle = mWebTitleTV.getText().toString();
        // A page title is used unless it is empty or contains ".com", so titles that look like
        // addresses are rejected. Otherwise the fallback "音乐故事" is set only while the current text
        // is still a default title, so a real earlier title is kept.
        if (!StringUtil.isEmpty(title) && !title.contains(".com")) {
            mWebTitleTV.setText(title);
        } else if (isDefaultTitle(currentTitle)) {
            mWebTitleTV.setText("音乐故事");
        }

    }
}
