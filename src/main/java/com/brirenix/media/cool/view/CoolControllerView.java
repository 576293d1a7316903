/*
 * Camera overlay control that hosts the cool-effect selector, the pendant menu and a music on/off
 * switch from one inflated layout. It relays effect and pendant choices between the two child
 * views and on to an optional CoolPendantCallback. The music setting lives in the
 * "merge_music_effect" preference, so toggling it persists across screens that read the same key.
 * Music plays only while the setting is on, and the switch shows only when the current cool type
 * has a music name.
 */
package com.brirenix.media.cool.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.interfaces.CoolOwnerInterface;
import com.brirenix.media.cool.interfaces.OnCoolPendantChooseListener;
import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.media.music.CameraMusicManager;
import com.ralmeza.brirenix.R;

public class CoolControllerView extends RelativeLayout implements CoolSelectView.OnSelectCoolEffectCallback, OnCoolPendantChooseListener, CoolPendantController.OnCoolPendantMenuShowListener{
    private CoolSelectView coolSelectView;
    private CoolPendantController pendantControllerView;
    private CoolOwnerInterface ownerInterface = null;

    private int width;
    private int height;

    /**
     * Owns playback for the selected cool type; releaseMusic must be called by the owner to free
     * it.
     */
    private CameraMusicManager cameraMusicManager;

    private ImageView musicSwitchIV;
    private boolean mHasMusicEffect;
    private CoolPendantCallback coolPendantCallback;

    public CoolControllerView(Context context) {
        super(context);
        init();
    }

    public CoolControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CoolControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCoolOwnerInterface(CoolOwnerInterface interface1) {
        this.ownerInterface = interface1;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != width && h != height) {
            width = w;
            height = h;
        }
    }

    /**
     * Inflates the layout, then wires the children; the switch icon and visibility are set from
     * the stored preference and the initial cool type.
     */
    private void init() {
        cameraMusicManager = new CameraMusicManager(getContext());
        View view = View.inflate(getContext(), R.layout.cool_controller, null);
        musicSwitchIV = (ImageView) view.findViewById(R.id.music_switch_iv);
        pendantControllerView = (CoolPendantController) view.findViewById(R.id.coolpendantcontroller);

        coolSelectView = (CoolSelectView) view.findViewById(R.id.coolSelectView);
        coolSelectView.setOnSelectCoolEffectCallback(this);

        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // Defaults to on when the preference has never been written.
        mHasMusicEffect = SettingShareedPrefer.getBoolean("merge_music_effect", true);
        musicSwitchIV.setImageResource(mHasMusicEffect ? R.drawable.music_on_icon : R.drawable.music_off_icon);
        musicSwitchIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the setting, persists it and updates the icon before playing or pausing,
                // so playMusic sees the new value.
                mHasMusicEffect = !mHasMusicEffect;
                SettingShareedPrefer.setBoolean("merge_music_effect", mHasMusicEffect);
                musicSwitchIV.setImageResource(mHasMusicEffect ? R.drawable.music_on_icon : R.drawable.music_off_icon);
                if (mHasMusicEffect) {
                    playMusic();
                } else {
                    pauseMusic();
                }
            }
        });
        if (CoolFactory.getCoolMusicName(coolSelectView.getCoolType()) == null) {
            musicSwitchIV.setVisibility(View.GONE);
        }
        pendantControllerView.setOnCoolPendantChooseListener(this);
        pendantControllerView.setOnCoolPendantMenuShowListener(this);
    }

    public boolean hasMusicEffect() {
        return mHasMusicEffect;
    }
    
    public String getCoolType() {
        return coolSelectView.getCoolType();
    }
    
    public PendantItem getCurrentPendant() {
        if (pendantControllerView != null) {
            return pendantControllerView.getCurrentPendant();
        }
        return null;
    }

    public void setPendantType(String type) {
        if (pendantControllerView != null) {
            pendantControllerView.setCurrentPendant(type);
        }
    }
    
    public void setCoolType(String type) {
        coolSelectView.setCoolType(type);
    }

    /**
     * Forwards the face position with the currently chosen pendant so the selector can place it.
     */
    public void setFaceRect(Rect previewRect, Rect faceRect) {
        coolSelectView.setFaceRect(previewRect, faceRect, pendantControllerView.getCurrentPendant());
    }

    /**
     * Hides the selector menus, the pendant controller and the music switch together.
     */
    public void hideMenu() {
        coolSelectView.hideMenu();
        pendantControllerView.hideMenu();
        pendantControllerView.setVisibility(View.GONE);
        if (musicSwitchIV.getVisibility() == View.VISIBLE) {
            musicSwitchIV.setVisibility(View.GONE);
        }
    }

    /**
     * The music switch is shown again only if the current cool type has music; otherwise it stays
     * hidden.
     */
    public void showMenu() {
        coolSelectView.showMenu();
        pendantControllerView.setVisibility(View.VISIBLE);
        if (CoolFactory.getCoolMusicName(coolSelectView.getCoolType()) != null) {
            musicSwitchIV.setVisibility(View.VISIBLE);
        } else {
            musicSwitchIV.setVisibility(View.GONE);
        }
    }
    
    public void nextCool() {
        coolSelectView.nextCool();
    }
    
    public void previousCool() {
        coolSelectView.previousCool();
    }

    /**
     * Does nothing while the setting is off, so callers can call it after any effect change.
     */
    public void playMusic() {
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
    
    /**
     * Called by the selector when the effect changes: updates switch visibility for the new effect
     * and restarts music for it.
     */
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
     * Applies the pendant to the selector and reopens its menu before notifying the outside
     * callback.
     */
    @Override
    public void onSelectCoolPendant(PendantItem item) {
        coolSelectView.setCoolPendant(item);
        coolSelectView.showMenu();
        if (coolPendantCallback != null) {
            coolPendantCallback.onSelectCoolPendant(item);
        }
    }

    /**
     * Hides the effect menu when the pendant menu opens, then notifies the callback.
     */
    @Override
    public void onPendantMenuShow() {
        coolSelectView.hideMenu();
        if (coolPendantCallback != null) {
            coolPendantCallback.onPendantMenuShow();
        }
    }
    
    public void setCoolPendantCallback(CoolPendantCallback cb) {
        coolPendantCallback = cb;
    }
    
    /**
     * Lets the host react to pendant choices and to the pendant menu opening; both calls are
     * skipped while no callback is set.
     */
    public interface CoolPendantCallback {
        void onSelectCoolPendant(PendantItem item);
        void onPendantMenuShow();
    }
}
