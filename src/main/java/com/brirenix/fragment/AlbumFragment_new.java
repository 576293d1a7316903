/*
 * Runs the album tab of BabyMainActivity: a sticky pull-to-refresh list whose header shows photo
 * and video counts, the baby's age and three menus (time, collection, diary), each with a
 * three-entry popup. The current menu plus a remembered sub-type per menu decide every
 * AlbumModle.refreshData request. AlbumModle answers through the IAlbumDataCallback methods, which
 * put one of three adapters on the list and use the list's tag string to tell which adapter is
 * attached. Calls must come in order: onAttach creates the model, onCreateView builds the list,
 * header and footer, and onActivityCreated builds the adapters, loads the time menu and registers
 * the broadcast receivers. onDestroyView removes the receivers and the EventBus subscription.
 */
package com.brirenix.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseFragment;
import com.brirenix.MyApplication;
import com.brirenix.activity.AlbumPhotoGetActivity;
import com.brirenix.activity.BabyAddPhotoActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.CreateDiaryActivity;
import com.brirenix.adapter.AlbumAdapter;
import com.brirenix.adapter.AlbumMonthAdapter;
import com.brirenix.adapter.BabyDiaryAdapter;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Photo;
import com.brirenix.bean.TimeItem;
import com.brirenix.bean.TimeMonthItem;
import com.brirenix.bitmap.AlbumBackBitmapUtil;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.UtilTool;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.eventbus.events.CollectionEvent;
import com.brirenix.mess.DetectData;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import zrc.widget.sticky.StickyXListView;

/********************************
 * 功       能:相册碎片
 ********************************/
