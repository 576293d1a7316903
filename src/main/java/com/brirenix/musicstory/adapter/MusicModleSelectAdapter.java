/*
 * Shows the available music story templates, each as a screen-sized thumbnail plus its name, and
 * reports a tapped template through OnMusicStoryModleSelectCallback. Binding copies the template
 * and its position into a MyHolder, whose refresh sizes the image box and calls loadImg.
 * Thumbnails come from BitmapCache first, then from the saved file on a background thread, and
 * finally from a RandomFileDownManager download. Results are posted back through the shared
 * handler and dropped if the ImageView's tag no longer matches. A lock overlay covers rows after
 * the first until the praise dialog has been dismissed once, and that choice is stored under
 * praise_lock_key.
 */
package com.brirenix.musicstory.adapter;

import android.content.Context;
import android.content.DialogInterface;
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
import com.brirenix.cache.BitmapCache;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.specials.PraiseInMarket;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.musicstory.bean.MusicTemplate;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.util.StringUtil;
import com.brirenix.view.LockView;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板选择Adapter
 */
public class MusicModleSelectAdapter extends RecyclerView.Adapter<MusicModleSelectAdapter.MyHolder> {
    private Context context;
    private MusicTplResult musicTplResult;
    /**
     * Half the screen width minus the dynamic_title_margin_right dimension; every item container
     * is forced to this width in the holder constructor.
     */
    private int containerWidth;
    /**
     * Width of each thumbnail box; refresh derives the box height from it and the template's size.
     */
    private int imageWidth;
    private OnMusicStoryModleSelectCallback onMusicStoryModleSelectCallback;
    /**
     * Created without a looper argument, so it posts to the thread that built the adapter;
     * background image loads use it to touch the ImageView.
     */
    private Handler handler = new Handler();
    /**
     * Starts from praise_lock_key (true when unset) and is cleared in memory and in preferences
     * once the praise dialog is dismissed.
     */
    private boolean showLock = false;

    public MusicModleSelectAdapter(Context context, MusicTplResult musicTplResult) {
        this.context = context;
        this.musicTplResult = musicTplResult;
        containerWidth = MyApplication.getScreenWidth()/2-context.getResources().getDimensionPixelOffset(R.dimen.dynamic_title_margin_right);
        // Subtracts 2/45 of the screen width; e.g. a 1080 screen and a 20 margin give
        // containerWidth 520 and imageWidth 520 - 48 = 472.
        imageWidth = containerWidth-MyApplication.getScreenWidth()*2/45;
        showLock = SharedPrefer.getBoolean("praise_lock_key",true);
    }

    /**
     * 选择模板的回调
     * @param onMusicStoryModleSelectCallback  回调
     */
    public void setOnMusicStoryModleSelectCallback(OnMusicStoryModleSelectCallback onMusicStoryModleSelectCallback) {
        this.onMusicStoryModleSelectCallback = onMusicStoryModleSelectCallback;
    }

