/*
 * Binds diary entries to list rows, each showing text, the author's name with the hour and minute,
 * a delete control, and one kind of media: a scaled thumbnail, a voice bar or a music block with a
 * cover and item texts. Rows are recycled through ViewHolder objects, which are stored both as
 * view tags and in a list, so that a playback event can repaint every created row's voice bar on
 * the handler's thread. Rows read from a shallow copy of the caller's list, and notifyDataChange
 * takes a fresh copy. Row callbacks cast the context to DiaryDetailsActivity to show toasts,
 * delete entries and open them.
 */
package com.brirenix.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.activity.DiaryDetailsActivity;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.db.BabyTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.musicstory.bean.MusicStoryItem;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VoicePlayUtil;
import com.brirenix.view.VoiceBarView;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class DiaryDetailAdapter extends BaseAdapter {
	/**
	 * 图片、语音文件loader
	 */
	private PhotoThumbLoader thumbLoader;
	/**
	 * 语音播放util，异步播放音乐。
	 */
	private VoicePlayUtil voicePlayUtil;
	/**
	 * 图片加载时的图标。
	 */
	private Bitmap photoLoadingIcon;
	/**
	 * Used to inflate rows and to reach system services; click callbacks cast it to
	 * DiaryDetailsActivity, so those clicks throw ClassCastException under any other context.
	 */
	private Context context;
	/**
	 * 日记数据列表
	 */
	private ArrayList<DiaryInfo> diaryList;
	/**
	 * 外部数据
	 */
	private ArrayList<DiaryInfo> _diaryList;

	/**
	 * 消息处理器
	 */
	private Handler handler;
	
	/**
	 * Holds every holder ever created, one for each inflated row, and none are removed;
	 * refreshVoiceBarStatus walks this list rather than only the rows on screen.
	 */
	private ArrayList<ViewHolder> viewHolders;
	
	/**
	 * 构造函数.
	 * 
	 * @param context
	 */
	public DiaryDetailAdapter(Context context, ArrayList<DiaryInfo> diaryList) {
		this.context = context;

		this._diaryList = diaryList;
		// The shallow clone shares the DiaryInfo objects, so entries added to or removed from the
		// caller's list change nothing here until notifyDataChange, but field edits on an entry
		// show at its next bind.
		this.diaryList = (ArrayList<DiaryInfo>) diaryList.clone();

		thumbLoader = new PhotoThumbLoader();
		// Bound to the looper of the constructing thread, so the adapter must be built on the UI
		// thread for posted view updates to be legal.
		handler = new Handler();
		voicePlayUtil = new VoicePlayUtil();
		// Placeholder decoded once and shared by every row while thumbnails or music covers load.
		photoLoadingIcon = BitmapGetter.getResourceBitmap(context, R.drawable.baby_default_icon, 200);
		
		viewHolders = new ArrayList<DiaryDetailAdapter.ViewHolder>();
	}

	@Override
	public int getCount() {
		return diaryList.size();
	}
	@Override
	public Object getItem(int position) {
		return diaryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an entry's id shifts when earlier entries are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = android.view.View.inflate(context, R.layout.diary_detail_item, null);
			vh = new ViewHolder();
			vh.diaryDetailTV = (TextView) convertView.findViewById(R.id.diary_detail_tv);
			vh.recordtimeTV = (TextView) convertView.findViewById(R.id.recordtime_tv);
			vh.deleteRL = (RelativeLayout) convertView.findViewById(R.id.delete_diary_rl);
			vh.thumbIV = (ImageView) convertView.findViewById(R.id.diary_thumb_iv);
			vh.voiceBar = (VoiceBarView) convertView.findViewById(R.id.voice_bar);
			vh.titlelTV = (TextView) convertView.findViewById(R.id.diary_detail_title);
			vh.musicIcon = (ImageView) convertView.findViewById(R.id.music_icon);
			vh.musicbackImg = (ImageView) convertView.findViewById(R.id.music_back_iv);
			vh.musicImg = (ImageView) convertView.findViewById(R.id.music_img_iv);
			vh.musicRL = (RelativeLayout) convertView.findViewById(R.id.music_rl);
			vh.thumbIV.setTag("");
			vh.musicImg.setTag("");
			convertView.setTag(vh);
			
			// Each holder is registered once, when its row is inflated, so later voice refreshes
			// can reach it.
			viewHolders.add(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		final DiaryInfo diary = diaryList.get(position);
		// A recycled row moves between entries, and refreshVoiceBarStatus reads this field to
		// learn which entry the row shows now.
		vh.diaryItem = diary;
		// Reset first, because a recycled row may still carry the hidden text or visible title of
		// its previous entry.
		vh.diaryDetailTV.setVisibility(View.VISIBLE);
		vh.titlelTV.setVisibility(View.GONE);
		vh.diaryDetailTV.setText(diary.content);
		vh.diaryDetailTV.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				DialogUtil.getListDialog(context, null, new String[]{"复制"}, new Runnable[]{new Runnable() {
					
					@Override
					public void run() {
						ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText(diary.content);
						((DiaryDetailsActivity)context).toastString("已复制");
						
					}
				}}, true).show();
				// Returning false leaves the long press not consumed by this listener.
				return false;
			}
		});
		if(StringUtil.isEmpty(diary.content)){
			vh.diaryDetailTV.setVisibility(View.GONE);
		}
		// Delete is hidden only when all three checks hold: the relationType for the current baby
		// is above 1, the logged-in user is not the baby's creator, and the user did not write the
		// entry. The creator or author always sees it, and INVISIBLE keeps its layout space.
		if(RelationUtil.getRelativeInfo(MyApplication.getBabyId()).relationType>1&&MyApplication.getLoginUserId()!=BabyTable.getBaby(MyApplication.getBabyId()).creator&&diary.author!=MyApplication.getLoginUserId()){
			vh.deleteRL.setVisibility(View.INVISIBLE);
		}else{
			vh.deleteRL.setVisibility(View.VISIBLE);
		}
		vh.deleteRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cancel listener has an empty body, so only the confirm button acts, passing
				// the entry to deleteDiary.
				DialogUtil.getWXStringDialog((DiaryDetailsActivity)context, "删除日记", "确定删除该日记吗？", "取消", "确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				} , new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
	
						((DiaryDetailsActivity)context).deleteDiary(diary);
						
					}
				}   , false).show();
			}
		});
		// Only the hour and minute of modifyTime are shown, read in the device's default time
		// zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(diary.modifyTime);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		String hourStr = null;

		// Pads to two digits: hour 7 gives "07", hour 14 stays "14", and the label becomes
		// something like "Name  07:05".
		if (hour > 9) {
			hourStr = ""+hour;
		} else {
			hourStr = "0"+hour;
		}

		String minuteStr = null;

		if (minute > 9) {
			minuteStr = ""+minute;
		} else {
			minuteStr = "0"+minute;
		}
		vh.recordtimeTV.setText(RelationUtil.getName(context, diary.author)+"  "+hourStr+":"+minuteStr);
		
		// The voice bar and image tags are cleared and the music block is set by type before the
		// branches below, so a recycled row keeps nothing from its last entry.
		vh.voiceBar.setVisibility(View.GONE);
		vh.musicRL.setVisibility(diary.type == DiaryInfo.TYPE_MUSICAL ? View.VISIBLE : View.GONE);
		vh.thumbIV.setTag("");
		vh.musicImg.setTag("");
		if (diary.type == DiaryInfo.TYPE_CUSTOMIZED) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vh.thumbIV.getLayoutParams();
			// Height follows the template's aspect ratio at the current width: width 300 with
			// template 600 wide and 800 high gives 300*800/600 = 400. The cast to double avoids
			// integer truncation.
			lp.height = (int) ((double) lp.width * diary.tplHeight / diary.tplWidth);
			vh.thumbIV.setLayoutParams(lp);
			vh.thumbIV.setVisibility(View.VISIBLE);
			
			String thumbUrl = diary.thumbUrl;
			vh.thumbIV.setTag(thumbUrl);
			
			// Entries with status -1 decode thumbUrl at once on this thread, scaled to the view,
			// and an unusable result leaves the current image as it is. Other entries show the
			// placeholder and load through thumbLoader with the handler.
			if(diary.status != -1){
				vh.thumbIV.setImageBitmap(photoLoadingIcon);
				thumbLoader.loadDiaryDetailBitmap(vh.thumbIV, thumbUrl, diary,
						handler);
			}else{
				Bitmap bitmap = CommonBitmapUtil.getScaleBitmap(diary.thumbUrl,lp.width, lp.height);
				if(CommonBitmapUtil.isUsable(bitmap)){
					vh.thumbIV.setImageBitmap(bitmap);
				}
			}
			vh.thumbIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((DiaryDetailsActivity)context).scanBlinkingDiary(diary);
				}
			});
		} else if (diary.type == DiaryInfo.TYPE_VOCAL) {
			vh.thumbIV.setVisibility(View.GONE);
			// Only the first voice clip is shown, and a null or empty list leaves the bar hidden.
			if (diary.voices != null && diary.voices.size() > 0) {
				vh.voiceBar.setVisibility(View.VISIBLE);
				final DiaryInfo.VoiceData voice = diary.voices.get(0);
				vh.voiceBar.setDurationTV(voice.duration + "\"");
				String url = voice.url;

				// State comes from the shared player: if this URL is current and playing, the bar
				// shows playing; if current but not playing, downloading; otherwise normal.
				if (StringUtil.equal(url, voicePlayUtil .getCurrentPlayingFile())) {
					if (voicePlayUtil.isPlaying()) {
						vh.voiceBar.setPlayingStatus();
					} else {
						vh.voiceBar.setDownloadingStatus();
					}
				} else {
					vh.voiceBar.setNormalStatus();
				}

				vh.voiceBar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each playback event repaints every holder, not just this row, so the row
						// that was playing before returns to normal.
						voicePlayUtil.playVoice(voice.url,new VoicePlayUtil.PlayCallback() {

							@Override
							public void onPlayVoice() {
								refreshVoiceBarStatus();
							}
							
							@Override
							public void onPlayCompleted() {
								refreshVoiceBarStatus();
							}

							@Override
							public void onDownloadFinished() {
								refreshVoiceBarStatus();
							}
						});
					}
				});
			}
		}else if(diary.type == DiaryInfo.TYPE_MUSICAL){
			vh.diaryDetailTV.setVisibility(View.VISIBLE);
			vh.thumbIV.setVisibility(View.GONE);
			// The entry id becomes the music image's tag and is passed to loadLocalImage along
			// with the view.
			String tag = diary.id + "";
			vh.musicImg.setTag(tag );
			MusicData musicData = diary.getData();
			if(musicData != null && musicData.itemList != null && musicData.itemList.size() > 0){
				// With no cover, the first item's image is used, found by its media id; with a
				// cover, the data's own save path is used. A usable cached bitmap is shown at
				// once; otherwise the placeholder shows while the loader fetches from the given
				// URL.
				if(StringUtil.isEmpty(musicData.cover)){
					MusicStoryItem info = musicData.itemList.get(0);
					Bitmap bitmap = thumbLoader.getLocalCache(MusicInfo.getLocalImgpath(info.mediaId));
					if(CommonBitmapUtil.isUsable(bitmap)){
						vh.musicImg.setImageBitmap(bitmap);
					}else{
						vh.musicImg.setImageBitmap(photoLoadingIcon);
						thumbLoader.loadLocalImage(MusicInfo.getLocalImgpath(info.mediaId), info.imageUrl, vh.musicImg, tag, handler);
					}
				}else{
					Bitmap bitmap = thumbLoader.getLocalCache(musicData.getLocalSavePath());
					if(CommonBitmapUtil.isUsable(bitmap)){
						vh.musicImg.setImageBitmap(bitmap);
					}else{
						vh.musicImg.setImageBitmap(photoLoadingIcon);
						thumbLoader.loadLocalImage(musicData.getLocalSavePath(),musicData.cover,vh.musicImg, tag, handler);
					}
				}
				// Text is the title followed by each item's content on its own line: title "Song"
				// with items "a" and "b" gives "Song\na\nb".
				StringBuilder sb = new StringBuilder(diary.title);
				for(int i = 0 ; i < musicData.itemList.size() ; i ++){
					sb.append("\n" + musicData.itemList.get(i).content);
				}
				vh.diaryDetailTV.setText(sb.toString());
			}else {
				// With no music data or no items, the row shows the placeholder and empty text.
				vh.musicImg.setImageBitmap(photoLoadingIcon);
				vh.diaryDetailTV.setText("");
			}
			vh.musicRL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The whole entry travels as the "diary" extra, so DiaryInfo has to be
					// Serializable or Parcelable for this call to compile.
					Intent intent = new Intent(context, ActiveActivity.class);
					intent.putExtra("diary", diary);
					context.startActivity(intent);
				}
			});
			
			
		} else {
			vh.thumbIV.setTag("");
			vh.thumbIV.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public void refreshVoiceBarStatus() {
		// Posted to the handler so playback callbacks may call this from any thread; holders whose
		// entry is not vocal are left untouched.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				for (ViewHolder vh : viewHolders) {
					DiaryInfo diary = vh.diaryItem;
					if (diary.type == DiaryInfo.TYPE_VOCAL) {
						if (diary.voices != null && diary.voices.size() > 0) {
							vh.voiceBar.setVisibility(View.VISIBLE);
							final DiaryInfo.VoiceData voice = diary.voices.get(0);
							String url = voice.url;

							if (StringUtil.equal(url, voicePlayUtil .getCurrentPlayingFile())) {
								if (voicePlayUtil.isPlaying()) {
									vh.voiceBar.setPlayingStatus();
								} else {
									vh.voiceBar.setDownloadingStatus();
								}
							} else {
								vh.voiceBar.setNormalStatus();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * 释放播放器
	 */
	public void releasePlayer(){
		voicePlayUtil.releaseMediaPlayer();
	}
	
	/**
	 * Pauses the shared player, then repaints the voice bars from its new state.
	 */
	public void onPause() {
		voicePlayUtil.onPause();
		refreshVoiceBarStatus();
	}

	/**
	 * 不改变原有diaryList中的数据，只是把当前信息更换掉。
	 */
	public void notifyDataChange() {
		// With no source list, the current copy is kept and only a redraw is requested.
		if(_diaryList != null){	
			diaryList = (ArrayList<DiaryInfo>) _diaryList.clone();
		}
		notifyDataSetChanged();
	}
	/**
	 * Holds the views of one inflated row; diaryItem is replaced on every bind.
	 */
	class ViewHolder {
		public TextView diaryDetailTV;
		public TextView recordtimeTV;
		public TextView titlelTV;
		public RelativeLayout deleteRL;
		public ImageView thumbIV;
		public VoiceBarView voiceBar;
		public RelativeLayout musicRL;
		public ImageView musicImg;
		public ImageView musicIcon;
		public ImageView musicbackImg;
		public DiaryInfo diaryItem;
	}
}
