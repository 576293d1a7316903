/*
 * Backs the music story editing list: row 0 is a title header, followed by the chosen StoryImages
 * and then add slots. Tapping the image of any item row opens the picture chooser through
 * MusicPictureDataModle. Typing a caption writes it into the bound StoryImage and into
 * photoDiscriptionMap by image key. Binding restores captions from that map, or picks a random
 * line from the template's musicDocs. startEdit toggles the delete and drag icons; delete removes
 * from the shared list and notifies OnItemRemoveCallback, and pressing the drag icon hands the
 * holder to onStartDrag.
 */
package com.brirenix.musicstory.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.musicstory.modle.MusicPictureDataModle;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicStoryItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;
    /**
     * setImageList stores the caller's own list rather than a copy, so deletions here change that
     * list too, and getData returns it.
     */
    private List<StoryImage> imgList = new ArrayList<StoryImage>();
    private MusicPictureDataModle musicImageModle;
    private onStartDrag listener;
    private PhotoThumbLoader thumbLoader = new PhotoThumbLoader();
    private static final int ROW_TYPE_title = 1;
    private static final int ROW_TYPE_item = 2;
    /**
     * Edit mode: when true, image rows show the delete and drag icons; add slots never do.
     */
    private boolean mNeedShow = false;
    /**
     * Caption per StoryImage key, so a typed or randomly picked caption comes back when an image
     * without text is bound again.
     */
    private Map<String,String> photoDiscriptionMap = new HashMap<String,String>();
    /**
     * Last title row created; getTitle reads its EditText.
     */
    private View headerView;
    private OnItemRemoveCallback onItemRemoveCallback;

    public MusicStoryItemAdapter(Context context, MusicPictureDataModle musicImageModle, onStartDrag listener) {
        this.context = context;
        this.musicImageModle = musicImageModle;
        this.listener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type would return null here; getItemViewType only yields the two known
        // types.
        RecyclerView.ViewHolder vHoler = null;
        View v = null;
        switch (viewType) {
            case ROW_TYPE_title:
                v = LayoutInflater.from(context).inflate(R.layout.musicstory_title_layout, parent, false);
                vHoler = new TitleViewHolder(v);
                headerView = v;
                break;
            case ROW_TYPE_item:
                v = LayoutInflater.from(context).inflate(R.layout.musicstory_create_music_item, parent, false);
                vHoler = new MusicStoryItemAdapter.ViewHolder(v);
                break;
        }
        return vHoler;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        if(position == 0){
            TitleViewHolder vht = (TitleViewHolder) holder0;
            vht.topIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.musicstory_create_top));
        }else{
        final MusicStoryItemAdapter.ViewHolder vh = (ViewHolder) holder0;
          // With no images every item row is an add slot. storyImage is cleared before setText so
          // the TextWatcher does not write the empty caption into a previously bound image.
          if(imgList.size() == 0){
            vh.storyImage = null;
            vh.contentET.setText("");
            vh.addIcon.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.musicstory_create_add_icon));
            vh.moveIV.setVisibility(View.GONE);
            vh.deleteIcon.setVisibility(View.GONE);
            }else if(position < imgList.size()+1 ){
              vh.deleteIcon.setVisibility(mNeedShow?View.VISIBLE:View.GONE);
              vh.moveIV.setVisibility(mNeedShow?View.VISIBLE:View.GONE);
              // storyImage is assigned before setImage calls setText, so the watcher saves the
              // shown caption to this image and to the map.
              vh.storyImage = imgList.get(position-1);
              setImage(vh.storyImage, position, vh.addIcon, vh.contentET);
            }else{
              vh.deleteIcon.setVisibility(View.GONE);
              vh.moveIV.setVisibility(View.GONE);
              vh.storyImage = null;
              vh.contentET.setText("");
              vh.addIcon.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.musicstory_create_add_icon));
            }
            // Listeners are re-attached on every bind, including add slots where the icons are
            // hidden.
            vh.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is offset by the header row to reach the list index.
                    imgList.remove(vh.getAdapterPosition()-1);
                    // Going from one image to none changes getItemCount from 3 to 4, which a
                    // single removal notice cannot express, so every row is rebound.
                    if (imgList.isEmpty()) {
                        notifyDataSetChanged();
                    } else {
                        notifyItemRemoved(vh.getAdapterPosition());
                    }
                    if (onItemRemoveCallback != null) {
                        onItemRemoveCallback.onItemRemove();
                    }
                }
            });
            vh.moveIV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN starts the drag, and returning false leaves the touch
                    // unconsumed.
                    if(MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN){
                        listener.startDrag(vh);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Empty list: header plus three add slots. Otherwise: header, one row per image and one
        // add slot; e.g. 5 images give 7 rows.
        return imgList.size() == 0?4:imgList.size()+2;
    }


    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private ImageView topIV;
        private EditText titleET;
        public TitleViewHolder(View v) {
            super(v);
            topIV = (ImageView) v.findViewById(R.id.top_iv);
            titleET = (EditText) v.findViewById(R.id.title_et);
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView deleteIcon;
        private ImageView addIcon;
        private ImageView moveIV;
        private EditText contentET;
        public StoryImage storyImage;//当前绑定的图片
        public ViewHolder(View v) {
            super(v);
            deleteIcon = (ImageView) v.findViewById(R.id.delete_icon);
            addIcon = (ImageView)v.findViewById(R.id.add_icon);
            moveIV = (ImageView)v.findViewById(R.id.move_iv);
            contentET = (EditText) v.findViewById(R.id.content_et);
            deleteIcon.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.tietu_delete));
            moveIV.setImageBitmap(BitmapGetter.getResourceBitmap(context, R.drawable.move_icon));
            addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    musicImageModle.ShowPictureChooseDialog();
                }
            });
            contentET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Add slots have a null storyImage, so text typed there is not stored.
                    if(storyImage != null){
                        storyImage.text = contentET.getText().toString();
                        photoDiscriptionMap.put(storyImage.getKey(),storyImage.text);
                    }
                }
            });
        }
    }
    public String getTitle(){
        // Returns null until the header row has been created.
        return headerView==null?null:((EditText)headerView.findViewById(R.id.title_et)).getText().toString();
    }

    /*
    拖动开始时的回调
     */
    public interface onStartDrag{
        void startDrag(RecyclerView.ViewHolder ViewHolder);
    }


    @Override
    public int getItemViewType (int rowPosition) {
        // Position 0 is the header; every other row, image or add slot, uses the item layout.
        return rowPosition >= 1?ROW_TYPE_item: ROW_TYPE_title;
    }

    public void setImageList(List<StoryImage> imgList) {
        this.imgList = imgList;
        notifyDataSetChanged();
    }

    public List<StoryImage> getData(){
        return imgList;
    }
    public int getImgListCount() {
        return imgList.size();
    }



    private void setImage(StoryImage storyImage,int position,ImageView iv,TextView tv){

        if(storyImage != null){
            // Caption is resolved in order: the image's own text, the saved caption for its key, a
            // random template line, then an empty string.
            if(StringUtil.isEmpty(storyImage.text)) {//判断是否含有text属性
                storyImage.text = photoDiscriptionMap.get(storyImage.getKey());
            }
            if(StringUtil.isEmpty(storyImage.text)) {//随机获取一个text
                MusicTplResult musicTplResult=musicImageModle.getMusicTplResult();
                if (musicTplResult!=null&&musicTplResult.musicDocs!=null&&musicTplResult.musicDocs.size()>0) {
                    // Index is floor(random * size), always 0..size-1; e.g. size 5 and 0.73 give
                    // 3. Saving it in the map keeps the same line for this image on later binds.
                    storyImage.text = musicTplResult.musicDocs.get((int)(Math.random()*musicTplResult.musicDocs.size()));
                    photoDiscriptionMap.put(storyImage.getKey(), storyImage.text);
                }
            }
            // Makes text non-null before it is shown and later read by the watcher.
            if(StringUtil.isEmpty(storyImage.text)){
                storyImage.text = "";
            }
            tv.setText(storyImage.text);
            setStoryImage(iv,storyImage,thumbLoader);
        }else{
            tv.setText("");
        }
    }

    /**
     * 打开相应的图片
     */
    public void setStoryImage(ImageView addIcon, StoryImage storyImage, PhotoThumbLoader thumbLoader) {
        // A new Handler on the calling thread is passed to the loader on each call.
        Handler handler =new Handler();
        if(storyImage.type == StoryImage.TYPE_ALBUM){
            // Album photos are tagged and cached by photoId and system images by imagePath; the
            // tag is handed to the loader together with the view. Other types leave the ImageView
            // as it was.
            String tag = ""+storyImage.photoId;
            addIcon.setTag(tag);
            Bitmap bitmap = thumbLoader.getPhotoCache(storyImage.photoId);
            if(CommonBitmapUtil.isUsable(bitmap)){
                addIcon.setImageBitmap(bitmap);
            }else{
                thumbLoader.loadPhoto(storyImage.photoId,addIcon,tag,false,handler);
            }
        }else if(storyImage.type == StoryImage.TYPE_SYSTEM){
            String tag = ""+storyImage.imagePath;
            addIcon.setTag(tag);
            Bitmap bitmap = thumbLoader.getLocalCache(storyImage.imagePath);
            if(CommonBitmapUtil.isUsable(bitmap)){
                addIcon.setImageBitmap(bitmap);
            }else{
                thumbLoader.loadLocalImage(tag,null,addIcon,tag,handler);
            }
        }
    }

    public void startEdit() {
        // Toggles rather than sets edit mode, then rebinds every row to show or hide the icons.
        mNeedShow = !mNeedShow;
        notifyDataSetChanged();
    }

    public interface OnItemRemoveCallback {
        void onItemRemove();
    }

    public void setOnItemRemoveCallback(OnItemRemoveCallback onItemRemoveCallback) {
        this.onItemRemoveCallback = onItemRemoveCallback;
    }
}
