/*
 * Shows one date's blinking diaries in a swipeable pager, starting at the "index" extra, and adds
 * a prompt page at either end when a newer or older date exists. When the first page is selected,
 * a background thread loads the next date; when the last page is selected, it loads the previous
 * date. The loaded list is applied on the UI thread and the adapter is rebuilt. firstDate,
 * latestDate and currentDate decide whether each prompt page exists, and a leading prompt page
 * shifts every diary position by one. Deleting a diary closes the screen.
 */
package com.brirenix.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.solderio.service.DownloadService;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.PageState;
import com.brirenix.db.DiaryTable;
import com.brirenix.interfaces.IDiaryScanCallback;
import com.brirenix.interfaces.IOnCloseActivity;
import com.brirenix.net.RequestUtil;
import com.brirenix.view.BlinkingDiaryScanView;
import com.brirenix.view.HackyViewPager;
import com.ralmeza.brirenix.R;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

/**
 * 功能：闪记查看页面
 */
public class BlinkingDiaryScanActivity extends BaseActivity implements IDiaryScanCallback{

	/**
	 * Zero-based position in the date's list, read from the "index" extra.
	 */
	private int startIndex;

	private HackyViewPager viewPager;

	private ArrayList<DiaryInfo> diaryList = new ArrayList<DiaryInfo>();

	private ScanPagerAdapter pagerAdapter;
	
	private TextView indexTV;
	
	private RequestUtil requestUtil;
	
	/**
	 * Date bounds: no leading prompt page when currentDate equals latestDate, and no trailing one
	 * when it equals firstDate.
	 */
	private long firstDate = 0;
	private long latestDate = 0;
	private long currentDate = 0;
	
	/**
	 * Only one reload may run at a time; resetAlbumInfo checks its isAlive flag.
	 */
	private ResetDiaryThread resetDiaryThread;
	
