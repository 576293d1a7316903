/*
 * Video-editing counterpart of the cool controller: it hosts the effect selector, a sticker
 * container, a tip-text container and a music switch. Sticker taps and sticker image paths go
 * through the CoolOwnerInterface, so setCoolOwnerInterface must be called before those paths run.
 * Music follows the shared "merge_music_effect" preference, with on/off icons for editing.
 * getCoolInfoList and setControllerSize connect the overlay geometry to the video's aspect ratio.
 * It has no pendant support, and getCurrentPendant always returns null.
 */
package com.brirenix.media.cool.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirenix.MyApplication;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.diary.TietuItem;
import com.brirenix.diary.view.TietuViewContainer;
import com.brirenix.diary.view.TipViewContainer;
import com.brirenix.log.HeHeDebug;
import com.brirenix.media.cool.bean.CoolTietuInfo;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.interfaces.CoolOwnerInterface;
import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.media.music.CameraMusicManager;
import com.brirenix.photoscan.TietuImgLoadManager;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class CoolControllerView_videoEdit extends RelativeLayout implements View.OnClickListener, CoolSelectView.OnSelectCoolEffectCallback{
    private CoolSelectView coolSelectView;
    private TietuViewContainer tietuContainer;
    private TipViewContainer tipContainer;
    private CoolOwnerInterface ownerInterface = null;

    /**
     * Last measured size of this view; addTipView and getCoolInfoList pass it to the tip
     * container.
     */
    private int width;
    private int height;

    private CameraMusicManager cameraMusicManager;


    
    private ImageView musicSwitchIV;
    private boolean mHasMusicEffect;
    public CoolControllerView_videoEdit(Context context) {
        super(context);
        init();
    }

    public CoolControllerView_videoEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CoolControllerView_videoEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCoolOwnerInterface(CoolOwnerInterface interface1) {
        this.ownerInterface = interface1;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != width || h != height) {
            width = w;
            height = h;
        }
    }

    private void init() {
        cameraMusicManager = new CameraMusicManager(getContext());
        View view = View.inflate(getContext(), R.layout.cool_controller_video_edit, null);
        musicSwitchIV = (ImageView) view.findViewById(R.id.music_switch_iv);
        tietuContainer = (TietuViewContainer) view.findViewById(R.id.tietu_container);
        coolSelectView = (CoolSelectView) view.findViewById(R.id.coolSelectView);
        tipContainer = (TipViewContainer) view.findViewById(R.id.tipview_container);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        view.findViewById(R.id.tiezhi_ll).setOnClickListener(this);
        coolSelectView.setOnSelectCoolEffectCallback(this);
        // Must run before the icon is set below, since the icon is chosen from mHasMusicEffect.
        initDefalut();
        
        musicSwitchIV.setImageResource(mHasMusicEffect ? R.drawable.edit_music_on_icon : R.drawable.edit_music_off_icon);
        musicSwitchIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHasMusicEffect = !mHasMusicEffect;
                SettingShareedPrefer.setBoolean("merge_music_effect", mHasMusicEffect);
                musicSwitchIV.setImageResource(mHasMusicEffect ? R.drawable.edit_music_on_icon : R.drawable.edit_music_off_icon);
                if (mHasMusicEffect) {
                    playMusic();
                } else {
                    pauseMusic();
                }
            }
        });
    }

    /**
     * Reads the shared music preference, defaulting to on.
     */
    private void initDefalut() {
        mHasMusicEffect = SettingShareedPrefer.getBoolean("merge_music_effect", true);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tiezhi_ll:
                // Opens the sticker page through the owner; a click before setCoolOwnerInterface
                // throws a NullPointerException.
                ownerInterface.openTietuPage();
                break;

            default:
                break;
        }
    }

    public boolean hasMusicEffect() {
        return mHasMusicEffect;
    }
    
    public String getCoolType() {
        return coolSelectView.getCoolType();
    }
    
    public PendantItem getCurrentPendant() {
        return null;
    }

    /**
     * Turns on the drawing cache and returns the sticker container's cached image; the cache stays
     * enabled after the call.
     */
    public Bitmap getContainerBitmap() {
        tietuContainer.setDrawingCacheEnabled(true);
        return tietuContainer.getDrawingCache();
    }
    public void setCoolType(String type) {
        coolSelectView.setCoolType(type);
    }
    
    public void playMusic() {
        HeHeDebug.e("playmusic, mHasMusicEffect : " + mHasMusicEffect + ", coolType : " + coolSelectView.getCoolType());
        if (mHasMusicEffect) {
            cameraMusicManager.playMusic(coolSelectView.getCoolType(), coolSelectView.getMusicPath());
        }
    }

    public void releaseMusic() {
        cameraMusicManager.release();
    }
    
    public void pauseMusic() {
        cameraMusicManager.pausePlay();
    }

    public void addTietuItem(TietuItem item){
        // Resolves the item's bgurl through the owner's parser result to a local file path before
        // adding the sticker, so the owner must be set.
        tietuContainer.addTietuItem(item, TietuImgLoadManager.getFilepath(ownerInterface.getDiaryParserResult().getNetUrl(item.bgurl)));
    }
    
    @Override
    public void onSelectEffect(String effectId) {
        if (CoolFactory.getCoolMusicName(effectId) != null) {
            musicSwitchIV.setVisibility(View.VISIBLE);
        } else {
            musicSwitchIV.setVisibility(View.GONE);
        }
        playMusic();
    }

    /**
     * Merges sticker info with tip info: with 2 stickers and 1 tip it returns all 3 in the sticker
     * list; with no stickers it returns the tip list as is, which may be null.
     */
    public ArrayList<CoolTietuInfo> getCoolInfoList(){
        ArrayList<CoolTietuInfo> ret = tietuContainer.getCoolInfoList();
        // width and height come from onSizeChanged, which stores them whenever either changes.
        ArrayList<CoolTietuInfo> tipInfo = tipContainer.getCoolInfoList(width, height);
        if(ret != null && ret.size() > 0){
            if(tipInfo != null && tipInfo.size() > 0){
                ret.addAll(tipInfo);
            }
        }else{
            ret = tipInfo;
        }
        return ret;
    }
    
    public void addTipView(){
        tipContainer.addTipView(width, height);
    }

    /**
     * Sizes both overlay containers to the screen width, with height from the video aspect ratio;
     * e.g. screen 1080 with a 720x1280 video gives 1080*1280/720 = 1920. Integer math, so a width
     * of 0 throws.
     */
    public void setControllerSize(int width, int height) {
        LayoutParams layoutParams = (LayoutParams) tipContainer.getLayoutParams();
        layoutParams.width = MyApplication.getScreenWidth();
        layoutParams.height = layoutParams.width * height / width;
        tipContainer.setLayoutParams(layoutParams);
        LayoutParams layoutParams2 = (LayoutParams) tietuContainer.getLayoutParams();
        layoutParams2.width = MyApplication.getScreenWidth();
        // Uses the tip container's width, which equals the screen width set above, so both
        // containers get the same height.
        layoutParams2.height = layoutParams.width * height / width;
        tietuContainer.setLayoutParams(layoutParams2);
        // Passes the raw video size, not the scaled layout size, to the selector.
        coolSelectView.setShowSize(width,height);
    }
}
