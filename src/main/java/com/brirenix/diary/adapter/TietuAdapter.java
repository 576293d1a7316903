/*
 * Shows the diary's sticker picker as a grid: a header row and then rows of three thumbnails for
 * text items, followed by the same for decoration items. The constructor splits the parsed list by
 * item type and works out how many adapter positions each section takes. getItemViewType and
 * onBindViewHolder map each position back to a section header or to a row of up to three items.
 * Remote thumbnails are read from a local file cache when possible and otherwise loaded through
 * PhotoThumbLoader, with a placeholder shown meanwhile.
 */
package com.brirenix.diary.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.diary.DiaryParserResult;
import com.brirenix.diary.TietuItem;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.ArrayList;

public class TietuAdapter extends RecyclerView.Adapter<TietuAdapter.MyHolder> {

    private Context context;
    private Handler handler = new Handler();
    private DiaryParserResult data;
    private PhotoThumbLoader thumbLoader;
    private Bitmap loadingIcon;
    /**
     * Items whose type is not "paster" go here and fill the first section; pasterList fills the
     * second.
     */
    private ArrayList<TietuItem> txtList = new ArrayList<TietuItem>();
    private ArrayList<TietuItem> pasterList = new ArrayList<TietuItem>();
    /**
     * Adapter positions used by each section: its row count plus one header row, or 0 when the
     * section is empty.
     */
    private int txtCount;
    private int pasterCount;
    private OnItemClickListener onItemClickListener;
    private static final int TYPE_INDEX = 0;
    private static final int TYPE_NORMAL = 1;

    public TietuAdapter(Context context, DiaryParserResult data) {
        this.context = context;
        this.data = data;
        thumbLoader = new PhotoThumbLoader();
        // category() must run before the adapter is used, because getItemCount and getItemViewType
        // read the counts it sets.
        category();
        // Placeholder shown in a slot while its remote thumbnail is still loading.
        loadingIcon = BitmapGetter.getResourceBitmap(context, R.drawable.loading_icon_1,200);
    }

    /**
     * Each call appends to the lists again, so calling it a second time would list every item
     * twice.
     */
    public void category() {
        for (int i = 0; i < data.pasterList.size(); i++) {
            TietuItem item = data.pasterList.get(i);
            if (StringUtil.equal(item.type, "paster")) {
                pasterList.add(item);
            } else {
                txtList.add(item);
            }
        }
        // Example: 7 text items give 3 rows, so txtCount is 4; 2 paster items give 1 row, so
        // pasterCount is 2, for 6 positions in all.
        txtCount = transCount(txtList.size());
        if (txtCount > 0) {
            txtCount = txtCount+1;
        }
        pasterCount = transCount(pasterList.size());
        if (pasterCount > 0) {
            pasterCount = pasterCount+1;
        }
    }

    @Override
    public int getItemCount() {
        return txtCount + pasterCount;
    }

    /**
     * Number of rows of three, rounding up: 7 gives 2 + 1 = 3, 6 gives 2, 0 gives 0.
     */
    private int transCount(int count) {
        return count / 3 + (count % 3 > 0 ? 1 : 0);
    }

