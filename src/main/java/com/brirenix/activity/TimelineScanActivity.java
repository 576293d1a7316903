/*
 * Full-screen pager over a flattened timeline of photos, videos and customized diaries. It opens
 * at a photo or diary id, or at an uploading file path, passed in the intent. initData copies the
 * shared dynamic list, merges in-progress uploads by time, and flattens each dynamic into
 * TimelineItem pages while recording the start position; it then attaches the adapter. Pages are
 * tagged "positon_" plus their index, and startPlay and the EventBus handlers find views by that
 * tag to start or stop video and to refresh like text. The deletion callbacks edit itemList,
 * renumber the group's position/count, and either refresh the adapter or close the screen when
 * nothing is left.
 */
package com.brirenix.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.solderio.upload.UploadingDynamic;
import com.brirenix.BaseActivity;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;
import com.brirenix.bean.TimelineItem;
import com.brirenix.cache.memorycache.VideoViewCountCache;
import com.brirenix.eventbus.events.DynamicVideoViewCountEvent;
import com.brirenix.eventbus.events.PhotoLikeScanEvent;
import com.brirenix.fragment.DynamicDataModle;
import com.brirenix.interfaces.IDiaryScanCallback;
import com.brirenix.interfaces.IOnCloseActivity;
import com.brirenix.interfaces.IPhotoScanCallback;
import com.brirenix.net.okhttp.eventbus.VideoViewCountEvent;
import com.brirenix.util.StringUtil;
import com.brirenix.view.BabyPhotoScanView;
import com.brirenix.view.BabyVideoScanView;
import com.brirenix.view.BlinkingDiaryScanView;
import com.brirenix.view.HackyViewPager;
import com.ralmeza.brirenix.R;
import com.umeng.socialize.UMShareAPI;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TimelineScanActivity extends BaseActivity implements
		IPhotoScanCallback, IDiaryScanCallback {

	private HackyViewPager viewPager;
	private TextView indexTV;// 当前位置
	private ScanPageAdapter adapter;
	private IOnCloseActivity finish;
	private long startId;
	private String startUploadingPath;
	/**
	 * Flattened pages in display order; a page index equals its list index for the adapter, the
	 * index text and the deletion callbacks.
	 */
	private List<TimelineItem> itemList = new LinkedList<TimelineItem>();
	private Handler handler = new Handler();
	/**
	 * Stays -1 until a page matches the start id or uploading path; only the first match is kept.
	 */
	private int startPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_photo_video);
		EventBus.getDefault().register(this);
		getViews();
		setViews();
		initData();
	}

	@Override
	protected void onResume() {
		// Applies the fade-and-scale entry animation.
		overridePendingTransition(R.anim.alpha_scale_in, R.anim.anim_null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Applies the fade-out exit animation.
		overridePendingTransition(R.anim.anim_null, R.anim.alpha_scale_out);
		super.onPause();
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {

			// Every page change re-runs startPlay, so only the video view tagged with the new
			// current item plays.
			startPlay();
			setIndexText();

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	protected void onDestroy() {

		EventBus.getDefault().unregister(this);
		// The try block makes sure that a failure in cleanup or in view-count syncing cannot stop
		// super.onDestroy from running.
		try {
			// Setting the adapter count to zero removes every page, which recycles photo bitmaps
			// and stops video callbacks through destroyItem.
			if (adapter != null)
				adapter.destroy();
			DynamicDataModle.syncViewCount();
			EventBus.getDefault().post(new DynamicVideoViewCountEvent());
			VideoViewCountCache.sendViewCount();// 发送播放次数
		} catch (Exception e) {

			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void getViews() {

		viewPager = (HackyViewPager) findViewById(R.id.splash_vp);
		indexTV = (TextView) findViewById(R.id.index_tv);
	}

	@Override
	protected void setViews() {

	}

	private IOnCloseActivity getFinish() {

		// Created lazily once and handed to every page, so that any page can close this activity.
		if (finish == null) {
			finish = new IOnCloseActivity() {

				@Override
				public void closeActivity() {
					finish();
				}
			};
		}
		return finish;
	}

	private void initData() {

		startId = getStartId();
		initStartUploadingPath();
		initDynamicItemList();
		adapter = new ScanPageAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(onPageChangeListener);
		getLikeInfo();
		// Page 0 is the pager's default, so only a later start needs moving; false skips the
		// scroll animation.
		if (startPosition > 0) {
			viewPager.setCurrentItem(startPosition, false);
		}
		// Deferred by 20 ms so that it runs after the pager has added its page views; startPlay
		// and setIndexText depend on those views and on the current item.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startPlay();
				setIndexText();
			}
		}, 20);
	}

	/**
	 * A diary id takes precedence over a photo id. A result of 0 means neither was given, which
	 * turns off id matching in initDynamicItemList.
	 */
	private long getStartId() {

		long result = 0;
		long id = getIntent().getLongExtra("diary_id", 0);
		if (id > 0) {
			result = id;
		} else {
			id = getIntent().getLongExtra("photo_id", 0);
			if (id > 0) {
				result = id;
			}
		}
		return result;
	}

	private void startPlay() {

		// Scans the attached page views and compares each tag with the current item: the matching
		// video view plays and every other video view stops.
		for (int i = 0; i <= viewPager.getChildCount(); i++) {
			View view = viewPager.getChildAt(i);
			try {
				if (view != null) {
					String tag = (String) view.getTag();
					if (view instanceof BabyVideoScanView) {
						if (StringUtil.equal("positon_"
								+ viewPager.getCurrentItem(), tag)) {
							((BabyVideoScanView) view).startPlay();
						} else {
							((BabyVideoScanView) view).stopPlay();
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	private void initStartUploadingPath() {
		startUploadingPath = getIntent().getStringExtra("uploading_path");
	}

	public void onEventMainThread(VideoViewCountEvent event) {

		// Refreshes the play time on the video page whose tag equals the event's extra.
		View view = viewPager.findViewWithTag(event.extra);
		if (view != null && view instanceof BabyVideoScanView) {
			((BabyVideoScanView) view).setPlayTime();
		}

	}

	public void onEventMainThread(PhotoLikeScanEvent event) {

		// Refreshes like text and tip on the photo or video page whose tag equals the event's
		// extra.
		View view = viewPager.findViewWithTag(event.extra);
		if (view != null) {
			if (view instanceof BabyPhotoScanView) {
				((BabyPhotoScanView) view).setNiceTxt();
				((BabyPhotoScanView) view).setTip();
			} else if (view instanceof BabyVideoScanView) {
				((BabyVideoScanView) view).setNiceTxt();
				((BabyVideoScanView) view).setTip();
			}
		}
	}

	private void initDynamicItemList() {
		// Works on copies, so merging uploads never alters the shared static lists.
		LinkedList<Dynamic> dynamicList = new LinkedList<Dynamic>();
		dynamicList.addAll(DynamicDataModle.dynamicList);
		LinkedList<UploadingDynamic> uploadingDynamicList = new LinkedList<UploadingDynamic>();
		uploadingDynamicList.addAll(UploadingDynamic.uploadingDynamicList);
		if (uploadingDynamicList.size() > 0) {
			for (int i = 0; i < uploadingDynamicList.size(); i++) {
				UploadingDynamic uploadingdynamic = uploadingDynamicList.get(i);
				boolean added = false;
				// Inserts the upload before the first dynamic older than it. With create times
				// 300, 200, 100 and an upload time of 250, it lands at index 1; an upload time of
				// 350 puts it at index 0.
				for (int j = 0; j < dynamicList.size(); j++) {
					Dynamic dynamic = dynamicList.get(j);
					if (dynamic.createTime >= uploadingdynamic.uploadTime) {
						continue;
					}
					// 插入uploading Dynamic
					Dynamic _dynamic = new Dynamic();
					_dynamic.createTime = uploadingdynamic.uploadTime;
					_dynamic.isUploading = true;
					_dynamic.uploadingDynamic = uploadingdynamic;
					dynamicList.add(j, _dynamic);
					added = true;
					break;
				}
				// No older dynamic was found, for example with an upload time of 50, so the upload
				// is appended at the end.
				if (!added) {
					Dynamic _dynamic = new Dynamic();
					_dynamic.createTime = uploadingdynamic.uploadTime;
					_dynamic.isUploading = true;
					_dynamic.uploadingDynamic = uploadingdynamic;
					dynamicList.add(_dynamic);
				}
			}
		}

		// Flattens each dynamic into pages, checking upload entries first, then photo, video and
		// diary types.
		for (int i = 0; i < dynamicList.size(); i++) {
			Dynamic dynamic = dynamicList.get(i);
			// 插入内容
			if (dynamic.isUploading) {
				if (dynamic.uploadingDynamic != null
						&& dynamic.uploadingDynamic.uploadingPhotoList != null) {
					int uploadingSize = dynamic.uploadingDynamic.uploadingPhotoList
							.size();
					for (int j = 0; j < uploadingSize; j++) {
						Photo photo = new Photo();
						photo.isUploading = true;
						photo.uploadingPhoto = dynamic.uploadingDynamic.uploadingPhotoList
								.get(j);
						TimelineItem item = new TimelineItem();
						// position is 1-based within its dynamic and count is the group size,
						// shown as for example 2/4.
						item.position = j + 1;
						item.count = uploadingSize;
						item.photo = photo;
						item.type = photo.uploadingPhoto.type == 0 ? 3 : 4;
						itemList.add(item);
						// Matches an uploading page by absolute path when the intent named one.
						if (startPosition < 0
								&& !StringUtil.isEmpty(startUploadingPath)
								&& StringUtil
										.equal(photo.uploadingPhoto.path_absolute,
												startUploadingPath)) {
							startPosition = itemList.size() - 1;
						}
					}
				}
			} else if (dynamic.type == Dynamic.TYPE_PHOTO) {
				// A missing or empty photo list adds no pages.
				int photoCount = 0;
				if (dynamic.photoList == null
						|| (photoCount = dynamic.photoList.size()) == 0)
					continue;
				for (int j = 0; j < photoCount; j++) {
					TimelineItem item = new TimelineItem();
					item.position = j + 1;
					item.count = photoCount;
					item.photo = dynamic.photoList.get(j);
					item.type = TimelineItem.TYPE_PHOTO;
					itemList.add(item);
					if (startPosition < 0 && startId > 0
							&& item.photo.id == startId) {
						startPosition = itemList.size() - 1;
					}
				}
			} else if (dynamic.type == Dynamic.TYPE_VIDEO) {
				// A video dynamic adds one page, built from the first entry of photoList.
				if (dynamic.photoList == null)
					continue;
				TimelineItem item = new TimelineItem();
				item.position = 1;
				item.count = 1;
				item.photo = dynamic.photoList.get(0);
				item.type = TimelineItem.TYPE_VIDEO;
				itemList.add(item);
				if (startPosition < 0 && startId > 0
						&& item.photo.id == startId) {
					startPosition = itemList.size() - 1;
				}
			} else if (dynamic.type == Dynamic.TYPE_DIARY) {
				if (dynamic.diaryList == null) {
					continue;
				}
				DiaryInfo diaryInfo = dynamic.diaryList.get(0);
				// Only customized diaries become pages; other diary types add nothing.
				if (diaryInfo.type == DiaryInfo.TYPE_CUSTOMIZED) {
					TimelineItem item = new TimelineItem();
					item.position = 1;
					item.count = 1;
					item.diaryInfo = diaryInfo;
					item.type = TimelineItem.TYPE_DIARY;
					itemList.add(item);
					if (startPosition < 0 && startId > 0
							&& item.diaryInfo.id == startId) {
						startPosition = itemList.size() - 1;
					}
				}

			}
		}
	}

	public void getLikeInfo() {

		List<Long> photoIdArray;
		StringBuilder sb = new StringBuilder("");
		photoIdArray = new ArrayList<Long>();
		long photoId;
		int count = itemList.size();
		for (int i = 0; i < count; i++) {
			TimelineItem timelineItem = itemList.get(i);
			photoId = (timelineItem.type == TimelineItem.TYPE_VIDEO || timelineItem.type == TimelineItem.TYPE_PHOTO) ? timelineItem.photo.id
					: 0;
			if (photoId > 0) {
				photoIdArray.add(photoId);
				if (photoIdArray.size() == 1) {
					sb.append(photoId);
				} else
					sb.append("," + photoId);
			}
		}
		if (photoIdArray.size() <= 0) {
			return;
		}

	}

	/**
	 * Shows "position/count" for the current page and fades it out over 3 s. An index outside
	 * itemList throws, and the exception is ignored.
	 */
	private void setIndexText() {
		try {
			TimelineItem item = itemList.get(viewPager.getCurrentItem());
			indexTV.setText(item.position + "/" + item.count);
			ObjectAnimator
					.ofFloat(indexTV, "alpha", 1.0f, 0.8f, 0.8f, 0.5f, 0.0f)
					.setDuration(3000).start();
		} catch (Exception e2) {
		}
	}

	/**
	 * Removes the first photo or video item with the id, then renumbers the rest of its group. The
	 * group starts at deletePosition - _position + 1; for example, deleting the 3rd of 4 at list
	 * index 7 gives a start of 5, and indices 5, 6 and 7 become 1/3, 2/3 and 3/3. An id that is
	 * not found leaves _count at 0, so nothing is renumbered.
	 */
	@Override
	public void onDeletePhoto(long photoId) {

		int _position = 0;
		int _count = 0;
		int deletePosition = 0;
		int count = itemList.size();
		for (int i = 0; i < count; i++) {
			TimelineItem item = itemList.get(i);
			if ((item.type == TimelineItem.TYPE_PHOTO || item.type == TimelineItem.TYPE_VIDEO) && item.photo != null
					&& item.photo.id == photoId) {
				_position = item.position;
				_count = item.count;
				deletePosition = i;
				itemList.remove(i);
				break;
			}
		}
		if (_count > 1) {
			for (int i = 0; i < _count - 1; i++) {
				TimelineItem item = itemList
						.get(deletePosition - _position + 1 + i);
				item.position = i + 1;
				item.count = _count - 1;
			}
		}
		// An empty list closes the activity; otherwise the adapter picks up the new count.
		if (itemList.size() == 0) {
			finish();
		} else {
			adapter.notifyData();
		}
	}

	/**
	 * Same removal and renumbering as onDeletePhoto, but uploading items are matched by their
	 * absolute file path.
	 */
	@Override
	public void onDeleteUploadingPhoto(String filePath) {

		int _position = 0;
		int _count = 0;
		int deletePosition = 0;
		int count = itemList.size();
		for (int i = 0; i < count; i++) {
			TimelineItem item = itemList.get(i);
			if (item.photo != null && item.photo.uploadingPhoto != null
					&& StringUtil.equal(item.photo.uploadingPhoto.path_absolute, filePath)) {
				_position = item.position;
				_count = item.count;
				deletePosition = i;
				itemList.remove(i);
				break;
			}
		}
		if (_count > 1) {
			for (int i = 0; i < _count - 1; i++) {
				TimelineItem item = itemList
						.get(deletePosition - _position + 1 + i);
				item.position = i + 1;
				item.count = _count - 1;
			}
		}
		if (itemList.size() == 0) {
			finish();
		} else {
			adapter.notifyData();
		}
	}

	class ScanPageAdapter extends PagerAdapter {

		/**
		 * Cached page count; it changes only through notifyData or destroy, so edits to itemList
		 * appear only after one of them is called.
		 */
		private int count = 0;

		public ScanPageAdapter() {
			count = itemList.size();
		}

		@Override
		public int getCount() {

			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {

			return view == o;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			// Besides detaching the view, releases photo bitmaps or video callbacks held by the
			// page.
			View view = (View) object;
			((ViewPager) container).removeView(view);
			if (view instanceof BabyPhotoScanView) {
				((BabyPhotoScanView) view).recycleBitmap();
			} else if (view instanceof BabyVideoScanView) {
				((BabyVideoScanView) view).stopCallback();
			}
		}

		@Override
		public int getItemPosition(Object object) {

			// POSITION_NONE makes every page be recreated on notifyDataSetChanged, so views and
			// tags match the renumbered list after a deletion.
			return PagerAdapter.POSITION_NONE;
		}

		public void destroy() {

			count = 0;
			notifyDataSetChanged();
		}

		public void notifyData() {

			count = itemList.size();
			notifyDataSetChanged();
		}

		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			TimelineItem item = itemList.get(position);
			View view = null;
			// Chooses the view by item type; any unknown type gets an empty placeholder View.
			switch (item.type) {
			case TimelineItem.TYPE_UPLOADING_PHOTO:
			case TimelineItem.TYPE_PHOTO:
				view = new BabyPhotoScanView(TimelineScanActivity.this,
						TimelineScanActivity.this, item.photo, getFinish(),
						"positon_" + position);
				break;
			case TimelineItem.TYPE_UPLOADING_VIDEO:
			case TimelineItem.TYPE_VIDEO:
				view = new BabyVideoScanView(TimelineScanActivity.this,
						TimelineScanActivity.this, item.photo, getFinish());
				break;
			case TimelineItem.TYPE_DIARY:

				view = new BlinkingDiaryScanView(TimelineScanActivity.this,
						TimelineScanActivity.this, item.diaryInfo, getFinish());
				break;
			default:
				view = new View(TimelineScanActivity.this);

				break;
			}
			((ViewPager) container).addView(view);
			// The tag ties the view to its page index for startPlay and the event handlers.
			view.setTag("positon_" + position);
			return view;
		}
	}

	@Override
	public BaseActivity getBaseActivity() {

		return this;
	}

	@Override
	public BaseActivity getDiaryBaseActivity() {

		return this;
	}

	/**
	 * Diary pages always have a count of 1, so removing one needs no renumbering.
	 */
	@Override
	public void onDiaryDelete(long diaryId) {

		int count = itemList.size();
		for (int i = 0; i < count; i++) {
			TimelineItem item = itemList.get(i);
			if (item.type == TimelineItem.TYPE_DIARY && item.diaryInfo != null
					&& item.diaryInfo.id == diaryId) {
				itemList.remove(i);
				break;
			}
		}
		if (itemList.size() == 0) {
			finish();
		} else {
			adapter.notifyData();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result on to UMShareAPI as well as to the base class.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
