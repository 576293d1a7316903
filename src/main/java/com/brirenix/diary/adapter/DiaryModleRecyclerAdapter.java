/*
 * Lists diary templates: local ones with resource thumbnails, and remote ones whose thumbnails are
 * cached under Storages.diaryPath and loaded through PhotoThumbLoader. Tapping a template selects
 * it once it is loaded. Otherwise DiaryModleDownUtil downloads it, one at a time, while
 * ModleDownCallack is told when download UI should show and hide, and the template is selected on
 * success. chooseSelect shares currentModle and holderList with every holder, updating each
 * selection circle and reporting through Callback. Remote templates never selected carry a "new"
 * marker; selected ids persist under "dairy_old_ids". A lock overlay on every item but the first
 * stays until the praise dialog is dismissed, and that is stored under "praise_lock_key".
 */
package com.brirenix.diary.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.specials.PraiseInMarket;
import com.brirenix.diary.DiaryModle;
import com.brirenix.diary.DiaryModleDownUtil;
import com.brirenix.diary.DiaryParserResult;
import com.brirenix.util.StringUtil;
import com.brirenix.view.LockView;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.ArrayList;

public class DiaryModleRecyclerAdapter extends RecyclerView.Adapter<DiaryModleRecyclerAdapter.MyHolder>{

	private Context context;
	private ArrayList<DiaryModle> modleList;
	private DiaryModle currentModle;
	private Callback callback;
	private ArrayList<MyHolder> holderList = new ArrayList<MyHolder>();

	private DiaryParserResult result;
	private PhotoThumbLoader thumbLoader;
	private Handler handler = new Handler();
	private ModleDownCallack modleDownCallack;
	private Bitmap loadingIcon;
	/**
	 * Ids of remote templates the user has selected. Loaded from settings in the constructor and
	 * extended by chooseSelect; an id here hides that template's new marker.
	 */
	private ArrayList<String> oldIds = new ArrayList<String>();
	
	/**
	 * This default is replaced in the constructor by the stored preference, which itself defaults
	 * to true.
	 */
	private boolean showLock = false;
	
	
	/**
	 * currentModle is kept as a reference. The circle reappears only if that same object is in the
	 * new list, because refresh compares with ==.
	 */
	public void notifyData(ArrayList<DiaryModle> modleList){
		this.modleList = modleList;
		notifyDataSetChanged();
	}
	