    public String getFilepath(String netUrl) {
        return Storages.diaryPath + File.separator + "tietu_"
                + netUrl.substring(netUrl.lastIndexOf("/") + 1);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        // Header rows only set their label; the text section is picked when the position lies
        // before txtCount.
        if (getItemViewType(position) != TYPE_NORMAL) {
            holder.txtTV.setText(position < txtCount ? "文字" : "装饰");
            return;
        }
        boolean isTex = position < this.txtCount;
        for (int i = 0; i < 3; i++) {
            // Subtracts the section's header position to get the row, then adds the column. With
            // txtCount 4, position 5 in the paster section gives (5 - 5) * 3 + i, which is items 0
            // to 2.
            int curPos = (position - (isTex ? 1 : txtCount+ 1)) * 3 + i;
            // The last row of a section can be partly filled; slots past the end are hidden. With
            // 2 pasters, slot 2 is gone.
            if (curPos >= (isTex ? txtList.size() : pasterList.size())) {
                // Clears the tag so a recycled view does not keep the URL from an earlier binding.
                holder.imgIV[i].setTag("");
                holder.containerRL[i].setVisibility(View.GONE);
            } else {
                holder.containerRL[i].setVisibility(View.VISIBLE);
                final TietuItem item = isTex ? txtList.get(curPos) : pasterList.get(curPos);
                if (item.isLocal) {
                    holder.imgIV[i].setTag("");
                    holder.imgIV[i].setImageBitmap(BitmapGetter.getResourceBitmap(context, item.resId));
                } else {
                    // Remote items are keyed by their full URL; the same URL decides the cache
                    // file name through getFilepath.
                    String fileUrl = data.getNetUrl(item.thumb);
                    holder.imgIV[i].setTag(fileUrl);
                    String localPath = getFilepath(fileUrl);
                    Bitmap pic = thumbLoader.getLocalCache(localPath);
                    if (CommonBitmapUtil.isUsable(pic)) {
                        holder.imgIV[i].setImageBitmap(pic);
                    } else {
                        // Cache miss: shows the placeholder and hands the view, URL and
                        // main-thread handler to the loader.
                        holder.imgIV[i].setImageBitmap(loadingIcon);
                        thumbLoader.loadLocalImage(localPath, fileUrl, holder.imgIV[i], fileUrl,
                                handler);
                    }
                }
                // The listener is looked up at click time, so one set after binding still receives
                // clicks.
                holder.containerRL[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(item);
                        }
                    }
                });
            }
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyHolder holder;
        if (viewType == TYPE_INDEX) {
            holder = new MyHolder(View.inflate(context, R.layout.tietu_title, null));
        } else {
            View layout = View.inflate(context, R.layout.tietu_item, null);
            holder = new MyHolder(layout);
        }
        return holder;
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public RelativeLayout[] containerRL = new RelativeLayout[3];
        public ImageView[] imgIV = new ImageView[3];
        private TextView txtTV;

        public MyHolder(View itemView) {
            super(itemView);
            txtTV = (TextView)itemView.findViewById(R.id.txt_tv);
            containerRL[0] = (RelativeLayout)itemView.findViewById(R.id.container_rl_1);
            // Header rows have no container views, so the arrays stay null and only txtTV is used
            // for them.
            if(containerRL[0] == null){
                return;
            }
            containerRL[1] = (RelativeLayout)itemView.findViewById(R.id.container_rl_2);
            containerRL[2] = (RelativeLayout)itemView.findViewById(R.id.container_rl_3);
            imgIV[0] = (ImageView)itemView.findViewById(R.id.img_iv_1);
            imgIV[1] = (ImageView)itemView.findViewById(R.id.img_iv_2);
            imgIV[2] = (ImageView)itemView.findViewById(R.id.img_iv_3);
            for(int i = 0; i < 3; i++){
                LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams)containerRL[i].getLayoutParams();
                if(i == 0){
                    containerParams.leftMargin = MyApplication.getScreenWidth()/45;
                }
                // Sizes use integer maths on the screen width: at 1080 px the left margin is 24,
                // each container is 344 and each image 288 pixels square.
                containerParams.width = MyApplication.getScreenWidth() * 43/135;
                containerParams.height = MyApplication.getScreenWidth() * 43/135;
                containerRL[i].setLayoutParams(containerParams);

                ViewGroup.LayoutParams imgParams = imgIV[i].getLayoutParams();
                imgParams.width = MyApplication.getScreenWidth() * 4/15;
                imgParams.height = MyApplication.getScreenWidth() * 4/15;
                imgIV[i].setLayoutParams(imgParams);
                imgIV[i].setTag("");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the text header, and txtCount is the decoration header. When there is no
        // text, txtCount is 0, so position 0 becomes the decoration header.
        return position == 0 || position == txtCount ? TYPE_INDEX : TYPE_NORMAL;
    }

    public interface OnItemClickListener {
        void onItemClick(TietuItem item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
}
