/*
 * Binds diary entries to rows and to sticky headers that group rows by recording date. The adapter
 * keeps its own shallow copy of the list. notifyData replaces that copy and then calls
 * notifyDataSetChanged, which tells a registered DataChangeListener whether any rows remain.
 * getView sends music-story entries to getMusicStoryView and builds all other entries through
 * ViewHolder; a non-music row at position 0 becomes the write-diary entry. getHeaderId groups rows
 * by recordDate, and getHeaderView labels each group relative to today and the baby's age.
 * Thumbnails come from the PhotoThumbLoader cache, or are loaded in the background while a
 * placeholder shows.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.activity.DiaryDetailsActivity;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.musicstory.bean.MusicStoryItem;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import zrc.widget.sticky.StickyListHeadersAdapter;

public class BabyDiaryAdapter extends BaseAdapter implements StickyListHeadersAdapter{
	
	public MediaPlayer voicePlayer = new MediaPlayer(); 
	
	/**
	 * Shared by all rows: getLocalCache is tried first, and on a miss loadLocalImage gets the
	 * view, a tag id and the adapter's handler.
	 */
	private PhotoThumbLoader thumbLoader;
	private Context context;
	private ArrayList<DiaryInfo> diaryList;
	/**
	 * Created in the constructor, so it posts to the constructing thread's looper; it is used for
	 * thumbnail loads and for the delayed listener callback.
	 */
	private Handler handler;
	private DataChangeListener dataChangeListener;
	/**
	 * Placeholder decoded once from the default icon, with 200 as the scale argument; it is shown
	 * while a thumbnail loads or when a story has no items.
	 */
	private Bitmap photoLoadingIcon;
	
	/**
	 * Values returned by getItemViewType; they must stay below getViewTypeCount.
	 */
	private static final int TypeNormal = 0, TypeMusicStory = 1;
	
	public BabyDiaryAdapter(final Context context, ArrayList<DiaryInfo> diaryList){
		this.context = context;
		// clone gives a shallow copy, so later changes to the caller's list don't add or remove
		// rows here, though the DiaryInfo objects are shared; null leaves the list null, and
		// getCount then returns 0.
		this.diaryList = diaryList == null ? null : (ArrayList<DiaryInfo>) diaryList.clone();
		handler = new Handler();      
		thumbLoader = new PhotoThumbLoader();
		photoLoadingIcon = CommonBitmapUtil.getScaleBitmap(context,  R.drawable.baby_default_icon, 200);
	}

	@Override
	public int getCount() {
		return diaryList == null ? 0 : diaryList.size();
	}

	@Override
	public Object getItem(int position) {
		return diaryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 获取item类型， 这里有2中类型，普通日记为0， 口袋故事为1
	 */
	@Override
	public int getItemViewType(int position) {
		// Must choose the same branch as getView, because the list only hands back a convertView
		// of the same type; a mismatch would cast a MusicStoryHolder tag to ViewHolder, or the
		// reverse.
		DiaryInfo diaryInfo = diaryList.get(position);
		return diaryInfo.type == DiaryInfo.TYPE_MUSICAL ? TypeMusicStory : TypeNormal;
	}
	
	/**
	 * 返回item类型的个数
	 */
	@Override
	public int getViewTypeCount() {
		// Covers TypeNormal and TypeMusicStory.
		return 2;
	}
	
	/**
	 * 创建或复用口袋故事的view
	 */
	private View getMusicStoryView(View convertView, final DiaryInfo diaryInfo, int position) {
		View view = convertView;
		MusicStoryHolder holder;
		if(view == null){
			view = View.inflate(context, R.layout.baby_diary_musicstory_item, null);
			holder = new MusicStoryHolder();
			holder.imgIV = (ImageView) view.findViewById(R.id.diary_thumb_iv);
			holder.titleTV = (TextView) view.findViewById(R.id.diary_title);
			holder.contentTV = (TextView) view.findViewById(R.id.diary_content);
			
			holder.growthLL = (LinearLayout)view.findViewById(R.id.growth_ll);
			holder.heightTV = (TextView)view.findViewById(R.id.height_tv);
			holder.weightTV = (TextView)view.findViewById(R.id.weight_tv);
			
			view.setTag(holder);
		}else{
			holder = (MusicStoryHolder)view.getTag();
		}
		
		// The row id becomes the image view's tag and is passed to the loader with it, pairing the
		// view with this row's image request.
		String itemId = "" + diaryInfo.id;
		holder.imgIV.setTag(itemId);
		MusicData data = diaryInfo.getData();
		
		holder.titleTV.setText(diaryInfo.title);//标题
		
		// A story with no items shows the placeholder and clears the text, so a recycled view
		// keeps nothing from its previous row.
		if(data != null && data.itemList != null && data.itemList.size() > 0){
			//设置图片
			if(StringUtil.isEmpty(data.cover)){//没有封面地址， 则用第一个图片
				// With an empty cover, the first item's image is read from the path built from its
				// mediaId, and downloaded from its imageUrl on a cache miss.
				MusicStoryItem icon = data.itemList.get(0);
				String localPath = MusicInfo.getLocalImgpath(icon.mediaId);
				Bitmap bitmap = thumbLoader.getLocalCache(localPath);
				if(CommonBitmapUtil.isUsable(bitmap)){
					holder.imgIV.setImageBitmap(bitmap);
				}else{
					holder.imgIV.setImageBitmap(photoLoadingIcon);
					thumbLoader.loadLocalImage(localPath, icon.imageUrl, holder.imgIV, itemId, handler);
				}
			}else{
				// A cover is read from the MusicData save path, and fetched from the cover URL on
				// a miss.
				Bitmap bitmap = thumbLoader.getLocalCache(data.getLocalSavePath());
				if(CommonBitmapUtil.isUsable(bitmap)){
					holder.imgIV.setImageBitmap(bitmap);
				}else{
					holder.imgIV.setImageBitmap(photoLoadingIcon);
					thumbLoader.loadLocalImage(data.getLocalSavePath(), data.cover, holder.imgIV, itemId, handler);
				}
			}
			//设置内容
			StringBuilder contentWord = new StringBuilder();
			// Puts each item's content on its own line; items "a" and "b" give "a\nb".
			for(int i = 0 ; i < data.itemList.size(); i ++){
				contentWord.append((i == 0? "" :"\n") + data.itemList.get(i).content);
			}
			holder.contentTV.setText(contentWord.toString());
		}else{
			holder.imgIV.setImageBitmap(photoLoadingIcon);
			holder.contentTV.setText("");
		}
		
		//点击内容详情响应
		view.findViewById(R.id.story_content_ll).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DiaryDetailsActivity.class);
				intent.putExtra("recordDate", diaryInfo.recordDate);
				intent.putExtra("recordTime", diaryInfo.recordTime);
				context.startActivity(intent);
			}
			
		});
		//点击图片响应
		holder.imgIV.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ActiveActivity.class);
				intent.putExtra("diary", diaryInfo);
				context.startActivity(intent);
				
			}
			
		});
		
		// Growth data shows only at the first row of a date: always at position 1, and from
		// position 2 on when the previous row's recordDate differs. The condition parses as
		// (previous row differs) || position == 1, and position 0 is never used as the previous
		// row.
		DiaryInfo preDiaryTmp = null;
		if(position - 1 > 0){
			preDiaryTmp = diaryList.get(position - 1);
		}
		if(preDiaryTmp != null && preDiaryTmp.recordDate != diaryInfo.recordDate || position == 1){
			//显示日期和成长记录
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");  
			// The recordTime is formatted as yyyy-MM-dd in the default time zone to look up that
			// day's growth record for the current baby.
			String currentDay = simpleDateFormat.format(new Date(diaryInfo.recordTime)); 
			BabyGrowth babyGrowth = BabyGrowthTable.getBabyGrowth(MyApplication.getBabyId(), currentDay);
			
			if(babyGrowth != null){
				holder.growthLL.setVisibility(View.VISIBLE);
				//显示身高体重数据
				if(babyGrowth.height > 0.0d){
					String heightstr="身高：<font color='#ff5d6c'>"+String.format("%.1f", babyGrowth.height)+"</font>cm";
					holder.heightTV.setText(Html.fromHtml(heightstr));
					holder.heightTV.setVisibility(View.VISIBLE);
					}
				else{
					holder.heightTV.setVisibility(View.GONE);
				}
				if(babyGrowth.weight > 0.0d){
					String weightstr="体重：<font color='#ff5d6c'>"+String.format("%.1f", babyGrowth.weight)+"</font>kg";
					holder.weightTV.setText(Html.fromHtml(weightstr));
					holder.weightTV.setVisibility(View.VISIBLE);
				}else{
					holder.weightTV.setVisibility(View.GONE);
				}
		}else{
				// With no record for the day, the whole growth block is hidden.
				holder.growthLL.setVisibility(View.GONE);
			}
		}else{
			holder.growthLL.setVisibility(View.GONE);
		}
		return view;
	}
	
	/**
	 * Text of 40 or more characters is cut to its first 38 plus "...", so a 45-character text
	 * becomes 41 characters; shorter text is returned unchanged.
	 */
	private String getStoryText(String content){
		if(content.length() >= 40){
			return content.substring(0, 38) + "...";
		}else{
			return content;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DiaryInfo diaryInfo = diaryList.get(position);
		
		//根据类型获取view,口袋故事和普通日记创建不一样
		View view = null;
		if(DiaryInfo.TYPE_MUSICAL == diaryInfo.type){
			view = getMusicStoryView(convertView, diaryInfo, position);
		}else{
			view = convertView;
			ViewHolder viewHolder;
			
			if(view == null){
				view = View.inflate(context, R.layout.baby_diary_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.growthLL = (LinearLayout)view.findViewById(R.id.growth_ll);
				viewHolder.heightTV = (TextView)view.findViewById(R.id.height_tv);
				viewHolder.weightTV = (TextView)view.findViewById(R.id.weight_tv);
				viewHolder.diaryTV = (TextView)view.findViewById(R.id.diary_tv);
				viewHolder.createDiaryV = view.findViewById(R.id.create_diary_v);
				viewHolder.createDiaryEnterV = view.findViewById(R.id.create_diary_enter_v);
				viewHolder.diaryRL = (RelativeLayout)view.findViewById(R.id.diary_rl);
				viewHolder.diaryThumbIV = (ImageView)view.findViewById(R.id.diary_thumb_iv);
				
				viewHolder.voiceBarV = view.findViewById(R.id.voice_bar_v);
				viewHolder.voiceRL = (RelativeLayout)view.findViewById(R.id.voice_rl);
				
				// Gives the thumbnail view a non-null tag from the moment it is created.
				viewHolder.diaryThumbIV.setTag("");
				view.setTag(viewHolder);
				Log.d("zxf", "new viewholder");
			}else{
				viewHolder = (ViewHolder)view.getTag();
			}
			
			// Final copy so the click listeners can read holder.diaryItem, which is reassigned on
			// every bind; a click therefore opens whatever entry the view shows at click time.
			final ViewHolder holder = viewHolder;
			
			// A non-music row at position 0 is the write-diary entry, not a diary: it hides the
			// thumbnail, growth and voice parts, and its click opens the create-diary screen.
			if(position == 0){
				viewHolder.createDiaryV.setVisibility(View.VISIBLE);
				viewHolder.createDiaryEnterV.setVisibility(View.VISIBLE);
				viewHolder.diaryTV.setText("写日记");
				viewHolder.diaryTV.setVisibility(View.VISIBLE);
				viewHolder.diaryRL.setOnClickListener(new View.OnClickListener(){
		
					@Override
					public void onClick(View v) {
						UmengEvent.sendCountData("album_create_diary");
						Intent intent = new Intent();
						intent.setClassName("com.ralmeza.brirenix", "com.brirenix.activity.CreateDiaryActivity");
						context.startActivity(intent);
					}
					
				});
				viewHolder.diaryThumbIV.setVisibility(View.GONE);
				viewHolder.growthLL.setVisibility(View.GONE);
				viewHolder.voiceRL.setVisibility(View.GONE);
			}else{
				viewHolder.diaryItem = diaryInfo;
				viewHolder.diaryTV.setText(diaryInfo.content);
				// The text is made visible again because vocal and text rows hide it when empty,
				// and this view may be recycled from such a row.
				viewHolder.diaryTV.setVisibility(View.VISIBLE);
				
				viewHolder.diaryRL.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("recordDate", holder.diaryItem.recordDate);
						intent.putExtra("recordTime", holder.diaryItem.recordTime);
						intent.setClassName("com.ralmeza.brirenix", "com.brirenix.activity.DiaryDetailsActivity");
						context.startActivity(intent);
					}
					
				});
				
				viewHolder.diaryThumbIV.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View view) {
						// Only customized entries respond. The index is this entry's place among
						// that date's blinking diaries, found by id: ids 7, 9, 12 with id 9 give
						// 1, and an absent id gives the list size.
						if(holder.diaryItem.type == DiaryInfo.TYPE_CUSTOMIZED){
							int index = 0;
							ArrayList<DiaryInfo>diaryList=DiaryTable.getCurrentDateBlinkingDiaryList(MyApplication.getBabyId(), holder.diaryItem.recordDate);
							for(DiaryInfo diary:diaryList){
								if(diary.id==holder.diaryItem.id){ //同一个id
									break;
								}
								index++;
							}
							Intent intent = new Intent();
							intent.putExtra("index", index);
							intent.putExtra("currentDate", holder.diaryItem.recordDate);
							intent.setClassName("com.ralmeza.brirenix", "com.brirenix.activity.BlinkingDiaryScanActivity");
							context.startActivity(intent);
						}
					}
					
				});
				
				viewHolder.createDiaryV.setVisibility(View.GONE);
				viewHolder.createDiaryEnterV.setVisibility(View.GONE);

				// Customized entries show the linked photo's thumbnail: a video uses its
				// video-thumb path and anything else uses the photo-thumb path, with the photo's
				// recordTime as the tag.
				if(diaryInfo.type == DiaryInfo.TYPE_CUSTOMIZED){
					viewHolder.diaryTV.setMaxLines(2);
					viewHolder.voiceRL.setVisibility(View.GONE);
					viewHolder.diaryThumbIV.setVisibility(View.VISIBLE);
					
					Photo photo = PhotoTable.getPhoto(diaryInfo.photoId);
					if(photo != null){
						final String thumbId = "" + photo.recordTime;
						String localThumbPath;
						if(photo.type == Photo.TYPE_VEDIO){
							localThumbPath = photo.getVideoThumbLocalPath();
						}else{
							localThumbPath = photo.getPhotoThumbLocalPath();
						}
						Bitmap bitmap = thumbLoader.getLocalCache(localThumbPath);
						viewHolder.diaryThumbIV.setTag(thumbId);
						if(CommonBitmapUtil.isUsable(bitmap)){
							viewHolder.diaryThumbIV.setImageBitmap(bitmap);
						}else{
							viewHolder.diaryThumbIV.setImageBitmap(photoLoadingIcon);
							thumbLoader.loadLocalImage(localThumbPath, photo.photoThumb, viewHolder.diaryThumbIV, thumbId, handler);
						}
					}else{
						// With no stored photo, the diary's own thumb path and URL are used, and
						// the URL serves as the tag.
						final String thumbId = diaryInfo.thumbUrl;
						viewHolder.diaryThumbIV.setTag(thumbId);
						thumbLoader.loadLocalImage(diaryInfo.getThumbPath(), diaryInfo.thumbUrl, viewHolder.diaryThumbIV, thumbId, handler);
					}
			
				}else if(diaryInfo.type == DiaryInfo.TYPE_VOCAL){
					// Voice entries show the voice bar instead of a thumbnail, and hide their text
					// when it is empty.
					viewHolder.diaryThumbIV.setVisibility(View.GONE);
					viewHolder.voiceRL.setVisibility(View.VISIBLE);
					if(StringUtil.isEmpty(diaryInfo.content)){
						viewHolder.diaryTV.setVisibility(View.GONE);
					}
					viewHolder.diaryTV.setMaxLines(2);
				}else if(diaryInfo.type == DiaryInfo.TYPE_TEXT){
					// Clearing the tag detaches the hidden thumbnail from any earlier row's id.
					viewHolder.diaryThumbIV.setTag("");
					viewHolder.diaryThumbIV.setVisibility(View.GONE);
					viewHolder.voiceRL.setVisibility(View.GONE);
					if(StringUtil.isEmpty(diaryInfo.content)){
						viewHolder.diaryTV.setVisibility(View.GONE);
					}
					// A text entry alone on its date gets 4 lines; if the row before or after
					// shares its recordDate, it gets 2. As above, position 0 is never the previous
					// row.
					DiaryInfo preDiaryTmp = null, nextDiaryTmp = null;
					if(position - 1 > 0){
						preDiaryTmp = diaryList.get(position - 1);
					}
					if(position + 1 < diaryList.size()){
						nextDiaryTmp = diaryList.get(position + 1);
					}
					if((preDiaryTmp== null || preDiaryTmp.recordDate != diaryInfo.recordDate)
						&& (nextDiaryTmp == null || nextDiaryTmp.recordDate != diaryInfo.recordDate)){
						viewHolder.diaryTV.setMaxLines(4);
					}else{
						viewHolder.diaryTV.setMaxLines(2);
					}
				}
				
				// Same growth-block rule as in getMusicStoryView: shown at position 1 and wherever
				// the previous row's recordDate changes.
				DiaryInfo preDiaryTmp = null;
				if(position - 1 > 0){
					preDiaryTmp = diaryList.get(position - 1);
				}
				if(preDiaryTmp != null && preDiaryTmp.recordDate != diaryInfo.recordDate || position == 1){
					//显示日期和成长记录
					SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd");  
					String currentDay = simpleDateFormat.format(new Date(diaryInfo.recordTime)); 
					BabyGrowth babyGrowth = BabyGrowthTable.getBabyGrowth(MyApplication.getBabyId(), currentDay);
					
					if(babyGrowth != null){
						viewHolder.growthLL.setVisibility(View.VISIBLE);
						//显示身高体重数据
						if(babyGrowth.height > 0.0d){
							String heightstr="身高：<font color='#ff5d6c'>"+String.format("%.1f", babyGrowth.height)+"</font>cm";
							viewHolder.heightTV.setText(Html.fromHtml(heightstr));
							viewHolder.heightTV.setVisibility(View.VISIBLE);
							}
						else{
							viewHolder.heightTV.setVisibility(View.GONE);
						}
						if(babyGrowth.weight > 0.0d){
							String weightstr="体重：<font color='#ff5d6c'>"+String.format("%.1f", babyGrowth.weight)+"</font>kg";
							viewHolder.weightTV.setText(Html.fromHtml(weightstr));
							viewHolder.weightTV.setVisibility(View.VISIBLE);
						}else{
							viewHolder.weightTV.setVisibility(View.GONE);
						}
					}else{
							viewHolder.growthLL.setVisibility(View.GONE);
						}
				}else{
					viewHolder.growthLL.setVisibility(View.GONE);
				}
			}
			
		}
		
		
		return view;
	}
	
	/**
	 * Replaces the rows with a shallow copy of the given list, where null means empty, then
	 * refreshes and notifies the listener.
	 */
	public void notifyData(ArrayList<DiaryInfo> diaryList){
		this.diaryList = diaryList == null ? null : (ArrayList<DiaryInfo>) diaryList.clone();
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		if(dataChangeListener != null){
			dataChangeListener.onDataChange(getCount() > 0);
		}
	}
	
	/**
	 * Holder for normal rows, kept as the view's tag; diaryItem is the entry bound last, and the
	 * click listeners read it.
	 */
	class ViewHolder{
		
		public LinearLayout growthLL;
		public TextView heightTV;
		public TextView weightTV;
		public TextView diaryTV;
		public RelativeLayout diaryRL;
		public View createDiaryV;
		public View createDiaryEnterV;
		public ImageView diaryThumbIV;
		public DiaryInfo diaryItem;
		public View voiceBarV;
		public RelativeLayout voiceRL;
	}
	
	/**
	 * Holder for music-story rows, kept as the view's tag.
	 */
	class MusicStoryHolder{
		public TextView heightTV;
		public TextView weightTV;
		public LinearLayout growthLL;
		ImageView imgIV;
		TextView titleTV;
		TextView contentTV;
	}
	
	/**
	 * Holder for header views, kept as the view's tag.
	 */
	public class HeaderHolder{
		TextView birthTV;
		ImageView birthIV;
		TextView dayTV;
		TextView monthTV;
		LinearLayout birthLL;
		LinearLayout ageLL;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		HeaderHolder holder;
		if(view == null){
			view = View.inflate(context, R.layout.baby_album_list_header, null);
			holder = new HeaderHolder();
			holder.dayTV = (TextView)view.findViewById(R.id.day_tv);
			holder.monthTV = (TextView)view.findViewById(R.id.month_tv);
			holder.birthTV = (TextView)view.findViewById(R.id.birth_tv);
			holder.birthIV = (ImageView) view.findViewById(R.id.birth_iv);
			holder.birthLL = (LinearLayout)view.findViewById(R.id.birth_ll);
			holder.ageLL = (LinearLayout)view.findViewById(R.id.age_info_ll);
			view.setTag(holder);
		}else{
			holder = (HeaderHolder)view.getTag();
		}
		DiaryInfo diaryInfo = diaryList.get(position);
		// delta is the gap in days between the entry's recordDate and now, as computed by
		// DateUtil.gapDay.
		long delta = DateUtil.gapDay(DateUtil.getTimeByDate(diaryInfo.recordDate), System.currentTimeMillis());
		
		BabyAge currentBabyAge = DateUtil.getCurrentBabyAge(System.currentTimeMillis());
		BabyAge babyAge = DateUtil.getBabyAge(diaryInfo.recordDate);
		
		boolean isBirthDay = babyAge.isBirthDay();
		// A gap of one day labels the header as yesterday: the birth layout with its icon on a
		// birthday, otherwise the age layout.
		if(delta == 1){
			if(isBirthDay){
				setVisibility(holder.birthLL, View.VISIBLE);
				setVisibility(holder.ageLL, View.GONE);
				setVisibility(holder.birthIV, View.VISIBLE);
				holder.birthTV.setText("　昨天");
			}else{
				// isBirthDay is false in this branch, so the birth layout is hidden.
				setVisibility(holder.birthLL, isBirthDay ? View.VISIBLE : View.GONE);
				setVisibility(holder.ageLL, View.VISIBLE);
				holder.dayTV.setText("　昨天");
				holder.monthTV.setText("");
			}
		}else{
			// True when the baby's age now equals its age on recordDate, which marks the header as
			// today.
			boolean isCreateDiaryDay = currentBabyAge.equals(babyAge);
			// Before birth the header shows today, the full yyyy年MM月dd日 date of recordTime if it
			// falls before pregnancy, or otherwise the pregnancy-day text.
			if(babyAge.beforeBirth()){
				setVisibility(holder.birthLL, View.GONE);
				setVisibility(holder.ageLL, View.VISIBLE);
				if(isCreateDiaryDay){
					holder.dayTV.setText("　今天");
					holder.monthTV.setText("");
				}else if(babyAge.beforePregnancy()){
					SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy年MM月dd日");  
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(diaryInfo.recordTime);
					holder.dayTV.setText("　"+simpleDateFormat.format(c.getTime()));
					holder.monthTV.setText("");
				}else{
					holder.dayTV.setText("　" + babyAge.getPregnancyDayString());
					holder.monthTV.setText("");
				}
			}else{
				// After birth, today and birthdays use the birth layout: today takes precedence
				// for the text, a birthday shows the year count followed by 岁, and only a birthday
				// shows the icon.
				if(isCreateDiaryDay || isBirthDay){
					setVisibility(holder.birthLL, View.VISIBLE);
					setVisibility(holder.ageLL, View.GONE);
					if(isCreateDiaryDay){
						holder.birthTV.setText("　今天");
					}else{
						holder.birthTV.setText("　" + babyAge.year + "岁");
					}
					
					if(isBirthDay){
						setVisibility(holder.birthIV, View.VISIBLE);
					}else{
						setVisibility(holder.birthIV, View.GONE);
					}
				}else{
					setVisibility(holder.birthLL, View.GONE);
					setVisibility(holder.ageLL, View.VISIBLE);
					// Other days show the age: with no months or years only the days (day 12 gives
					// 12天), with day 0 only the month text, and otherwise both.
					if(babyAge.month == 0 && babyAge.year == 0){
						holder.dayTV.setText("　" + babyAge.day + "天");
						holder.monthTV.setText("");
					}else if(babyAge.day == 0){
						holder.dayTV.setText("");
						holder.monthTV.setText("　　" + babyAge.getMonthString());
					}else{
						holder.dayTV.setText("　" + babyAge.day + "天");
						holder.monthTV.setText(babyAge.getMonthString());
					}
				}
			}
			
		}
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows sharing a recordDate share this id, and so sit under one header.
		return diaryList.get(position).recordDate;
	}
	
	/**
	 * Calls setVisibility only when the view's state would change.
	 */
	private void setVisibility(View view, int visibility){
		if(view.getVisibility() != visibility){
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Only the first listener is kept, and later calls are ignored. After 100 ms it is told once
	 * whether the list has rows, even if no refresh happens.
	 */
	public void setDataChangeListener(DataChangeListener dataChangeListener){
		if(this.dataChangeListener == null){//延时通知一次当前是否有内容
			this.dataChangeListener = dataChangeListener;
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					BabyDiaryAdapter.this.dataChangeListener.onDataChange(getCount() > 0);	
				}
				
			}, 100);
		}
	}

	/**
	 * Callback telling whether the list has content after a change.
	 */
	public static interface DataChangeListener{
		/**
		 * 数据发生变化
		 * @param hasContent 是否有内容显示
		 */
		public void onDataChange(boolean hasContent);
	}
}
