/*
 * Shows a web page in a browser activity, loaded from a "url" extra or, when that is empty, from
 * the story link of a serialized diary entry of the musical type. onCreate works out the address
 * before setViews, which wires the back button, the share button (musical entries only), the page
 * load and pull-to-refresh (only without an entry). Web view callbacks then drive the title bar
 * and the WebProgressView. A finished load clears the bar, stops the refresh spinner and plays the
 * page's first audio element.
 */
package com.brirenix.active;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.musicstory.bean.MusicStoryItem;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.webview.RalmezaBrowserActivity;
import com.brirenix.view.webview.RalmezaWebView;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

public class ActiveActivity extends RalmezaBrowserActivity implements
        RalmezaWebView.OnWebViewLoadCallback {

    private SwipeRefreshLayout refreshLayout;
    private RalmezaWebView mWebView;
    private WebProgressView webProgress;
    private TextView mWebTitleTV;
    private TextView shareTV;
    /**
     * Set only when the url extra is empty and a diary extra is present; it enables sharing,
     * disables pull-to-refresh and picks the fallback title.
     */
    private DiaryInfo diaryInfo;
    /**
     * The address actually loaded; if neither extra yields one it stays empty and no page is
     * loaded.
     */
    private String url;
    private String baseUrl;//链接地址，不含koudai参数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_new);
        // getViews must run first so mWebView is already found when it is handed to setWebView.
        getViews();
        setWebView(mWebView, this);
        url = getIntent().getStringExtra("url");
        if(StringUtil.isEmpty(url)) {
            diaryInfo = (DiaryInfo) getIntent().getSerializableExtra("diary");
            if(diaryInfo != null) {
                // 3 为音乐故事
                if(diaryInfo.type == DiaryInfo.TYPE_MUSICAL) {
                    // Keeps the link without the added flag; this is the link the share window
                    // receives.
                    baseUrl = diaryInfo.storyLink;
                    // A link that already has a query gets the flag after '&', otherwise after
                    // '?': page?id=5 becomes page?id=5&koudai=1, and page becomes page?koudai=1.
                    if(diaryInfo.storyLink.contains("?")) {
                        url = diaryInfo.storyLink + "&koudai=1";
                    } else {
                        url = diaryInfo.storyLink + "?koudai=1";
                    }
                }
            }
        }
        // setViews reads url and diaryInfo, so it has to follow the block above.
        setViews();
        overridePendingTransition(R.anim.anim_in_right_to_left, R.anim.anim_null);
    }

    @Override
    protected void getViews() {
        mWebView = (RalmezaWebView) findViewById(R.id.active_wv);
        webProgress = (WebProgressView) findViewById(R.id.active_wpv);
        mWebTitleTV = (TextView) findViewById(R.id.web_title_tv);
        shareTV = (TextView) findViewById(R.id.share_tv);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
    }

    @Override
    protected void setViews() {
        findViewById(R.id.back_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(diaryInfo != null) {
            if(diaryInfo.type == DiaryInfo.TYPE_MUSICAL) {
                shareTV.setVisibility(View.VISIBLE);
                shareTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MusicData data = diaryInfo.getData();
                        MusicStoryItem item = null;
                        if (data != null && data.itemList != null && data.itemList.size()>0) {
                            item = data.itemList.get(0);
                        }
                        // The title joins the entry title, the baby name and the author's relation
                        // name; the image is the first item's imageUrl, or null when the data or
                        // its list is missing or empty.
                        SocialShareUtil.getInstance().setDiaryInfo(diaryInfo).popSocialShareWindow(diaryInfo.title + " by " + MyApplication.getBabyName() + RelationUtil.getName(ActiveActivity.this, diaryInfo.author), 
                                "我用口袋宝宝创作了一个宝宝音乐故事，快来看吧", item == null ? null : item.imageUrl, baseUrl, 0, ActiveActivity.this, activeShareCb);
                    }
                });
            }
        }
        setDiaryInfo(diaryInfo);
        if(!StringUtil.isEmpty(url)) {
            mWebView.loadUrl(mWebView, url);
        }
        // Pull-to-refresh is offered only for plain URL pages; diary pages get it disabled.
        if(diaryInfo == null) {
            refreshLayout.setColorSchemeColors(Color.argb(0xFF, 0xFF, 0x00, 0x00),  
                    Color.argb(0xFF, 0x88, 0x88, 0x00),  
                    Color.argb(0xFF, 0x00, 0xFF, 0x00),  
                    Color.argb(0xFF, 0x00, 0x88, 0x88),  
                    Color.argb(0xFF, 0x00, 0x00, 0xFF),  
                    Color.argb(0xFF, 0x88, 0x00, 0x88)); 
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                
                @Override
                public void onRefresh() {
                    mWebView.reload();
                    
                }
            });
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onPageFinished() {
        String title = mWebView.getTitle();
        setWebTitle(title);
        // A total of zero makes WebProgressView draw nothing, which hides the bar.
        webProgress.setProgress(0, 0);
        // Runs a script in the page that plays the first audio element, if there is one.
        mWebView.loadUrl("javascript:(function() {"
                + "var videos = document.getElementsByTagName('audio'); "
                + "if(videos.length>0){" + "videos[0].play();" + "}"
                + "})()");
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onProgressChanged(int newProgress) {
        // At 100 the bar is cleared; any other value, e.g. 40, is drawn as 40 of 100, a bar 40% of
        // the view width.
        if (newProgress == 100) {
            webProgress.setProgress(0, 0);
        } else {
            webProgress.setProgress(100, newProgress);
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg,
            String acceptType) {

    }

    @Override
    public void onReceiveTitle(String title) {
        setWebTitle(title);
    }
    
    /**
     * A non-empty title without ".com" is shown as it is, so address-like titles are skipped;
     * otherwise, only while the current text still counts as default under isDefaultTitle, a fixed
     * label is set according to whether an entry is present.
     */
    private void setWebTitle(String title) {
        String t = mWebTitleTV.getText().toString();

        if(!StringUtil.isEmpty(title) && !title.contains(".com")) {
            mWebTitleTV.setText(title);
        }
        else if(isDefaultTitle(t)) {
            mWebTitleTV.setText(diaryInfo == null ? "活动" : "音乐故事");
        }
    }

}
