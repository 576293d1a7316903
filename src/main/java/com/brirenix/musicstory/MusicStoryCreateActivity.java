/*
 * Lets the user pick photos, reorder them in a list, choose music and then move on to preview a
 * music story. MusicPictureDataModle is the hub: it opens the photo picker, holds the chosen music
 * and template result, and reports picks back through onSelectImage, which fills the adapter.
 * Template results and image-download messages arrive over EventBus, which is registered in
 * onCreate and unregistered in onDestroy. Saving needs loaded images and sends the built story
 * either straight to the browser or to the template chooser, depending on how many templates
 * exist. The back button and Back key both go through a discard-confirmation dialog.
 */
package com.brirenix.musicstory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.PageState;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.common.RescodeType;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.musicstory.adapter.MusicStoryItemAdapter;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.bean.MusicTplResult;
import com.brirenix.musicstory.eventbus.events.MusicStoryImageDownEvent;
import com.brirenix.musicstory.modle.MusicDataModle;
import com.brirenix.musicstory.modle.MusicPictureDataModle;
import com.brirenix.musicstory.modle.MusicUploadModle;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.brirenix.util.ToastUtil;
import com.brirenix.view.InterapteSoftInputRelativeLayout;
import com.ralmeza.brirenix.R;

import de.greenrobot.event.EventBus;

import java.util.Collections;

/**
 * Acts as the click listener, the picture model's image callback, and the adapter's drag-start and
 * item-removed callbacks, so the adapter and model talk back to this screen directly.
 */
public class MusicStoryCreateActivity extends MusicStoryBaseActivity implements View.OnClickListener,MusicPictureDataModle.ISelectImageCallback,MusicStoryItemAdapter.onStartDrag,MusicStoryItemAdapter.OnItemRemoveCallback{

    private LinearLayout backLL;
    private TextView saveTV;
    private RelativeLayout musicChooseRL;
    private TextView musicNameTV;
    private InterapteSoftInputRelativeLayout containerRL;
    private MusicPictureDataModle musicImageModle;
    private MusicDataModle musicDataModle;
    private TextView imgTipTV;
    private InputMethodManager imm;
    private MusicUploadModle musicUploadModle;
    
    private RecyclerView mRecyclerView;
    private MusicStoryItemAdapter mMusicStoryItemAdapter;
    private ItemTouchHelper itemTouchHelper;
    
    private ImageView editIV;
    
