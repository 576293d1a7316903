/*
 * Sticker picker screen. It takes a DiaryParserResult from the "data" extra, puts a built-in
 * text-label entry first and lists all stickers in a vertical RecyclerView. Choosing the text
 * label returns it at once, while a network sticker returns only after TietuImgLoadManager has
 * downloaded its image. The chosen item goes back under the "tietu" extra with RESULT_OK. Only one
 * download is tracked, through currentLoadingUrl, and it is cancelled when the screen is
 * destroyed.
 */
package com.brirenix.diary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.brirenix.BaseActivity;
import com.brirenix.diary.adapter.TietuAdapter;
import com.brirenix.photoscan.TietuImgLoadManager;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class SelectTietuActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout backLL;
	private RecyclerView recyclerView;
	private DiaryParserResult data;
	private TietuAdapter adapter;
	private ArrayList<TietuItem> itemList;
	
	/**
	 * URL of the download in progress; it is null when nothing is loading and after a failure.
	 */
	private String currentLoadingUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_tietu);
		// Views must be found before setViews attaches the listener and layout manager, and
		// initData attaches the adapter last.
		getViews();
		setViews();
		initData();
		overridePendingTransition(R.anim.anim_in_bottom_to_top, R.anim.anim_null);
	}
	
	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		recyclerView = (RecyclerView) findViewById(R.id.recycleView);
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(this);
		LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layout);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	private void initData() {
		data = (DiaryParserResult) getIntent().getSerializableExtra("data");
		if(data == null) {
			data = new DiaryParserResult();
		}
		if(data.pasterList == null) {
			data.pasterList = new ArrayList<TietuItem>();
		}
		
		TietuItem item = new TietuItem();
		item.isLocal = true;
		item.resId = R.drawable.tietu_0;
		item.type = TietuItem.TYPE_LABEL;
		// The built-in text entry always comes first, with a local drawable and type "default", so
		// it needs no download.
		data.pasterList.add(0, item);
		
		adapter = new TietuAdapter(this, data);
		adapter.setOnItemClickListener(new TietuAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(TietuItem item) {
				// Label-type items return right away; other types need their image first.
				if(StringUtil.equal(item.type, TietuItem.TYPE_LABEL)) {
					Intent intent = new Intent();
					intent.putExtra("tietu", item);
					setResult(Activity.RESULT_OK, intent);
					SelectTietuActivity.this.finish();
				} else {
					showProgressDial("加载中");
					// bgurl resolves through the result's imageMap unless it is already an http
					// URL.
					String netUrl = data.getNetUrl(item.bgurl);
					if(StringUtil.isEmpty(netUrl)) {
						dismissProgressDial();
						toastString("网络图片不存在");
					} else {
						// Tapping the sticker that is already loading starts no second request;
						// tapping a different one cancels the previous download.
						if(!StringUtil.equal(netUrl, currentLoadingUrl)) {
							TietuImgLoadManager.cancel(currentLoadingUrl);
							currentLoadingUrl = netUrl;
							TietuImgLoadManager.loadImage(netUrl, new TietuImgLoadManager.Callback() {
								
								@Override
								public void onSuccess(final Bitmap bitmap) {
									// The callback's thread is not assumed, so dismissing the
									// dialog and finishing are posted to the UI thread.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dismissProgressDial();
											Intent intent = new Intent();
											intent.putExtra("tietu", item);
											setResult(Activity.RESULT_OK, intent);
											SelectTietuActivity.this.finish();
										}
									});
								}
								
								@Override
								public void onStartNet() {
									
								}
								
								@Override
								public void onFail() {
									// Clearing the URL lets another tap on the same sticker start
									// a fresh download.
									currentLoadingUrl = null;
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dismissProgressDial();
											toastString("贴图图片下载失败");
										}
									});
								}
							});
						}
					}
				}
			}
		});
		recyclerView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the pending download so its callback does not act on a finished screen.
		TietuImgLoadManager.cancel(currentLoadingUrl);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_ll:
			finish();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		// Sets the closing slide-down animation as the screen pauses.
		overridePendingTransition(R.anim.anim_null, R.anim.anim_out_top_to_bottom);
		super.onPause();
	}
}
