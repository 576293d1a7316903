/*
 * Supplies ViewPager pages for the banner: an optional new-photo page at position 0, then one page
 * per Active. The page count is recomputed inside notifyDataSetChanged and reported through
 * DataCallback.hasData, which the owning BannerView uses to show or hide itself and to start or
 * stop flipping. Because getItemPosition returns POSITION_NONE, every notify rebuilds all pages
 * through getView. A finished background image download posts another notify, so the page is
 * re-rendered with the new file.
 */
package com.brirenix.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.Active;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.log.HeHeDebug;
import com.brirenix.mess.DetectData;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter{

	/**
	 * A private copy of the caller's list. ArrayList.clone is shallow, so the Active objects
	 * themselves are shared with the caller.
	 */
	private ArrayList<Active> activeList;
	private BannerView.DataCallback dataCallback;
	/**
	 * True while position 0 is the new-photo page. computeCount forces it to false whenever the
	 * photo list is empty, and only refreshNewMedia sets it back to true.
	 */
	private boolean showNewMedia = true;
	private int count = 0;
	private Context context;
	public BannerPagerAdapter(Context context, ArrayList<Active> activeList,BannerView.DataCallback dataCallback)
	{
		this.context = context;
		this.activeList = activeList == null ? null : (ArrayList<Active>) activeList.clone();
		this.dataCallback = dataCallback;
		handler = new Handler();
		computeCount();
	}
	
	private void computeCount()
	{
		showNewMedia = showNewMedia && DetectData.babyPhotoList.size() > 0;
		// Example: three pending photos and two actives give a count of 3, with the photo page at
		// 0 and the actives at 1 and 2.
		count = (showNewMedia ? 1 : 0) + (activeList == null ? 0 : activeList.size());
		if(dataCallback != null)
		{
			// Reported on every recompute, even when the value did not change, so the receiver
			// must tolerate repeated calls with the same value.
			dataCallback.hasData(count > 0);
		}
	}
	
	public boolean hasActive()
	{
		return activeList != null && activeList.size() > 0;
	}
	
	@Override
	public int getCount() {
		return count;
	}
	public void refreshActive(ArrayList<Active> activeList)
	{
		// A null argument becomes an empty list, so activeList is never null after the first
		// refresh.
		if(activeList != null)
		{
			this.activeList =  (ArrayList<Active>) activeList.clone();
		}
		else
		{
			this.activeList = new ArrayList<>();
		}
		notifyDataSetChanged();
	}
	public void clearData()
	{
		showNewMedia = false;
		if(activeList != null)
		{
			activeList.clear();
		}
		notifyDataSetChanged();
	}
	/**
	 * If the photo page is showing, photos exist and its view is built, the view is updated in
	 * place without rebuilding pages. If it is showing but has no photos, the notify lets
	 * computeCount drop the page. If it is hidden and photos exist, the page is turned back on.
	 */
	public void refreshNewMedia()
	{
		boolean hasNewMedia = DetectData.babyPhotoList.size() > 0;
		if(showNewMedia)
		{
			if(hasNewMedia && newPhotoView != null)
			{
				newPhotoView.notifyData();
			}
			else
			{
				notifyDataSetChanged();	
			}
		}
		else
		{
			if(hasNewMedia )
			{
				showNewMedia = true;
				notifyDataSetChanged();	
			}
		}
	}
	
	public boolean isNewPhotoShow()
	{
		return showNewMedia;
	}
	private NewPhotoBannerView newPhotoView;
	/**
	 * 隐藏新的照片
	 */
	public void hideNewPhoto() {
		// Returning early avoids a needless rebuild of every page when the page is already hidden.
		if(!showNewMedia)
		{
			return;
		}
		showNewMedia = false;
		notifyDataSetChanged();
	}
	
	public void hideActive() {
		// With a null list there is nothing to clear, and no notify is sent.
		if(activeList != null)
		{
			activeList.clear();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		// instantiateItem returns the page view itself as the key, so removal uses that view and
		// isViewFromObject compares by identity.
		View v = (View) object;
		((ViewPager) container).removeView(v);
	}
	@Override
	public Object instantiateItem(View container, int position) {
		View v = getView(position);
		((ViewPager) container).addView(v);
		return v;
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	
	/**
	 * ViewPager therefore destroys and re-instantiates every page after each notify, which is what
	 * lets changed bitmaps and list contents show up.
	 */
	@Override
	public int getItemPosition(Object object) {
		//始终返回POSITION_NONE，确保刷新
		return POSITION_NONE;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The base class and ViewPager read getCount during the notify, so count must be refreshed
		// first.
		computeCount();
		super.notifyDataSetChanged();
	}
	private ArrayList<View> viewDefaultArray = new ArrayList<View>();
	private ArrayList<View> viewSpringArray = new ArrayList<View>();
	private Handler handler;
	
	/**
	 * Caches the child views of one inflated active page. The holder is stored as the view's tag,
	 * and type records which layout the view was inflated from.
	 */
	class ViewHolder
	{
		final static int TYPE_DEFAULT = 1;
		final static int TYPE_SPRING = 2;
		int type;
		RelativeLayout contentRL;
		ImageView backV;
		View deleteV;
		Button joinBtn;
		TextView titleTV;
		TextView subTitleTV;
		TextView awardTV;
		TextView peopleTV;
		TextView joinTV;
		ImageView totalV;
		Active active;
	}
	
	/**
	 * Position 0 maps to the single new-photo view when it is shown; every other position maps to
	 * an Active, offset by the photo page.
	 */
	private View getView(int position)
	{
		if(showNewMedia && position == 0)
		{
			// The photo view is created once and kept. Its onHide turns the page off, rebuilds
			// pages and tells BannerView, and its refresh reruns refreshNewMedia.
			if(newPhotoView == null)
			{
				newPhotoView = new NewPhotoBannerView(context);
				newPhotoView.setCallback(new NewPhotoBannerView.Callback() {
					@Override
					public void onHide() {
						showNewMedia = false;
						notifyDataSetChanged();	
						if(dataCallback != null)
						{
							dataCallback.onHideNewPhoto();
						}
					}
					
					@Override
					public void refresh() {
						refreshNewMedia();
						
						
					}
				});
			}
			else
			{
				newPhotoView.notifyData();
			}
			return newPhotoView;
		}
		else
		{
			// Example: with the photo page shown, pager position 2 reads activeList index 1.
			final int pos = position - (showNewMedia ? 1 : 0);
			final Active active = activeList.get(pos);
			boolean useSpring = StringUtil.equal(active.bgtpl, "spring");
			View v = null;
			// A view is reused only from the list matching the template, because the spring and
			// default layouts differ.
			if(useSpring)
			{
				if(viewSpringArray.size() > 0)
				{
					v = viewSpringArray.remove(viewSpringArray.size()-1);
				}
			}
			else
			{
				if(viewDefaultArray.size() > 0)
				{
					v = viewDefaultArray.remove(viewDefaultArray.size()-1);
				}
			}
			
			ViewHolder holder = null;
			if(v == null)
			{
				holder = new ViewHolder();
				v = View.inflate(context, useSpring ? R.layout.baby_active_vp_item_spring : R.layout.baby_active_vp_item_default,null); 
				holder.titleTV = (TextView) v.findViewById(R.id.active_title_tv);
				holder.subTitleTV = (TextView) v.findViewById(R.id.active_sub_title_tv);
				holder.awardTV = (TextView) v.findViewById(R.id.award_tv);
				holder.peopleTV = (TextView) v.findViewById(R.id.people_tv);
				holder.joinTV = (TextView) v.findViewById(R.id.join_tv);
				holder.joinBtn = (Button) v.findViewById(R.id.join_btn);
				holder.deleteV = v.findViewById(R.id.delete_rl);
				holder.backV = (ImageView) v.findViewById(R.id.back_v);
				holder.contentRL = (RelativeLayout) v.findViewById(R.id.active_content_rl);
				holder.totalV = (ImageView) v.findViewById(R.id.total_v);
				holder.type = useSpring ? ViewHolder.TYPE_SPRING: ViewHolder.TYPE_DEFAULT;
				
				if(holder.contentRL != null)
				{
					DisplayMetrics dm = new DisplayMetrics(); 
					WindowManager windowManager = (WindowManager)MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE); 
					windowManager.getDefaultDisplay().getMetrics(dm);
					
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentRL.getLayoutParams();
					// The margin scales a 360-unit reference width to the screen. For a
					// 1080-pixel-wide default page, 136 * 1080 / 360 = 408 pixels. The
					// multiplication comes before the integer division to keep precision.
					lp.leftMargin = (useSpring ? 117 : 136) * dm.widthPixels/360;
					
					holder.contentRL.setLayoutParams(lp);
				}
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}
			holder.active = active;
			
			//显示封面
			boolean showCover = !active.joined && !StringUtil.isEmpty(active.postUrl);
			
			holder.totalV.setTag("");
			// The listener is set on every bind so that it captures this page's current Active.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(T0Event.isT0())
					{
						UmengEvent.sendCountData("t0_clickActivityBanner");
					}
					// The {babyId} placeholder is filled with the baby that is current at click
					// time, not at bind time.
					String url = active.url.replace("{babyId}", MyApplication.getBabyId()+"");
					// Action 2 hands the URL to any app that can view it; every other action loads
					// it in ActiveActivity. FLAG_ACTIVITY_NEW_TASK lets startActivity work when
					// the context is not an Activity.
					if(active.action == 2)
					{
						Uri uri = Uri.parse(url);
						Intent intent= new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);	
					}else{
						Intent intent= new Intent(context, ActiveActivity.class);
						intent.putExtra("url", url);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);	
					}
					
				}
			});
			
			Bitmap coverBitmap = null;
			// A cover is only used for an active the user has not joined and that has a poster
			// URL.
			if(showCover)
			{
				coverBitmap = BitmapGetter.getLocalBitmap(active.getLocalCoverPath());
				// When no usable local cover exists yet, the download starts and this bind falls
				// back to the background layout; a later rebuild picks up the file.
				if(!CommonBitmapUtil.isUsable(coverBitmap))
				{
					RandomFileDownManager.downFile(active.postUrl,active.getLocalCoverPath(),new OnDownloadStausListener() {
						// Download callbacks may arrive off the main thread. The handler was
						// created in the constructor, so the notify is posted to the looper of the
						// thread that built the adapter.
						@Override
						public void onSuccess() {
							//保持刷新图片
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
						
						@Override
						public void onProgress(long progress, long max) {
						}
						
						@Override
						public void onError(String message) {
						}
					});
				}
			}
			// A usable cover replaces the whole page. Otherwise the background image and the text
			// content are shown.
			if(showCover && CommonBitmapUtil.isUsable(coverBitmap))
			{
				setVisibility(holder.backV,View.GONE);
				setVisibility(holder.contentRL,View.GONE);
				setVisibility(holder.totalV,View.VISIBLE);
				holder.totalV.setImageBitmap(coverBitmap);
			}
			else
			{
				setVisibility(holder.backV,View.VISIBLE);
				setVisibility(holder.contentRL,View.VISIBLE);
				setVisibility(holder.totalV,View.GONE);
				Bitmap localBitmap = null;
				String localPath = active.getLocalBackPath();
				// An empty local path skips loading and downloading, and the template background
				// is used instead.
				if(!StringUtil.isEmpty(localPath))
				{
					localBitmap = BitmapGetter.getLocalBitmap(localPath);
					if(!CommonBitmapUtil.isUsable(localBitmap))
					{
						RandomFileDownManager.downFile(active.bgUrl,localPath,new OnDownloadStausListener() {
							@Override
							public void onSuccess() {
								//保持刷新图片
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										notifyDataSetChanged();
									}
								});
							}
							
							@Override
							public void onProgress(long progress, long max) {
							}
							
							@Override
							public void onError(String message) {
							}
						});
					}
				}
				HeHeDebug.e("active.bgUrl  :  " + active.bgUrl);
				// Until the downloaded background is usable, the colour chosen by the bgtpl
				// template is shown.
				holder.backV.setImageBitmap(CommonBitmapUtil.isUsable(localBitmap) ? localBitmap :  getBgtplBitmap(active.bgtpl));
				holder.titleTV.setText("" + active.name);
				holder.subTitleTV.setText("" + active.TimeText);
				holder.awardTV.setText("" + active.prizeText);
				holder.peopleTV.setText(active.joinedCount + "人参加");
				
				// A joined active shows its progress text underlined in place of the join button.
				if(active.joined)
				{
					setVisibility(holder.joinTV, View.VISIBLE);
					holder.joinTV.setText(Html.fromHtml("<u>" + active.processText + "</u>"));
					setVisibility(holder.joinBtn, View.GONE);
				}
				else
				{
					setVisibility(holder.joinBtn, View.VISIBLE);
					setVisibility(holder.joinTV, View.GONE);
				}
			}
			
			// The delete action removes this Active from the adapter's own copy and rebuilds; the
			// caller's list is not changed.
			holder.deleteV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activeList.remove(active);
					notifyDataSetChanged();
				}
			});
			return v;
		}
	}
	
	/**
	 * Only calls setVisibility when the value actually differs.
	 */
	private void setVisibility(View v,int visibility)
	{
		if(v.getVisibility() != visibility)
		{
			v.setVisibility(visibility);
		}
	}
	
	/**
	 * Maps a template name to its bundled background drawable; any other value gets the default
	 * drawable.
	 */
	private Bitmap getBgtplBitmap(String bgtpl)
	{
			if(StringUtil.equal(bgtpl, "spring"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_spring);
			}
			else
			if(StringUtil.equal(bgtpl, "orange"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_orange);
			}
			else
			if(StringUtil.equal(bgtpl, "indigo"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_indigo);
			}
			else
			if(StringUtil.equal(bgtpl, "red"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_red);
			}
			else
			if(StringUtil.equal(bgtpl, "orange"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_orange);
			}
			else
			if(StringUtil.equal(bgtpl, "yellow"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_yellow);
			}
			else
			if(StringUtil.equal(bgtpl, "olivine"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_olivine);
			}
			else
			if(StringUtil.equal(bgtpl, "blue"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_blue);
			}
			else
			if(StringUtil.equal(bgtpl, "green"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_green);
			}
			else
			if(StringUtil.equal(bgtpl, "purple"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_purple);
			}
			else
			if(StringUtil.equal(bgtpl, "applered"))
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_applered);
			}
			else
			{
				return BitmapGetter.getResourceBitmap(context, R.drawable.baby_active_banner_back_default);
			}
	}
	
}