    private PhotoThumbLoader thumbLoader = new PhotoThumbLoader();
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicstory_create_new);
        // Registration happens before initData starts the music data request and is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
        getViews();
        setViews();
        initData();
        
        if(T0Event.isT0()){
            UmengEvent.sendCountData("t0_openStoryEditView");
        }
        
        UmengEvent.sendCountData("open_story_edit");
    }

    @Override
    protected void getViews() {
        backLL = (LinearLayout)findViewById(R.id.back_ll);
        saveTV = (TextView)findViewById(R.id.save_tv);
        musicChooseRL = (RelativeLayout)findViewById(R.id.music_choose_rl);
        musicNameTV = (TextView)findViewById(R.id.music_name);
        containerRL = (InterapteSoftInputRelativeLayout)findViewById(R.id.container_rl);
        imgTipTV = (TextView)findViewById(R.id.img_tip_tv);
        mRecyclerView = (RecyclerView)findViewById(R.id.musicstory_item_recyclerview);
        editIV = (ImageView)findViewById(R.id.edit_story_iv);
    }

    @Override
    protected void setViews() {
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        backLL.setOnClickListener(this);
        musicChooseRL.setOnClickListener(this);
        saveTV.setOnClickListener(this);
        editIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.edit_icon));
        editIV.setOnClickListener(this);
        // While the soft keyboard is up, the music row and edit icon are hidden; when it goes
        // away, the edit icon returns only if the adapter holds at least one image.
        containerRL.setOnGetSoftInputHeightCallback(new InterapteSoftInputRelativeLayout.IOnGetSoftInputHeightCallback() {
            @Override
            public void onGetSoftInputHeight(int softInputHeight) {
                
            }
            
            @Override
            public void onSoftChange(final boolean isShowSoftInput) {
                musicChooseRL.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        musicChooseRL.setVisibility(isShowSoftInput?View.GONE:View.VISIBLE);
                    }
                }, 50);
                editIV.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editIV.setVisibility(isShowSoftInput || mMusicStoryItemAdapter.getData().size() <= 0?View.GONE:View.VISIBLE);
                    }
                }, 50);
            }
        });
        
    }
    
    /**
     * Only a successful result is stored, and the default music is applied only when the result
     * supplies one, so the previously selected music is otherwise kept.
     */
    public void onEventMainThread(MusicTplResult musicTplResult) {
        if (musicTplResult.rescode == RescodeType.SUCCESS) {
            musicImageModle.setMusicTplResult(musicTplResult);
            MusicInfo defaultInfo = musicTplResult.getDefaultMusicInfo();
            if(defaultInfo != null){
                musicImageModle.setDefaultMusicInfo(defaultInfo);
            }
        }
    }

    /**
     * The tip view shows the latest download message and is never hidden again here.
     */
    public void onEventMainThread(MusicStoryImageDownEvent event){
        imgTipTV.setText(event.msg);
        imgTipTV.setVisibility(View.VISIBLE);
    }
    
    /**
     * The picture model is built first because the adapter constructor takes it. The picker dialog
     * is opened last, after the adapter and touch helper exist, because onSelectImage writes into
     * mMusicStoryItemAdapter.
     */
    private void initData() {
        musicImageModle = new MusicPictureDataModle(this);
        musicImageModle.setCallback(new MusicPictureDataModle.Callback() {
            @Override
            public void onSelectMusic(MusicInfo musicInfo) {
                if (musicInfo != null) {
                    musicNameTV.setText(musicInfo.name);
                }
            }
        });
        musicUploadModle = new MusicUploadModle(this);
        musicImageModle.setSelectImageCallback(this);
        musicUploadModle.setCallback(new MusicUploadModle.Callback() {
            
            // An upload error closes any progress dialog before the message is toasted, so the
            // screen does not stay blocked.
            @Override
            public void onError(String msg) {
                dismissProgressDial();
                AsyncToast(msg);
            }
        });
        musicDataModle = new MusicDataModle();
        musicDataModle.getMusicData();
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mMusicStoryItemAdapter = new MusicStoryItemAdapter(this, musicImageModle,this);
        mMusicStoryItemAdapter.setOnItemRemoveCallback(this);
        mRecyclerView.setAdapter(mMusicStoryItemAdapter);
        
        // Items can be dragged up or down and swiped right, but both automatic triggers are turned
        // off further down.
        ItemTouchHelper.Callback mCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int count = mMusicStoryItemAdapter.getImgListCount();
                if(count == 0){
                    return false;
                }
                
                // adapter positions 0 and count + 1 are not images; image i sits at position i + 1
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition == 0 || toPosition == 0 || fromPosition == count + 1  ||toPosition == count + 1) {
                    return false;
                } else {
                    // Adjacent swaps shift every item between the two positions by one. For
                    // example, with 3 images, moving from 1 to 3 swaps list indexes (0,1) and then
                    // (1,2), so the first image ends at index 2. Moving from 3 to 1 swaps (2,1)
                    // and then (1,0).
                    if (fromPosition < toPosition) {
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(mMusicStoryItemAdapter.getData(), i - 1, i);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(mMusicStoryItemAdapter.getData(), i - 1, i - 2);
                        }
                    }
                }
                
                mMusicStoryItemAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe on the header, on the footer or on an empty list only redraws, which
                // puts the row back. Otherwise the image at list index position-1 is removed.
                int position = viewHolder.getAdapterPosition();
                int count = mMusicStoryItemAdapter.getImgListCount();
                if(count == 0 || position == 0 || position == count+1){
                    mMusicStoryItemAdapter.notifyDataSetChanged();
                }else{
                    mMusicStoryItemAdapter.getData().remove(position -1);
                    mMusicStoryItemAdapter.notifyItemRemoved(position);
                }
            }
            
            @Override
            public boolean isLongPressDragEnabled() {
                // With long-press disabled, a drag begins only when the adapter calls startDrag.
                return false;
            }
            
            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
        };
        
        itemTouchHelper = new ItemTouchHelper(mCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        
        musicImageModle.ShowPictureChooseDialog();
    }

    /**
     * A null story from preViewMusicStory stops the save silently. With 0 templates the browser
     * opens with a null template, with 1 it opens with that template, and with 2 or more, or with
     * no template result at all, the template chooser opens instead.
     */
    private void saveMusicStory() {
        MusicStoryData storyData = musicUploadModle.preViewMusicStory(mMusicStoryItemAdapter.getData(), mMusicStoryItemAdapter.getTitle(),musicImageModle.getMusicInfo());
        if(storyData != null){
            MusicTplResult musicTplResult = musicImageModle.getMusicTplResult();
            if(musicTplResult != null){
                int count = musicTplResult == null || musicTplResult.musicTemplates == null?0: musicTplResult.musicTemplates.size();
                if(count <=1){
                    Intent intent = new Intent(this,MusicStoryBrowserActivity.class);
                    intent.putExtra("musicTemplate", count==0?null:musicTplResult.musicTemplates.get(0));
                    intent.putExtra("storyData", storyData);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(this,MusicStoryModleSelectActivity.class);
                    intent.putExtra("musicTplResult", musicImageModle.getMusicTplResult());
                    intent.putExtra("storyData", storyData);
                    startActivity(intent);
                }
            }else{
                Intent intent = new Intent(this,MusicStoryModleSelectActivity.class);
                intent.putExtra("musicTplResult", musicImageModle.getMusicTplResult());
                intent.putExtra("storyData", storyData);
                startActivity(intent);
            }
            
        }
    }

    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the picture model, including request code 5 from the music
        // chooser.
        musicImageModle.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_ll:
            showConfirmDialog();
            break;
        case R.id.save_tv:
            // A story is built only once all images are loaded. Otherwise a download starts, and
            // its progress comes back as MusicStoryImageDownEvent.
            if (musicImageModle.imageLoaded()) {
                saveMusicStory();
            } else {
                musicImageModle.downImage();
                ToastUtil.shortToast("开始下载图片");
            }
            break;
        case R.id.music_choose_rl:
            MusicTplResult musicTplResult = musicImageModle.getMusicTplResult();
            // Without a template result the music chooser cannot open, so the music data is
            // requested again and the click ends here.
            if (musicTplResult == null) {
                musicDataModle.getMusicData();
                ToastUtil.shortToast("正在获取音乐数据");
                return;
            }
            Intent intent = new Intent(this, MusicChooseActivity.class);
            intent.putExtra("musicTplResult", musicTplResult);
            intent.putExtra("musicInfo", musicImageModle.getMusicInfo());
            startActivityForResult(intent, 5);
            break;
        case R.id.edit_story_iv:
            // Editing starts only when the adapter holds at least one image.
            if(mMusicStoryItemAdapter.getImgListCount()>0){
                mMusicStoryItemAdapter.startEdit();
            }else{
                ToastUtil.shortToast("选择了图片才可以编辑哦");
            }
            
        default:
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if(musicDataModle != null){
            musicDataModle.destroy();
        }
        // Only musicDataModle is null-checked, because the other two models are always created in
        // initData.
        musicUploadModle.destroy();
        musicImageModle.destroy();
        super.onDestroy();
    }

    @Override
    public void onSelectImage(PhotoSelectModle selectModle) {
        mMusicStoryItemAdapter.setImageList(selectModle.getSelectedList());
        // The edit icon's visibility follows the model's count, while the adapter gets the
        // selected list.
        int count = selectModle == null?0:selectModle.getCount();
        editIV.setVisibility(count<=0?View.GONE:View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean exist = false;
        // Back never closes the screen directly: the event is consumed and the confirmation dialog
        // decides. All other keys go to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showConfirmDialog();
            exist = true;
        }else{
            exist = super.onKeyDown(keyCode, event);
        }
        return exist;
    }

    private void showConfirmDialog() {
        // Nothing is shown once the page state is onMiss. Only the listener passed second calls
        // finish; the first button has a null listener.
        if (pageState != PageState.onMiss) {
            DialogUtil.getWXStringDialog(this, "", "您当前的音乐故事还未保存，确定要放弃么？", "留下", "放弃", null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, true).show();
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls this from its drag handle. This is the only way a drag starts, since
        // long-press dragging is disabled.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onItemRemove() {
        // Hides the edit icon once the last image is removed, matching the rule used in
        // onSelectImage and the keyboard callback.
        if(mMusicStoryItemAdapter.getImgListCount()<=0){
            editIV.setVisibility(View.GONE);
        }
    }
    
}
