/*
 * Shows the photos of the album picker full-screen in a swipeable pager and lets the user toggle
 * each one's selection. Each page is a PhotoImageScanView built from the static photoIdList of
 * AlbumPhotoMultiSelectActivity, so that list must be filled before this screen opens. Pages
 * report taps back through OnChooseListener (isSelect, select, unSelect, onFinish), and each
 * change updates selectModle and the count label. The selection goes back as the "data" result
 * either from onFinish, or from the complete button, which also sets "finish" once the minimum
 * count is met.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.brirenix.musicstory.views.PhotoImageScanView;
import com.brirenix.util.ToastUtil;
import com.brirenix.view.HackyViewPager;
import com.ralmeza.brirenix.R;

/**
 * AlbumPhotoMultiSelectActivity点击条目跳转的扫描图片界面
 */
public class AlbumImageScanActivity extends BaseActivity implements PhotoImageScanView.OnChooseListener,
		View.OnClickListener {
	private HackyViewPager viewPager;
	private TextView selectNumTV, completeIV;// 选择张数
	private ScanPagerAdapter adapter;
	/**
	 * musicMax and musicMin come from SettingShareedPrefer, defaulting to 20 and 3.
	 */
	private int startPosition, musicMax, musicMin;// 开始滑动的位置, 最多能选择的照片张数, 最少要选的数目

	private PhotoSelectModle selectModle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_img_scan);
		getViews();
		setViews();
		initData();
	}

	@Override
	protected void getViews() {
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		selectNumTV = (TextView) findViewById(R.id.select_num_tv);
		completeIV = (TextView) findViewById(R.id.complete_tv);
	}

	@Override
	protected void setViews() {
		completeIV.setOnClickListener(this);
	}

	private void initData() {
		musicMax = SettingShareedPrefer.getInt("music_max", 20);
		musicMin = SettingShareedPrefer.getInt("music_min", 3);
		// The selection arrives as a serialized extra, so changes made here reach the caller only
		// through the result intent.
		selectModle = (PhotoSelectModle) getIntent().getSerializableExtra("select_modle");

		startPosition = getIntent().getIntExtra("start_position", 0);

		// The adapter is set before setCurrentItem so that startPosition falls within the pager's
		// page count.
		adapter = new ScanPagerAdapter();
		viewPager.setAdapter(adapter);

		setSelectNum();
		viewPager.setCurrentItem(startPosition, false);
	}

	/**
	 * This result has no "finish" flag, so the picker merges the selection into its own and stays
	 * open.
	 */
	@Override
	public void onFinish() {
		// data为最新的选择结果
		Intent intent = new Intent();
		intent.putExtra("data", selectModle);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setSelectNum() {
		selectNumTV.setText("" + selectModle.getCount());
	}

	@Override
	public boolean isSelect(long photoId) {
		return selectModle.isSelectPhoto(photoId);
	}

	@Override
	public void select(long photoId, int albumPosition) {// 选择
		// With the default maximum of 20, once 20 photos are chosen the next select only shows a
		// toast and leaves the selection unchanged.
		if (selectModle.getCount() >= musicMax) {
			ToastUtil.shortToast("最多可选" + musicMax + "张图片");
		} else {
			selectModle.addPhoto(photoId, albumPosition);
			setSelectNum();
		}
	}

	@Override
	public void unSelect(long photoId) {// 取消选择
		selectModle.deletePhoto(photoId);
		setSelectNum();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.complete_tv:
			// Completing requires at least musicMin photos; "finish" true makes the picker pass
			// the selection on and close as well.
			if (selectModle.getCount() < musicMin) {
				ToastUtil.shortToast("请至少选择" + musicMin + "张图片");
			} else {
				Intent intent = new Intent();
				intent.putExtra("data", selectModle);
				intent.putExtra("finish", true);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Zeroing the page count drops every page, which cancels their image loads through
		// destroyItem.
		if (adapter != null) {
			adapter.destroy();
		}
		super.onDestroy();
	}

	class ScanPagerAdapter extends PagerAdapter {
		/**
		 * A snapshot of the static list's size, taken when the adapter is built; later changes to
		 * the list do not update it.
		 */
		private int count = 0;

		public ScanPagerAdapter() {
			this.count = AlbumPhotoMultiSelectActivity.photoIdList.size();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;

			((ViewPager) container).removeView(view);
			if (view instanceof PhotoImageScanView) {
				((PhotoImageScanView) view).cancelLoad();
			}
		}

		public void destroy() {
			count = 0;
			super.notifyDataSetChanged();
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return super.getPageTitle(position);

		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The label is the one-based position over the total, for example position 0 of 12
			// gives "1/12".
			PhotoImageScanView view = new PhotoImageScanView(AlbumImageScanActivity.this,
					AlbumPhotoMultiSelectActivity.photoIdList.get(position), position, AlbumImageScanActivity.this,
					(position + 1) + "/" + count);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page is reported as gone, so notifyDataSetChanged in destroy removes them all.
			return POSITION_NONE;
		}
	}

}
