/*
 * Shows one day's diary entries and growth measurements for the current baby, using the time and
 * date passed in the launching intent. onCreate binds the views and builds the adapter over
 * mDiaryList, registers a delete receiver, then loads data, so getViews must run before
 * initListData. Diaries are read from the local DiaryTable on a worker thread and copied into
 * mDiaryList on the UI thread, and every later change to that list also happens on the UI thread.
 * Deletes go to the server first and touch the local tables only on an accepted result code, then
 * broadcast a refresh.
 */
package com.brirenix.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.adapter.DiaryDetailAdapter;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.db.DiaryTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DiaryDetailsActivity extends BaseActivity {

	private ListView diariesLv;
	private LinearLayout backLl;
	private LinearLayout createDiaryLL;
	private TextView recordTimeTV;
	private TextView locationTV;
	private TextView babyInfoTV;
	
	private long recordTime;
	private long recordDate;
	private LinearLayout heightLL;
	private TextView heightTV;
	private TextView weightTV;
	private DiaryDetailAdapter diaryDetailAdapter;
	/**
	 * Backing list shared with diaryDetailAdapter; it is changed only on the UI thread and
	 * followed by notifyDataChange.
	 */
	private ArrayList<DiaryInfo> mDiaryList = new ArrayList<DiaryInfo>();
	private RequestUtil requestUtil = new RequestUtil();
	private BroadcastReceiver deleteReceiver;
	boolean diaryDeleted = false;
	/**
	 * Matched in onActivityResult to reload the list after CreateDiaryActivity returns.
	 */
	private int requestCode = 999;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary_details);
		
		getViews();
		setViews();
		registerDeleteBroadcast();
		initListData();
	}

	private void initListData() {
		Intent data = getIntent();
		// Without extras, recordTime falls back to now and recordDate is derived from that time
		// through DateUtil.
		recordTime = data.getLongExtra("recordTime", System.currentTimeMillis());
		recordDate = data.getLongExtra("recordDate", DateUtil.getDateByTime(recordTime));
		babyInfoTV.setText(MyApplication.getBabyName() + StringUtil.getBabyAgeString(recordTime));
		// dateStr is the day key for the growth lookup and for the growth delete request.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		final String dateStr = sdf.format(new Date(recordTime));
		BabyGrowth babyGrowth = BabyGrowthTable.getBabyGrowth(MyApplication.getBabyId(), dateStr);
		// The row appears if at least one measurement is positive; for example height 75.0 and
		// weight 0 shows only height and hides the weight text and its icon.
		if (babyGrowth != null && (babyGrowth.height > 0 || babyGrowth.weight >0)) {
			heightLL.setVisibility(View.VISIBLE);
			if (babyGrowth.height > 0) {
				double cmNum = babyGrowth.height;
				// %.1f rounds to one decimal in the default locale, for example 75.26 becomes
				// 75.3.
				String height = "身高："  + "<font color='#ff5d6c'>" + String.format("%.1f", cmNum) + "</font>cm";
				heightTV.setText(Html.fromHtml(height));
			}else {
				heightTV.setVisibility(View.GONE);
				findViewById(R.id.height_icon_v).setVisibility(View.GONE);
			}
			if (babyGrowth.weight > 0) {
				double kgNum = babyGrowth.weight;
				String weight = "体重：" + "<font color='#ff5d6c'>" + String.format("%.1f", kgNum) + "</font>kg";
				weightTV.setText(Html.fromHtml(weight));
			}else {
				weightTV.setVisibility(View.GONE);
				findViewById(R.id.weight_icon_v).setVisibility(View.GONE);
			}
			heightLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtil.getListDialog(DiaryDetailsActivity.this, null, new String[]{"删除"}, new Runnable[]{new Runnable() {
						
						@Override
						public void run() {
							DialogUtil.getWXStringDialog(DiaryDetailsActivity.this, "删除身高体重", "当天的身高体重信息删除后不可恢复，现在删除吗？", "删除", "取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The network call runs off the UI thread; the local growth
									// row is removed only after the server reports SUCCESS.
									new Thread(new Runnable(){
										public void run() {
											final int rescode = requestUtil.deleteGrowth(MyApplication.getBabyId(), dateStr);
											if (rescode == RescodeType.SUCCESS) {
												BabyGrowthTable.deleteBabyGrowth(MyApplication.getBabyId(), dateStr);
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														heightLL.setVisibility(View.GONE);
														// Other screens listening for this action are told
														// to refresh after the measurement is gone.
														sendBroadcast(new Intent("com.ralmeza.brirenix.refresh.action_create_new_diary"));
													}
												});
											}else {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														toastString("删除失败，错误码:" + rescode);
													}
												});
											}
										}
									}).start();
								}
							}, null, true).show();
						}
					}}, true).show();
				}
			});
		}else {
			heightLL.setVisibility(View.GONE);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(recordTime);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so i-1 indexes temp from 0 to 6; a
		// Wednesday gives 4 and reads temp[3].
		int i = cal.get(Calendar.DAY_OF_WEEK);
		String[] temp = {"日","一","二","三","四","五","六"};
		recordTimeTV.setText(dateStr + "  星期" + temp[i-1]);
		// The progress dialog stays up until the UI callback below has filled the list.
		showProgressDial("加载中");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<DiaryInfo> list = DiaryTable.getCurrentDateDiaryInfoList(MyApplication.getBabyId(), recordDate);
				// The header location comes from the first diary of the day; an empty list leaves
				// the location text unchanged.
				final DiaryInfo info = list.size() > 0 ? list.get(0) : null;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDiaryList.addAll(list);
						if (info != null) 
							locationTV.setText(info.location);
						diaryDetailAdapter.notifyDataChange();
						dismissProgressDial();
					}
				});
			}
		}).start();
	}

	@Override
	protected void getViews() {
		backLl = (LinearLayout) this.findViewById(R.id.back_ll);
		createDiaryLL = (LinearLayout) findViewById(R.id.create_diary_ll);
		diariesLv = (ListView) this.findViewById(R.id.diary_lv);
		diariesLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		recordTimeTV = (TextView) findViewById(R.id.create_time_tv);
		babyInfoTV = (TextView) findViewById(R.id.age_tv);
		locationTV = (TextView) findViewById(R.id.location_tv);
		heightLL = (LinearLayout) findViewById(R.id.height_ll);
		heightTV = (TextView) findViewById(R.id.height_tv);
		weightTV = (TextView) findViewById(R.id.weight_tv);
		diaryDetailAdapter = new DiaryDetailAdapter(this, mDiaryList);
		diariesLv.setAdapter(diaryDetailAdapter);
		
		backLl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		createDiaryLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DiaryDetailsActivity.this, CreateDiaryActivity.class);
				intent.putExtra("recordTime", recordTime);
				// Started for a result so that onActivityResult can reload the day's diaries.
				startActivityForResult(intent, requestCode);
			}
		});
	}

	@Override
	protected void setViews() {
	}
	
	/**
	 * A null diary is ignored. The server delete runs on a worker thread and the UI is updated
	 * afterwards through runOnUiThread.
	 */
	public void deleteDiary(final DiaryInfo diary) {
		if (diary == null)
			return;
		if (diary.type == DiaryInfo.TYPE_MUSICAL) {
			UmengEvent.sendCountData("delete_story");
		}
		final ProgressDialog progDialog = ProgressDialog.show(this, "删除日记", "删除日记...", true);
		progDialog.show();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				final int rescode = requestUtil.deleteDiary(MyApplication.getBabyId(), diary.id);
				// both 0 and 10601 are treated as a successful delete
				if (rescode == RescodeType.SUCCESS || rescode == RescodeType.DIARY_NOT_EXIT) {
					DiaryTable.delete(diary.id, MyApplication.getBabyId());
					UmengEvent.sendCountData("delete_diary_count");
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (rescode == RescodeType.SUCCESS || rescode == RescodeType.DIARY_NOT_EXIT) {
							// Tracks the position by hand and breaks right after remove, so the
							// for-each loop never advances over the changed list.
							int index = 0;
							for (DiaryInfo info : mDiaryList) {
								if (info.id == diary.id) {
									mDiaryList.remove(index);
									break;
								}
								index ++;
							}
							// Once the last diary of the day is removed the screen closes instead
							// of showing an empty list.
							if (mDiaryList.size() <= 0) 
								finish();
							else {
								diaryDetailAdapter.notifyDataChange();
							}
							sendBroadcast(new Intent("com.ralmeza.brirenix.refresh.action_create_new_diary"));
							// This activity's own receiver also gets this broadcast, but the entry
							// is already removed, so it only renotifies the adapter and sends
							// another refresh.
							Intent intent = new Intent("com.ralmeza.brirenix.diary.action_diary_delete");
							intent.putExtra("com.ralmeza.brirenix.diary.diary_delete_id", diary.id);
							sendBroadcast(intent);
						}else if (rescode == RescodeType.NO_PERMISSION_TO_MODIFY_DIARY) {
							toastString("没有删除权限");
						}else if (rescode == RescodeType.BABY_NO_PERMISSION){
							toastString("没有宝宝权限");
						}
						progDialog.dismiss();
					}
				});
			}
		});
		th.start();
	}
	
	/**
	 * The receiver object is created once. Each call registers it, and onDestroy unregisters it.
	 */
	private void registerDeleteBroadcast() {
		if (deleteReceiver == null) {
			deleteReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("com.ralmeza.brirenix.diary.action_diary_delete")) {
						long id = intent.getLongExtra("com.ralmeza.brirenix.diary.diary_delete_id", -1);
						// A missing extra reads as -1, so such broadcasts are ignored.
						if (id > 0) {
							for (DiaryInfo diaryInfo : mDiaryList) {
								if (diaryInfo.id == id) {
									// The matched entry is kept in the list and its type is set to
									// TYPE_TEXT instead of removing it.
									diaryInfo.type = DiaryInfo.TYPE_TEXT; //delete
									break;
								}
							}
							diaryDetailAdapter.notifyDataChange();
							sendBroadcast(new Intent("com.ralmeza.brirenix.refresh.action_create_new_diary"));
						}
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.diary.action_diary_delete");
		registerReceiver(deleteReceiver, filter);
	}

	/**
	 * The index counts only TYPE_CUSTOMIZED entries before the given one. For [customized A, text
	 * B, customized C] and diary C it is 1. If the diary is not found, it equals the number of
	 * customized entries.
	 */
	public void scanBlinkingDiary(DiaryInfo diary) {
		int index = 0;
		// position of the diary among diaries of type 1 only
		for (DiaryInfo info : mDiaryList) {
			if (info.type == DiaryInfo.TYPE_CUSTOMIZED) {
				if (info.id == diary.id)
					break;
				index ++;
			}
		}
		Intent intent = new Intent(this, BlinkingDiaryScanActivity.class);
		intent.putExtra("index", index);
		intent.putExtra("currentDate", diary.recordDate);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		if (deleteReceiver != null)
			unregisterReceiver(deleteReceiver);
		// Lets the adapter release its player before the activity is torn down.
		diaryDetailAdapter.releasePlayer();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		diaryDetailAdapter.onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on the UI thread whatever the resultCode is; clearing first keeps entries from
		// being listed twice.
		if (requestCode == this.requestCode) {
			mDiaryList.clear();
			ArrayList<DiaryInfo> list = DiaryTable.getCurrentDateDiaryInfoList(MyApplication.getBabyId(), recordDate);
			mDiaryList.addAll(list);
			diaryDetailAdapter.notifyDataChange();
		}
	}
}