	/**
	 * Splits the stored comma-joined string, for example "a,b" into [a, b]. A missing or empty
	 * value leaves oldIds unchanged, and any exception is swallowed so oldIds keeps its previous
	 * contents.
	 */
	private void initOldIds(){
		try {
			String _ids = SettingShareedPrefer.getString("dairy_old_ids", "");
			if(!StringUtil.isEmpty(_ids)){
				ArrayList<String> tempList = new ArrayList<String>();
				String[] ids = _ids.split(",");
				for(int i=0;i<ids.length;i++){
					tempList.add(ids[i]);
				}
				if(tempList != null){
					oldIds.clear();
					oldIds.addAll(tempList);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Inverse of initOldIds, with no trailing separator: [a, b] is saved as "a,b".
	 */
	private void saveOldIds(){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<oldIds.size();i++){
			if(i != 0){
				sb.append(",");
			}
			sb.append(oldIds.get(i));
		}
		SettingShareedPrefer.setString("dairy_old_ids", sb.toString());
	}
	
	public DiaryModleRecyclerAdapter(Context context,ArrayList<DiaryModle> modleList,
			Callback callback,DiaryParserResult result,ModleDownCallack modleDownCallack){
		this.context = context;
		this.modleList = modleList;
		this.callback = callback;
		this.result = result;
		this.modleDownCallack = modleDownCallack;
		
		// Must run before any bind, since refresh reads oldIds to decide the new marker.
		initOldIds();
		thumbLoader = new PhotoThumbLoader();
		// Placeholder shown while a remote thumbnail loads, or when a local resource bitmap is
		// unusable.
		loadingIcon = BitmapGetter.getResourceBitmap(context, R.drawable.loading_icon_1,200);
		showLock = SharedPrefer.getBoolean("praise_lock_key", true);
	}
	@Override
	public int getItemCount() {
		return modleList == null ? 0 : modleList.size();
	}

	@Override
	public void onBindViewHolder(MyHolder holder, int position) {
		// chooseSelect finds holders by this field, so it must track the bound position.
		holder.position = position;
		holder.modle = modleList.get(position);
		holder.refresh();
	}

	@Override
	public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = View.inflate(context, R.layout.diary_modle_list_item, null);
		MyHolder holder = new MyHolder(view);
		holderList.add(holder);
		return holder;
	}
	public class MyHolder extends RecyclerView.ViewHolder{

		public View view;
		public View circleView;
		public ImageView icon;
		public View curve;
		public ProgressBar pb;
		public ImageView newIV;
		private LockView lockView;
		
		public DiaryModle modle;
		/**
		 * -1 until first bound, so it never matches a position passed to chooseSelect.
		 */
		public int position = -1;
		public MyHolder(View view) {
			super(view);
			this.view = view;
			circleView = view.findViewById(R.id.select);
			icon = (ImageView) view.findViewById(R.id.icon);
			curve = view.findViewById(R.id.curve);
			pb = (ProgressBar) view.findViewById(R.id.pb);
			newIV = (ImageView) view.findViewById(R.id.new_iv);
			lockView = (LockView) view.findViewById(R.id.lockview);
			
			if(icon != null){
				// Same empty tag refresh gives local templates; remote templates replace it with
				// their thumbnail cache path.
				icon.setTag("");
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(modle != null){
						final int clickPosition = position;
						if(modleDownCallack != null){
							// Any download UI is dismissed before the click is handled, whichever
							// branch follows.
							modleDownCallack.onDimiss();
						}
						if(modle.loadSuccess(result)){
							chooseSelect(position);
							
							newIV.setVisibility(View.GONE);
						}else{
							// Only one download runs at a time; a second tap while one is active
							// only shows a toast.
							if(!DiaryModleDownUtil.isLoading()){
								boolean fontDownSuccess = true;
								// Every label's font must already be loaded to download at once.
								// If any is missing, a confirmation dialog comes first and the
								// download starts only from its positive button.
								for(int i=0;i<modle.labelList.size();i++){
									if(!modle.labelList.get(i).fontLoadSuccess()){
										fontDownSuccess = false;
										break;
									}
								}
								if(fontDownSuccess){
									pb.setVisibility(View.VISIBLE);
									if(modleDownCallack != null){
										modleDownCallack.onShow(modle,result);
									}
									// Download callbacks reach the UI only through handler.post.
									// The handler was created on the thread that built the
									// adapter, so view changes run there.
									DiaryModleDownUtil.downModel(modle, result,new DiaryModleDownUtil.DiaryDownCallback() {
										
										@Override
										public void onSuccess() {
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													curve.setVisibility(View.GONE);
													pb.setVisibility(View.GONE);
													if(modleDownCallack != null){
														modleDownCallack.onDimiss();
													}
													newIV.setVisibility(View.GONE);
													// The position captured at the click is used, so the
													// downloaded template is the one selected.
													chooseSelect(clickPosition);
												}
											});
										}
										
										@Override
										public void onProgress(int index, int total) {
											
										}
										
										@Override
										public void onError(final String msg) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													pb.setVisibility(View.GONE);
													// The callback's message is shown, or a fixed
													// default when it is empty.
													Toast.makeText(context,StringUtil.isEmpty(msg) ? "模板下载失败" : msg, Toast.LENGTH_SHORT).show();
													if(modleDownCallack != null){
														modleDownCallack.onDimiss();
													}
												}
											});
										}
									});
								}else{
									// Same sequence as the direct download, except that the error
									// toast always uses the fixed text and ignores msg.
									DialogUtil.getWXStringDialog(context, "温馨提示", "该在线模板大于1M，是否下载？", "确定", "取消", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											pb.setVisibility(View.VISIBLE);
											if(modleDownCallack != null){
												modleDownCallack.onShow(modle,result);
											}
											DiaryModleDownUtil.downModel(modle, result,new DiaryModleDownUtil.DiaryDownCallback() {
												
												@Override
												public void onSuccess() {
													handler.post(new Runnable() {
														
														@Override
														public void run() {
															curve.setVisibility(View.GONE);
															pb.setVisibility(View.GONE);
															if(modleDownCallack != null){
																modleDownCallack.onDimiss();
															}
															newIV.setVisibility(View.GONE);
															chooseSelect(clickPosition);
														}
													});
												}
												
												@Override
												public void onProgress(int index, int total) {
													
												}
												
												@Override
												public void onError(final String msg) {
													handler.post(new Runnable() {
														@Override
														public void run() {
															pb.setVisibility(View.GONE);
															Toast.makeText(context,"模板下载失败", Toast.LENGTH_SHORT).show();
															if(modleDownCallack != null){
																modleDownCallack.onDimiss();
															}
														}
													});
												}
											});
										}
									}, null, true).show();
								}
							}else{
								Toast.makeText(context, "当前已有模板正在下载，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
			
			
			
			// Dismissing the praise dialog unlocks every item for good: the flag is cleared,
			// persisted and all rows redrawn.
			lockView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PraiseInMarket.showPraiseDilog(context, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							showLock = false;
							SharedPrefer.setBoolean("praise_lock_key", false);
							notifyDataSetChanged();
						}
					});
					
				}
			});
			
		}
		
		private void refresh(){
			// Only remote templates whose id was never selected get the new marker.
			newIV.setVisibility(!modle.isLocal && !oldIds.contains(modle.id) ? View.VISIBLE : View.GONE);
			// The selection circle shows only for the object that is currentModle.
			circleView.setVisibility(currentModle == null ? View.GONE : currentModle == modle ? View.VISIBLE : View.GONE);
			if(modle.isLocal){
				icon.setTag("");
				Bitmap bitmap = BitmapGetter.getResourceBitmap(context,modle.thumbResId);
				if(CommonBitmapUtil.isUsable(bitmap)){
					icon.setImageBitmap(bitmap);
				}else{
					icon.setImageBitmap(loadingIcon);
				}
			}else{
				// Thumbnail path is diaryPath plus the file name the parser result derives from
				// thumbUrl. The tag records it, and loadingIcon is set first so a recycled view
				// never keeps another template's image. Without a usable cached bitmap, the path,
				// network URL, icon and handler go to the loader.
				String localPath = Storages.diaryPath + File.separator + result.getNetFileName(modle.thumbUrl);
				icon.setTag(localPath);
				icon.setImageBitmap(loadingIcon);
				Bitmap bitmap = thumbLoader.getLocalCache(localPath);
				if(CommonBitmapUtil.isUsable(bitmap)){
					icon.setImageBitmap(bitmap);
				}else{
					thumbLoader.loadLocalImage(localPath,result.getNetUrl(modle.thumbUrl),icon, localPath,handler);
				}
			}
			boolean loadSuccess = modle.loadSuccess(result);
			// The overlay stays on every template that is not yet fully downloaded.
			curve.setVisibility(loadSuccess ? View.GONE : View.VISIBLE);
			DiaryModle loadingModle = DiaryModleDownUtil.getLoadingModle();
			// If this template is the one DiaryModleDownUtil is downloading, downModel is called
			// again with a callback that updates only this holder's overlay and progress bar.
			// Unlike the click path, success neither selects the template nor notifies
			// modleDownCallack.
			if(!loadSuccess && (loadingModle != null && StringUtil.equal(loadingModle.id, modle.id))){
				pb.setVisibility(View.VISIBLE);
				DiaryModleDownUtil.downModel(modle, result,new DiaryModleDownUtil.DiaryDownCallback() {
					
					@Override
					public void onSuccess() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								curve.setVisibility(View.GONE);
								pb.setVisibility(View.GONE);
							}
						});
					}
					
					@Override
					public void onProgress(int index, int total) {
						
					}
					
					@Override
					public void onError(String msg) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								pb.setVisibility(View.GONE);
								Toast.makeText(context,"模板下载失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}else{
				pb.setVisibility(View.GONE);
			}
			// The first item never shows a lock; every other item follows showLock.
			lockView.setVisibility(position == 0 ? View.GONE : showLock ? View.VISIBLE : View.GONE);
		}
		
	}
	
	public interface Callback{
		void onModleCallback(DiaryModle modle);
	}
	
	/**
	 * Picking the current template again does nothing. Otherwise only the holder whose stored
	 * position matches shows the circle: selecting 3 lights the holder bound to 3 and hides the
	 * rest. The remote id is recorded only when a Callback is set.
	 */
	public void chooseSelect(int position){
		DiaryModle modle = modleList.get(position);
		if(modle != currentModle){
			for(int i=0;i<holderList.size();i++){
				MyHolder holder = holderList.get(i);
				if(holder.position == position){
					holder.circleView.setVisibility(View.VISIBLE);
				}else{
					holder.circleView.setVisibility(View.GONE);
				}
			}
			currentModle = modle;
			if(callback != null){
				callback.onModleCallback(modle);
				if(modle != null && !modle.isLocal){
					if(!oldIds.contains(modle.id)){
						oldIds.add(modle.id);
						saveOldIds();
					}
				}
			}
		}
	}
	
	/**
	 * onShow fires as a download starts. onDimiss fires on every item click, and when a
	 * click-started download succeeds or fails.
	 */
	public interface ModleDownCallack{
		void onShow(DiaryModle modle, DiaryParserResult parserResult);
		void onDimiss();
	}
}
