/*
 * Feeds a sticky-header list in which each row is one month of photos. getView lays up to 40
 * thumbnails of the month's photo ids into a grid, and getHeaderView shows that month and year
 * above the row. Thumbnails come from PhotoThumbLoader's cache when usable; otherwise a loading
 * icon shows while the loader fetches them through the shared Handler. Tapping a row reports a
 * month boundary through OnMonthSelectCallback, and getMonthPosition maps a time back to a row
 * index. Each notifyData or notifyDataSetChanged also posts a has-data flag to the
 * DataChangeListener.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.bean.Photo;
import com.brirenix.bean.TimeMonthItem;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.util.DateUtil;
import com.brirenix.view.AlbumImageView;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.Calendar;

import zrc.widget.sticky.StickyListHeadersAdapter;

public class AlbumMonthAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Tag given to grid slots that show no photo, so a hidden or never-bound slot carries no photo
     * id.
     */
    private final String DefaultTag = "null";
    private Context context;

    /**
     * A null list gives a count of zero, but getView, getHeaderView, getHeaderId and
     * getMonthPosition all index it and need it non-null.
     */
    private ArrayList<TimeMonthItem> itemList;

    /**
     * Created on the constructing thread, so the adapter must be built on a thread with a Looper;
     * the thumbnail loader and dataChange both post through it.
     */
    private Handler handler;

    private Bitmap loadingIcon;

    private PhotoThumbLoader thumbLoader = null;

    public AlbumMonthAdapter(Context context, ArrayList<TimeMonthItem> itemList) {
        this.context = context;
        //须注意该用法只进行了浅拷贝
        this.itemList = itemList == null ? null : (ArrayList<TimeMonthItem>)itemList.clone();
        handler = new Handler();
        thumbLoader = new PhotoThumbLoader();
        loadingIcon = CommonBitmapUtil.getScaleBitmap(context,R.drawable.baby_default_icon,200);
    }
    /**
     * 选中月份的回调
     */
    private OnMonthSelectCallback onMonthSelectCallback;
    public interface OnMonthSelectCallback {
        public void callback(long time);
    }

    public void setOnMonthSelectCallback(OnMonthSelectCallback callback) {
        this.onMonthSelectCallback = callback;
    }

    /**
     * Returns the index of the first item whose id is at or below the id of the month that
     * DateUtil.getTimeByDate(time) falls in, or 0 when none is. With items ordered by decreasing
     * id, this is the row for that month or the nearest earlier one.
     */
    public int getMonthPosition(long time) {
        int position = 0;
        time = DateUtil.getTimeByDate(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is 0-based, the items' months 1-based. For example, March 2015 gives
        // 400*2015 + 30*3 = 806090, the id of its item.
        int dateid = 400 * (calendar.get(Calendar.YEAR)) + 30 * (calendar.get(Calendar.MONTH) + 1);
        int id = 0;
        for (int i = 0 ; i < itemList.size(); i++) {
            {
               id =itemList.get(i).id;

                // The break keeps the first match. Example: with ids 806120 and 806060 and a
                // target of 806090, the first id is too large and the scan stops at index 1.
                if (id <= dateid) {
                    position = i;
                    break;
                }
            }
        }
        return position;

    }
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.album_month_list_item, null);
            vh = new ViewHolder();
            vh.initViews(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        final TimeMonthItem item = itemList.get(position);

        long photoId = 0L;
        String tag = "";
        int size = item.photoIdList == null ? 0 : item.photoIdList.size();
        // Walks all 40 slots, not only the month's photos, so slots left over from a recycled row
        // are hidden. A null photo list hides every slot, and ids past the 40th are not shown.
        for (int i = 0; i < vh.ivs.length; i++) {
            if (i < size) {
                photoId = item.photoIdList.get(i);
                tag = photoId + "";
                vh.ivs[i].setVisibility(View.VISIBLE);
                // The view's tag records which photo it now shows, and the same string is handed
                // to the loader together with the view.
                vh.ivs[i].setTag(tag);
                // Clears any video mark a recycled view kept from its previous photo, before this
                // photo's type is known.
                vh.ivs[i].setVideo(false);
                Bitmap bitmap = thumbLoader.getPhotoCache(photoId);
                // With a usable cached thumbnail only the type may still be missing: a cached
                // Photo sets the video mark, otherwise loadPhotoType is asked to fetch the type.
                if(CommonBitmapUtil.isUsable(bitmap)){
                    vh.ivs[i].setImageBitmap(bitmap);
                    Photo photo = Photo.getCachePhoto(photoId);
                    if (photo != null) {
                        vh.ivs[i].setVideo(photo.type == Photo.TYPE_VEDIO);
                    }else{
                        thumbLoader.loadPhotoType(photoId, vh.ivs[i], tag, handler);
                    }
                }else{
                    // Without a cached thumbnail the loading icon stands in while loadPhoto
                    // fetches the image; true is the flag the choose adapter passes when the photo
                    // type must be fetched too.
                    vh.ivs[i].setImageBitmap(loadingIcon);
                    thumbLoader.loadPhoto(photoId, vh.ivs[i], tag, true, handler);
                }

            } else {
                vh.ivs[i].setVisibility(View.GONE);
                vh.ivs[i].setTag(DefaultTag);
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
        	 @Override
             public void onClick(View v) {
                 if (null != onMonthSelectCallback) {
                     long time = 0l;
                     Calendar calendar = Calendar.getInstance();
                     // item.month is 1-based while Calendar.MONTH is 0-based, so setting MONTH to
                     // item.month selects the following month, and the time sent is the first day
                     // of the month after the item's. Example: March 2015 gives 1 April 2015, and
                     // December 2015 takes the else branch to 1 January 2016. The time of day is
                     // still that of the tap when it goes to DateUtil.getDateByTime.
                     if (item.month < 12) {
                         calendar.set(Calendar.YEAR, item.year);
                         calendar.set(Calendar.MONTH, item.month);
                         calendar.set(Calendar.DATE, 1);
                         time = DateUtil.getDateByTime(calendar.getTimeInMillis());
                     } else {
                         calendar.set(Calendar.YEAR, item.year + 1);
                         calendar.set(Calendar.MONTH, 0);
                         calendar.set(Calendar.DATE, 1);
                         time = DateUtil.getDateByTime(calendar.getTimeInMillis());
                     }
                     onMonthSelectCallback.callback(time);
                 }
             }
         });
        return convertView;
    }

    /**
     * Holds the grid and its 40 AlbumImageView slots, found once per inflated row; a row therefore
     * shows at most 40 photos.
     */
    class ViewHolder {
        public GridLayout ivGL;
        public AlbumImageView[] ivs;

        public void initViews(View parent) {
        	ivGL = (GridLayout)parent.findViewById(R.id.iv_gl);
            ivs = new AlbumImageView[40];
            ivs[0] = (AlbumImageView)parent.findViewById(R.id.iv_1);
            ivs[1] = (AlbumImageView)parent.findViewById(R.id.iv_2);
            ivs[2] = (AlbumImageView)parent.findViewById(R.id.iv_3);
            ivs[3] = (AlbumImageView)parent.findViewById(R.id.iv_4);
            ivs[4] = (AlbumImageView)parent.findViewById(R.id.iv_5);
            ivs[5] = (AlbumImageView)parent.findViewById(R.id.iv_6);
            ivs[6] = (AlbumImageView)parent.findViewById(R.id.iv_7);
            ivs[7] = (AlbumImageView)parent.findViewById(R.id.iv_8);
            ivs[8] = (AlbumImageView)parent.findViewById(R.id.iv_9);
            ivs[9] = (AlbumImageView)parent.findViewById(R.id.iv_10);
            ivs[10] = (AlbumImageView)parent.findViewById(R.id.iv_11);
            ivs[11] = (AlbumImageView)parent.findViewById(R.id.iv_12);
            ivs[12] = (AlbumImageView)parent.findViewById(R.id.iv_13);
            ivs[13] = (AlbumImageView)parent.findViewById(R.id.iv_14);
            ivs[14] = (AlbumImageView)parent.findViewById(R.id.iv_15);
            ivs[15] = (AlbumImageView)parent.findViewById(R.id.iv_16);
            ivs[16] = (AlbumImageView)parent.findViewById(R.id.iv_17);
            ivs[17] = (AlbumImageView)parent.findViewById(R.id.iv_18);
            ivs[18] = (AlbumImageView)parent.findViewById(R.id.iv_19);
            ivs[19] = (AlbumImageView)parent.findViewById(R.id.iv_20);
            ivs[20] = (AlbumImageView)parent.findViewById(R.id.iv_21);
            ivs[21] = (AlbumImageView)parent.findViewById(R.id.iv_22);
            ivs[22] = (AlbumImageView)parent.findViewById(R.id.iv_23);
            ivs[23] = (AlbumImageView)parent.findViewById(R.id.iv_24);
            ivs[24] = (AlbumImageView)parent.findViewById(R.id.iv_25);
            ivs[25] = (AlbumImageView)parent.findViewById(R.id.iv_26);
            ivs[26] = (AlbumImageView)parent.findViewById(R.id.iv_27);
            ivs[27] = (AlbumImageView)parent.findViewById(R.id.iv_28);
            ivs[28] = (AlbumImageView)parent.findViewById(R.id.iv_29);
            ivs[29] = (AlbumImageView)parent.findViewById(R.id.iv_30);
            ivs[30] = (AlbumImageView)parent.findViewById(R.id.iv_31);
            ivs[31] = (AlbumImageView)parent.findViewById(R.id.iv_32);
            ivs[32] = (AlbumImageView)parent.findViewById(R.id.iv_33);
            ivs[33] = (AlbumImageView)parent.findViewById(R.id.iv_34);
            ivs[34] = (AlbumImageView)parent.findViewById(R.id.iv_35);
            ivs[35] = (AlbumImageView)parent.findViewById(R.id.iv_36);
            ivs[36] = (AlbumImageView)parent.findViewById(R.id.iv_37);
            ivs[37] = (AlbumImageView)parent.findViewById(R.id.iv_38);
            ivs[38] = (AlbumImageView)parent.findViewById(R.id.iv_39);
            ivs[39] = (AlbumImageView)parent.findViewById(R.id.iv_40);
            for (int i = 0; i < ivs.length; i++) {
                ivs[i].setTag(DefaultTag);
            }
        }
    }
    public class HeaderHolder{
    	TextView dayTV;
    	TextView monthTV;//年
    	TextView birthTV;
    	ImageView birthIV;
    	LinearLayout birthLL;
    	LinearLayout ageLL;
    }
    /* (non-Javadoc)
     * @see zrc.widget.sticky.StickyListHeadersAdapter#getHeaderView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
    	HeaderHolder holder = null;
    	
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.baby_album_list_header, null);
            holder = new HeaderHolder();
            holder.dayTV = (TextView) convertView.findViewById(R.id.day_tv);
            holder.monthTV = (TextView) convertView.findViewById(R.id.month_tv);
            holder.birthTV = (TextView) convertView.findViewById(R.id.birth_tv);
            holder.birthIV = (ImageView) convertView.findViewById(R.id.birth_iv);
            holder.birthLL = (LinearLayout) convertView.findViewById(R.id.birth_ll);
            holder.ageLL = (LinearLayout) convertView.findViewById(R.id.age_info_ll);
            convertView.setTag(holder);
        } else {
        	holder = (HeaderHolder)convertView.getTag();
        }
        final TimeMonthItem item = itemList.get(position);
        // The month goes in dayTV after a full-width space, and the year in monthTV; the other
        // HeaderHolder views keep their inflated state.
        holder.dayTV.setText("　"+item.month+"月");
        holder.monthTV.setText(item.year+"年");
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // Item ids serve as header ids; distinct months never collide because 30 × month is at
        // most 360, below the 400 step per year.
        return itemList.get(position).id;

    }

    public void notifyData(ArrayList<TimeMonthItem> list){
    	// Keeps a shallow clone, so later edits to the caller's list are not seen until the next
    	// call; a null list throws NullPointerException.
    	itemList = (ArrayList<TimeMonthItem>) list.clone();
    	notifyDataSetChanged();
    }


    @Override
    public void notifyDataSetChanged(){
    	super.notifyDataSetChanged();
    	// Observers are notified before the listener's has-data flag is posted.
    	dataChange();
    }

    private DataChangeListener dataChangeListener;
    public interface DataChangeListener{
        void onDataChange(boolean hasData);
    }
    public void setDataChangeListener(DataChangeListener listener){
        // Only the first listener is kept; later calls are ignored once a non-null one is set.
        if(dataChangeListener == null)
            dataChangeListener = listener;
    }
    public void dataChange(){
        // postAtTime takes an absolute uptime in milliseconds, so 100 is already past. The
        // runnable therefore runs as soon as the handler's looper reaches it after the current
        // call returns, and it reports getCount() as of that moment.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if(dataChangeListener != null){
                    dataChangeListener.onDataChange(getCount() > 0);
                }
            }
        }, 100);
    }
}
