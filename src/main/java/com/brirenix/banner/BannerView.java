/*
 * An auto-flipping banner pager that owns its adapter and an ActiveBannerDataModle. The adapter's
 * hasData callback shows or hides the view and starts or stops flipping. refreshActive and
 * refreshNewMedia are gated by hourly rules. A repeating runnable advances one page every
 * flipTimeInterVal and, once the banner has been on screen longer than the configured spans, hides
 * the photo page and the actives.
 */
package com.brirenix.banner;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.brirenix.bean.Active;
import com.brirenix.bean.ServerConfig;
import com.brirenix.view.HackyViewPager;

import java.util.ArrayList;

/**
 * 自动轮转显示的banner
 */
public class BannerView extends HackyViewPager{

	public interface DataCallback
	{
		public void hasData(boolean hasData);
		
		public void onHideNewPhoto();
	}
	
	/**
	 * The new interval takes effect at the next scheduled post.
	 */
	public void setFlipTimeInterVal(long flipTimeInterVal) {
		this.flipTimeInterVal = flipTimeInterVal;
	}
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Millisecond limits measured from beginOnScreenTime. They are loaded from ServerConfig in
	 * reset and stay 0 until then, so a tick before reset hides both kinds of page.
	 */
	private long newMediaTotalShowTime;
	private long activeTotalShowTime;
	
	public BannerView(Context context) {
		super(context);
		init();
	}
	private long beginOnScreenTime;
	private Handler handler;
	private ActiveBannerDataModle dataModle;
	private void init()
	{
		handler = new Handler();
		dataModle = new ActiveBannerDataModle();
		adapter = new BannerPagerAdapter(getContext(), null,new DataCallback() {
			
			@Override
			public void hasData(boolean hasData) {
				if(hasData)
				{
					// The start time is recorded only when the view turns visible, so repeated
					// hasData(true) calls do not restart the on-screen clock.
					if(getVisibility() != View.VISIBLE)
					{
						beginOnScreenTime = System.currentTimeMillis();
					}
					setVisibility(View.VISIBLE);
					startFlipping();
				}
				else
				{
					setVisibility(View.GONE);
					stopFlipping();
				}
			}

			@Override
			public void onHideNewPhoto() {
				defaultShowNewPhoto = false;
				lastHideNewPhotoTime = System.currentTimeMillis();
			}
		});
		setAdapter(adapter);
	}
	
	/**
	 * clearData makes the adapter report hasData(false), which hides the view and stops flipping
	 * before the spans are reloaded.
	 */
	public void reset()
	{
		defaultShowNewPhoto = true;
		lastHideNewPhotoTime = 0;
		lastRefreshActiveTime = 0;
		beginOnScreenTime = 0;
		adapter.clearData();
		newMediaTotalShowTime = ServerConfig.getPhoto_banner_span_sec() * 1000;
		activeTotalShowTime = ServerConfig.getAct_banner_span_sec() * 1000;
		flipTimeInterVal = ServerConfig.getAct_scroll_interval() * 1000;
	}
	
	private BannerPagerAdapter adapter;
	public void refreshActive()
	{
		if(isDefaultShowActive())
		{
			dataModle.refreshData(new ActiveBannerDataModle.OnDataCallback() {
				@Override
				public void callback(final ArrayList<Active> activeList) {
					// The data model calls back on its worker thread, so the adapter update is
					// posted to this view's handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							lastRefreshActiveTime = System.currentTimeMillis();
							adapter.refreshActive(activeList);
						}
					});
				}
			});
		}
	}
 
	public void refreshNewMedia()
	{
		if(isDefaultShowNewPhoto()) //需要自动隐藏
		{
			adapter.refreshNewMedia();
		}
		
	}
	
	public boolean isDefaultShowNewPhoto()
	{
		// The photo page is allowed if it was never hidden, or if more than an hour has passed
		// since it was hidden.
		return defaultShowNewPhoto || System.currentTimeMillis() - lastHideNewPhotoTime > 1000*3600;
	}
	
	public boolean isDefaultShowActive()
	{
		// A fetch is attempted when more than an hour has passed since the last delivered list, or
		// while actives are still showing; the data model then applies its own baby and ten-hour
		// check.
		return System.currentTimeMillis() - lastRefreshActiveTime > 1000*3600 || (adapter != null && adapter.hasActive());
	}
	
	private long lastHideNewPhotoTime;
	private boolean defaultShowNewPhoto = true;
	private long lastRefreshActiveTime;
	
	public void forceRefreshNewMedia()
	{
		lastHideNewPhotoTime = 0;
		defaultShowNewPhoto = true;
		adapter.refreshNewMedia();
	}
	private boolean flip = false;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// stopFlipping only clears the flag, so an already-pending run arrives here and ends
			// without reposting.
			if(!flip)
			{
				return;
			}
			int count = adapter.getCount();
			if(count < 2)
			{
				return;
			}
			int index  = getCurrentItem();
			if(index < count-1)
			{
				setCurrentItem(index + 1,true);
			}
			else
			{
				setCurrentItem(0,true);
			}
			
			long now = System.currentTimeMillis();
			// The expiry checks run after each page advance, so pages are hidden at tick
			// granularity.
			if(now - beginOnScreenTime > newMediaTotalShowTime)
			{
				adapter.hideNewPhoto();
			}
			if(now - beginOnScreenTime > activeTotalShowTime)
			{
				adapter.hideActive();
			}
			// Removing pending copies before reposting keeps this loop to a single scheduled run.
			handler.removeCallbacks(runnable);
			
			handler.postDelayed(runnable, flipTimeInterVal);
		}
	};

	private long flipTimeInterVal = 15 * 1000;
	
	public void startFlipping()
	{
		flip = true;
		handler.postDelayed(runnable, flipTimeInterVal);
	}
	public void stopFlipping()
	{
		flip = false;
	}
	
	public boolean isNewPhotoShow()
	{
		return adapter.isNewPhotoShow();
	}
}
