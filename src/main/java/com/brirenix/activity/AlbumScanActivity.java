/*
 * Shows photos and videos full-screen in a swipeable pager and fills the list from one of three
 * sources chosen by intent extras: one day of a collection, one day of the album with in-progress
 * uploads placed first, or an Album object passed in. In album-by-day mode the adapter adds a
 * prompt page before the day's items when a later day exists and after them when an earlier day
 * exists. Landing on a prompt page starts ResetAlbumThread, which finds the adjacent date and
 * rebuilds the list off the UI thread, then swaps it in on the UI thread and repositions the
 * pager. Each page view is tagged with its record time so that page changes and event-bus handlers
 * can find it, and deletes reported by page views either shrink the list or move to another day.
 */
package com.brirenix.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.service.DownloadService;
import com.solderio.upload.UploadingDynamic;
import com.solderio.upload.UploadingPhoto;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T1Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.Album;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.cache.memorycache.VideoViewCountCache;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.eventbus.events.DynamicVideoViewCountEvent;
import com.brirenix.eventbus.events.PhotoLikeScanEvent;
import com.brirenix.fragment.DynamicDataModle;
import com.brirenix.interfaces.IOnCloseActivity;
import com.brirenix.interfaces.IPhotoScanCallback;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.VideoViewCountEvent;
import com.brirenix.util.StringUtil;
import com.brirenix.view.BabyPhotoScanView;
import com.brirenix.view.BabyVideoScanView;
import com.brirenix.view.HackyViewPager;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.umeng.socialize.UMShareAPI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AlbumScanActivity extends BaseActivity implements IPhotoScanCallback{
	
	/**
	 * The activity's working list; the adapter keeps its own shallow copy, so changes here only
	 * reach the pager through ScanPagerAdapter.notifyData.
	 */
	private ArrayList<Photo> photoList=new ArrayList<Photo>();
	private HackyViewPager viewPager;
	private ScanPagerAdapter pagerAdapter;
	private TextView indexTV;
	private Album album;
	private int startIndex;
	private Handler handler=new Handler();
	/**
	 * When true, the first-use guide is skipped; it is set when the screen opens on an item that
	 * is still uploading.
	 */
	private boolean isUploading=false;
	/**
	 * Created lazily by getFinish and shared by every page view, so any page can close the
	 * activity.
	 */
	private IOnCloseActivity finish;
	private RelativeLayout containerRL;
	
	private boolean isFromAlbum=false;
	private boolean isVideoAlbum=false;
	private boolean isCollectionAlbum=false;
	private int collectionType=0;			//只在isCollectionAlbum=true时起作用
	private long firstDate=0;				//只在isFromAlbum=true时起作用
	private long latestDate=0;				//只在isFromAlbum=true时起作用
	private long currentDate=0;				//只在isFromAlbum=true时起作用
	private RequestUtil requestUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_photo_video);
		EventBus.getDefault().register(this);
		
		getViews();
		setViews();
		initData();
		DownloadService.setIdle(false);
		UmengEvent.sendCountData("open_show_big_photo");
		T1Event.sendT1_appFirstOpenBehavior("browse_photos_videos");
	}
	
	@Override
	protected void getViews(){
		viewPager=(HackyViewPager)findViewById(R.id.splash_vp);
		indexTV=(TextView)findViewById(R.id.index_tv);
		containerRL=(RelativeLayout)findViewById(R.id.container_rl);
	}
	@Override
	protected void setViews(){
		
	}
	
	/**
	 * The collection branch is checked first, so is_collection wins over from_album. Prompt pages
	 * and day switching, however, depend only on isFromAlbum, which is read from its own extra.
	 */
	private void initData(){
		requestUtil=new RequestUtil();
		Intent intent=getIntent();
		isFromAlbum=intent.getBooleanExtra("from_album", false);
		isVideoAlbum=intent.getBooleanExtra("is_video", false);
		isCollectionAlbum=intent.getBooleanExtra("is_collection", false);
		
		if(isCollectionAlbum){
			currentDate=intent.getLongExtra("recordDate", 0);
			long currentPhotoId=intent.getLongExtra("photoId", 0);
			collectionType=intent.getIntExtra("collection_type", 0);
			
			// The collection date range comes from the database alone; uploads are merged in only
			// for the album modes.
			initPhotoDateRange();
			
			ArrayList<Photo> _photoList=PhotoTable.getCurrentDateCollectionPhotoList(MyApplication.getBabyId(), currentDate, collectionType);
			
			photoList.clear();
			if(_photoList!=null){
				photoList.addAll(_photoList);
			}
			// A photoId of 0 means no target, and startIndex then stays 0; entries still uploading
			// are skipped because they have no stored id.
			if(currentPhotoId>0){
				for(int i=0;i<photoList.size();i++){
					Photo photo=photoList.get(i);
					if(!photo.isUploading && photo.id==currentPhotoId){
						startIndex=i;
						break;
					}
				}
			}
		}else if(isFromAlbum){
			// The range is read before currentDate here, but it does not depend on currentDate, so
			// the order doesn't matter.
			initPhotoDateRange();

			currentDate=intent.getLongExtra("recordDate", 0);
			long uploading_recordTime=intent.getLongExtra("uploading_recordTime", 0);
			long currentPhotoId=intent.getLongExtra("photoId", 0);
			
			ArrayList<Photo> _photoList=null;
			if(isVideoAlbum){
				_photoList=PhotoTable.getCurrentDateVideoList(MyApplication.getBabyId(), currentDate);
			}else{
				_photoList=PhotoTable.getCurrentDatePhotoList(MyApplication.getBabyId(), currentDate);
			}
			
			ArrayList<UploadingPhoto> uploadingList;
			if(isVideoAlbum){
				uploadingList=UploadingDynamic.getUploadingVideo(currentDate);
			} else{
				uploadingList=UploadingDynamic.getUploadingPhoto(currentDate);
			}
			
			photoList.clear();
			// In-progress uploads are wrapped as Photo entries and placed before stored photos, so
			// an uploading item with list index i also sits at pager position i or i+1.
			for(int i=0;i<uploadingList.size();i++){
				Photo _photo=new Photo();
				UploadingPhoto uploadingPhoto=uploadingList.get(i);
				_photo.isUploading=true;
				_photo.type=uploadingPhoto.type;
				_photo.uploadingPhoto=uploadingPhoto;
				_photo.recordDate=uploadingPhoto.recordDate;
				_photo.recordTime=uploadingPhoto.recordTime;
				photoList.add(_photo);
			}
			if(_photoList!=null){
				photoList.addAll(_photoList);
			}
			if(uploading_recordTime>0){							//如果有上传的显示上传的
				for(int i=0;i<photoList.size();i++){
					Photo photo=photoList.get(i);
					if(photo.isUploading && photo.recordTime==uploading_recordTime){
						startIndex=i;
						break;
					}
				}
				// Marking the screen as opened on an upload stops showGuide from showing the guide
				// overlay.
				isUploading=true;
			}else if(currentPhotoId>0){
				for(int i=0;i<photoList.size();i++){
					Photo photo=photoList.get(i);
					if(!photo.isUploading && photo.id==currentPhotoId){
						startIndex=i;
						break;
					}
				}
			}
			
		}else{
			album=(Album)intent.getSerializableExtra("photoes");
			startIndex=intent.getIntExtra("index", 0);
			isUploading=intent.getBooleanExtra("isUploading", false);
			
			photoList.clear();
			if(album!=null){
				photoList.addAll(album.photoes);
			}
			
			// With no album or an empty one, the method returns before any adapter is set, so the
			// pager stays empty and only the toast appears.
			if(album==null || photoList.size()==0){
				AsyncToast("读取信息失败");
				return;
			}
		}
		
		pagerAdapter=new ScanPagerAdapter(photoList);
		viewPager.setAdapter(pagerAdapter);
		
		if(isFromAlbum){
			// A leading prompt page exists whenever the day is not the latest, which shifts every
			// real item one page to the right. For example, startIndex 2 on an older day opens
			// pager position 3.
			viewPager.setCurrentItem(startIndex+(currentDate==latestDate?0:1), false);
		}else{
			viewPager.setCurrentItem(startIndex, false);
		}

		// The counter uses the list index plus one. In album mode it is shown even for a single
		// item; otherwise one item shows no counter.
		if(isFromAlbum || photoList.size()>1){
			setIndexText((startIndex+1)+"/"+photoList.size());
		}else{
			setIndexText("");
		}
		
		viewPager.setOnPageChangeListener(onPageChangeListener);
		
		if(photoList!=null && photoList.size()>startIndex){
			showGuide(photoList.get(startIndex));
		}
		
		// The delay lets the pager add its child views first; the first child then starts playing
		// if it is a video page.
		handler.postDelayed(new Runnable() {
			public void run() {
				View view=viewPager.getChildAt(0);
				if(view!=null && view instanceof BabyVideoScanView){
					((BabyVideoScanView)view).startPlay();
				}
			}
		}, 20);
	}
	
	/**
	 * Builds one page per list entry, plus the album prompt pages at either end in album mode.
	 */
	private class ScanPagerAdapter extends PagerAdapter{
		private ArrayList<Photo> photoList;
		private int count=0;
		
		public ScanPagerAdapter(ArrayList<Photo> photoList){
			this.photoList=(ArrayList<Photo>) photoList.clone();
			
			if(isFromAlbum){
				// One page per entry, plus a leading prompt unless on the latest day and a
				// trailing prompt unless on the first day. With 5 entries: a middle day gives 7,
				// the latest but not the first day gives 6, and a day that is both first and
				// latest gives 5.
				count=photoList.size()+2-(currentDate==firstDate?1:0)-(currentDate==latestDate?1:0);
			}else{
				count=photoList.size();
			}
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			View view=(View)object;
			((ViewPager)container).removeView(view);
			if(view instanceof BabyPhotoScanView){
				((BabyPhotoScanView)view).recycleBitmap();
			}else if(view instanceof BabyVideoScanView){
				((BabyVideoScanView)view).stopCallback();
			}
		}
		/**
		 * Setting the count to 0 and notifying makes the pager remove every page; onDestroy calls
		 * this.
		 */
		public void destroy(){
			count=0;
			notifyDataSetChanged();
		}
		public void notifyData(ArrayList<Photo> photoList){
			this.photoList=(ArrayList<Photo>) photoList.clone();
			
			if(isFromAlbum){
				count=photoList.size()+2-(currentDate==firstDate?1:0)-(currentDate==latestDate?1:0);
			}else{
				count=photoList.size();
			}
			// Marks the refresh time; onPageSelected ignores prompt pages for 100 ms after it, so
			// page changes caused by this refresh cannot start another day switch.
			viewPager.timeStamp=System.currentTimeMillis();
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return count;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			View view=getView(position);
			((ViewPager)container).addView(view);
			return view;
		}
		/**
		 * Turns a pager position into a list index by removing the leading prompt offset, and
		 * returns a prompt view for the first or last position when that prompt exists.
		 */
		private View getView(int index){
			int _index=0;
			if(isFromAlbum && currentDate!=latestDate){
				_index=index-1;
			}else{
				_index=index;
			}
			View view=null;
			if(isFromAlbum){
				if(index==0 && currentDate!=latestDate){
					view=View.inflate(AlbumScanActivity.this, R.layout.album_prompt_view, null);
					return view;
				}else if(index==getCount()-1 && currentDate!=firstDate){
					view=View.inflate(AlbumScanActivity.this, R.layout.album_prompt_view, null);
					return view;
				}
			}
			// Photo.type is expected to be either TYPE_PHOTO or TYPE_VEDIO; view is only assigned
			// in those two branches.
			Photo photo=photoList.get(_index);
			if(photo.type==Photo.TYPE_PHOTO){
				view=new BabyPhotoScanView(AlbumScanActivity.this, AlbumScanActivity.this,photo,getFinish());
			}else if(photo.type==Photo.TYPE_VEDIO){
				view=new BabyVideoScanView(AlbumScanActivity.this, AlbumScanActivity.this,photo,getFinish());
				if(index==viewPager.getCurrentItem()){
				}
			}
			// The record time tag lets findViewWithTag locate this page from page changes and
			// event-bus events.
			view.setTag(photo.recordTime);
			return view;
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private ViewPager.OnPageChangeListener onPageChangeListener=new ViewPager.OnPageChangeListener() {
		// Updates the counter, stops videos on the neighbouring pages, and switches day when a
		// prompt page is reached.
		@Override
		public void onPageSelected(int index) {
			if(isFromAlbum){
				if(currentDate==latestDate){
					if(index>=photoList.size()){
						setIndexText("");
					}else{
						setIndexText((index+1)+"/"+photoList.size());
					}
				}else{
					// On an older day, pager position equals list index plus one, so the position
					// itself is the 1-based counter. Positions 0 and size+1 are the prompts and
					// show no counter.
					if(index>0 && index<=photoList.size()){
						setIndexText((index)+"/"+photoList.size());
					}else{
						setIndexText("");
					}
				}
			}else{
				setIndexText((index+1)+"/"+photoList.size());
			}
			int _index;
			if(isFromAlbum && currentDate!=latestDate){
				_index=index-1;
			}else{
				_index=index;
			}
			// Looks at the selected item and its two neighbours and stops playback only on the
			// neighbours, leaving the selected video alone.
			for(int i=-1;i<=1;i++){
				int __index=_index+i;
				if(__index<0 || __index>=photoList.size()){
					continue;
				}
				View view=viewPager.findViewWithTag(photoList.get(__index).recordTime);
				if(view!=null && view instanceof BabyVideoScanView && i!=0){
					((BabyVideoScanView)view).stopPlay();
				}
			}
			
			if(isFromAlbum && (System.currentTimeMillis()-viewPager.timeStamp)>=100){
				// The leading prompt moves to the next, later day (nextDay true), and the trailing
				// prompt moves to the previous, earlier day.
				if(index==0 && currentDate!=latestDate){
					resetAlbumInfo(true);
				} else if(index==viewPager.getAdapter().getCount()-1 && currentDate!=firstDate){
					resetAlbumInfo(false);
				}
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	/**
	 * Returns the same callback on every call, so all page views share one instance.
	 */
	private IOnCloseActivity getFinish(){
		if(finish==null){
			finish=new IOnCloseActivity() {
				@Override
				public void closeActivity() {
					finish();
				}
			};
		}
		return finish;
	}
	
	@Override
	public void onDeleteUploadingPhoto(String filePath){
		deleteUploadingPhoto(filePath);
	}

	@Override
	public void onDeletePhoto(long photoId){
		deletePhoto(photoId);
	}
	
	/**
	 * Removes an in-progress upload by its absolute file path. When it is the only item, the
	 * screen changes day instead of shrinking the list.
	 */
	public void deleteUploadingPhoto(String photoPath){
		if(photoList.size()!=1){
			int deleteIndex=0;
			for(int i=0;i<photoList.size();i++){
				Photo photo=photoList.get(i);
				if(photo.isUploading && StringUtil.equal(photo.uploadingPhoto.path_absolute, photoPath)){		//根据相册的路径寻找
					deleteIndex=i;
					photoList.remove(photo);
					break;
				}
			}
			
			if(photoList.size()==0){
				finish();
				return;
			}
			
			if(pageState!=PageState.onMiss){
				pagerAdapter.notifyData(photoList);
				
				// Keeps the index in range after removal. Deleting the last of 4 items (index 3)
				// leaves 3 items, so the pager moves to index 2; any other index now points at the
				// item that followed the deleted one.
				deleteIndex=deleteIndex>photoList.size()-1?deleteIndex-1:deleteIndex;
				// The +1 skips the leading prompt page, which exists on any day earlier than the
				// latest.
				if(isFromAlbum && currentDate<latestDate){
					viewPager.setCurrentItem(deleteIndex+1, false);
				}else{
					viewPager.setCurrentItem(deleteIndex, false);
				}
				setIndexText((deleteIndex+1)+"/"+photoList.size());
			}
		}else{
			// With a single item, the earlier day is tried first, then the later day, and only
			// then does the screen close. In the passed-album mode all three dates stay 0, so this
			// always closes the screen.
			if(currentDate>firstDate){
				resetAlbumInfo(false);
			}else if(currentDate<latestDate){
				resetAlbumInfo(true);
			}else{
				finish();
			}
		}
	}
	
	/**
	 * Same flow as deleteUploadingPhoto, matched by stored photo id. If no id matches, nothing is
	 * removed, yet the pager is still refreshed and moved to position 0.
	 */
	public void deletePhoto(long photoId){
		if(photoList.size()!=1){
			int deleteIndex=0;
			for(int i=0;i<photoList.size();i++){
				Photo photo=photoList.get(i);
				if(photo.id==photoId){
					deleteIndex=i;
					photoList.remove(i);
					break;
				}
			}
			
			if(photoList.size()==0){
				finish();
				return;
			}
			
			// When pageState is onMiss the pager is not refreshed, but the list has already
			// shrunk.
			if(pageState!=PageState.onMiss){
				pagerAdapter.notifyData(photoList);
				
				deleteIndex=deleteIndex>photoList.size()-1?deleteIndex-1:deleteIndex;
				if(isFromAlbum){
					if(currentDate<latestDate){
						viewPager.setCurrentItem(deleteIndex+1, false);
					}else{
						viewPager.setCurrentItem(deleteIndex, false);
					}
				}else{
					viewPager.setCurrentItem(deleteIndex, false);
				}
				
				if(isFromAlbum || photoList.size()>1){
					setIndexText((deleteIndex+1)+"/"+photoList.size());
				}else{
					setIndexText("");
				}
			}
		}else{
			if(currentDate>firstDate){
				resetAlbumInfo(false);
			}else if(currentDate<latestDate){
				resetAlbumInfo(true);
			}else{
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for(int i=0;i<viewPager.getChildCount();i++){
			View view=viewPager.getChildAt(i);
			if(view instanceof BabyVideoScanView){
				((BabyVideoScanView)view).setSurfaceDimen();
			}
		}
	}
	
	/**
	 * Refreshes the play count on the video page whose tag matches the event's record time.
	 */
	public void onEventMainThread(VideoViewCountEvent event){
		View view=viewPager.findViewWithTag(event.recordTime);
		if(view!=null && view instanceof BabyVideoScanView){
			((BabyVideoScanView)view).setPlayTime();
		}
	}
	/**
	 * Refreshes the like text and tip on whichever page type matches the event's record time.
	 */
	public void onEventMainThread(PhotoLikeScanEvent event){
		View view=viewPager.findViewWithTag(event.recordTime);
		if(view!=null ){
			if(view instanceof BabyPhotoScanView){
				((BabyPhotoScanView)view).setNiceTxt();
				((BabyPhotoScanView)view).setTip();
			}else if(view instanceof BabyVideoScanView){
				((BabyVideoScanView)view).setNiceTxt();
				((BabyVideoScanView)view).setTip();
			}
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		try{
			if(pagerAdapter!=null){
				pagerAdapter.destroy();
			}
			DynamicDataModle.syncViewCount();
			EventBus.getDefault().post(new DynamicVideoViewCountEvent());
			VideoViewCountCache.sendViewCount();
		} catch(Exception e) { }
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Sets the zoom-in enter animation; onPause sets the matching zoom-out exit.
		overridePendingTransition(R.anim.alpha_scale_in, R.anim.anim_null);
		super.onResume();
	}
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.anim_null, R.anim.alpha_scale_out);
		super.onPause();
	}
	
	@Override
	public BaseActivity getBaseActivity() {
		return this;
	}
	
	/**
	 * Shows the like guide only for baby type 1, only when the screen did not open on an upload,
	 * and only while the preference flag is still at its default of true.
	 */
	private void showGuide(Photo photo){
		if(RelationUtil.getCurrentBabyType()!=1){
			return;
		}
		if(!isUploading){
			boolean missShow=SharedPrefer.getBoolean("com.brirenix.guide.scan_album_nice", true);
			if(missShow){
				showNiceGuide(photo);
			}
		}
	}
	private void showNiceGuide(Photo photo){
		// The flag is cleared before the overlay is added, so the guide appears at most once.
		SharedPrefer.setBoolean("com.brirenix.guide.scan_album_nice", false);
		View guideView;
		if(photo.type==Photo.TYPE_VEDIO){
			guideView=View.inflate(this, R.layout.guide_album_scan_video, null);
		}else{
			guideView=View.inflate(this, R.layout.guide_album_scan_photo, null);
		}
		ImageView img=(ImageView)guideView.findViewById(R.id.guide_iv);
		img.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.guide_nice_text));
		containerRL.addView(guideView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the full-screen overlay removes it.
				containerRL.removeView(v);
			}
		});
	}
	
	/**
	 * For album modes, widens the database date range to cover dates of pending uploads; video
	 * albums count only uploads of type 1. For example, a database range of 100..200 with an
	 * upload dated 250 gives a range of 100..250. With no uploads, the MAX_VALUE and MIN_VALUE
	 * starting values leave the database range unchanged.
	 */
	private void initPhotoDateRange(){
		if(isCollectionAlbum){
			firstDate=PhotoTable.getFirstCollectionDate(MyApplication.getBabyId(), collectionType);
			latestDate=PhotoTable.getLatestCollectionDate(MyApplication.getBabyId(), collectionType);
		}else{
			if(isVideoAlbum){
				firstDate=PhotoTable.getFirstVideoDate(MyApplication.getBabyId());
				latestDate=PhotoTable.getLatestVideoDate(MyApplication.getBabyId());
			}else{
				firstDate=PhotoTable.getFirstDate(MyApplication.getBabyId());
				latestDate=PhotoTable.getLatestDate(MyApplication.getBabyId());
			}
			long firstUploadingDate=Long.MAX_VALUE;
			long lastestUploadingDate=Long.MIN_VALUE;
			for(int i=0;i<UploadingDynamic.uploadingDynamicList.size();i++){
				UploadingDynamic uploadingDynamic=UploadingDynamic.uploadingDynamicList.get(i);
				if(uploadingDynamic.uploadingPhotoList!=null){
					for(int j=0;j<uploadingDynamic.uploadingPhotoList.size();j++){
						UploadingPhoto uploadingPhoto=uploadingDynamic.uploadingPhotoList.get(j);
						if(isVideoAlbum && uploadingPhoto.type!=1){
							continue;
						}
						lastestUploadingDate=Math.max(lastestUploadingDate, uploadingPhoto.recordDate);
						firstUploadingDate=Math.min(firstUploadingDate, uploadingPhoto.recordDate);
					}
				}
			}
			firstDate=Math.min(firstDate, firstUploadingDate);
			latestDate=Math.max(latestDate, lastestUploadingDate);
		}
	}

	//通过nextDay判断用户是在向前/向后滑动
	private void resetAlbumInfo(boolean nextDay){
		// Only one reload runs at a time; a trigger that arrives while the thread is still running
		// is dropped.
		if(resetAlbumThread==null || !resetAlbumThread.isAlive){
			resetAlbumThread=new ResetAlbumThread(nextDay);
			resetAlbumThread.start();
		}
	}
	
	private ResetAlbumThread resetAlbumThread;
	
	/**
	 * Moves currentDate to the adjacent day and loads that day's items in the background.
	 * currentDate, firstDate and latestDate are written on this thread and read on the UI thread.
	 */
	class ResetAlbumThread extends Thread{
		private boolean nextDay;
		public volatile boolean isAlive=true;
		public ResetAlbumThread(boolean nextDay){
			this.nextDay=nextDay;
		}
		@Override
		public void interrupt() {
			isAlive=false;
			super.interrupt();
		}
		@Override
		public void run() {
			try {
				isAlive=true;
				final ArrayList<Photo> newList=new ArrayList<Photo>();
				initPhotoDateRange();
				if(isCollectionAlbum){
					if(nextDay){
						currentDate=PhotoTable.getNextCollectionDate(MyApplication.getBabyId(), currentDate, collectionType);
					}else{
						currentDate=PhotoTable.getPreviousCollectionDate(MyApplication.getBabyId(), currentDate, collectionType);
					}
					ArrayList<Photo> _photoList=PhotoTable.getCurrentDateCollectionPhotoList(MyApplication.getBabyId(), currentDate, collectionType);
					newList.addAll(_photoList);
				}else{
					if(nextDay){
						// The next day is the earlier of the next stored date and the nearest
						// upload dated after currentDate.
						long nextPhotoDate=0;
						if(isVideoAlbum){
							nextPhotoDate=PhotoTable.getNextVideoDate(MyApplication.getBabyId(), currentDate);
						}else{
							nextPhotoDate=PhotoTable.getNextDate(MyApplication.getBabyId(), currentDate);
						}
						long nextUploadingDate=Long.MAX_VALUE;
						for(int i=0;i<UploadingDynamic.uploadingDynamicList.size();i++){
							UploadingDynamic uploadingDynamic=UploadingDynamic.uploadingDynamicList.get(i);
							if(uploadingDynamic.uploadingPhotoList!=null){
								for(int j=0;j<uploadingDynamic.uploadingPhotoList.size();j++){
									UploadingPhoto uploadingPhoto=uploadingDynamic.uploadingPhotoList.get(j);
									if(isVideoAlbum && uploadingPhoto.type!=1){
										continue;
									}
									if(uploadingPhoto.recordDate>currentDate){
										nextUploadingDate=Math.min(nextUploadingDate, uploadingPhoto.recordDate);
									}
								}
							}
						}
						currentDate=Math.min(nextUploadingDate, nextPhotoDate);
					}else{
						// The previous day is the later of the previous stored date and the
						// nearest upload dated before currentDate.
						long priviousPhotoDate=0;
						if(isVideoAlbum){
							priviousPhotoDate=PhotoTable.getPriviousVideoDate(MyApplication.getBabyId(), currentDate);
						}else{
							priviousPhotoDate=PhotoTable.getPriviousDate(MyApplication.getBabyId(), currentDate);
						}
						long priviousUploadingDate=Long.MIN_VALUE;
						for(int i=0;i<UploadingDynamic.uploadingDynamicList.size();i++){
							UploadingDynamic uploadingDynamic=UploadingDynamic.uploadingDynamicList.get(i);
							if(uploadingDynamic.uploadingPhotoList!=null){
								for(int j=0;j<uploadingDynamic.uploadingPhotoList.size();j++){
									UploadingPhoto uploadingPhoto=uploadingDynamic.uploadingPhotoList.get(j);
									if(isVideoAlbum && uploadingPhoto.type!=1){
										continue;
									}
									if(uploadingPhoto.recordDate<currentDate){
										priviousUploadingDate=Math.max(priviousUploadingDate, uploadingPhoto.recordDate);
									}
								}
							}
						}
						currentDate=Math.max(priviousPhotoDate, priviousUploadingDate);
					}
					
					ArrayList<Photo> _photoList;
					if(isVideoAlbum){
						_photoList=PhotoTable.getCurrentDateVideoList(MyApplication.getBabyId(), currentDate);
					}else{
						_photoList=PhotoTable.getCurrentDatePhotoList(MyApplication.getBabyId(), currentDate);
					}
					if(_photoList==null){
						_photoList=new ArrayList<Photo>();
					}
					
					// As in initData, uploads come before stored items, so pager positions stay
					// consistent with the other modes.
					ArrayList<UploadingPhoto> uploadingList;
					if(isVideoAlbum){
						uploadingList=UploadingDynamic.getUploadingVideo(currentDate);
					} else{
						uploadingList=UploadingDynamic.getUploadingPhoto(currentDate);
					}
					for(int i=0;i<uploadingList.size();i++){
						Photo _photo=new Photo();
						UploadingPhoto uploadingPhoto=uploadingList.get(i);
						_photo.isUploading=true;
						_photo.type=uploadingPhoto.type;
						_photo.uploadingPhoto=uploadingPhoto;
						_photo.recordDate=uploadingPhoto.recordDate;
						_photo.recordTime=uploadingPhoto.recordTime;
						newList.add(_photo);
					}
					newList.addAll(_photoList);
				}
			
				// The shared list is replaced on the UI thread. Once the page is left, the reloaded
				// list is not pushed to the adapter.
				runOnUiThread(new Runnable() {
					public void run() {
						photoList.clear();
						photoList.addAll(newList);
						if(pageState!=PageState.onMiss){ 
							pagerAdapter.notifyData(photoList);
							
							if(nextDay){
								if(currentDate>firstDate){
									// After moving to a later day, lands on its last real item,
									// next to the trailing prompt that leads back. With 4 items
									// and a trailing prompt, count-2 picks the last item whether
									// or not a leading prompt exists.
									viewPager.setCurrentItem(pagerAdapter.getCount()-2, false);
								}else{
									viewPager.setCurrentItem(pagerAdapter.getCount()-1, false);
								}
							}else{
								// After moving to an earlier day, lands on its first real item,
								// which is position 1 when a leading prompt sits before it.
								if(currentDate<latestDate){
									viewPager.setCurrentItem(1, false);
								}else{
									viewPager.setCurrentItem(0, false);
								}
							}
							
							// On a day earlier than the latest, the leading prompt shifts
							// positions by one, so the position itself is the 1-based counter.
							if(currentDate<latestDate){
								setIndexText((viewPager.getCurrentItem())+"/"+photoList.size());
							}else{
								setIndexText((viewPager.getCurrentItem()+1)+"/"+photoList.size());
							}
						}
					}
				});
			} catch(Exception e){
			} finally{
				// Cleared in finally so that a failed load does not block later day switches.
				isAlive=false;
			}
		}
	}
	
	private void setIndexText(String indexText){
		indexTV.setText(indexText);
		// Shows the counter at full opacity and fades it out over three seconds, holding at 0.8
		// before dropping to 0.5 and then 0.
		ObjectAnimator.ofFloat(indexTV, "alpha", 1F,0.8F,0.8F, 0.5F,0).setDuration(3000).start();
	}
}
