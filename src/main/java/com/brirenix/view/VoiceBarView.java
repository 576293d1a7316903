/*
 * A voice-message bar that inflates voice_bar_view into itself and switches between three looks.
 * Normal shows the static voice icon, downloading shows a progress bar in place of the icon, and
 * playing shows an animated status image in place of the icon. Each public status method calls two
 * private helpers, and both helpers change voiceIconIV. The order of those calls decides whether
 * the icon ends up visible.
 */
package com.brirenix.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.bean.DiaryInfo;
import com.ralmeza.brirenix.R;

public class VoiceBarView extends RelativeLayout {

    private ImageView playStatusIV;
    private ImageView voiceIconIV;
    private ProgressBar downloadProcBar;
    private TextView durationTV;

    private String localVoicePath;
    private DiaryInfo.VoiceData voiceData;

    //------------------------------------------------------------------------------------------------------------
    // constructor
    public VoiceBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VoiceBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoiceBarView(Context context) {
        super(context);
        init();
    }

    //------------------------------------------------------------------------------------------------------------
    // inner method
    private void init() {
        initViews();
    }

    private void initViews() {
        // Inflated with the application context and no parent, then added with full width and
        // wrapped height.
        RelativeLayout voiceBarRL = (RelativeLayout)View.inflate(MyApplication.getInstance(), R.layout.voice_bar_view, null);
        playStatusIV = (ImageView)voiceBarRL.findViewById(R.id.play_status_iv);
        voiceIconIV = (ImageView)voiceBarRL.findViewById(R.id.voice_icon_iv);
        durationTV = (TextView)voiceBarRL.findViewById(R.id.voice_duration_tv);
        downloadProcBar = (ProgressBar)voiceBarRL.findViewById(R.id.download_proc_bar);
        addView(voiceBarRL, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDurationTV(String duration) {
        durationTV.setText(duration);
    }

    public void setNormalStatus() {
        // hideProgressBar shows the icon, and stopPlayingAnim leaves it shown.
        hideProgressBar();
        stopPlayingAnim();
    }

    public void setDownloadingStatus() {
        // Order matters here: stopping the animation makes the icon visible, then showProgressBar
        // hides it again.
        stopPlayingAnim();
        showProgressBar();
    }

    public void setPlayingStatus() {
        // startPlayingAnim runs last, so its hiding of the icon overrides hideProgressBar showing
        // it.
        hideProgressBar();
        startPlayingAnim();
    }

    private void startPlayingAnim() {
        // The background of play_status_iv must be an AnimationDrawable, or this cast throws. The
        // image is cleared so it does not cover the animated background.
        AnimationDrawable animator = (AnimationDrawable) playStatusIV.getBackground();
        playStatusIV.setImageDrawable(null);
        animator.start();
        playStatusIV.setVisibility(View.VISIBLE);
        voiceIconIV.setVisibility(View.GONE);
    }

    private void stopPlayingAnim() {
        AnimationDrawable animator = (AnimationDrawable) playStatusIV.getBackground();
        animator.stop();
        playStatusIV.setVisibility(View.GONE);
        voiceIconIV.setVisibility(View.VISIBLE);
    }

    private void showProgressBar() {
        downloadProcBar.setVisibility(View.VISIBLE);
        voiceIconIV.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        // INVISIBLE keeps the bar's space in the layout, so the other views do not shift when the
        // status changes.
        downloadProcBar.setVisibility(View.INVISIBLE);
        voiceIconIV.setVisibility(View.VISIBLE);
    }
}
