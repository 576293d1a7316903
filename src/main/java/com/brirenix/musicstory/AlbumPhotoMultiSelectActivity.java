/*
 * Lets the user pick several device photos from a four-column grid, with a horizontal strip of
 * chosen items and a counter below it. A "total" and a "collection" tab switch the grid between
 * two id lists, each loaded on a background thread into the public static photoIdList, which
 * AlbumImageScanActivity also reads. The transfering flag is set while such a load runs and blocks
 * further tab switches. One PhotoSelectModle holds the selection and is shared by the grid adapter
 * and the strip adapter. It is also sent to the scan screen and the system image picker, and their
 * results either replace it or, when flagged "finish", are passed straight back to this screen's
 * caller. Completing checks that the count lies between musicMin and musicMax.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.musicstory.adapter.AlbumPhotoMultiSelectAdapter;
import com.brirenix.musicstory.adapter.MultiSelectAdapter;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机相册图片选择（多选）
 */
public class AlbumPhotoMultiSelectActivity extends BaseActivity implements View.OnClickListener,
		MultiSelectAdapter.OnDeleteListener {
	/**
	 * Results for both request codes are handled the same way in onActivityResult.
	 */
	private final int REQUESTCODE_ALBUM_SCAN = 999;
	private final int REQUESTCODE_SYSTEM_IMG = 666;
	private RecyclerView photoRecyclerView, bottomSelectRecyclerView;
	private LinearLayout backLL; // 返回
	private TextView tipTV, systemImgTV;// systemImgTV系统图片
	private TextView bottomNumTV, bottomTipTV, bottomCompleteTV; // 底部选择张数,提示语,完成
	private int musicMax, musicMin;// 最多能选择的张数, 最少能选择的张数

	/**
	 * Written by the loader threads, read by the scan screen's adapter, and cleared in onDestroy.
	 */
	public static ArrayList<Long> photoIdList;// 图片列表 全局可以访问!!!

	private GridLayoutManager gridLayoutManager;
	private AlbumPhotoMultiSelectAdapter adapter;
	private MultiSelectAdapter selectAdapter;

	// 当前用户选择的图片
	private PhotoSelectModle selectModle;
	private final int TAB_TOTAL = 0, TAB_COLLECTION = 1;
	private TextView totalTabTV, collectionTabTV;
	private Handler handler = new Handler();
	private int currentTab = TAB_TOTAL;// 默认选择的tab

	private boolean transfering = false;
	/**
	 * x1 is the first visible grid position saved when leaving the total tab, and x2 the one saved
	 * when leaving the collection tab; -1 means nothing has been saved yet.
	 */
	private int x1 = -1, x2 = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_photo_multi_select);
		getViews();
		setViews();
		initData();
	}

	@Override
	protected void getViews() {
		photoRecyclerView = (RecyclerView) findViewById(R.id.photo_recyclerview);
		tipTV = (TextView) findViewById(R.id.tip_tv);
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		systemImgTV = (TextView) findViewById(R.id.system_img_tv);

		bottomNumTV = (TextView) findViewById(R.id.bottom_select_num_tv);
		bottomTipTV = (TextView) findViewById(R.id.bottom_tip_tv);
		bottomCompleteTV = (TextView) findViewById(R.id.bottom_complete_tv);
		bottomSelectRecyclerView = (RecyclerView) findViewById(R.id.bottom_seleted_recyclerview);

		totalTabTV = (TextView) findViewById(R.id.tab_total_tv);
		collectionTabTV = (TextView) findViewById(R.id.tab_collection_tv);
	}

	@Override
	protected void setViews() {
		gridLayoutManager = new GridLayoutManager(this, 4);
		photoRecyclerView.setLayoutManager(gridLayoutManager);
		bottomSelectRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		backLL.setOnClickListener(this);
		systemImgTV.setOnClickListener(this);
		bottomCompleteTV.setOnClickListener(this);
		totalTabTV.setOnClickListener(this);
		collectionTabTV.setOnClickListener(this);
	}

	private void initData() {
		musicMax = SettingShareedPrefer.getInt("music_max", 20);
		musicMin = SettingShareedPrefer.getInt("music_min", 3);
		String tips = "请选择" + musicMin + "~" + musicMax + "张照片";
		bottomTipTV.setText(tips);

		selectModle = (PhotoSelectModle) getIntent().getSerializableExtra("select_modle");
		// Without an incoming selection, the screen starts with an empty one.
		if (selectModle == null) {
			selectModle = new PhotoSelectModle();
		}
		bottomNumTV.setText("" + selectModle.getCount());
		// The id list is read from the database off the UI thread, and transfering blocks tab
		// switches meanwhile. It is reset after setData runs.
		transfering = true;
		new Thread() {
			public void run() {
				super.run();
				// 初始化列表，默认是展示全部
				photoIdList = PhotoTable.getAscPhotoIdList(0);
				// id列表算完
				runOnUiThread(new Runnable() {
					public void run() {
						setData();
						transfering = false;
					};
				});
			};
		}.start();
	}

	/**
	 * Both adapters are built only for a non-empty list; otherwise they stay null, which is why
	 * later code checks adapter and selectAdapter before use.
	 */
	private void setData() {
		if (photoIdList != null && photoIdList.size() > 0) {
			adapter = new AlbumPhotoMultiSelectAdapter(this, photoIdList);
			adapter.setOnSelectListener(new AlbumPhotoMultiSelectAdapter.OnSelectListener() {

				@Override
				public boolean isSelect(long photoId) {
					return selectModle.isSelectPhoto(photoId);
				}

				@Override
				public void select(long photoId, int albumPosition) {// 选择
					// This is the same cap the scan screen enforces, so the two screens agree on
					// the maximum.
					if (selectModle.getCount() >= musicMax) {
						ToastUtil.shortToast("最多可选" + musicMax + "张图片");
					} else {
						selectModle.addPhoto(photoId, albumPosition);
						selectAdapter.notifyDataSetChanged();
						bottomNumTV.setText("" + selectModle.getCount());
						// Scrolls the strip so that the item just added is visible at its end.
						bottomSelectRecyclerView.scrollToPosition(selectAdapter.getItemCount() - 1);
					}
				}

				@Override
				public void unSelect(long photoId) {// 取消选择
					selectModle.deletePhoto(photoId);
					selectAdapter.notifyDataSetChanged();
					bottomNumTV.setText("" + selectModle.getCount());
				}

				@Override
				public void onScanImg(int position) {// 浏览图片
					Intent intent = new Intent(AlbumPhotoMultiSelectActivity.this, AlbumImageScanActivity.class);
					intent.putExtra("start_position", position);
					intent.putExtra("select_modle", selectModle);
					startActivityForResult(intent, REQUESTCODE_ALBUM_SCAN);
				}
			});
			photoRecyclerView.setAdapter(adapter);
			selectAdapter = new MultiSelectAdapter(this, selectModle);
			selectAdapter.setOnDeleteListener(this);
			bottomSelectRecyclerView.setAdapter(selectAdapter);
			// Starts the grid at the first selected photo that is in the list, or at the last
			// photo, with a 4 px offset.
			gridLayoutManager.scrollToPositionWithOffset(getLastPosition(photoIdList), 4);
		} else {
			tipTV.setText("没有照片");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any exception while reading the result is caught and ignored, leaving the current
		// selection as it was.
		try {
			if (resultCode == RESULT_OK
					&& (requestCode == REQUESTCODE_ALBUM_SCAN || requestCode == REQUESTCODE_SYSTEM_IMG)) { // ok
				PhotoSelectModle tempSelectModle = (PhotoSelectModle) data.getSerializableExtra("data");
				if (tempSelectModle != null) {
					boolean finish = data.getBooleanExtra("finish", false);

					// "finish" is set by the scan screen's complete button, so its selection is
					// forwarded as is.
					if (finish) {
						// Activity finish, 数据不再进行二次处理
						// data为最新的选择结果
						Intent intent = new Intent();
						intent.putExtra("data", tempSelectModle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// The returned selection is applied to the existing selectModle object,
						// the one both adapters were built with.
						selectModle.reset(tempSelectModle);
						if (adapter != null) {
							adapter.refreshSelect();
						}
						// The strip adapter can be missing when the grid list was empty, for
						// example when only system images were chosen.
						if (selectAdapter == null) {
							selectAdapter = new MultiSelectAdapter(this, selectModle);
							selectAdapter.setOnDeleteListener(this);
							bottomSelectRecyclerView.setAdapter(selectAdapter);
						}
						selectAdapter.notifyDataSetChanged();
						bottomNumTV.setText("" + selectModle.getCount());
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDelete(StoryImage storyImage) {
		// Album items are removed by photo id and the grid is refreshed; system images are removed
		// by path and do not appear in the grid.
		if (storyImage.type == StoryImage.TYPE_ALBUM) {
			selectModle.deletePhoto(storyImage.photoId);
			if (adapter != null) {
				adapter.refreshSelect();
			}
		} else {
			selectModle.deleteSystemImage(storyImage.imagePath);
		}
		selectAdapter.notifyDataSetChanged();
		bottomNumTV.setText("" + selectModle.getCount());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_ll:
			finish();
			break;
		case R.id.system_img_tv:// 系统图片
			Intent intent = new Intent(this, SystemImageChooseMultiSelectActivity.class);
			intent.putExtra("select_modle", selectModle);
			startActivityForResult(intent, REQUESTCODE_SYSTEM_IMG);
			break;
		case R.id.tab_total_tv:
			switchTab(TAB_TOTAL);
			break;
		case R.id.tab_collection_tv:
			switchTab(TAB_COLLECTION);
			break;
		case R.id.bottom_complete_tv:// 完成
			// With min 3 and max 20, a count of 2 or 21 is refused with a toast and only 3 to 20
			// completes.
			if (selectModle.getCount() < musicMin) {
				ToastUtil.shortToast("请至少选择" + musicMin + "张图片");
			} else if (selectModle.getCount() > musicMax) {
				ToastUtil.shortToast("最多可选" + musicMax + "张照片");
			} else {
				Intent backIntent = new Intent();
				backIntent.putExtra("data", selectModle);
				setResult(RESULT_OK, backIntent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 切换tab
	 * 
	 * @param index 目标tab
	 */
	private void switchTab(int index) {
		// A tap on the current tab, or one made while a load is still running, is ignored.
		if (currentTab != index && !transfering) {
			currentTab = index;
			if (currentTab == TAB_TOTAL) {
				totalTabTV.setTextColor(0xFFFF5D6C);
				totalTabTV.setBackgroundColor(0x11000000);
				collectionTabTV.setTextColor(0xFF3E3335);
				collectionTabTV.setBackgroundColor(Color.TRANSPARENT);
				// The tab being left is the collection tab, so its scroll position goes into x2.
				x2 = gridLayoutManager.findFirstVisibleItemPosition();
			} else if (currentTab == TAB_COLLECTION) {
				collectionTabTV.setTextColor(0xFFFF5D6C);
				collectionTabTV.setBackgroundColor(0x11000000);
				totalTabTV.setTextColor(0xFF3E3335);
				totalTabTV.setBackgroundColor(Color.TRANSPARENT);
				x1 = gridLayoutManager.findFirstVisibleItemPosition();
			}

			transfering = true;
			new Thread() {
				public void run() {
					super.run();
					photoIdList = currentTab == TAB_TOTAL ? PhotoTable.getAscPhotoIdList(0) : PhotoTable
							.getAscCollectionIdList(1);
					// If the load returns null, only the flag is cleared and the adapter is not
					// given a new list.
					if (photoIdList != null) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (adapter != null) {
									adapter.notifyData(photoIdList);
									int x = 0;// 保留一行显示
									// The saved position of the tab being entered is used; with
									// nothing saved, the last photo is used instead.
									if (currentTab == TAB_TOTAL) {
										// The initial -1 means there is no saved position, so
										// the grid scrolls to the last photo.
										if (x1 >= 0) {
											x = x1;
										} else {
											x = photoIdList.size() - 1;
										}
									} else {
										if (x2 >= 0) {
											x = x2;
										} else {
											x = photoIdList.size() - 1;
										}
									}
									// Moves down by one four-column row unless within the last
									// four items; with 100 photos a saved 20 becomes 24, while 97
									// stays 97.
									if (x < (photoIdList.size() - 4)) {
										x += 4;
									}
									gridLayoutManager.scrollToPositionWithOffset(x, 4);
								}
								transfering = false;
							};
						});
					} else {
						transfering = false;
					}
				};
			}.start();
		}
	}
	
	/**获取当前选择的位置，便于初始化相册显示位置**/
	private int getLastPosition(ArrayList<Long> photoIdList){
		// Integer.MAX_VALUE marks that no selected photo has been found yet.
		int targetPosition = Integer.MAX_VALUE;
		if (selectModle != null) {
			List<StoryImage> albumList = selectModle.getAlbumList();
			int albumSize = albumList.size();
			int photoSize = photoIdList.size();
			if (albumSize > 0 && photoSize > 0) {
				// Selected album items are checked in selection order, each by a linear search of
				// the list; with the selection [7] and the list [3, 7, 9] the result is 1.
				for (int i = 0; i < albumSize; i++) {
					StoryImage item = albumList.get(i);
					if (item.photoId > 0) {
						for (int j = 0; j < photoSize; j++) {
							long p = photoIdList.get(j);
							if ( p == item.photoId) {
								targetPosition = j;
								return targetPosition;
							}
						}
					}
				}
			}
		}
		// 没有找到已选照片时定位到最后一张
		if(targetPosition == Integer.MAX_VALUE){
			// setData calls this only with a non-empty list, so the fallback index is at least 0.
			targetPosition = photoIdList.size() -1;
		}
		return targetPosition;
	}

	@Override
	protected void onDestroy() {
		// Clears the static list so it is not kept after this screen is destroyed.
		photoIdList = null;
		super.onDestroy();
	}
}
