/*
 * Lays out an album of day groups (TimeItem) as a sticky-header list where each row holds up to
 * four photo cells, and a leading "today" item takes one reminder row. Row positions are never
 * cached: getCount, getPhotoId, getPhoto, getRecordDate and getIndexPosition each rescan
 * timeItemList and count rows per group the same way. Within a group, uploading photos fill the
 * first cells and stored photo ids follow them. getView binds each cell from that mapping, and
 * getHeaderView/getHeaderId label each group by its record date. notifyUploadingMsg later
 * refreshes only the upload hints on visible rows, using the netState cached by resetNetState.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.upload.UploadingPhoto;
import com.brirenix.activity.AlbumScanActivity;
import com.brirenix.activity.BabyAddPhotoActivity;
import com.brirenix.analytics.T0Event;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.Photo;
import com.brirenix.bean.TimeItem;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.common.GlobalSettings;
import com.brirenix.mess.DetectData;
import com.brirenix.net.NetworkUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.AlbumImageView;
import com.ralmeza.brirenix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import me.maxwin.view.XListView;

import zrc.widget.sticky.StickyListHeadersAdapter;

public class AlbumAdapter extends BaseAdapter implements StickyListHeadersAdapter{

	/**
	 * String tag for an empty cell's image view, so that every image view tag stays a String;
	 * notifyUploadingMsg casts the tag to String and calls startsWith on it.
	 */
	public static final String DefaultTag = "null";
	
	/**
	 * Connection type cached by resetNetState; setUploadHint reads this value and does not query
	 * the network itself.
	 */
	private int netState;
	
	private static final int Item_Type_Normal = 0;
	private static final int Item_Type_Today = 1;
	
	/**
	 * Cells per row. ViewHolder arrays and the four photo_rl/iv/hint ids in newItemView are sized
	 * to match it.
	 */
	private final int RowCount = 4;  			//列数
	
	/**
	 * Sentinel that getPhotoId returns for a cell holding an uploading photo. It is negative, so
	 * it can never match the positive ids of stored photos.
	 */
	private final long UploadingId = -6666;
	
	/**
	 * Sentinel for an empty cell, or for a stored id that is not positive.
	 */
	private final long NoneId = 0;
	
	public Context context;
	
	private AlbumCallback albumCallback;
	
	private PhotoThumbLoader thumbLoader;
	
	private OnMonthCallback onMonthCallback;
	
	/**
	 * Shallow copy of the caller's list, replaced as a whole by notifyData; all row math reads it.
	 */
	public ArrayList<TimeItem> timeItemList;
	
	private Bitmap loadingIcon;
	
	private Handler handler;
	
	private XListView listView;
	
	public class HeaderHolder{
		TextView dayTV;
		TextView monthTV;
		TextView birthTV;
		ImageView birthIV;
		LinearLayout birthLL;
		LinearLayout ageLL;
	}
	
	/**
	 * Cached views of one photo row. photos keeps the uploading Photo bound to each cell so
	 * notifyUploadingMsg can redraw its hint later.
	 */
	public class ViewHolder{
		
		public RelativeLayout ageRL;
		public RelativeLayout[] photoRLs;
		public AlbumImageView[] imageViews;
		public TextView[] hintTVs;
		public Photo[] photos = new Photo[4];
		public View lineV;
		
	}
	
	public class ReminderHolder{
		TextView TodayReminderTV;
	}

	
	public AlbumAdapter(Context context,ArrayList<TimeItem> timeItemList,XListView listView){
		this.context = context;
		// The list is cloned, so later edits to the caller's list only show after notifyData.
		this.timeItemList = (timeItemList == null ? null : (ArrayList<TimeItem>)timeItemList.clone());
		this.listView = listView;
		this.handler = new Handler();
		thumbLoader = new PhotoThumbLoader();
		loadingIcon = BitmapGetter.getResourceBitmap(context, R.drawable.baby_default_icon, 200);
		resetNetState();
	}
	
	
	public void setOnMonthCallback(OnMonthCallback onMonthCallback) {
		this.onMonthCallback = onMonthCallback;
	}


	@Override
	public int getCount(){
		// A today item counts as one row; any other group takes ceil(photos / RowCount) rows, so a
		// group with no photos takes none.
		int count = 0;
		if(timeItemList != null){
			for(int i = 0;i < timeItemList.size();i++){
				TimeItem timeItem = timeItemList.get(i);
				if(timeItem.isToday){
					count++;
				}else{
					int num = (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) +
							  (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size());
					count += transferCount(num);
				}
			}
		}
		return count;
	}
	
	/**
	 * Resolves a row and column to an id. It walks the groups, summing rows, until it reaches the
	 * group that holds the row. Example: a group starting at row 3 with 2 uploading and 5 stored
	 * photos spans 7 photos, so 2 rows. Row 4, column 2 gives index (4-3)*4+2 = 6, and 6-2 = 4
	 * selects photoIdList[4]. Column 3 gives index 7, and 7-2 = 5 is past the list, so the result
	 * is NoneId.
	 */
	public long getPhotoId(int position,int pos){
		int count = 0;
		long photoId = NoneId;
		for(int i = 0;i < timeItemList.size();i++){
			TimeItem timeItem = timeItemList.get(i);
			int num = 1;
			if(!timeItem.isToday){
				num = (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) + 
						  (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size());
				  num = transferCount(num);
			}
			if(count <= position && count + num > position){
				int index = (position - count) * RowCount + pos;
				if(index < (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size())){
					photoId = UploadingId;
				}else if(index - (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) 
						< (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size())){
					index -= (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size());
					photoId = timeItem.photoIdList.get(index);
					// A stored id that is zero or negative is reported as NoneId, so getView hides
					// that cell.
					if(photoId > 0){
						return photoId;
					}
					photoId = NoneId;
				}
				break;
			}
			count += num;
		}
		return photoId;
	}
	
	/**
	 * Returns count+1, where count is the number of rows before the first non-today group dated
	 * earlier than recordDate; it returns 0 if no group is earlier. Example: today (1 row), then a
	 * group dated 20 with 5 photos (2 rows), then one dated 10. Asking for 15 skips 1+2 rows and
	 * returns 4.
	 */
	public int getIndexPosition(long recordDate){
		int count = 0;
		int position = 0;
		for(int i = 0;i < timeItemList.size();i++){
			TimeItem timeItem = timeItemList.get(i);
			if(timeItem.isToday){
				count++;
			}else{
				int num = 1;
				if(timeItem.recordDate < recordDate){
					position = count + 1;
					break;
				}else{
					num = (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) + 
							  (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size());
					num = transferCount(num);
				}
				count += num;
			}
		}
		return position;
	}
	
	/**
	 * Same row mapping as getPhotoId, but it returns the object: the uploading Photo itself, or
	 * the stored one looked up by id. It returns null for an empty cell or an id with no Photo.
	 */
	private Photo getPhoto(int position,int pos){
		int count = 0;
		for(int i = 0;i < timeItemList.size();i++){
			TimeItem timeItem = timeItemList.get(i);
			int num = 1;
			if(!timeItem.isToday){
				num = (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) + 
						  (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size());
				  num = transferCount(num);
			}
			if(count <= position && count + num > position){
				int index = (position - count) * RowCount + pos;
				if(index < (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size())){
					return timeItem.uploadingPhotoList.get(index);
				}else if(index - (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) 
						< (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size())){
					index -= (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size());
					long photoId = timeItem.photoIdList.get(index);
					Photo photo = Photo.getPhotoById(photoId);
					if(photo != null){
						return photo;
					}
				}
				break;
			}
			count += num;
		}
		return null;
	}
	
	/**
	 * Gives the record date of the group containing the row, or 0 if the row is past the end.
	 * getHeaderId and getHeaderView use it to group and label rows.
	 */
	private long getRecordDate(int position){
		int count = 0;
		long recordDate = 0;
		for(int i = 0;i < timeItemList.size();i++){
			TimeItem timeItem = timeItemList.get(i);
			int num = 1;
			if(!timeItem.isToday){
				num = (timeItem.uploadingPhotoList == null ? 0 : timeItem.uploadingPhotoList.size()) + 
						  (timeItem.photoIdList == null ? 0 : timeItem.photoIdList.size());
				  num = transferCount(num);
			}
			if(count <= position && count + num > position){
				recordDate = timeItem.recordDate;
				break;
			}
			count += num;
		}
		return recordDate;
	}
	
	/**
	 * Ceiling division by RowCount: 7 photos give 7/4 = 1 plus 1 for the remainder 3, so 2 rows; 8
	 * gives 2; 0 gives 0.
	 */
	private int transferCount(int count){
		return count / RowCount + (count % RowCount > 0 ? 1 : 0);
	}
	
	@Override
	public Object getItem(int position){
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only row 0 can be the reminder row, and only when the first group is marked today. This
		// line indexes timeItemList, so it relies on the list being non-empty whenever rows are
		// requested.
		if(position == 0){
			TimeItem timeItem = timeItemList.get(0);
			if(timeItem.isToday){
				return Item_Type_Today;
			}
		}
		return Item_Type_Normal;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, so ListView recycles
		// reminder and photo rows separately.
		return 2;
	}
	
	/**
	 * Builds a photo row and its ViewHolder. All four image views start tagged with DefaultTag.
	 */
	private View newItemView(){
		View view = View.inflate(context, R.layout.baby_album_list_item, null);
		
		ViewHolder holder = new ViewHolder();
		holder.ageRL = (RelativeLayout) view.findViewById(R.id.age_ll);
		
		RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.photo_rl_1);
		RelativeLayout rl2 = (RelativeLayout) view.findViewById(R.id.photo_rl_2);
		RelativeLayout rl3 = (RelativeLayout) view.findViewById(R.id.photo_rl_3);
		RelativeLayout rl4 = (RelativeLayout) view.findViewById(R.id.photo_rl_4);
		holder.photoRLs = new RelativeLayout[]{rl1,rl2,rl3,rl4};
		
		AlbumImageView iv1 = (AlbumImageView) view.findViewById(R.id.iv_1);
		AlbumImageView iv2 = (AlbumImageView) view.findViewById(R.id.iv_2);
		AlbumImageView iv3 = (AlbumImageView) view.findViewById(R.id.iv_3);
		AlbumImageView iv4 = (AlbumImageView) view.findViewById(R.id.iv_4);
		iv1.setTag(DefaultTag);
		iv2.setTag(DefaultTag);
		iv3.setTag(DefaultTag);
		iv4.setTag(DefaultTag);
		holder.imageViews = new AlbumImageView[]{iv1,iv2,iv3,iv4};
		
		TextView hintTV_1 = (TextView) view.findViewById(R.id.photo_hint_tv_1);
		TextView hintTV_2 = (TextView) view.findViewById(R.id.photo_hint_tv_2);
		TextView hintTV_3 = (TextView) view.findViewById(R.id.photo_hint_tv_3);
		TextView hintTV_4 = (TextView) view.findViewById(R.id.photo_hint_tv_4);
		holder.hintTVs = new TextView[]{hintTV_1,hintTV_2,hintTV_3,hintTV_4};
		
		holder.lineV = view.findViewById(R.id.line_v);
		
		view.setTag(holder);
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view type picks which holder class convertView carries. getViewTypeCount keeps
		// recycled views of the wrong layout from arriving here.
		int itemType = getItemViewType(position);
		View view = convertView;
		if(itemType == Item_Type_Today){
			ReminderHolder reminderHolder;
			if(view == null){
				view = View.inflate(context, R.layout.baby_album_list_item_today, null);
				reminderHolder = new ReminderHolder();
				reminderHolder.TodayReminderTV = (TextView) view.findViewById(R.id.baby_album_today_reminder);
				
				
				view.findViewById(R.id.content_rl).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						T0Event.sendT0OpenAddPhoto("today_no_photos_button");
						context.startActivity(new Intent(context, BabyAddPhotoActivity.class));
					}
				});
				
				view.setTag(reminderHolder);
			}else{
				reminderHolder = (ReminderHolder) view.getTag();
			}
			
			
			// When DetectData holds detected media, shows their count with units and wording
			// chosen by isVideo(); otherwise shows the empty-today text.
			reminderHolder.TodayReminderTV.setText(DetectData.babyPhotoList.size() > 0 
												? DetectData.babyPhotoList.size() + (isVideo() ? "个" : "张") + "宝宝新" + (isVideo() ? "视频" : "照片") + "待添加"
												:"今天还没有记录呢~");
			
		}else{
			ViewHolder holder;
			if(view == null){
				view = newItemView();
			}
			holder = (ViewHolder) view.getTag();
			// Recycled rows keep the listeners of the rows they showed before. These are cleared
			// first, and the age area gets a listener again only when column 0 has a photo.
			holder.ageRL.setOnClickListener(null);
			for(int i = 0;i < RowCount;i++){
				final long photoId = getPhotoId(position,i);
				holder.photoRLs[i].setOnClickListener(null);
				if(photoId == UploadingId){
					final Photo photo = getPhoto(position,i);
					holder.photos[i] = photo;
					// The tag ties this image view to one upload. The same tag goes to the async
					// thumbnail load, and notifyUploadingMsg finds uploading cells by its prefix.
					final String tag = "uploadingPhoto_" + photo.uploadingPhoto.recordTime;
					holder.imageViews[i].setTag(tag);
					holder.photoRLs[i].setVisibility(View.VISIBLE);
					holder.hintTVs[i].setVisibility(View.VISIBLE);
					holder.imageViews[i].setVideo(photo.uploadingPhoto.type == 1);
					
					// A thumbnail cached for the local file is shown at once. Otherwise the
					// loading icon is shown while a video or image decode starts, chosen by
					// uploadingPhoto.type == 1.
					Bitmap localCache = thumbLoader.getLocalCache(photo.uploadingPhoto.path_absolute);
					if(CommonBitmapUtil.isUsable(localCache)){
						holder.imageViews[i].setImageBitmap(localCache);
					}else{
						holder.imageViews[i].setImageBitmap(loadingIcon);
						if(photo.uploadingPhoto.type == 1){
							thumbLoader.loadLocalVideo(photo.uploadingPhoto.path_absolute, null, holder.imageViews[i], tag, handler);
						}else{
							thumbLoader.loadLocalImage(photo.uploadingPhoto.path_absolute, null, holder.imageViews[i], tag, handler);
						}
					}
					setUploadHint(holder.hintTVs[i], photo.uploadingPhoto);
					
					holder.imageViews[i].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,AlbumScanActivity.class);
							intent.putExtra("from_album", true);
							intent.putExtra("recordDate", photo.recordDate);
							intent.putExtra("uploading_recordTime", photo.recordTime);
							intent.putExtra("is_video", isVideo());
							context.startActivity(intent);
						}
					});
					
					// Column 0 is the first photo of the row. Tapping the row's age area passes
					// that photo's record date to OnMonthCallback.
					if(i == 0){
						holder.ageRL.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(onMonthCallback != null){
									onMonthCallback.callback(photo.uploadingPhoto.recordDate);
								}
							}
						});
					}
					
				}else if(photoId != NoneId && photoId > 0){
					// The photo id is the tag. The cached thumbnail or the loading icon is shown
					// first.
					final String tag = ""+photoId;
					holder.imageViews[i].setTag(tag);
					holder.photoRLs[i].setVisibility(View.VISIBLE);
					holder.hintTVs[i].setVisibility(View.GONE);
					holder.imageViews[i].setVideo(false);
					
					Bitmap photoCache = thumbLoader.getPhotoCache(photoId);
					boolean bitmapUsable = CommonBitmapUtil.isUsable(photoCache);
					if(bitmapUsable){
						holder.imageViews[i].setImageBitmap(photoCache);
					}else{
						holder.imageViews[i].setImageBitmap(loadingIcon);
					}
					// loadAlbumPhoto runs even when a cached bitmap was usable; the last flag is
					// true only when it was not.
					thumbLoader.loadAlbumPhoto(photoId, holder.imageViews[i], tag, handler, holder.hintTVs[i], !bitmapUsable);
					
					if(i == 0){
						holder.ageRL.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(onMonthCallback != null){
									Photo photo = Photo.getPhotoById(photoId);
									if(photo != null){
										onMonthCallback.callback(photo.recordDate);
									}
								}
							}
						});
					}
					
					// The photo is looked up again at tap time, and nothing opens if it is gone.
					// albumCallback is read without a null check here, so it must be set before a
					// stored photo is tapped.
					holder.imageViews[i].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Photo photo = Photo.getPhotoById(photoId);
							if(photo == null){
								return;
							}
							Intent intent = new Intent(context,AlbumScanActivity.class);
							intent.putExtra("from_album", true);
							intent.putExtra("recordDate", photo.recordDate);
							intent.putExtra("photoId", photoId);
							intent.putExtra("is_video", isVideo());
							intent.putExtra("is_collection", albumCallback.isCollectionTab());
							intent.putExtra("collection_type", albumCallback.getCollectionType());
							context.startActivity(intent);
						}
					});
				}else{
					// An empty cell is hidden and returned to DefaultTag, and its Photo is
					// dropped, so notifyUploadingMsg skips it.
					holder.imageViews[i].setTag(DefaultTag);
					holder.photoRLs[i].setVisibility(View.GONE);
					holder.photos[i] = null;
				}
			}
		}
		return view;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		HeaderHolder holder;
		if(view == null){
			view = View.inflate(context, R.layout.baby_album_list_header, null);
			
			holder = new HeaderHolder();
			holder.dayTV = (TextView) view.findViewById(R.id.day_tv);
			holder.monthTV = (TextView) view.findViewById(R.id.month_tv);
			holder.birthTV = (TextView) view.findViewById(R.id.birth_tv);
			holder.birthIV = (ImageView) view.findViewById(R.id.birth_iv);
			holder.birthLL = (LinearLayout) view.findViewById(R.id.birth_ll);
			holder.ageLL = (LinearLayout) view.findViewById(R.id.age_info_ll);
			
			view.setTag(holder);
		}else{
			holder = (HeaderHolder) view.getTag();
		}
		
		// The baby's age today, computed once per header. Both branches compare against it.
		BabyAge babyAgeToday = DateUtil.getCurrentBabyAge(System.currentTimeMillis());
		if(getItemViewType(position) == Item_Type_Today){
			if(babyAgeToday.isBirthDay()){
				holder.birthLL.setVisibility(View.VISIBLE);
				holder.ageLL.setVisibility(View.GONE);
				holder.birthIV.setVisibility(View.VISIBLE);
				holder.birthTV.setText("　今天");
			}else{
				holder.birthLL.setVisibility(View.GONE);
				holder.ageLL.setVisibility(View.VISIBLE);
				holder.dayTV.setText("　今天");
				holder.monthTV.setText("");
			}
		}else{
			long recordDate = getRecordDate(position);
			// A day gap of 1 makes the header read "yesterday" (with the birthday layout if that
			// date was a birthday). This check runs before any age text.
			long gap = DateUtil.gapDay(DateUtil.getTimeByDate(recordDate), System.currentTimeMillis());
			BabyAge babyAge = DateUtil.getBabyAge(recordDate);
			boolean isBirthDay = babyAge.isBirthDay();
			boolean isToday = babyAgeToday.equals(babyAge);
			if(gap == 1){
				if(isBirthDay){
					holder.birthLL.setVisibility(View.VISIBLE);
					holder.ageLL.setVisibility(View.GONE);
					holder.birthIV.setVisibility(View.VISIBLE);
					holder.birthTV.setText("　昨天");
				}else{
					holder.birthLL.setVisibility(isBirthDay ? View.VISIBLE : View.GONE);
					holder.ageLL.setVisibility(View.VISIBLE);
					holder.dayTV.setText("　昨天");
					holder.monthTV.setText("");
				}
			}else if(!babyAge.beforeBirth()){
				// After birth, a date whose age equals today's, or that falls on a birthday, uses
				// the birth layout. It shows "today" or the age in years, and the icon only on a
				// birthday.
				if(isToday || isBirthDay){
					// Visibility is set only when it differs, since recycled headers may already
					// be in the right state.
					if(holder.birthLL.getVisibility() != View.VISIBLE){
						holder.birthLL.setVisibility(View.VISIBLE);
					}
					if(holder.ageLL.getVisibility() != View.GONE){
						holder.ageLL.setVisibility(View.GONE);
					}
					if(isToday){
						holder.birthTV.setText("　今天");
					}else{
						holder.birthTV.setText("　" + babyAge.year + "岁");
					}
					if(isBirthDay){
						if(holder.birthIV.getVisibility() != View.VISIBLE){
							holder.birthIV.setVisibility(View.VISIBLE);
						}
					}else{
						if(holder.birthIV.getVisibility() != View.GONE){
							holder.birthIV.setVisibility(View.GONE);
						}
					}
				}else{
					if(holder.birthLL.getVisibility() != View.GONE){
						holder.birthLL.setVisibility(View.GONE);
					}
					if(holder.ageLL.getVisibility() != View.VISIBLE){
						holder.ageLL.setVisibility(View.VISIBLE);
					}
					// Age text: days alone in the first month, months alone on an exact month
					// boundary, otherwise both days and months.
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
			}else{
				if(holder.birthLL.getVisibility() != View.GONE){
					holder.birthLL.setVisibility(View.GONE);
				}
				if(holder.ageLL.getVisibility() != View.VISIBLE){
					holder.ageLL.setVisibility(View.VISIBLE);
				}
				if(isToday){
					holder.dayTV.setText("　今天");
					holder.monthTV.setText("");
				}else if(babyAge.beforePregnancy()){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(DateUtil.getTimeByDate(recordDate));
					holder.dayTV.setText("　" + sdf.format(c.getTime()));
					holder.monthTV.setText("");
				}else{
					holder.dayTV.setText("　" + babyAge.getPregnancyDayString());
					holder.monthTV.setText("");
				}
			}
		}
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// The reminder row gets header id 1. Every other row uses its group's record date, so all
		// rows of a group share one sticky header.
		if(position == 0){
			TimeItem timeItem = timeItemList.get(0);
			if(timeItem.isToday){
				return 1;
			}
		}
		return getRecordDate(position);
	}
	
	public static interface AlbumCallback{
		boolean isVideo();
		boolean isCollectionTab();
		int getCollectionType();
	}
	
	public void setAlbumCallback(AlbumCallback videoCallback) {
		this.albumCallback = videoCallback;
	}

	/**
	 * With no callback set, the album is treated as photos, not videos.
	 */
	private boolean isVideo(){
		return (albumCallback != null ? albumCallback.isVideo() : false);
	}
	
	
	public static interface DataChangeListener{
		void onDataChange(boolean hasData);
	}
	
	public static interface OnMonthCallback{
		void callback(long recordDate);
	}
	
	private DataChangeListener dataChangeListener;
	
	/**
	 * Only the first listener is kept; later calls do nothing while one is set.
	 */
	public void setDataChangeListener(DataChangeListener dataChangeListener) {
		if(this.dataChangeListener == null){
			this.dataChangeListener = dataChangeListener;
		}
	}
	
	public void dataChange(){
		// postAtTime takes an absolute uptime in milliseconds. 100 is already past, so the check
		// runs on the handler's next pass, after the current call returns. It reports whether
		// getCount is above zero at that moment.
		handler.postAtTime(new Runnable() {
			
			@Override
			public void run() {
				if(dataChangeListener != null){
					dataChangeListener.onDataChange(getCount() > 0);
				}
			}
		}, 100);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		dataChange();
	}
	
	
	public void notifyData(ArrayList<TimeItem> timeItemList){
		// Unlike the constructor, this clones without a null check, so passing null throws.
		this.timeItemList = (ArrayList<TimeItem>) timeItemList.clone();
		notifyDataSetChanged();
	}
	
	private void setUploadHint(TextView hintTV,UploadingPhoto photo){
		if(photo != null){
			// The first rule that matches wins. If the connect type is not 2, the wifi-only
			// setting for the photo's source (self-shot or local) is on, and msg is the waiting
			// text, it shows the WiFi-wait text. Else, if the connect type is below 2 and msg is
			// the waiting text, it shows the network-wait text. Otherwise it shows msg itself. A
			// null photo leaves the text unchanged.
			if(netState != 2 && (photo.isSelfShot && GlobalSettings.selfShotUploadWifiOnly || !photo.isSelfShot && GlobalSettings.localUploadWifiOnly)
					&& StringUtil.equal(photo.msg, "等待上传")){
				hintTV.setText("等待WiFi上传");
			}else if(netState < 2 && StringUtil.equal(photo.msg, "等待上传")){
				hintTV.setText("等待网络");
			}else{
				hintTV.setText(photo.msg);
			}
		}
	}
	
	
	/**
	 * Call this when connectivity changes, before notifyUploadingMsg, because hints use the cached
	 * value.
	 */
	public void resetNetState(){
		netState = NetworkUtil.getConnectType();
	}
	
	
	public void notifyUploadingMsg(){
		// Updates upload hint text in place on visible rows without rebinding them. It is cheaper
		// than notifyDataSetChanged for progress messages.
		int first = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();
		for(int i = first;i <= last;i++){
			View childView = listView.getChildAt(i - first);
			try{
				if(childView != null){
					// The ViewHolder is looked for on the first child of each visible list child,
					// not on the child itself.
					childView = ((ViewGroup) childView).getChildAt(0);
					if(childView != null){
						ViewHolder holder;
						// Reminder rows carry a ReminderHolder and header views carry other tags,
						// so the instanceof check skips them. Any exception on a row is swallowed
						// and the loop moves on.
						if(childView.getTag() != null && childView.getTag() instanceof ViewHolder){
							holder = (ViewHolder) childView.getTag();
						}else{
							holder = null;
						}
						if(holder != null){
							for(int j = 0;j < RowCount;j++){
								// Only cells tagged as uploading are refreshed, and getView sets
								// that tag together with photos[j], so the two stay paired.
								if(((String)holder.imageViews[j].getTag()).startsWith("uploadingPhoto_")){
									setUploadHint(holder.hintTVs[j], holder.photos[j].uploadingPhoto);
								}
							}
						}
					}
				}
			}catch(Exception e){
				
			}
		}
	}
}
