/*
 * Screen that lists photos flagged as baby photos by a detection service alongside local camera
 * photos not yet uploaded, lets the user pick some, and passes the picks to an upload service. A
 * worker thread started from onCreate loads the detected list and sorts local media into camera
 * photos and other-album groups. It then builds the adapter on the UI thread, registers a receiver
 * for detection broadcasts and starts DetectService. Each broadcast photo judged a baby is moved
 * out of the album lists into the detected list. Sharing drains the detected list and records
 * every drained path in the ignore file. Closing the screen returns the running select count and
 * the uploading count as the result.
 */
package com.brirenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.service.DetectService;
import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.adapter.BabyAddPhotoAdapter;
import com.brirenix.analytics.T1Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.db.DetectTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.mess.DetectData;
import com.brirenix.mess.MediaData;
import com.brirenix.notification.umeng.UmengMessageTypes;
import com.brirenix.popupwind.FirstAddPhotoPopup;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.altezo.bean.AlbumInfo;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BabyAddPhotoActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout backLL;
	private Button shareBtn;
	private StickyListHeadersListView contentSLV;
	private BabyAddPhotoAdapter adapter;
	private ProgressBar initPB;
	private RelativeLayout bottomRL;
	/**
	 * Passed by reference to the adapter, so changes made by addDetectPhoto and handleShare reach
	 * the list after the adapter is notified.
	 */
	private final ArrayList<PhotoInfo> detectedPhotoList = new ArrayList<PhotoInfo>();
	private final ArrayList<PhotoInfo> albumList = new ArrayList<PhotoInfo>();
	private TextView otherAlbumTV;
	/**
	 * Static, so every instance of this activity shares it; initAlbumData clears and rebuilds it,
	 * and addDetectPhoto removes any group it empties.
	 */
	public static final ArrayList<AlbumInfo> sdOtherList = new ArrayList<AlbumInfo>();
	private MediaData mediaData;
	/**
	 * While false, detection broadcasts still update the progress text but add no photos; the
	 * adapter's DetectCallback sets it false through stopDetectMedia.
	 */
	private boolean autoUpdate;
	private BroadcastReceiver detectReceiver;
	private Handler handler = new Handler();
	private boolean goSelect = false;
	private boolean fromActive = false;
	/**
	 * Set in onDestroy so the UI runnable posted by the loader thread does not register the
	 * receiver on an activity that is already gone.
	 */
	private boolean destroyed = false;
	
	/**
	 * Grows on each share and is reported as "selectCount" by setResultAndFinish.
	 */
	private int selectCountSum = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.autoUpdate = true;
		setContentView(R.layout.baby_activity_add_photo_new);
		getViews();
		setViews();
		initData();
		overridePendingTransition(R.anim.anim_in_right_to_left, R.anim.anim_null);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag defaults to false, and it is set before the delayed post, so the guide popup is
		// tried only on the first resume ever, even if the page has left the screen by then.
		boolean first = SharedPrefer.getBoolean("com.ralmeza.brirenix.guide.first_open_add_photo", false);
		if(!first) {
			SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.first_open_add_photo", true);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Half a second later the activity may no longer be on screen; in that case
					// the popup is skipped for good.
					if(pageState == PageState.onScreen) {
						FirstAddPhotoPopup popWind = new FirstAddPhotoPopup(BabyAddPhotoActivity.this);
						popWind.setInputMethodMode(FirstAddPhotoPopup.INPUT_METHOD_NEEDED);
						popWind.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						popWind.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);					
					}
				}
			}, 500);

		}
	}
	
	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		shareBtn = (Button) findViewById(R.id.share_btn);
		contentSLV = (StickyListHeadersListView) findViewById(R.id.content_slv);
		initPB = (ProgressBar) findViewById(R.id.init_pb);
		bottomRL = (RelativeLayout) findViewById(R.id.bottom_rl);
		otherAlbumTV = (TextView) findViewById(R.id.other_album_tv);
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		contentSLV.setDivider(null);
		contentSLV.setOverScrollMode(View.OVER_SCROLL_NEVER);
		contentSLV.setSelector(new ColorDrawable(Color.TRANSPARENT));
		otherAlbumTV.setOnClickListener(this);
		shareBtn.setText("加入"+MyApplication.getBabyName()+"的时光轴(0)");
	}

	private void initData() {
		goSelect = getIntent().getBooleanExtra("go_select", false);
		bottomRL.setVisibility(View.GONE);
		fromActive = getIntent().getBooleanExtra("from_active", false);
		if(getIntent().getBooleanExtra("detectNotify", false)) {
			T1Event.sendT1_appOpenSource(UmengMessageTypes.DetectNotify);
		}
		// Detected data has to load before initAlbumData(true), because that method leaves out
		// detected paths; passing true also clears each local photo's choose flag.
		new Thread(){
			@Override
			public void run() {
				mediaData = new MediaData(BabyAddPhotoActivity.this);
				BabyAddPhotoActivity.this.initDetectedData();
				BabyAddPhotoActivity.this.initAlbumData(true);
				// runOnUiThread from this worker thread queues runnables in order, so this one
				// runs before the second runnable below and adapter is set by the time
				// adapter.notify is called there.
				BabyAddPhotoActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						adapter = new BabyAddPhotoAdapter(BabyAddPhotoActivity.this, detectedPhotoList, albumList, contentSLV,
								false);
						// The detected list has just been pruned of unchosen entries by
						// absolutelyNotBaby, so its size serves as the starting selection count,
						// capped at 99999.
						shareBtn.setText("加入"+MyApplication.getBabyName()+"的时光轴("+Math.min(detectedPhotoList.size(), 99999)+")");
						adapter.setSelectCallback(new BabyAddPhotoAdapter.SelectCallback() {
							public void callback(int selectSize) {
								shareBtn.setText("加入"+MyApplication.getBabyName()+"的时光轴("+Math.min(selectSize, 99999)+")");
							}
						});
						adapter.setDetectCallback(new BabyAddPhotoAdapter.DetectCallback() {
							public void stopDetect() {
								stopDetectMedia();
							}
						});
						bottomRL.setVisibility(View.VISIBLE);
						contentSLV.setAdapter(adapter);
						// The receiver is registered only after the adapter exists, so
						// addDetectPhoto can call the adapter without a null check.
						if(!destroyed) {
							registerDetectBroadcast();
						}
						startDetect();
					}
				});
				// Completion of initAlbumList's callback reruns initAlbumData on the UI thread
				// with clearChoose false, which keeps the user's picks.
				BabyAddPhotoActivity.this.initLocalData();
				BabyAddPhotoActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						initPB.setVisibility(View.GONE);
						if(sdOtherList.size() > 0) {
							otherAlbumTV.setVisibility(View.VISIBLE);
						}
						adapter.notify(true);
					}
				});
			}
		}.start();
	}
	
	private void initDetectedData(){
		detectedPhotoList.clear();
		// Drops unchosen entries from DetectData.babyPhotoList and records them as ignored before
		// copying what is left.
		absolutelyNotBaby();
		detectedPhotoList.addAll(DetectData.babyPhotoList);
	}
	
	private void initLocalData() {
		mediaData.initAlbumList(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						initAlbumData(false);
					}
				});
			}
		});
	}
		
	/**
	 * Builds albumList and sdOtherList from MediaData.getLocalMediaList. It skips null or empty
	 * paths and anything already in PhotoTable, detected, uploading, or under the local-photo or
	 * diary prefixes. "Camera" and "100ANDRO" photos go to albumList; the rest are grouped by
	 * album name through myhash. For example, Screenshots, Camera and Screenshots give one camera
	 * photo and one Screenshots group of two, whose path is the first photo's.
	 */
	private void initAlbumData(boolean clearChoose){
		albumList.clear();
		sdOtherList.clear();
		
		List<PhotoInfo> allPhotoList = MediaData.getLocalMediaList();
		if(allPhotoList.size() > 0){
			ArrayList<String> pathList = PhotoTable.getLocalExistPath();
			ArrayList<String> babyList = new ArrayList<String>();
			for(int i = 0; i < detectedPhotoList.size(); i++){
				babyList.add(detectedPhotoList.get(i).path_absolute);
			}
			ArrayList<String> uploadPathList = UploadingDynamic.getAllUploadingPath();
			
			HashMap<String,AlbumInfo> myhash = new HashMap<String,AlbumInfo>();
			for(int i = 0, s = allPhotoList.size(); i < s; i++) {
				PhotoInfo info = allPhotoList.get(i);
				if(info == null || StringUtil.isEmpty(info.path_absolute)){
					continue;
				}
				// Clearing happens before the filters, so skipped photos also lose their choose
				// flag.
				if(clearChoose){
					info.choose = false;
				}
				if(pathList.size() > 0 && pathList.contains(info.path_absolute)){
					continue;
				}
				if(babyList.size() > 0 && babyList.contains(info.path_absolute)){
					continue;
				}
				if(uploadPathList.size() > 0 && uploadPathList.contains(info.path_absolute)){
					continue;
				}
				if(info.path_absolute.startsWith(Photo.getLocalPathStart())){//已上传
					continue;
				}
				if(info.path_absolute.startsWith(Storages.diarySavePath)) {
					continue;
				}
				String album = info.album;
				if (StringUtil.equal("Camera", album) || StringUtil.equal("100ANDRO", album)) {//相机相册
					albumList.add(info);
				}else {//其他路径的相片，放入sdOtherList集合
					if (myhash.containsKey(album)) {//如果包含本次遍历的路径，则将此路径下的照片放入该集合中
						AlbumInfo albuminfo = myhash.get(album);
						List<PhotoInfo> temp = albuminfo.getList();
						if (temp.size() == 0) {
							albuminfo.setPath_absolute(info.getPath_absolute());
							albuminfo.setName_album(album);
						}
						albuminfo.getList().add(info);
					} else {//不含本次的路径，新建立一个相册(文件夹)
						AlbumInfo albuminfo = new AlbumInfo();
						ArrayList<PhotoInfo> templ = new ArrayList<PhotoInfo>();
						templ.add(info);
						albuminfo.setPath_absolute(info.getPath_absolute());
						albuminfo.setName_album(album);
						albuminfo.setList(templ);
						sdOtherList.add(albuminfo);
						myhash.put(album, albuminfo);
					}
				}
			}
			// Each group is sorted only after all of its photos have been added.
			for(int i = 0; i < sdOtherList.size(); i++) {
				sdOtherList.get(i).sort();
			}
		}
	}

	/**
	 * The receiver object is made once and reused; calling this again registers it again.
	 */
	private void registerDetectBroadcast(){
		if(detectReceiver == null){
			detectReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(action.equals("com.brirenix.detect_action")){
						int totalNum = intent.getIntExtra("scan_num", 0);
						// The end flag only switches off the detecting indicator; no photo comes
						// with it.
						boolean isEnd = intent.getBooleanExtra("com.brirenix.detect.end", false);
						if(isEnd){
							if(adapter != null){
								adapter.setDetect(false);
							}
						} else {
							int detect_num = intent.getIntExtra("detect_num", 0);
							PhotoInfo info = (PhotoInfo) intent.getSerializableExtra("photo_url");
							if(adapter != null){
								// Shows detect_num against scan_num, for example "12/300";
								// scan_num falls back to 0 when absent.
								adapter.setDetectProgress("正在自动识别宝宝照片 "+detect_num+"/"+totalNum);;
							}
							if(autoUpdate){
								if(info != null && info.baby_type == PhotoInfo.TYPE_BABY){
									BabyAddPhotoActivity.this.addDetectPhoto(info);
								}
							}
						}
					} else if(StringUtil.equal(action, "com.ralmeza.brirenix.detect.get_history_detect_photo")){
						for(int i = 0; i < DetectData.babyPhotoList.size(); i++){
							PhotoInfo info = DetectData.babyPhotoList.get(i);
							BabyAddPhotoActivity.this.addDetectPhoto(info);
						}
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brirenix.detect_action");
		filter.addAction("com.ralmeza.brirenix.detect.get_history_detect_photo");
        registerReceiver(detectReceiver, filter);
	}
	
	private void unRegisterDetectBroadcast(){
		if(detectReceiver != null){
			unregisterReceiver(detectReceiver);
			// Setting the field to null turns a second call into a no-op rather than a second
			// unregister.
			detectReceiver = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The flag is set before unregistering, so a loader runnable that runs after this point
		// will not register the receiver again.
		destroyed = true;
		unRegisterDetectBroadcast();
		super.onDestroy();
	}
	
	/**
	 * Ignores paths already in the detected list. Otherwise it marks the photo chosen, appends it,
	 * and removes the same path from albumList, or failing that from the first matching
	 * sdOtherList group, dropping that group once it is empty. For example, a new photo found in a
	 * one-photo "Download" group empties the group, and if no groups remain the other-album link
	 * is hidden.
	 */
	private void addDetectPhoto(PhotoInfo info){
		if(autoUpdate) {
			for(int i = 0; i < detectedPhotoList.size(); i++){
				if(StringUtil.equal(info.getPath_absolute(), detectedPhotoList.get(i).getPath_absolute())){
					return;
				}
			}
			info.choose = true;
			detectedPhotoList.add(info);
			boolean remove = false;
			for(int i = 0; i < albumList.size(); i++){
				PhotoInfo _info = albumList.get(i);
				if(StringUtil.equal(info.getPath_absolute(), _info.getPath_absolute())){
					albumList.remove(i);
					remove = true;
					break;
				}
			}
			if(!remove){
				for (int i = 0; i < sdOtherList.size(); i++) {
					AlbumInfo albumInfo = sdOtherList.get(i);
					for (int j = 0; j < albumInfo.getList().size(); j++) {
						PhotoInfo _info = albumInfo.getList().get(j);
						if (StringUtil.equal(info.getPath_absolute(), _info.getPath_absolute())) {
							albumInfo.getList().remove(j);
							if (albumInfo.getList().size() <= 0) {
								// Removing at i is followed at once by breaks out of both loops,
								// so the shifted indexes are never read.
								sdOtherList.remove(i);
							}
							remove = true;
							break;
						}
						
					}
					if(remove){
						break;
					}
				}
			}
			if(sdOtherList.size() <= 0) {
				otherAlbumTV.setVisibility(View.GONE);
			}
			adapter.setDetect(true);
		}
	}
	
	/**
	 * Does nothing when opened with go_select. For baby type 1 it starts DetectService and posts a
	 * completed-looking summary of detected count over detected plus image plus video counts, for
	 * example 40 detected, 150 images and 10 videos give "40/200". Later progress broadcasts
	 * overwrite that text.
	 */
	private void startDetect(){
		if (!goSelect) {
			if(RelationUtil.getCurrentBabyType() == 1){
				Intent detectService = new Intent(BabyAddPhotoActivity.this, DetectService.class);
				detectService.putExtra("com.brirenix.detect.method", "com.brirenix.detect.begin");
				startService(detectService);
				if(adapter != null){
					adapter.setDetect(true);
				}
				new Thread(){
					@Override
					public void run() {
						super.run();
						final int detectedSize = DetectTable.getDetectedCount();
						final int imageCount = FileUtil.getImageCount();
						final int videoCount = FileUtil.getVideoCount();
						handler.post(new Runnable() {
							public void run() {
								if(adapter != null){
									adapter.setDetectProgress("自动识别宝宝照片完成 "+detectedSize+"/"+(detectedSize+imageCount+videoCount));
								}
							}
						});
					}
				}.start();
			}else{
				if(adapter != null){
					adapter.setDetect(false);
				}
			}
		}
	}
	
	private void stopDetectMedia(){
		autoUpdate = false;
	}
	
	private void handleShare() {
		// Counted before the drain below, which empties the list that getSelectCount reads.
		selectCountSum += getSelectCount();
		ArrayList<PhotoInfo> chooseList = new ArrayList<PhotoInfo>();
		ArrayList<String> ignoreList = new ArrayList<String>();
		int ignoreSize = 0;
		// always takes the head of the list, removing it after each pass
		for(int s = 0; detectedPhotoList.size() > 0 && s < 99999; s++){
			PhotoInfo info = detectedPhotoList.get(0);
			if(info.choose){
				chooseList.add(info);
			}else{
				ignoreSize ++;
			}
			// Chosen and unchosen entries alike leave DetectData and are written to the ignore
			// file for the current baby id.
			DetectData.remove(info.path_absolute);
			ignoreList.add(info.getPath_absolute());
			detectedPhotoList.remove(0);
		}
		// The album picks come from the adapter and are appended after the detected ones.
		ArrayList<PhotoInfo> albumChooseList = adapter.removeChooseAlbum();
		chooseList.addAll(albumChooseList);
		UmengEvent.sendTimeData("add_photo_deselect_count", ignoreSize);
		UmengEvent.sendTimeData("hand_select_count", chooseList.size());
		// Passing true only when album photos were taken out of the adapter.
		adapter.notify(albumChooseList.size()>0);
		if(chooseList.size() > 0){
			Intent uploadIntent = new Intent(this,UploadService.class);
			uploadIntent.putExtra("upload_type", "upload_multi");
			// The whole chosen list is sent as one serializable extra.
			uploadIntent.putExtra("upload_path_list", chooseList);
			startService(uploadIntent);
			toastString("成功分享" + chooseList.size() +"个照片或视频");
			showFirstUploadGuide();
		}else {
			toastString("还没有选择宝宝照片视频哦");
		}
		// Called even when ignoreList is empty.
		DetectTable.addIgnorePathToFile(ignoreList, MyApplication.getBabyId());
	}
	
	/**
	 * Shown only for baby type 1, when not opened with from_active, and the first time ever (the
	 * flag defaults to true). The flag is cleared before the dialog shows. The listener given
	 * after the null sets the show-guide flag and closes this screen.
	 */
	private void showFirstUploadGuide() {
		if(RelationUtil.getCurrentBabyType() == 1) {
			if(!fromActive) {
				boolean firstUpload = SharedPrefer.getBoolean("com.ralmeza.brirenix.guide.first_upload_dynamic_add_photo", true);
				if(firstUpload) {
					SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.first_upload_dynamic_add_photo", false);
					DialogUtil.getWXStringDialog(this, "",
							"成功分享了宝宝动态，快邀请家人来看哦！只在wifi下传送，不用担心流量。", "继续添加", "查看动态",
							null, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.show_guide_add_photo", true);
									BabyAddPhotoActivity.this.finish();
								}
							}, false).show();
				}
			}
		}
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_ll:
			setResultAndFinish();
			break;
		case R.id.other_album_tv:
			startActi(OtherPhotoActivity.class);
			break;
		case R.id.share_btn:
			handleShare();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		setResultAndFinish();
	}
	
	@Override
	protected void onPause() {
		// Placed in onPause so the exit animation also plays when the activity is finished.
		overridePendingTransition(R.anim.anim_null, R.anim.anim_out_left_to_right);
		// Runs on every pause, so deselections are saved even if the user never shares.
		this.absolutelyNotBaby();
		super.onPause();
	}
	
	/**
	 * The index is stepped back after each removal so the element that shifts into slot i is
	 * checked too. For example, with [A chosen, B not, C not], B is removed at 1, C moves to 1 and
	 * is removed, leaving [A] and the ignore list [B, C].
	 */
	public void absolutelyNotBaby() {
		ArrayList<String> ignoreList = new ArrayList<String>();
		for(int i = 0; i < DetectData.babyPhotoList.size(); i++){
			if(!DetectData.babyPhotoList.get(i).choose){
				ignoreList.add(DetectData.babyPhotoList.get(i).path_absolute);
				DetectData.babyPhotoList.remove(i);
				i--;
			}
		}
		DetectTable.addIgnorePathToFile(ignoreList, MyApplication.getBabyId());
	}
	
	/**
	 * Adds chosen detected entries, up to the first 99999, to the adapter's own album selection
	 * count.
	 */
	private int getSelectCount() {
		int result = 0;
		for (int i = 0; i < detectedPhotoList.size() && i < 99999; i++) {
			PhotoInfo info = detectedPhotoList.get(i);
			if (info.choose) {
				result ++;
			}
		}
		result += adapter.getSelectCount();
		return result;
	}
	
	private int getUploadingCount() {
		int result = 0;
		result += UploadingDynamic.getAllUploadingCount();
		return result;
	}
	
	/**
	 * Reports the running selectCountSum and the current uploading count to the caller, always
	 * with RESULT_OK.
	 */
	private void setResultAndFinish() { 
		Intent intent = new Intent();
		intent.putExtra("selectCount", selectCountSum);
		intent.putExtra("uploadingCount", getUploadingCount());
		setResult(RESULT_OK, intent);
		finish();
	}
}