    public interface OnMusicStoryModleSelectCallback
    {
        public void onModleSelect(MusicTemplate mt,int position);
    }
    /**
     * Every holder ever created is kept here and none is removed, so destroy can reach each one's
     * download.
     */
    private List<MyHolder> holderList = new ArrayList<>();
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(context,R.layout.item_music_story_modle_select,null);
        MyHolder holder = new MyHolder(v);
        holderList.add(holder);
        return holder;
    }
    /**
     * Call when the list goes away: stops the download for the url each holder last loaded,
     * leaving views and cached bitmaps as they are.
     */
    public void destroy(){
        for(int i=0;i<holderList.size();i++){
            holderList.get(i).destroy();
        }
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        // Relies on musicTemplates being non-null, which holds whenever getItemCount reports rows.
        holder.mt = musicTplResult.musicTemplates.get(position);
        holder.position = position;
        holder.refresh();
    }

    @Override
    public int getItemCount() {
        return musicTplResult==null||musicTplResult.musicTemplates==null?0:musicTplResult.musicTemplates.size();
    }

    class MyHolder extends RecyclerView.ViewHolder{
        private LinearLayout containerLL;
        private ImageView image;
        private TextView text;
        private LockView lockView;
        private RelativeLayout imgRL;
        private String currentUrl;
        /**
         * Template and adapter position from the latest bind; read by refresh and by the click
         * listener.
         */
        MusicTemplate mt;
        int position;
        public MyHolder(View itemView) {
            super(itemView);
            containerLL = (LinearLayout) itemView.findViewById(R.id.container_ll);
            image = (ImageView) itemView.findViewById(R.id.image);
            text = (TextView) itemView.findViewById(R.id.text);
            lockView = (LockView) itemView.findViewById(R.id.lockview);
            imgRL = (RelativeLayout) itemView.findViewById(R.id.img_rl);
            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) containerLL.getLayoutParams();
            containerParams.width = containerWidth;
            containerLL.setLayoutParams(containerParams);
            imgRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before the first bind, or with no callback set, a tap does nothing; the
                    // reported position is the one from the latest bind.
                    if(mt!=null&&onMusicStoryModleSelectCallback!=null){
                        onMusicStoryModleSelectCallback.onModleSelect(mt,position);
                    }
                }
            });
            lockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PraiseInMarket.showPraiseDilog(context, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal of the praise dialog unlocks every template: the flag
                            // is persisted and all rows are rebound so refresh hides the lock.
                            showLock = false;
                            SharedPrefer.setBoolean("praise_lock_key",false);
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }

        public  void refresh(){
            LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) imgRL.getLayoutParams();
            imgParams.width = imageWidth;
            // Keeps the template's aspect ratio with integer math, so mt.width must be non-zero;
            // e.g. imageWidth 472 with a 300x400 template gives 472*400/300 = 629.
            imgParams.height = imageWidth*mt.height/mt.width;
            imgRL.setLayoutParams(imgParams);
            loadImg(mt.thumb);
            text.setText(mt.name);
            // Row 0 never shows the lock; other rows follow showLock.
            lockView.setVisibility(position==0?View.GONE:showLock?View.VISIBLE:View.GONE);
        }

        public void loadImg(String tempUrl){
            // Rebinding the same url stops its running download first; the load below may then
            // start it again.
            if(StringUtil.equal(tempUrl,currentUrl)){
                RandomFileDownManager.stopTask(currentUrl);
            }
            // The string concatenation turns a null thumb into the text "null" rather than leaving
            // currentUrl null.
            currentUrl = ""+tempUrl;
            final String url = currentUrl;
            // The tag records which url this ImageView now expects; late results are compared
            // against it and dropped on mismatch.
            image.setTag(currentUrl);
            final String localPath = MusicTemplate.getSavedPath(currentUrl);
            // The cache key comes from the saved file path, so a bitmap cached for that file is
            // reused without touching disk.
            String key = BitmapGetter.getKey(localPath);
            final Bitmap cachedBitmap = BitmapCache.getBitmap(key);
            if(CommonBitmapUtil.isUsable(cachedBitmap)){
                image.setImageBitmap(cachedBitmap);
            }else{
                // The placeholder stays until the file read or the download produces a usable
                // bitmap.
                image.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.loading_icon_1));
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // The file is decoded off the main thread; only setting the bitmap is
                        // posted back through handler.
                        final Bitmap bitmap = BitmapGetter.getLocalBitmap(localPath);
                        if(CommonBitmapUtil.isUsable(bitmap)){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(StringUtil.equal(url,(String)image.getTag())){
                                        image.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }else{
                            // Uses the URL captured for this bind, even if the holder was rebound
                            // since.
                            loadNetBitmap(url,localPath);
                        }
                    }
                }.start();
            }
        }

        private void destroy() {
            RandomFileDownManager.stopTask(currentUrl);
        }

        /**
         * Downloads into localPath, then decodes that file and posts it only if the ImageView
         * still carries this url; progress and errors are ignored, so a failed download leaves the
         * placeholder.
         */
        private void loadNetBitmap(final String url, final String localPath) {
            RandomFileDownManager.downFile(url, localPath, new OnDownloadStausListener() {
                @Override
                public void onProgress(long current, long total) {
                }

                @Override
                public void onSuccess() {
                    final Bitmap bitmap = BitmapGetter.getLocalBitmap(localPath);
                    if(CommonBitmapUtil.isUsable(bitmap)){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(StringUtil.equal(url,(String)image.getTag())){
                                    image.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorMsg) {
                }
            });
        }

    }
}