	/**
	 * Created lazily by getFinish and shared by every scan view the adapter builds.
	 */
	private IOnCloseActivity finish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_photo_video);
		getViews();
		setViews();
		initData();
		DownloadService.setIdle(false);
	}

	@Override
	protected void getViews() {
		viewPager = (HackyViewPager) findViewById(R.id.splash_vp);
		indexTV = (TextView) findViewById(R.id.index_tv);
	}

	@Override
	protected void setViews() {
	}

	private void initData() {
		requestUtil = new RequestUtil() ;
		Intent intent = getIntent();
		startIndex = intent.getIntExtra("index", 0);
		currentDate = intent.getLongExtra("currentDate", 0);
		diaryList.clear();
		diaryList.addAll(DiaryTable.getCurrentDateBlinkingDiaryList(MyApplication.getBabyId(), currentDate));
		initPhotoDateRange();
		pagerAdapter = new ScanPagerAdapter(diaryList);
		viewPager.setAdapter(pagerAdapter);
		// Example: with a newer date present and startIndex 2, the pager opens at item 3 because
		// item 0 is the prompt page, and the index text reads "3/size".
		viewPager.setCurrentItem((currentDate == latestDate?0:1) + startIndex, false);
		setIndexText(startIndex + 1 + "/" + diaryList.size());
		viewPager.setOnPageChangeListener(onPageChangeListener);
	}

	private IOnCloseActivity getFinish(){
		if(finish == null){
			finish = new IOnCloseActivity() {
				@Override
				public void closeActivity() {
					finish();
				}
			};
		}
		return finish;
	} 

	@SuppressLint("UseSparseArrays")
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Without a leading page the diary number is position+1; with one it is the position
			// itself. Prompt pages show an empty index.
			if(currentDate == latestDate){
				if(position >= diaryList.size()){
					setIndexText("");
				}else{
					setIndexText(position + 1 + "/" + (diaryList.size()));
				}
			}else{
				if(position <= 0 || position > diaryList.size()){
					setIndexText("");
				}else{
					setIndexText(position + "/" + (diaryList.size()));
				}
			}

			// notifyData and destroy stamp viewPager.timeStamp, so selections within 100 ms of a
			// rebuild, such as the setCurrentItem after a reload, don't start another reload.
			if(viewPager.timeStamp + 100 <= System.currentTimeMillis()){
				if(position == 0 && currentDate != latestDate){
					resetAlbumInfo(true);
				}else if(position == viewPager.getAdapter().getCount()-1 && currentDate != firstDate){
					resetAlbumInfo(false);
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageScrollStateChanged(int arg0) {}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands results to the share SDK so share flows started from the scan views get their
		// callbacks.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	private class ScanPagerAdapter extends PagerAdapter {
		
		private ArrayList<DiaryInfo> diaryList ;
		
		private int count = 0;
		
		public ScanPagerAdapter(ArrayList<DiaryInfo> diaryList) {
			// Keeps its own copy, because ResetDiaryThread clears and refills the activity's list.
			this.diaryList = (ArrayList<DiaryInfo>) diaryList.clone();
			// Example: 5 diaries on a date between firstDate and latestDate gives 7 pages; if that
			// date is both the first and the latest, it gives 5.
			count = diaryList.size()+2 - (currentDate == firstDate?1:0)- (currentDate == latestDate?1:0);
		}

		public void notifyData(ArrayList<DiaryInfo> diaryList){
			this.diaryList = (ArrayList<DiaryInfo>) diaryList.clone();
			count = diaryList.size() + 2 - (currentDate == firstDate?1:0)- (currentDate == latestDate?1:0);
			viewPager.timeStamp = System.currentTimeMillis();
			notifyDataSetChanged();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);
			if(view instanceof BlinkingDiaryScanView){
				((BlinkingDiaryScanView) view).destroy();
			}
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, which
			// is needed because a reload replaces the whole list with another date's diaries.
			return POSITION_NONE;
		}
		
		public void destroy(){
			// A count of zero makes the pager remove all pages, and destroyItem then calls destroy
			// on each diary view.
			count = 0;
			viewPager.timeStamp = System.currentTimeMillis();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() { 
			return count;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = getView(position);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private View getView(int index) {
			View view;
			int position = index;
			// Converts the pager index to a list index by subtracting 1 when a leading prompt page
			// exists. Prompt pages use album_prompt_view, and diary pages are tagged with the
			// diary id.
			if(currentDate != latestDate){
				position = index-1;
			}
			if(index == 0 && currentDate != latestDate){
				view = View.inflate(BlinkingDiaryScanActivity.this, R.layout.album_prompt_view, null);
			}else if(index == getCount()-1 && currentDate != firstDate){
				view = View.inflate(BlinkingDiaryScanActivity.this, R.layout.album_prompt_view, null);
			}else{
				DiaryInfo diary = diaryList.get(position);
				view = new BlinkingDiaryScanView(BlinkingDiaryScanActivity.this, BlinkingDiaryScanActivity.this,diary,getFinish());
				view.setTag(diary.id);
			}
			return view;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Teardown errors are swallowed so super.onDestroy still runs.
		try{
			if(pagerAdapter!=null){
				pagerAdapter.destroy();
			}
		}catch(Exception e){}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.alpha_scale_in, R.anim.anim_null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.anim_null, R.anim.alpha_scale_out);
		super.onPause();
	}
	
	
	private void initPhotoDateRange(){
		firstDate = DiaryTable.getFirstBlinkingDiaryDate(MyApplication.getBabyId());
		latestDate = DiaryTable.getLatestBlinkingDiaryDate(MyApplication.getBabyId());
	}
	
	private void resetAlbumInfo(boolean nextDay){
		// A request made while a reload is still running is dropped, not queued.
		if(resetDiaryThread == null || !resetDiaryThread.isAlive){
			resetDiaryThread = new ResetDiaryThread(nextDay);
			resetDiaryThread.start();
		}

	}
	
	private void setIndexText(String indexText){
		indexTV.setText(indexText);
		// Fades the index text from fully visible to invisible over 3 seconds.
		ObjectAnimator animator = ObjectAnimator.ofFloat(indexTV, "alpha", new float[]{1f,0.8f, 0.8f, 0.5f,0f});
		animator.setDuration(3000);
		animator.start();
	}
	
	class ResetDiaryThread extends Thread{
		
		private boolean nextDay;
		
		/**
		 * Volatile because it is written on this thread and read on the UI thread; the finally
		 * block always clears it.
		 */
		public volatile boolean isAlive = false;
		
		public ResetDiaryThread(boolean nextDay) {
			this.nextDay = nextDay;
		}
		
		@Override
		public void interrupt(){
			isAlive = false;
			super.interrupt();
		}
		
		@Override
		public void run() {
			try {
				isAlive = true;
				// Database queries run here, but the shared fields and the activity's list are
				// only changed inside the runOnUiThread block.
				final long first = DiaryTable.getFirstBlinkingDiaryDate(MyApplication.getBabyId());
				final long latest = DiaryTable.getLatestBlinkingDiaryDate(MyApplication.getBabyId());
				final long date = nextDay?DiaryTable.getNextBlinkingDiaryDate(MyApplication.getBabyId(), currentDate)
															:Math.max(DiaryTable.getPriviousBlingkingDiaryDate(MyApplication.getBabyId(), currentDate),Long.MIN_VALUE);
				ArrayList<DiaryInfo> diaryList = DiaryTable.getCurrentDateBlinkingDiaryList(MyApplication.getBabyId(), date);
				// A null result is treated as a date with no diaries.
				if(diaryList == null){
					diaryList = new ArrayList<DiaryInfo>();
				}
				final ArrayList<DiaryInfo> loadedList = diaryList;
				// Stops before posting any UI work once the page is missed; the check is repeated
				// inside the runnable before the adapter is notified.
				if(pageState == PageState.onMiss){
					return ;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						firstDate = first;
						latestDate = latest;
						currentDate = date;
						BlinkingDiaryScanActivity.this.diaryList.clear();
						BlinkingDiaryScanActivity.this.diaryList.addAll(loadedList);
						if (pageState == PageState.onMiss) {
							return ;
						}
						pagerAdapter.notifyData(BlinkingDiaryScanActivity.this.diaryList);
						// After moving to a newer date, the pager lands on the last diary page
						// (count-2 if a trailing prompt page exists, else count-1). Moving to an
						// older date lands on the first diary page (1 if a leading prompt page
						// exists, else 0). Example: 4 diaries on a middle date give count 6 and
						// item 4, which is list index 3.
						if(nextDay){
							if(currentDate > firstDate){
								viewPager.setCurrentItem(pagerAdapter.getCount()-2, false);
							}else{
								viewPager.setCurrentItem(pagerAdapter.getCount()-1, false);
							}
						}else{
							if(currentDate < latestDate){
								viewPager.setCurrentItem(1, false);
							}else{
								viewPager.setCurrentItem(0, false);
							}
						}
						
						// With a leading prompt page, the current item is already the 1-based
						// diary number.
						if(currentDate < latestDate){
							setIndexText(viewPager.getCurrentItem()+ "/" + (BlinkingDiaryScanActivity.this.diaryList.size()));
						}else{
							setIndexText(viewPager.getCurrentItem()+1 + "/" + (BlinkingDiaryScanActivity.this.diaryList.size()));
						}
					};
				});
			} catch (Exception e) {
			}finally{
				isAlive = false;
			}
		}
	}

	@Override
	public BaseActivity getDiaryBaseActivity() {
		return this;
	}

	@Override
	public void onDiaryDelete(long diaryId) {
		finish();
	}
	
}