public class AlbumFragment_new extends BaseFragment implements XListView.IXListViewListener,
		IAlbumDataCallback {

	/**
	 * Host activity, cast in onAttach; receivers are registered on it and list-refresh work is
	 * handed to it.
	 */
	private BabyMainActivity mMainActi;

	/**
	 * Posts refresh work to the thread that created it, so callers from elsewhere get their
	 * refresh run there. The value is replaced in initRefreshListView.
	 */
	private Handler handler = new Handler();

	private TextView photoCountTV, videoCountTV, ageTV, headTipTV, timeMenuTV, videoMenuTV,
			diaryMenuTV;
	
	private ImageView albumBackIV, diaryRedDotIV, timeMenuArrowV, videoMenuArrowV, diaryMenuArrowV;
	
	private View timeMenuIconV, videoMenuIconV, diaryMenuIconV;
	
	private RelativeLayout headerRL, timeMenuRL, videoMenuRL, diaryMenuRL;
	
	private LinearLayout footLL;
	
	private LinearLayout nullLL;
	
	private LinearLayout loadingLL;
	
	private StickyXListView actualListView;
	
	private AlbumAdapter albumAdapter;
	
	private AlbumMonthAdapter monthAdapter;
	
	private BabyDiaryAdapter diaryAdapter;
	
	private TextView footTipTV;
	
	private Button goDetectBtn;
	
	/**
	 * Data source, created in onAttach with this fragment as its callback; each refreshData and
	 * topRefresh result comes back through the on* callback methods below.
	 */
	private AlbumModle albumModle;

	/**
	 * Date picked in the month view; the next day-view result scrolls to it and then sets it back
	 * to 0, so 0 means no pending scroll.
	 */
	private long monthDate;

	/**
	 * Selected menu; -1 means none yet, so the first switchItem call always loads data instead of
	 * opening a popup.
	 */
	private int currentMenuIndex = -1;

	/**
	 * The sub-type fields for the time, collection and diary menus keep their values when the user
	 * switches menus, so going back to a menu reloads the view last chosen there.
	 */
	private int currentTimeType = AlbumTabType.Time_Type_Day;
	
	private int currentCollectionType = AlbumTabType.Collection_Type_All;
	
	private int currentDiaryType = AlbumTabType.DIARY_TYPE_DIARY;

	/**
	 * Row date saved when a day row asks for its month; onRefreshPhotoMonth uses it once to scroll
	 * and then resets it to 0.
	 */
	private long tempRecordDate = 0;

	private BroadcastReceiver detectReceiver;
	
	private BroadcastReceiver photoDeleteReceiver;
	
	private BroadcastReceiver uploadReceiver;

	/**
	 * Size of DetectData.babyPhotoList at the last handleDetect redraw, so the adapter is redrawn
	 * only when that size changes.
	 */
	private int babyPhotoNum = 0;
	
	/**
	 * 判断列表视图是否已初始化
	 */
	public boolean initOver() {
		// Public entry points called by the activity check this first, because the views and the
		// handler-posted work need onCreateView to have run.
		return actualListView != null;
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// onActivityCreated runs after onCreateView, so the views exist here. The adapters and
		// their callbacks are set up before firstLoad, so the first results find them, and the
		// receivers are registered last.
		super.onActivityCreated(savedInstanceState);

		setBabyInfo();
		initData();
		firstLoad();
		registerPhotoDeleteReceiver();
		registerDetectBroadcast();
		registerUploadReceiver();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast ties this fragment to BabyMainActivity; any other host activity throws
		// ClassCastException here.
		mMainActi = (BabyMainActivity) activity;
		
		// The model is created at attach time so it exists before any view code or receiver calls
		// refreshData.
		albumModle = new AlbumModle(mMainActi);
		albumModle.setCallback(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.baby_fragment_album, container,
				false);
		// The header and footer setup below uses this list, so it must be found first.
		actualListView = (StickyXListView) view.findViewById(R.id.zListView);
		initRefreshListView();
		initHeaderView();
		initFootView();
		
		// Registering here pairs with the unregister in onDestroyView, so onEventMainThread fires
		// only while the view exists.
		EventBus.getDefault().register(this);
		return view;
	}
	
	private void initRefreshListView() {
		actualListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		actualListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		handler = new Handler();
		// Load-more is turned off, so only the pull-down gesture reaches this listener, through
		// onRefresh.
		actualListView.setPullLoadEnable(false);
		actualListView.setXListViewListener(this);
	}

	/**
	 * 加载列表头部
	 */
	private void initHeaderView() {
		// The header is inflated with the application context and no parent, then attached to the
		// list as a header view, so list positions count it before adapter rows.
		headerRL = (RelativeLayout) View.inflate(
				MyApplication.getInstance(), R.layout.baby_album_header,
				null);
		photoCountTV = (TextView) headerRL
				.findViewById(R.id.album_photo_size_tv);
		videoCountTV = (TextView) headerRL
				.findViewById(R.id.album_video_size_tv);
		albumBackIV = (ImageView) headerRL
				.findViewById(R.id.album_header_back_iv);
		ageTV = (TextView) headerRL.findViewById(R.id.baby_age_tv);
		headTipTV = (TextView) headerRL.findViewById(R.id.head_tip_tv);
		timeMenuRL = (RelativeLayout) headerRL.findViewById(R.id.time_menu_rl);
		diaryMenuRL = (RelativeLayout) headerRL.findViewById(R.id.diary_menu_rl);
		timeMenuIconV = headerRL.findViewById(R.id.time_menu_icon_v);
		videoMenuIconV = headerRL.findViewById(R.id.video_menu_icon_v);
		diaryMenuIconV = headerRL.findViewById(R.id.diary_menu_icon_v);
		timeMenuTV = (TextView) headerRL.findViewById(R.id.time_menu_tv);
		videoMenuTV = (TextView) headerRL.findViewById(R.id.video_menu_tv);
		diaryMenuTV = (TextView) headerRL.findViewById(R.id.diary_menu_tv);
		videoMenuRL = (RelativeLayout) headerRL.findViewById(R.id.video_menu_rl);
		diaryRedDotIV = (ImageView) headerRL.findViewById(R.id.red_iv);
		timeMenuArrowV = (ImageView) headerRL.findViewById(R.id.time_menu_arrow_v);
		videoMenuArrowV = (ImageView) headerRL.findViewById(R.id.video_menu_arrow_v);
		diaryMenuArrowV = (ImageView) headerRL.findViewById(R.id.diary_menu_arrow_v);
		actualListView.addHeaderView(headerRL);
		
		// All three tabs go through switchItem: tapping a tab that is not selected switches to it,
		// and tapping the selected tab opens its sub-type popup.
		timeMenuRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchItem(AlbumTabType.TYPE_TIME);
			}
		});
		
		videoMenuRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchItem(AlbumTabType.TYPE_COLLECTION);
			}
		});
		
		diaryMenuRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				switchItem(AlbumTabType.TYPE_DIARY);
			}
		});
		
		albumBackIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mMainActi != null) {
					mMainActi.startActivity(new Intent(mMainActi,AlbumPhotoGetActivity.class));
				}
			}
		});
	}
	
	/**
	 * 加载列表底部视图
	 */
	private void initFootView() {
		// One footer is shared by all three adapters. It holds an empty-state view and a loading
		// view, starts GONE and unattached, and the adapters' data-change listeners attach and
		// detach it.
		footLL = (LinearLayout) View.inflate(MyApplication.getInstance(), R.layout.baby_album_default, null);
		nullLL = (LinearLayout) footLL.findViewById(R.id.null_ll);
		loadingLL = (LinearLayout) footLL.findViewById(R.id.loading_ll);
		
		footTipTV = (TextView) footLL.findViewById(R.id.tip_tv);
		goDetectBtn = (Button) footLL.findViewById(R.id.go_detect_btn);
		ImageView loadingIV = (ImageView) footLL.findViewById(R.id.loading_iv);
		// The loading image is decoded as an RGB_565 bitmap through CommonBitmapUtil before
		// display.
		loadingIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(mMainActi, R.drawable.baby_loading));
		// The button's action depends on the menu selected when it is tapped, not when the footer
		// was built: add photo for time, a camera intent for collection, diary creation for diary.
		goDetectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mMainActi != null) {
					if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
						// T0Event 打开添加照片
						T0Event.sendT0OpenAddPhoto("no_photos_button");
						Intent intent = new Intent(mMainActi, BabyAddPhotoActivity.class);
						startActivity(intent);
					}else if(currentMenuIndex == AlbumTabType.TYPE_COLLECTION) {
						Intent intent = UtilTool.getProperCameraActivityIntent(mMainActi);
						startActivity(intent);
					}else if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
						UmengEvent.sendCountData("album_create_diary");
						Intent intent = new Intent(mMainActi, CreateDiaryActivity.class);
						intent.putExtra("entry", "album");
						startActivity(intent);
					}
				}
			}
		});
		footLL.setVisibility(View.GONE);
	}

	/**
	 * 设置宝贝基本信息
	 */
	public void setBabyInfo() {
		if (initOver()) {
			// Age is computed from the current time on each call, so resetData shows a fresh
			// value.
			BabyAge currentAge = DateUtil.getCurrentBabyAge(System.currentTimeMillis());
			String ageTxt = currentAge.getDayString();
			ageTV.setText(ageTxt);
			// 设置背景图
			AlbumBackBitmapUtil.setBitmap(mMainActi, albumBackIV,headTipTV,handler);
		}
	}

	/**
	 * Has no initOver guard, so it needs the header views to exist; callers reach it only after
	 * onCreateView. Count argument 0 fills photoCountTV and 1 fills videoCountTV.
	 */
	public void setHeadPVNum() {
		photoCountTV.setText(PhotoTable.getCount(0)
				+ "");
		videoCountTV.setText(PhotoTable.getCount(1)
				+ "");
	}

	/**
	 * 初始化adapter
	 */
	private void initData() {
		// Adapters start with null data and are filled later through notifyData in the refresh
		// callbacks.
		albumAdapter = new AlbumAdapter(mMainActi, null,actualListView);
		monthAdapter = new AlbumMonthAdapter(mMainActi, null);
		diaryAdapter = new BabyDiaryAdapter(mMainActi,null);
		// These callbacks read the fragment's fields each time the adapter asks, so rows follow
		// the current menu and sub-type without being rebuilt. isVideo is true only in the time
		// menu's video view.
		albumAdapter.setAlbumCallback(new AlbumAdapter.AlbumCallback() {
			
			@Override
			public boolean isVideo() {
				return currentMenuIndex == AlbumTabType.TYPE_TIME && currentTimeType == AlbumTabType.Time_Type_Video;
			}

			@Override
			public boolean isCollectionTab() {
				return currentMenuIndex == AlbumTabType.TYPE_COLLECTION;
			}

			@Override
			public int getCollectionType() {
				return currentCollectionType;
			}
		});
		// A day row asking for its month switches the time menu to month view. The row date is
		// saved so onRefreshPhotoMonth can scroll to that month. Outside the time menu the request
		// is ignored.
		albumAdapter.setOnMonthCallback(new AlbumAdapter.OnMonthCallback() {

			@Override
			public void callback(long recordDate) {
				if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
					tempRecordDate = recordDate;
					currentTimeType = AlbumTabType.Time_Type_Month;
					albumModle.refreshData(AlbumTabType.TYPE_TIME, AlbumTabType.Time_Type_Month);
				}
			}
		});
		// footLL's visibility also records whether the footer is attached, so it is added or
		// removed only once no matter how often this fires. This listener does nothing while the
		// diary menu is shown.
		albumAdapter.setDataChangeListener(new AlbumAdapter.DataChangeListener() {
			
			@Override
			public void onDataChange(boolean hasData) {
				if(currentMenuIndex != AlbumTabType.TYPE_DIARY) {
					if(hasData) {
						if(footLL.getVisibility() != View.GONE) {
							footLL.setVisibility(View.GONE);
							actualListView.removeFooterView(footLL);
						}
					}else {
						if(footLL.getVisibility() != View.VISIBLE) {
							footLL.setVisibility(View.VISIBLE);
							actualListView.addFooterView(footLL);
						}
						// Per-baby flag: once loading has finished, an empty list shows the empty
						// view; before that it shows the loading view.
						boolean endLoad = SharedPrefer.getBoolean("album_load_finish" + MyApplication.getBabyId(), false);
						if(endLoad) {
							nullLL.setVisibility(View.VISIBLE);
							loadingLL.setVisibility(View.GONE);
						}else {
							nullLL.setVisibility(View.GONE);
							loadingLL.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		// Mirror of the album listener that acts only in the diary menu; an empty diary list
		// always shows the empty view, never the loading view.
		diaryAdapter.setDataChangeListener(new BabyDiaryAdapter.DataChangeListener() {
			
			@Override
			public void onDataChange(boolean hasData) {
				if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
					if(hasData) {
						if(footLL.getVisibility() != View.GONE) {
							footLL.setVisibility(View.GONE);
							actualListView.removeFooterView(footLL);
						}
					}else {
						if(footLL.getVisibility() != View.VISIBLE) {
							footLL.setVisibility(View.VISIBLE);
							actualListView.addFooterView(footLL);
						}
						nullLL.setVisibility(View.VISIBLE);
						loadingLL.setVisibility(View.GONE);
					}
				}
			}
		});
		// Picking a month returns the time menu to day view; the saved monthDate makes
		// onRefreshPhotoDay scroll to that month's first day.
		monthAdapter.setOnMonthSelectCallback(new AlbumMonthAdapter.OnMonthSelectCallback() {
			
			@Override
			public void callback(long tempDate) {
				monthDate = tempDate;
				currentTimeType = AlbumTabType.Time_Type_Day;
				albumModle.refreshData(currentMenuIndex, currentTimeType);
			}
		});
		// Unlike the other two listeners, this one has no menu check. It applies whenever the
		// month adapter reports a change.
		monthAdapter.setDataChangeListener(new AlbumMonthAdapter.DataChangeListener() {
			
			@Override
			public void onDataChange(boolean hasData) {
				if(hasData) {
					if(footLL.getVisibility() != View.GONE) {
						footLL.setVisibility(View.GONE);
						actualListView.removeFooterView(footLL);
					}
				}else {
					if(footLL.getVisibility() != View.VISIBLE) {
						footLL.setVisibility(View.VISIBLE);
						actualListView.addFooterView(footLL);
					}
					nullLL.setVisibility(View.VISIBLE);
					loadingLL.setVisibility(View.GONE);
				}
			}
		});
		// The tag names the attached adapter; each refresh callback compares it before calling
		// setAdapter, so the initial tag must match this adapter.
		actualListView.setTag("albumAdapter");
		actualListView.setAdapter(albumAdapter);
	}
	
	/**
	 * 重置相册内容
	 */
	public void resetData(){
		if(initOver()){
			// Setting the menu back to -1 makes firstLoad's switchItem load the time menu instead
			// of opening its popup. The time and collection sub-types go back to their defaults;
			// the diary sub-type keeps its value.
			currentMenuIndex = -1;
			currentTimeType = AlbumTabType.Time_Type_Day;
			currentCollectionType = AlbumTabType.Collection_Type_All;
			photoCountTV.setText("");
			videoCountTV.setText("");
			diaryRedDotIV.setVisibility(View.GONE);
			mMainActi.HideAlbumRedDot();
			mMainActi.newDiaryCount = 0;
			actualListView.stopRefresh();
			setBabyInfo();
			firstLoad();
		}
	}

	/**
	 * 取消列表当前触摸并触发下拉刷新
	 */
	public void handlerMemuClick() {
		if(initOver()) {
			// The cancel event ends any touch gesture in progress on the list before refresh() is
			// started from code.
			actualListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis()
					, SystemClock.uptimeMillis(),
					MotionEvent.ACTION_CANCEL, 0, 0, 0));
			actualListView.refresh();
		}
		
	}
	
	private void firstLoad() {
		// Records that the album screen has been shown, then fills the counts and selects the time
		// menu.
		SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.main_album_scaned" ,true);
		setHeadPVNum();
		switchItem(AlbumTabType.TYPE_TIME);
	}
	
	private void registerPhotoDeleteReceiver() {
		if(photoDeleteReceiver == null) {
			// The receiver object is created once and kept; every call registers it with a new
			// filter on the activity.
			photoDeleteReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// A deleted photo reloads the time or collection view with its current
					// sub-type; nothing is reloaded while the diary menu is shown.
					if(StringUtil.equal(action, "com.ralmeza.brirenix.photo_delete")) {
						if(currentMenuIndex == AlbumTabType.TYPE_TIME || currentMenuIndex == AlbumTabType.TYPE_COLLECTION) {
							albumModle.refreshData(currentMenuIndex,
									currentMenuIndex == AlbumTabType.TYPE_TIME ? currentTimeType : currentCollectionType);
						}
					}else if(StringUtil.equal(action, "com.ralmeza.brirenix.refresh.action_create_new_diary")) {
						// When the diary broadcast carries update_weight_height set to true,
						// existing diary rows are only redrawn; otherwise the diary list is
						// reloaded. Both happen only while the diary menu is shown.
						boolean updateWeightheight = intent.
		    					getBooleanExtra("update_weight_height", false);
		    			if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
		    				if(updateWeightheight) {
		    					diaryAdapter.notifyDataSetChanged();
		    				}else {
		    					albumModle.refreshData(currentMenuIndex, currentDiaryType);
		    				}
		    			}
					}else if(StringUtil.equal(action, "com.ralmeza.brirenix.refresh.action_remind_new_diary")) {
		    			// Marks a new diary; switchItem clears the dot when the diary tab is
		    			// tapped again.
		    			diaryRedDotIV.setVisibility(View.VISIBLE);
					}else if(StringUtil.equal(action, "com.ralmeza.brirenix.refresh.action_refresh_album_video_status")) {
		    			// Video status changes only need the current photo rows redrawn, not a
		    			// reload.
		    			if(currentMenuIndex != AlbumTabType.TYPE_DIARY) {
		    				if(albumAdapter != null) {
								albumAdapter.notifyDataSetChanged();
							}
		    			}
					}
				}
			};
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.photo_delete");
		filter.addAction("com.ralmeza.brirenix.refresh.action_create_new_diary");
		filter.addAction("com.ralmeza.brirenix.refresh.action_remind_new_diary");
		filter.addAction("com.ralmeza.brirenix.refresh.action_refresh_album_video_status");
		mMainActi.registerReceiver(photoDeleteReceiver, filter);
	}
	
	/**
	 * Only a receiver that was created is unregistered.
	 */
	private void unRegisterPhotoDeleteReceiver() {
		if(photoDeleteReceiver != null) {
			mMainActi.unregisterReceiver(photoDeleteReceiver);
		}
	}

	@Override
	public void onDestroyView() {
		// The EventBus unregister comes before the receivers, pairing with the register in
		// onCreateView.
		EventBus.getDefault().unregister(this);
		
		unRegisterPhotoDeleteReceiver();
		unRegisterUploadReceiver();
		UnRegisterDetectBroadcast();
		super.onDestroyView();
	}
	
	private void UnRegisterDetectBroadcast() {
		if(detectReceiver != null) {
			mMainActi.unregisterReceiver(detectReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pull-to-refresh position is reset each time the fragment resumes.
		actualListView.resetPullRefreshPosition();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// Pull-down gesture from the list; the result comes back through the onTopRefresh
		// callbacks, which stop the indicator.
		refreshTop();
	}

	@Override
	public void onLoadMore() {
		
	}
	
	private void registerUploadReceiver() {
		if(uploadReceiver == null) {
			// Upload broadcasts. Change and network events only update the upload rows in the
			// album adapter. Upload notify and uploading-photo-delete reload the time menu.
			uploadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(StringUtil.equal(action, "com.ralmeza.upload_media_change")) {
						if(albumAdapter != null) {
							albumAdapter.notifyUploadingMsg();
						}
					}else
					if(StringUtil.equal(action, "com.ralmeza.upload_media_notify")
							|| StringUtil.equal(action, "com.brirenix.uploading.photo.delete.action")) {
						if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
							albumModle.refreshData(currentMenuIndex, currentTimeType);
						}
					}else if(StringUtil.equal(action, "com.ralmeza.brirenix.action_upload_net_change")) {
						if(albumAdapter != null) {
							albumAdapter.resetNetState();
							albumAdapter.notifyUploadingMsg();
						}
					}else if(StringUtil.equal(action, "com.ralmeza.brirenix.album.album_progress_action")) {
						// The baby id defaults to 0 when the extra is missing. Counts are always
						// updated, but the list is reloaded only for the current baby, on the time
						// menu, when the album adapter is empty.
						int babyId = intent.getIntExtra("com.ralmeza.brirenix.album.album_progress_baby_id", 0);
						setHeadPVNum();
						if(babyId == MyApplication.getBabyId() && currentMenuIndex == AlbumTabType.TYPE_TIME 
								 && albumAdapter != null && albumAdapter.getCount() == 0) {
							albumModle.refreshData(currentMenuIndex, currentTimeType);
						}
					}
				}
			};
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralmeza.upload_media_change");
		intentFilter.addAction("com.ralmeza.upload_media_notify");
		intentFilter.addAction("com.ralmeza.brirenix.action_upload_net_change");
		intentFilter.addAction("com.brirenix.uploading.photo.delete.action");
		intentFilter.addAction("com.ralmeza.brirenix.album.album_progress_action");
		mMainActi.registerReceiver(uploadReceiver, intentFilter);
		
	}
	
	private void unRegisterUploadReceiver() {
		if(uploadReceiver != null) {
			mMainActi.unregisterReceiver(uploadReceiver);
		}
	}
	
	public void switchItem(int type) {
		// For each tab: if it is already selected, open its popup; otherwise restyle the tabs and
		// footer, record the menu, then load with that menu's remembered sub-type. The index is
		// set before refreshData so the callbacks accept the result. An unknown type does nothing.
		if(type == AlbumTabType.TYPE_TIME) {
			if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
				showTimePopup();
			}else {
				resetTabAndFootView(type);
				currentMenuIndex = type;
				albumModle.refreshData(currentMenuIndex, currentTimeType);
			}
		}else if(type == AlbumTabType.TYPE_COLLECTION) {
			if(currentMenuIndex == AlbumTabType.TYPE_COLLECTION) {
				showCollectionPopup();
			}else {
				resetTabAndFootView(type);
				currentMenuIndex = type;
				albumModle.refreshData(currentMenuIndex, currentCollectionType);
			}
		}else if (type == AlbumTabType.TYPE_DIARY) {
			if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
				// A visible red dot means a new diary, so a second tap also starts a pull refresh
				// and clears the dot before the popup opens.
				if(diaryRedDotIV.getVisibility() == View.VISIBLE) {
					actualListView.refresh();
					diaryRedDotIV.setVisibility(View.GONE);
				}
				showDiaryPopup();
			}else {
				resetTabAndFootView(type);
				currentMenuIndex = type;
				albumModle.refreshData(currentMenuIndex, currentDiaryType);
			}
		}
	}
	
	public void dynamicDiaryRefresh() {
		if(initOver()) {
			// Posted to the handler, so the menu check runs when the task runs, not when this
			// method is called; a menu change in between drops the reload.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
						albumModle.refreshData(currentMenuIndex, currentDiaryType);
					}
				}
			});
		}
	}

	public void refreshPhoto() {
		if(initOver()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Any non-diary menu other than time, including -1 before the first selection,
					// is sent with currentCollectionType.
					if(currentMenuIndex != AlbumTabType.TYPE_DIARY) {
						albumModle.refreshData(currentMenuIndex,
								currentMenuIndex == AlbumTabType.TYPE_TIME ? currentTimeType : currentCollectionType);
					}
				}
			});
		}
	}

	public void topRefreshPhoto() {
		if(initOver()) {
			if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
				// Only the time menu uses this one-argument topRefresh; other menus are ignored.
				albumModle.topRefresh(currentMenuIndex);
			}
		}
	}
	
	private void resetTabAndFootView(int index) {
		// Made visible first because the collection branch hides the button, and a later switch
		// must bring it back.
		goDetectBtn.setVisibility(View.VISIBLE);
		// Popup dismissal leaves a fill-after rotation on an arrow, so all three are cleared and
		// hidden before the selected one is shown again.
		timeMenuArrowV.clearAnimation();
		videoMenuArrowV.clearAnimation();
		diaryMenuArrowV.clearAnimation();
		timeMenuArrowV.setVisibility(View.GONE);
		videoMenuArrowV.setVisibility(View.GONE);
		diaryMenuArrowV.setVisibility(View.GONE);
		// Index values 1, 2 and 3 choose the styles whose tip and button texts match the ones
		// setFootTip shows for the time, collection and diary menus. The selected tab gets the
		// pink text color and selected icon; the others get dark gray.
		if(index == 1) {
			String tip = String.format("这是时光轴，记录宝宝一生的回忆。将%s从小到大的全部照片视频都存在这里，%s快帮%s开启吧！", MyApplication.getBabyName()
					, RelationUtil.getName(mMainActi,MyApplication.getLoginUserId())
					, MyApplication.getBabyName());
			// Both branches show the same tip; only the button label depends on the baby type
			// returned by RelationUtil.
			if(RelationUtil.getCurrentBabyType() == 1) {
				footTipTV.setText(tip);
				goDetectBtn.setText("开启时光轴");
			}else {
				footTipTV.setText(tip);
				goDetectBtn.setText("选择照片");
			}
			timeMenuArrowV.setVisibility(View.VISIBLE);
			timeMenuIconV.setBackgroundResource(R.drawable.album_time_icon_selected);
			timeMenuTV.setTextColor(Color.rgb(0xff, 0x73, 0x81));
			videoMenuIconV.setBackgroundResource(R.drawable.album_collection_icon_unselected);
			videoMenuTV.setTextColor(Color.rgb(51, 51, 51));
			diaryMenuIconV.setBackgroundResource(R.drawable.diary_tab_unselected_icon);
			diaryMenuTV.setTextColor(Color.rgb(51, 51, 51));
		}else if(index == 2){
			footTipTV.setText("这里展示" + MyApplication.getBabyName() + "的所有精华照片视频。看照片大图时，点击右上角菜单，就可以标精华。");
			goDetectBtn.setVisibility(View.GONE);
			videoMenuArrowV.setVisibility(View.VISIBLE);
			timeMenuIconV.setBackgroundResource(R.drawable.album_time_icon_unselected);
			timeMenuTV.setTextColor(Color.rgb(51, 51, 51));
			videoMenuIconV.setBackgroundResource(R.drawable.album_collection_icon_selected);
			videoMenuTV.setTextColor(Color.rgb(0xff, 0x73, 0x81));
			diaryMenuIconV.setBackgroundResource(R.drawable.diary_tab_unselected_icon);
			diaryMenuTV.setTextColor(Color.rgb(51, 51, 51));
		}else if(index == 3) {
			footTipTV.setText("每天写一句，记录宝宝生活。还有超美晒娃日记，照片故事，又美又有意义！");
			goDetectBtn.setText("开始今日记录");
			diaryMenuArrowV.setVisibility(View.VISIBLE);
			timeMenuIconV.setBackgroundResource(R.drawable.album_time_icon_unselected);
			timeMenuTV.setTextColor(Color.rgb(51, 51, 51));
			videoMenuIconV.setBackgroundResource(R.drawable.album_collection_icon_unselected);
			videoMenuTV.setTextColor(Color.rgb(51, 51, 51));
			diaryMenuIconV.setBackgroundResource(R.drawable.diary_tab_selected_icon);
			diaryMenuTV.setTextColor(Color.rgb(0xff, 0x73, 0x81));
		}
	}
	
	/**
	 * Rebuilds the footer text for the current menu without touching tab styles; the button is
	 * hidden only in the collection menu.
	 */
	public void setFootTip() {
		if(initOver()) {
			goDetectBtn.setVisibility(View.VISIBLE);
			if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
				String tip = String.format("这是时光轴，记录宝宝一生的回忆。将%s从小到大的全部照片视频都存在这里，%s快帮%s开启吧！", MyApplication.getBabyName()
						, RelationUtil.getName(mMainActi,MyApplication.getLoginUserId())
						, MyApplication.getBabyName());
				if(RelationUtil.getCurrentBabyType() == 1) {
					footTipTV.setText(tip);
					goDetectBtn.setText("开启时光轴");
				}else {
					footTipTV.setText(tip);
					goDetectBtn.setText("选择照片");
				}
			}else if(currentMenuIndex == AlbumTabType.TYPE_COLLECTION){
				footTipTV.setText("这里展示" + MyApplication.getBabyName() + "的所有精华照片视频。看照片大图时，点击右上角菜单，就可以标精华。");
				goDetectBtn.setVisibility(View.GONE);
			}else if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
				footTipTV.setText("每天写一句，记录宝宝生活。还有超美晒娃日记，照片故事，又美又有意义！");
				goDetectBtn.setText("开始今日记录");
			}
		}
	}
	
	private void showTimePopup() {
		// The arrow turns up when the popup opens; the dismiss listener turns it back down.
		startUpAnimation(timeMenuArrowV);
		View view = View.inflate(mMainActi, R.layout.popup_album_time_menu, null);
		// Focusable and outside-touchable, with a background drawable set, so a touch outside the
		// popup dismisses it. The background is fully transparent (alpha 0).
		final PopupWindow tipPopup2 = new PopupWindow(view,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, false);
		tipPopup2.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 51,51,51)));
		tipPopup2.setOutsideTouchable(true);
		tipPopup2.setFocusable(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tipPopup2 != null) {
					tipPopup2.dismiss();
				}
			}
		});
		
		// Left edge of the menu box: one third of the screen, minus 2, minus the size_200
		// dimension in pixels. For a 1080 px screen and a 300 px dimension, 360 - 2 - 300 = 58.
		int x = MyApplication.getScreenWidth() / 3 - 2 - getResources().getDimensionPixelOffset(R.dimen.size_200);
		LinearLayout containerLL = (LinearLayout) view.findViewById(R.id.container_ll);
		LinearLayout.LayoutParams containerlp = (LinearLayout.LayoutParams) containerLL.getLayoutParams();
		containerlp.leftMargin = x;
		containerLL.setLayoutParams(containerlp);
		RelativeLayout dayRL = (RelativeLayout) view.findViewById(R.id.day_rl);
		TextView dayTV = (TextView) view.findViewById(R.id.day_tv);
		ImageView dayIV = (ImageView) view.findViewById(R.id.day_select_iv);
		RelativeLayout monthRL = (RelativeLayout) view.findViewById(R.id.month_rl);
		TextView monthTV = (TextView) view.findViewById(R.id.month_tv);
		ImageView monthIV = (ImageView) view.findViewById(R.id.month_select_iv);
		RelativeLayout videoRL = (RelativeLayout) view.findViewById(R.id.video_rl);
		TextView videoTV = (TextView) view.findViewById(R.id.video_tv);
		ImageView videoIV = (ImageView) view.findViewById(R.id.video_select_iv);
		
		tipPopup2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				startDownAnimation(timeMenuArrowV);
			}
		});
		// The entry matching the current time sub-type is highlighted; anything other than day or
		// month counts as video.
		if(currentTimeType == AlbumTabType.Time_Type_Day) {
			dayTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			dayIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}else if(currentTimeType == AlbumTabType.Time_Type_Month) {
			monthTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			monthIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}else {
			videoTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			videoIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tipPopup2.dismiss();
			}
		});
		dayRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each entry reloads only when the sub-type actually changes, and always closes
				// the popup.
				if(currentTimeType != AlbumTabType.Time_Type_Day) {
					currentTimeType = AlbumTabType.Time_Type_Day;
					albumModle.refreshData(currentMenuIndex, currentTimeType);
				}
				tipPopup2.dismiss();
			}
		});
		monthRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentTimeType != AlbumTabType.Time_Type_Month) {
					currentTimeType = AlbumTabType.Time_Type_Month;
					albumModle.refreshData(currentMenuIndex, currentTimeType);
				}
				tipPopup2.dismiss();
			}
		});
		videoRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(currentTimeType != AlbumTabType.Time_Type_Video) {
					currentTimeType = AlbumTabType.Time_Type_Video;
					albumModle.refreshData(currentMenuIndex, currentTimeType);
				}
				tipPopup2.dismiss();
			}
		});

		tipPopup2.showAsDropDown(timeMenuRL, 0, 0);
	}
	
	/**
	 * Reuses the time popup layout with new labels. Its rows map to collection sub-types all,
	 * photo and video.
	 */
	private void showCollectionPopup() {
		startUpAnimation(videoMenuArrowV);
		View view = View.inflate(mMainActi, R.layout.popup_album_time_menu, null);
		final PopupWindow tipPopup2 = new PopupWindow(view,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, false);
		tipPopup2.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 51,51,51)));
		tipPopup2.setOutsideTouchable(true);
		tipPopup2.setFocusable(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tipPopup2 != null) {
					tipPopup2.dismiss();
				}
			}
		});
		
		// The box sits under the middle third of the screen: on a 1080 px screen the left margin
		// is 362 and the width 360.
		int x = MyApplication.getScreenWidth() / 3 + 2;
		LinearLayout containerLL = (LinearLayout) view.findViewById(R.id.container_ll);
		LinearLayout.LayoutParams containerlp = (LinearLayout.LayoutParams) containerLL.getLayoutParams();
		containerlp.leftMargin = x;
		containerlp.width = MyApplication.getScreenWidth() / 3;
		containerLL.setLayoutParams(containerlp);
		RelativeLayout dayRL = (RelativeLayout) view.findViewById(R.id.day_rl);
		TextView dayTV = (TextView) view.findViewById(R.id.day_tv);
		ImageView dayIV = (ImageView) view.findViewById(R.id.day_select_iv);
		RelativeLayout monthRL = (RelativeLayout) view.findViewById(R.id.month_rl);
		TextView monthTV = (TextView) view.findViewById(R.id.month_tv);
		ImageView monthIV = (ImageView) view.findViewById(R.id.month_select_iv);
		RelativeLayout videoRL = (RelativeLayout) view.findViewById(R.id.video_rl);
		TextView videoTV = (TextView) view.findViewById(R.id.video_tv);
		ImageView videoIV = (ImageView) view.findViewById(R.id.video_select_iv);

		dayTV.setText("精选");
		monthTV.setText("精选照片");
		videoTV.setText("精选视频");
		
		tipPopup2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				startDownAnimation(videoMenuArrowV);
			}
		});
		if(currentCollectionType == AlbumTabType.Collection_Type_All) {
			dayTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			dayIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}else if(currentCollectionType == AlbumTabType.Collection_Type_Photo) {
			monthTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			monthIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}else {
			videoTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			videoIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}
		dayRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Same rule as the time popup: reload only on a real change, dismiss in every
				// case.
				if(currentCollectionType != AlbumTabType.Collection_Type_All) {
					currentCollectionType = AlbumTabType.Collection_Type_All;
					albumModle.refreshData(currentMenuIndex, currentCollectionType);
				}
				tipPopup2.dismiss();
			}
		});
		monthRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentCollectionType != AlbumTabType.Collection_Type_Photo) {
					currentCollectionType = AlbumTabType.Collection_Type_Photo;
					albumModle.refreshData(currentMenuIndex, currentCollectionType);
				}
				tipPopup2.dismiss();
			}
		});
		videoRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(currentCollectionType != AlbumTabType.Collection_Type_Video) {
					currentCollectionType = AlbumTabType.Collection_Type_Video;
					albumModle.refreshData(currentMenuIndex, currentCollectionType);
				}
				tipPopup2.dismiss();
			}
		});

		tipPopup2.showAsDropDown(videoMenuRL, 0, 0);
	}
	
	/**
	 * Same layout again, relabeled for diary, music story and blinking diary, stored in
	 * currentDiaryType.
	 */
	private void showDiaryPopup() {
		startUpAnimation(diaryMenuArrowV);
		View view = View.inflate(mMainActi, R.layout.popup_album_time_menu, null);
		final PopupWindow tipPopup2 = new PopupWindow(view,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, false);
		tipPopup2.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 51,51,51)));
		tipPopup2.setOutsideTouchable(true);
		tipPopup2.setFocusable(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tipPopup2 != null) {
					tipPopup2.dismiss();
				}
			}
		});
		
		// Integer division happens before the multiply: on a 1000 px screen, 1000 / 3 = 333, times
		// 2 = 666, plus 2 = 668, with a width of 333, so the box lines up under the right third.
		int x = MyApplication.getScreenWidth() / 3 * 2 + 2;
		LinearLayout containerLL = (LinearLayout) view.findViewById(R.id.container_ll);
		LinearLayout.LayoutParams containerlp = (LinearLayout.LayoutParams) containerLL.getLayoutParams();
		containerlp.leftMargin = x;
		containerlp.width = MyApplication.getScreenWidth() / 3;
		containerLL.setLayoutParams(containerlp);
		RelativeLayout dayRL = (RelativeLayout) view.findViewById(R.id.day_rl);
		TextView dayTV = (TextView) view.findViewById(R.id.day_tv);
		ImageView dayIV = (ImageView) view.findViewById(R.id.day_select_iv);
		RelativeLayout monthRL = (RelativeLayout) view.findViewById(R.id.month_rl);
		TextView monthTV = (TextView) view.findViewById(R.id.month_tv);
		ImageView monthIV = (ImageView) view.findViewById(R.id.month_select_iv);
		RelativeLayout videoRL = (RelativeLayout) view.findViewById(R.id.video_rl);
		TextView videoTV = (TextView) view.findViewById(R.id.video_tv);
		ImageView videoIV = (ImageView) view.findViewById(R.id.video_select_iv);

		dayTV.setText("日记");
		monthTV.setText("音乐故事");
		videoTV.setText("晒娃日记");
		
		tipPopup2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				startDownAnimation(diaryMenuArrowV);
			}
		});
		if(currentDiaryType == AlbumTabType.DIARY_TYPE_DIARY) {
			dayTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			dayIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}else if(currentDiaryType == AlbumTabType.DIARY_TYPE_MUSIC_STORY) {
			monthTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			monthIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}else {
			videoTV.setTextColor(Color.argb(0xff, 0xff, 0x5d, 0x6c));
			videoIV.setImageBitmap(BitmapGetter.getResourceBitmap(mMainActi,R.drawable.time_menu_select));
		}
		dayRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(currentDiaryType != AlbumTabType.DIARY_TYPE_DIARY) {
					currentDiaryType = AlbumTabType.DIARY_TYPE_DIARY;
					albumModle.refreshData(currentMenuIndex, currentDiaryType);
				}
				tipPopup2.dismiss();
			}
		});
		monthRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentDiaryType != AlbumTabType.DIARY_TYPE_MUSIC_STORY) {
					currentDiaryType = AlbumTabType.DIARY_TYPE_MUSIC_STORY;
					albumModle.refreshData(currentMenuIndex, currentDiaryType);
				}
				tipPopup2.dismiss();
			}
		});
		videoRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Reload only on a real change, dismiss in every case; the request goes out with
				// the diary menu index.
				if(currentDiaryType != AlbumTabType.DIARY_TYPE_BLINKING_DIARY) {
					currentDiaryType = AlbumTabType.DIARY_TYPE_BLINKING_DIARY;
					albumModle.refreshData(currentMenuIndex, currentDiaryType);
				}
				tipPopup2.dismiss();
			}
		});

		tipPopup2.showAsDropDown(diaryMenuRL, 0, 0);
	}
	
	private void registerDetectBroadcast() {
		// Detection results reload the time or collection view with its sub-type; while the diary
		// menu is shown the broadcast is ignored.
		if (detectReceiver == null) {
			detectReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"com.ralmeza.brirenix.detect.get_history_detect_photo")) {
						if (currentMenuIndex == AlbumTabType.TYPE_TIME) {
							albumModle.refreshData(currentMenuIndex, currentTimeType);
						}else if(currentMenuIndex == AlbumTabType.TYPE_COLLECTION) {
							albumModle.refreshData(currentMenuIndex, currentCollectionType);
						}
					}
				}
			};
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.detect.get_history_detect_photo");
		// The receiver is registered only when the host activity is known.
		if(mMainActi != null) {
			mMainActi.registerReceiver(detectReceiver, filter);
		}
	}

	/**
	 * Only in the time menu, and only when the detected list size differs from the last one seen,
	 * is the album adapter redrawn and the size stored. In other menus babyPhotoNum stays
	 * unchanged.
	 */
	public void handleDetect(){
		if(initOver()) {
			if(currentMenuIndex == AlbumTabType.TYPE_TIME) {
				int detectedBabyPhotoNum = DetectData.babyPhotoList.size();
				if(detectedBabyPhotoNum != babyPhotoNum) {
					if(albumAdapter != null) {
						albumAdapter.notifyDataSetChanged();
					}
					babyPhotoNum = detectedBabyPhotoNum;
				}
			}
		}
	}
	
	private void refreshTop() {
		// Passes both the menu and the time sub-type; the album red dot on the activity is hidden
		// as soon as the refresh starts.
		albumModle.topRefresh(currentMenuIndex, currentTimeType);
		mMainActi.HideAlbumRedDot();
	}

	@Override
	public void onRefreshDiary(ArrayList<DiaryInfo> diaryList) {
		// Results that arrive after the user has left the diary menu are dropped. setAdapter is
		// called only when the adapter actually changes; repeated results just update the data.
		if(currentMenuIndex == AlbumTabType.TYPE_DIARY) {
			diaryAdapter.notifyData(diaryList);
			if(!StringUtil.equal("diaryAdapter", (String) actualListView.getTag())) {
				actualListView.setTag("diaryAdapter");
				actualListView.setAdapter(diaryAdapter);
			}
		}
	}

	@Override
	public void onRefreshPhotoMonth(ArrayList<TimeMonthItem> monthItemList) {
		// Results are used only while the time menu shows months; otherwise the month data is
		// ignored.
		if(currentMenuIndex == AlbumTabType.TYPE_TIME && currentTimeType == AlbumTabType.Time_Type_Month) {
			monthAdapter.notifyData(monthItemList);
			if(!StringUtil.equal("monthAdapter", (String) actualListView.getTag())) {
				actualListView.setTag("monthAdapter");
				actualListView.setAdapter(monthAdapter);
			}
			// tempRecordDate is set by 按月查看 on a day row; the first month result after it
			// shows that row's month, once. The list's positions count its header views first.
			if (tempRecordDate > 0) {
				actualListView.setSelection(actualListView.getHeaderViewsCount() + monthAdapter.getMonthPosition(tempRecordDate));
				tempRecordDate = 0;
			}
		}
	}

	@Override
	public void onRefreshPhotoDay(ArrayList<TimeItem> timeItemList, int type) {
		// Day results are dropped when the diary tab or the month view is selected.
		if(currentMenuIndex == AlbumTabType.TYPE_DIARY || (currentMenuIndex == AlbumTabType.TYPE_TIME && currentTimeType == AlbumTabType.Time_Type_Month)) {
			return;
		}
		// The day adapter serves both the time menu and the collection menu, so either one puts it
		// back on the list.
		albumAdapter.notifyData(timeItemList);
		if(!StringUtil.equal("albumAdapter", (String) actualListView.getTag())) {
			actualListView.setTag("albumAdapter");
			actualListView.setAdapter(albumAdapter);
		}
		// Skips setSelection when the target is position 0 and the list is already at the top; for
		// example position 0 with first visible 0 does nothing. monthDate is cleared either way,
		// so the scroll happens once.
		if (monthDate > 0) {
			int position = albumAdapter.getIndexPosition(monthDate);
			if (position != 0 || actualListView.getFirstVisiblePosition() != 0) {
				actualListView.setSelection(position);
			}
			monthDate = 0;
		}
	}

	@Override
	public void onTopRefreshError() {
		// refreshFail shows the message, then stopRefresh ends the pull indicator.
		actualListView.refreshFail("刷新失败");
		actualListView.stopRefresh();
	}

	@Override
	public void onTopRefreshWithoutData(int menuType, int tempBabyId) {
		// Results for a baby other than the current one are ignored, so a refresh started before
		// switching babies leaves the list alone.
		if(tempBabyId == MyApplication.getBabyId()) {
			actualListView.refreshFail("没有更新的数据");
			actualListView.stopRefresh();
		}
	}

	@Override
	public void onTopRefreshWithData(int menuType, int tempBabyId) {
		if(tempBabyId == MyApplication.getBabyId()) {
			actualListView.refreshFail("刷新成功");
			actualListView.stopRefresh();
			
			// A diary result reloads only while the diary menu is shown. A diary result on a photo
			// menu, or a photo result on the diary menu, is ignored.
			if(menuType == AlbumTabType.TYPE_DIARY || currentMenuIndex == AlbumTabType.TYPE_DIARY) {
				if(menuType == AlbumTabType.TYPE_DIARY && currentMenuIndex == AlbumTabType.TYPE_DIARY) {
					albumModle.refreshData(currentMenuIndex, currentDiaryType);
				}
			}else {
				
				// Photo results reload the current non-diary menu with its sub-type (time is used
				// for -1 as well), then the header counts are updated.
				if(currentMenuIndex == AlbumTabType.TYPE_COLLECTION) {
					albumModle.refreshData(currentMenuIndex, currentCollectionType);
				}else {
					albumModle.refreshData(currentMenuIndex, currentTimeType);
				}
				
				setHeadPVNum();
			}
		}
	}
	
	

	@Override
	public void onNoticeDynamicPhoto(
			final ArrayList<Long> deletedIds, final ArrayList<Photo> modifiedPhotoes) {
		// albumRefresh runs on a new thread, so this callback returns without waiting for it.
		new Thread() {
			public void run() {
				super.run();
				mMainActi.albumRefresh(deletedIds, modifiedPhotoes);
			}
		}.start();
	}

	@Override
	public void onNoticeNynamicDiary(
			final ArrayList<DeletedDiary> deletedDiaryList,
			final ArrayList<DiaryInfo> modifiedDiaryList) {
		// Same pattern for diary changes: albumDiaryRefresh runs on a new thread.
		new Thread() {
			public void run() {
				super.run();
				mMainActi.albumDiaryRefresh(deletedDiaryList, modifiedDiaryList);
			}
		}.start();
	}

	private void startUpAnimation(ImageView mImageView) {
		Animation operatingAnim = AnimationUtils.loadAnimation(mMainActi, R.anim.anim_irrow_rotate_up);
		// Fill-after keeps the arrow in its rotated pose until resetTabAndFootView clears the
		// animation; the interpolator gives a constant rotation speed.
		operatingAnim.setFillAfter(true);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			mImageView.startAnimation(operatingAnim);
		}
	}
	
	private void startDownAnimation(ImageView mImageView) {
		// Counterpart of startUpAnimation, run from each popup's dismiss listener.
		Animation operatingAnim = AnimationUtils.loadAnimation(mMainActi, R.anim.anim_irrow_rotate_down);
		operatingAnim.setFillAfter(true);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		if (operatingAnim != null) {
			mImageView.startAnimation(operatingAnim);
		}
	}
	
	/**
	 * EventBus delivers to this method on the main thread because of its onEventMainThread name.
	 */
	public void onEventMainThread(CollectionEvent event) {
		
		// Reloads only while the collection menu is shown and the event matches its filter: the
		// all view takes any event type, the photo view takes type 0 and the video view takes type
		// 1. For example, a type 1 event while the photo view is shown does nothing.
		if(currentMenuIndex == AlbumTabType.TYPE_COLLECTION 
				&& (currentCollectionType == AlbumTabType.Collection_Type_All 
				|| (currentCollectionType == AlbumTabType.Collection_Type_Photo && event.getType() == 0) 
				|| (currentCollectionType == AlbumTabType.Collection_Type_Video && event.getType() == 1))) {
			albumModle.refreshData(currentMenuIndex, currentCollectionType);
		}
	}
	
}
