/*
 * Feeds a sticky-header photo picker list with two kinds of rows. The first rows show the detected
 * photos, four per row, under one shared header. The remaining rows show album photos grouped by
 * day, each day having its own header. Selection lives in each PhotoInfo's choose flag. Header
 * select-all state is held in detect_select for the detected group and in selectMap for each day,
 * and the running total goes to SelectCallback. Taps toggle photos or whole groups, ask
 * DetectCallback to stop, and repaint visible rows and stored headers in place; notify and
 * notifyData rebuild the working lists and recount.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BabyAddPhotoAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	
	private Context context;
	/**
	 * loadingBitmap is the placeholder shown until a thumbnail is cached; selectedIcon marks
	 * chosen cells and headers, unselectIcon unchosen cells, and unselectIcon2 unchosen headers.
	 */
	private Bitmap loadingBitmap,selectedIcon,unselectIcon,unselectIcon2;
	/**
	 * The underscore lists are the caller's master lists; the others are shallow ArrayList clones
	 * that rows are read from, so both share the same PhotoInfo objects and therefore the same
	 * choose flags.
	 */
	private ArrayList<PhotoInfo> detectedPhotoList,albumPhotoList,_albumPhotoList,_detectedPhotoList;
	private PhotoThumbLoader thumbLoader;
	/**
	 * The row layout has four cells and some loops use the literal 4, so this value has to stay in
	 * step with them.
	 */
	private final int ColumnSize = 4;
	private ArrayList<DayItem> dayItemList = new ArrayList<DayItem>();
	/**
	 * detect_select is the select-all state of the detected header; isDetect means detection is
	 * still running, which shows progress text and forces one detected row even when the list is
	 * empty.
	 */
	private boolean detect_select = true,isDetect = false; ;
	/**
	 * Per-day select-all state, keyed by the day value DateUtil.getDateByTime returns for a
	 * photo's time.
	 */
	private HashMap<Long, Boolean> selectMap = new HashMap<Long, Boolean>();
	/**
	 * Every header view ever inflated is kept here so header icons can be repainted directly
	 * without rebinding the list.
	 */
	private ArrayList<View> headerList = new ArrayList<View>();
	private StickyListHeadersListView contentSLV;
	private SelectCallback selectCallback;
	private DetectCallback detectCallback;
	/**
	 * Running number of chosen items; the click handlers refuse new selections once it reaches
	 * 99999.
	 */
	private int currentSelectSize;
	private String detectProgress;
	/**
	 * Caches the day label per lastModifyDate value so transferData does not reformat the same
	 * timestamp repeatedly.
	 */
	private HashMap<Long, String> timeDateMap = new HashMap<Long, String>();
	private Handler handler;
	
	/**
	 * The counter starts at the detected list size and is only recomputed by resetSelectSize once
	 * a SelectCallback is set.
	 */
	public BabyAddPhotoAdapter(Context context,ArrayList<PhotoInfo> detectedPhotoList,ArrayList<PhotoInfo> albumPhotoList,StickyListHeadersListView contentSLV,boolean isDetect)
	{
		this.context = context;
		this._detectedPhotoList = detectedPhotoList;
		this.detectedPhotoList = (ArrayList<PhotoInfo>) detectedPhotoList.clone();
		this._albumPhotoList = albumPhotoList;
		this.albumPhotoList = (ArrayList<PhotoInfo>) albumPhotoList.clone();
		this.contentSLV = contentSLV;
		this.isDetect = isDetect;
		this.currentSelectSize = detectedPhotoList.size();
		dayItemList = transferData(this.albumPhotoList);
		loadingBitmap = BitmapGetter.getResourceBitmap(context, R.drawable.loading_icon_1,200);
		selectedIcon = BitmapGetter.getResourceBitmap(context, R.drawable.baby_photo_selected);
		unselectIcon = BitmapGetter.getResourceBitmap(context, R.drawable.baby_photo_unselect);
		unselectIcon2 = BitmapGetter.getResourceBitmap(context, R.drawable.baby_photo_unselect_2);
		thumbLoader = new PhotoThumbLoader();
		handler = new Handler();
		// Syncs header state with the initial choose flags: a baby-type first photo makes
		// detect_select drop to false if any detected photo is unchosen.
		if(detectedPhotoList.size()>0&&detectedPhotoList.get(0)!=null)this.checkAllSelected(detectedPhotoList.get(0));
	}
	
	public void setDetect(boolean isDetect)
	{
		this.isDetect = isDetect;
		// Rebuilding through notify(true) matters because isDetect changes how many detected rows
		// transferCount reports.
		this.notify(true);
	}
	
	public boolean isDetect()
	{
		return isDetect;
	}

	@Override
	public int getCount() {
		// Detected rows come first, then one row per DayItem; for example 10 detected photos and 5
		// day rows give 3 + 5 = 8 positions.
		int count = transferCount(detectedPhotoList.size())+dayItemList.size(); 
		return count;
	}
	
	// Number of list rows needed for p photos; at least one row while detecting, capped at 24999
	public int transferCount(int p)
	{
		// Ceiling division by the column count, e.g. p = 9 gives 2 + 1 = 3 rows, p = 8 gives
		// exactly 2.
		int count = p/ColumnSize+(p%ColumnSize>0?1:0);
		if(count==0&&isDetect) count = 1;
		else if (count>24999)
		{
			count = 24999;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The position itself serves as item and id; rows are resolved from position in getView,
		// not through getItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		// A fresh row looks up its four cells once per role and caches them in the holder; image
		// tags start empty so no cell claims a path yet.
		if(convertView == null)
		{
			v = View.inflate(context, R.layout.baby_add_photo_list_item_new, null);
			holder = new ViewHolder();
			holder.item[0] = (RelativeLayout) v.findViewById(R.id.item_1);
			holder.item[1] = (RelativeLayout) v.findViewById(R.id.item_2);
			holder.item[2] = (RelativeLayout) v.findViewById(R.id.item_3);
			holder.item[3] = (RelativeLayout) v.findViewById(R.id.item_4);
			holder.imageIV[0] = (ImageView) v.findViewById(R.id.iv_1);
			holder.imageIV[1] = (ImageView) v.findViewById(R.id.iv_2);
			holder.imageIV[2] = (ImageView) v.findViewById(R.id.iv_3);
			holder.imageIV[3] = (ImageView) v.findViewById(R.id.iv_4);
			holder.videoIV[0] = (ImageView) v.findViewById(R.id.video_1);
			holder.videoIV[1] = (ImageView) v.findViewById(R.id.video_2);
			holder.videoIV[2] = (ImageView) v.findViewById(R.id.video_3);
			holder.videoIV[3] = (ImageView) v.findViewById(R.id.video_4);
			holder.selectIV[0] = (ImageView) v.findViewById(R.id.select_1);
			holder.selectIV[1] = (ImageView) v.findViewById(R.id.select_2);
			holder.selectIV[2] = (ImageView) v.findViewById(R.id.select_3);
			holder.selectIV[3] = (ImageView) v.findViewById(R.id.select_4);
			for(int i=0;i<4;i++) holder.imageIV[i].setTag("");
			v.setTag(holder);
		}
		else
		{
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		boolean isDetected;
		// Positions below the detected row count map into detectedPhotoList, the rest into
		// dayItemList.
		if(position < transferCount(detectedPhotoList.size()))isDetected = true;
		else isDetected = false;
		
		if(isDetected)
		{
			for(int i=0;i<ColumnSize;i++)
			{
				// Cell i of row position shows photo position*4+i; with 10 detected photos, row 2
				// shows indices 8 and 9 and hides cells 2 and 3.
				if(position*ColumnSize+i>=detectedPhotoList.size())
				{
					this.setVisibility(holder.item[i], View.GONE);
					holder.imageIV[i].setTag("");
					holder.infos[i] = null;
				}
				else
				{
					this.setVisibility(holder.item[i], View.VISIBLE);
					holder.infos[i] = detectedPhotoList.get(position*ColumnSize+i);
					// The same path string is later handed to the thumbnail loader together with
					// this view, so the tag ties the view to the photo it now shows.
					holder.imageIV[i].setTag(""+holder.infos[i].path_absolute);
				}
			}
		}
		else
		{
			// Subtracting the detected rows gives the DayItem index, e.g. position 4 with 3
			// detected rows reads dayItemList[1].
			final int index = position - transferCount(detectedPhotoList.size());
			DayItem dayItem = dayItemList.get(index);
			for(int i=0;i<ColumnSize;i++)
			{
				// DayItem slots past its photoCount are null, which hides the matching cells in a
				// short final row of a day.
				holder.infos[i] = dayItem.infos[i];
				if(holder.infos[i] == null)
				{
					this.setVisibility(holder.item[i], View.GONE);
					holder.imageIV[i].setTag("");
					holder.infos[i] = null;
				}
				else
				{
					this.setVisibility(holder.item[i], View.VISIBLE);
					holder.imageIV[i].setTag(""+holder.infos[i].path_absolute);
				}
			}
		}
		
		for(int i=0;i<ColumnSize;i++)
		{
			final PhotoInfo info = holder.infos[i];
			final int index = i;
			final ViewHolder _holder = holder;
			if(info!=null)
			{
				this.setVisibility(holder.videoIV[i], info.isVideo?View.VISIBLE:View.INVISIBLE);
				holder.selectIV[i].setImageBitmap(info.choose?selectedIcon:unselectIcon);
				// A cached thumbnail is shown at once; otherwise the placeholder is shown and the
				// loader is started with the handler created in the constructor, separately for
				// video and image files.
				Bitmap bitmap = thumbLoader.getLocalCache(info.path_absolute);
				if(CommonBitmapUtil.isUsable(bitmap))
				{
					holder.imageIV[i].setImageBitmap(bitmap);
				}
				else
				{
					holder.imageIV[i].setImageBitmap(loadingBitmap);
					if(info.isVideo)
					{
						holder.imageIV[i].setTag(""+info.path_absolute);
						thumbLoader.loadLocalVideo(info.path_absolute, null, holder.imageIV[i], ""+info.path_absolute, handler);
					}
					else
					{
						thumbLoader.loadLocalImage(info.path_absolute, null, holder.imageIV[i], ""+info.path_absolute, handler);
					}
				}
				// The listener is rebuilt on every bind so it captures the photo currently in this
				// cell, not one from a recycled row.
				holder.item[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// At the 99999 limit a cell can still be deselected but not newly
						// selected.
						if(currentSelectSize >= 99999 && !info.choose)
						{
							Toast.makeText(context, "最多选择99999个照片和视频，请分享后继续上传", Toast.LENGTH_SHORT).show();
						}
						else
						{
							info.choose = !info.choose;
							// Any manual change asks the host to stop detection before the icon
							// and header state are updated.
							stopDetect();
							_holder.selectIV[index].setImageBitmap(info.choose?selectedIcon:unselectIcon);
							checkAllSelected(info);
							// The counter is only adjusted and reported while a SelectCallback is
							// registered.
							if(selectCallback!=null)
							{
								if(info.choose) currentSelectSize++;
								else currentSelectSize--;
								selectCallback.callback(currentSelectSize);
							}
						}
					}
				});
			}
		}
		return v;
	}
	
	/**
	 * Recomputes the select-all state of the group the toggled photo belongs to. A scan is only
	 * needed when the photo is now chosen or the header is currently all-selected, since otherwise
	 * the state cannot change. The early return skips repainting when the result equals the stored
	 * state.
	 */
	private void checkAllSelected(PhotoInfo _photo)
	{
		if(_photo.baby_type == PhotoInfo.TYPE_BABY)
		{
			if(_photo.choose||detect_select)
			{
				boolean isAllSelect = true,currentAllSelect = detect_select;
				for(int i=0;i<detectedPhotoList.size();i++)
				{
					if(!detectedPhotoList.get(i).choose)
					{
						isAllSelect = false;
						break;
					}
				}
				if(isAllSelect==currentAllSelect)return;
				detect_select = isAllSelect;
				for(int i=0;i<headerList.size();i++)
				{
					try
					{
						HeaderHolder holder = (HeaderHolder) headerList.get(i).getTag();
						if(holder!=null)
						{
							if(holder.isDetect)
							{
								holder.selectIV.setImageBitmap(detect_select?selectedIcon:unselectIcon2);
								holder.selectTV.setTextColor(detect_select?Color.argb(255, 255, 93, 108):Color.argb(255, 204, 204, 204));
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
		}
		else
		{
			// Album photos are grouped by day value, so the group is every album photo whose
			// timestamp falls on the same day.
			long photoDate = DateUtil.getDateByTime(_photo.lastModifyDate*1000L);
			boolean currentAllSelect = selectMap.get(photoDate);
			if(_photo.choose||currentAllSelect)
			{
				boolean isAllSelect = true;
				for(int i=0;i<albumPhotoList.size();i++)
				{
					// Each toggle scans the whole album list, not just the photo's rows, and
					// converts seconds to milliseconds for every entry.
					long date = DateUtil.getDateByTime(albumPhotoList.get(i).lastModifyDate*1000L);
					if(photoDate == date)
					{
						Log.e("xhh", "date : "+date);
						if(!albumPhotoList.get(i).choose)
						{
							isAllSelect = false;
							break;
						}
					}
				}
				if(isAllSelect==currentAllSelect)return;
				// Only headers that are day headers with the same day value are repainted below.
				selectMap.put(photoDate, isAllSelect);
				for(int i=0;i<headerList.size();i++)
				{
					try
					{
						HeaderHolder holder = (HeaderHolder) headerList.get(i).getTag();
						if(holder!=null)
						{
							if(!holder.isDetect)
							{
								if(holder.date == photoDate)
								{
									holder.selectIV.setImageBitmap(isAllSelect?selectedIcon:unselectIcon2);
									holder.selectTV.setTextColor(isAllSelect?Color.argb(255, 255, 93, 108):Color.argb(255, 204, 204, 204));
								}
							}
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
		}
	}
	
	private void setVisibility(View view,int visibility)
	{
		// Views are only touched when their visibility actually changes, which avoids redundant
		// calls during fast scrolling.
		int h = view.getVisibility();
		if(h != visibility)
		{
			view.setVisibility(visibility);
		}
	}
	
	/**
	 * Repaints selection icons of rows currently attached to the list instead of calling
	 * notifyDataSetChanged, then recounts. The span last - first + 2 and the inclusive loop
	 * overshoot the attached children on purpose, and indices past them fall into the swallowed
	 * exception. The code takes the first child of each list child as the row view built by
	 * getView.
	 */
	private void refreshSelect()
	{
		int size;
		try
		{
			int first = this.contentSLV.getFirstVisiblePosition();
			int last = this.contentSLV.getLastVisiblePosition();
			size = last - first+2;
		}
		catch(Exception e)
		{
			// When the visible range cannot be read, only the count is recomputed.
			resetSelectSize();
			return;
		}
		for(int i=0;i<=size;i++)
		{
			try
			{
				ViewGroup vg = (ViewGroup) contentSLV.getListChildAt(i);
				View v = vg.getChildAt(0);
				if(v!=null)
				{
					ViewHolder h = (ViewHolder) v.getTag();
					if(h!=null)
					{
						for(int j=0;j<4;j++)
						{
							if(h.infos[j]!=null)
							{
								h.selectIV[j].setImageBitmap(h.infos[j].choose?selectedIcon:unselectIcon);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		resetSelectSize();
	}
	
	public void setDetectProgress(String progress)
	{
		// Stored so headers bound later show the same text, while headers already on screen are
		// updated right away.
		detectProgress = progress;
		for(int i=0;i<headerList.size();i++)
		{
			HeaderHolder holder = (HeaderHolder) headerList.get(i).getTag();
			if(holder!=null)
			{
				if(holder.isDetect)
				{
					holder.hintTV.setText(progress);
				}
			}
		}
	}

	/**
	 * Headers for positions in the detected range share one look and one toggle; day headers each
	 * read their own entry in selectMap. Newly inflated headers are appended to headerList and
	 * stay there for later repaints.
	 */
	@Override
	public View getHeaderView(final int position, View convertView,
			ViewGroup parent) {
		View v;
		HeaderHolder holder;
		if(convertView == null)
		{
			v = View.inflate(context, R.layout.baby_add_photo_list_header, null);
			holder = new HeaderHolder();
			holder.hintTV = (TextView) v.findViewById(R.id.hint_tv);
			holder.selectIV = (ImageView) v.findViewById(R.id.select_iv);
			holder.selectLL = (LinearLayout) v.findViewById(R.id.select_ll);
			holder.selectTV = (TextView) v.findViewById(R.id.select_tv);
			v.setTag(holder);
			headerList.add(v);
		}
		else
		{
			v = convertView;
			holder = (HeaderHolder) v.getTag();
		}
		if(position < transferCount(detectedPhotoList.size()))
		{
			holder.isDetect = true;
			holder.selectIV.setImageBitmap(detect_select?selectedIcon:unselectIcon2);
			holder.selectTV.setTextColor(detect_select?Color.argb(255, 255, 93, 108):Color.argb(255, 204, 204, 204));
			holder.selectLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flipping the detected header sets every detected photo to the new state,
					// repaints all detected headers, then refreshSelect redraws visible cells and
					// recounts.
					detect_select = !detect_select;
					for(int i=0;i<headerList.size();i++)
					{
						HeaderHolder holder = (HeaderHolder) headerList.get(i).getTag();
						if(holder!=null)
						{
							if(holder.isDetect)
							{
								holder.selectIV.setImageBitmap(detect_select?selectedIcon:unselectIcon2);
								holder.selectTV.setTextColor(detect_select?Color.argb(255, 255, 93, 108):Color.argb(255, 204, 204, 204));
							}
						}
					}
					for(int i=0;i<detectedPhotoList.size();i++)
					{
						detectedPhotoList.get(i).choose = detect_select;
					}
					refreshSelect();
				}
			});
			if(isDetect)
			{
				// With no progress reported yet, a default in-progress text is shown.
				if(StringUtil.isEmpty(detectProgress))holder.hintTV.setText("正在检测");
				else holder.hintTV.setText(detectProgress);
			}
			else
			{
				// After detection the header shows the detected count and makes the select toggle
				// visible.
				String s = "检测到"+detectedPhotoList.size()+"张宝宝照片";
				holder.hintTV.setVisibility(View.VISIBLE);
				holder.hintTV.setText(s);
				holder.text = s;
				holder.selectLL.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			holder.isDetect = false;
			final DayItem item = dayItemList.get(position - transferCount(detectedPhotoList.size()));
			holder.hintTV.setText(item.date);
			holder.text = item.date;
			holder.date = item.dateTime;
			// A missing day entry counts as unselected and is written back so checkAllSelected
			// later finds a value for this day.
			boolean select = selectMap.get(item.dateTime)==null?false:selectMap.get(item.dateTime);
			selectMap.put(item.dateTime, select);
			holder.selectIV.setImageBitmap(select?selectedIcon:unselectIcon2);
			holder.selectTV.setTextColor(select?Color.argb(255, 255, 93, 108):Color.argb(255, 204, 204, 204));
			holder.selectLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state is read again at click time because cell taps may have changed it
					// since binding.
					boolean select = selectMap.get(item.dateTime)==null?false:selectMap.get(item.dateTime);
					if(currentSelectSize >= 99999 && !select)
					{
						Toast.makeText(context, "最多选择99999个照片和视频，请分享后继续上传", Toast.LENGTH_SHORT).show();
					}
					else
					{
						select = !select?true:false;
						stopDetect();
						selectMap.put(item.dateTime, select);
						// One day can span several DayItems, one per row of four, so every row
						// whose label equals this day's label is updated.
						for(int i=0;i<dayItemList.size();i++)
						{
							if(StringUtil.equal(dayItemList.get(i).date,item.date))
							{
								DayItem _item = dayItemList.get(i);
								for(int j=0;j<ColumnSize;j++)
								{
									if(_item.infos[j]!=null)
									{
										// Selecting stops at 99999; the break only leaves the
										// current row, and each later row stops at once for the
										// same reason, while deselecting always goes through.
										if(!select || currentSelectSize < 99999)
										{
											// The counter moves only for flags that actually flip,
											// so photos already in the target state are not
											// counted twice.
											if(_item.infos[j].choose != select) currentSelectSize += select?1:-1;
											_item.infos[j].choose = select;
										}
										else
										{
											break;
										}
									}
								}
							}
						}
						for(int i=0;i<headerList.size();i++)
						{
							HeaderHolder holder = (HeaderHolder) headerList.get(i).getTag();
							if(holder!=null)
							{
								if(!holder.isDetect)
								{
									// Day headers are matched by their label text rather than by
									// the day value.
									if(StringUtil.equal(holder.text,item.date))
									{
										holder.selectIV.setImageBitmap(select?selectedIcon:unselectIcon2);
										holder.selectTV.setTextColor(select?Color.argb(255, 255, 93, 108):Color.argb(255, 204, 204, 204));
									}
								}
							}
						}
						refreshSelect();
					}
				}
			});
		}
		return v;
	}

	@Override
	public long getHeaderId(int position) {
		// All detected rows return -1 so they share one header; each day row returns its day
		// value, so consecutive rows of the same day share a header.
		return position < transferCount(detectedPhotoList.size())?-1:dayItemList.get(position - transferCount(detectedPhotoList.size())).dateTime;
	}
	
	/**
	 * Resets the detected list from its master, takes the album list from the argument without
	 * storing it as master, and rebuilds the day rows. Per-day header state is cleared while the
	 * photos' choose flags are kept, then everything is recounted.
	 */
	public void notifyData(ArrayList<PhotoInfo> albumPhotoList) {
		this.detectedPhotoList = (ArrayList<PhotoInfo>) _detectedPhotoList.clone();
		this.albumPhotoList = (ArrayList<PhotoInfo>) albumPhotoList.clone();
		dayItemList = transferData(this.albumPhotoList);
		selectMap.clear();
		resetSelectSize();
		super.notifyDataSetChanged();
	}
	
	private void resetSelectSize()
	{
		if(selectCallback!=null)
		{
			currentSelectSize = 0;
			// Counts choose flags in both working lists and reports the total; the detected scan
			// stops after 99999 entries.
			for(int i=0;i<detectedPhotoList.size() && i < 99999;i++)
			{
				if(detectedPhotoList.get(i).choose)currentSelectSize++;
			}
			for(int i=0;i<albumPhotoList.size();i++)
			{
				if(albumPhotoList.get(i).choose)currentSelectSize++;
			}
			selectCallback.callback(currentSelectSize);
		}
	}
	
	public void notify(boolean refreshData) {
		detectedPhotoList = (ArrayList<PhotoInfo>) _detectedPhotoList.clone();
		albumPhotoList = (ArrayList<PhotoInfo>) _albumPhotoList.clone();
		// With refreshData false the existing day rows are kept and only the flat lists and count
		// are refreshed.
		if(refreshData)dayItemList = transferData(albumPhotoList);
		resetSelectSize();
		super.notifyDataSetChanged();
	}
	
	/**
	 * lastModifyTime is in seconds. A photo from the current day gets a today label, one whose day
	 * value is exactly one less gets a yesterday label, and any other photo gets month and day
	 * when it is in the current year, or year, month and day otherwise.
	 */
	private String getAlbumTime(long lastModifyTime)
	{
		String date = timeDateMap.get(lastModifyTime);
		if(StringUtil.isEmpty(date))
		{
			long d1 = DateUtil.getDateByTime(lastModifyTime*1000);
			long d2 = DateUtil.getDateByTime(System.currentTimeMillis());
			if(d2 == d1)
			{
				date = "今天";
			}
			else if( d2 - d1 == 1 )
			{
				date = "昨天";
			}
			else
			{
				Calendar calendar = Calendar.getInstance(); 
			    int cy =calendar.get(Calendar.YEAR); 
				calendar.setTimeInMillis(lastModifyTime*1000); 
				int my = calendar.get(Calendar.YEAR); 
				SimpleDateFormat sdf;
			    if(cy == my)
			    {
			    	sdf = new SimpleDateFormat("MM月dd日");
			    }
			    else
			    {
			    	sdf = new SimpleDateFormat("yyyy年MM月dd日");
			    }
				date = sdf.format(calendar.getTime());
			}
			timeDateMap.put(lastModifyTime, date);
		}
		return date;
	}
	
	/**
	 * Removes the chosen photos from the caller's master album list and returns them in their
	 * original order. The i-- re-checks the slot that the removal shifted down, e.g. [a*, b*, c]
	 * removes a, then b, and keeps c. The working clones keep the photos until notify or
	 * notifyData runs.
	 */
	public ArrayList<PhotoInfo> removeChooseAlbum()
	{
		ArrayList<PhotoInfo> chooseList = new ArrayList<PhotoInfo>();
		for(int i=0;i<_albumPhotoList.size();i++)
		{
			if(_albumPhotoList.get(i).choose)
			{
				chooseList.add(_albumPhotoList.remove(i));
				i--;
			}
		}
		return chooseList;
	}
	
	/**
	 * Counts chosen photos in the master album list only; detected photos are not included.
	 */
	public int getSelectCount()
	{
		int count = 0;
		for(int i=0;i<_albumPhotoList.size();i++)
		{
			if(_albumPhotoList.get(i).choose)
			{
				count ++;
			}
		}
		return count;
	}
	
	// Groups album photos into rows of up to four, starting a new row whenever the day changes
	private ArrayList<DayItem> transferData(ArrayList<PhotoInfo> _albumPhotoList)
	{
		// Only consecutive photos with the same label share rows: six photos of one day give rows
		// of 4 and 2. A day that reappears later in the list starts a new group, and null entries
		// are skipped.
		ArrayList<DayItem> DayItemList = new ArrayList<DayItem>();
		DayItem dayItem = null;
		String date = null;
		for(int i=0;i<_albumPhotoList.size();i++)
		{
			PhotoInfo info = _albumPhotoList.get(i);
			if(info != null)
			{
				String infoDate = this.getAlbumTime(info.lastModifyDate);
				if(!StringUtil.equal(date, infoDate))
				{
					if(dayItem!=null)
					{
						DayItemList.add(dayItem);
						dayItem = null;
					}
				}
				date = infoDate;
				if(dayItem==null)
				{
					dayItem = new DayItem();
					dayItem.date = infoDate;
					// The day value stored here drives both getHeaderId and the selectMap key for
					// the row's header.
					dayItem.dateTime = DateUtil.getDateByTime(info.lastModifyDate*1000L);
				}
				dayItem.infos[dayItem.photoCount] = info;
				dayItem.photoCount ++;
				if(dayItem.photoCount == ColumnSize)
				{
					DayItemList.add(dayItem);
					dayItem = null;
				}
			}
		}
		if(dayItem!=null)DayItemList.add(dayItem);
		return DayItemList;
	}
	
	/**
	 * One list row of up to four photos from a single day; infos is filled from index 0 up to
	 * photoCount and the rest stays null.
	 */
	class DayItem
	{
		String date;
		long dateTime;
		boolean select = false;
		PhotoInfo[] infos = new PhotoInfo[ColumnSize];
		int photoCount = 0;
	}
	
	/**
	 * isDetect tells detected headers from day headers; date holds the day value and text the
	 * label used for matching in click handlers.
	 */
	class HeaderHolder
	{
		TextView hintTV,selectTV;
		ImageView selectIV;
		LinearLayout selectLL;
		long date;
		boolean isDetect = false;
		String text;
	}
	
	class ViewHolder
	{
		RelativeLayout[] item = new RelativeLayout[ColumnSize];
		ImageView[] imageIV =new ImageView[ColumnSize],videoIV = new ImageView[ColumnSize],selectIV= new ImageView[ColumnSize];
		PhotoInfo[] infos = new PhotoInfo[ColumnSize];
	}
	
	/**
	 * Without this callback the running selection count is never adjusted or reported.
	 */
	public void setSelectCallback(SelectCallback selectCallback)
	{
		this.selectCallback = selectCallback;
	}
	
	public void setDetectCallback(DetectCallback detectCallback)
	{
		this.detectCallback = detectCallback;
	}
	
	public interface SelectCallback
	{
		public void callback(int count);
	}
	
	/**
	 * Forwards to the host so any running detection stops once the user edits the selection.
	 */
	private void stopDetect()
	{
		if(detectCallback!=null)
		{
			detectCallback.stopDetect();
		}
	}
	
	public interface DetectCallback
	{
		public void stopDetect();
	}
}
