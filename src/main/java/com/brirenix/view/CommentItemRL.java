/*
 * Builds one comment row by inflating a layout and exposing its reply text, voice bar and
 * send-status views as public fields for callers to fill. Every constructor runs init, and
 * setVoiceBarLength sizes the voice bar from the screen width.
 */
package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.ralmeza.brirenix.R;

public class CommentItemRL extends RelativeLayout {

    public TextView replyUserTV;
    public VoiceBarView voiceBar;
    public TextView sendStatusTV;
    
    public CommentItemRL(Context context) {
        super(context);
        init();
    }
    public CommentItemRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public CommentItemRL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        // Inflated with the application instance, not this view's context. It is added below as
        // the single child, filling the width and wrapping its height.
        RelativeLayout viewRL  = (RelativeLayout) View.inflate(MyApplication.getInstance(), R.layout.dynamic_comment_item_layout, null);
        replyUserTV = (TextView) viewRL.findViewById(R.id.reply_user_tv);
        voiceBar = (VoiceBarView) viewRL.findViewById(R.id.voice_bar);
        sendStatusTV = (TextView) viewRL.findViewById(R.id.send_status_tv);
        
        addView(viewRL, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
    
    public void setTextSize(float textSize) {
        // Sizes are in pixels, not scaled units. The voice bar's text is not resized.
        replyUserTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        sendStatusTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    }
    
    public void setVoiceBarLength(int voiceLenth) {
        // The cast needs voiceBar's layout params to be RelativeLayout.LayoutParams.
        LayoutParams params = (LayoutParams) voiceBar.getLayoutParams();
        // Width is a quarter of the screen plus one twenty-fourth of it per length unit, capped at
        // 8 units. On a 1080-pixel screen, a length of 3 gives 270 + 135 = 405, and any length of
        // 8 or more gives 270 + 360 = 630.
        params.width = MyApplication.getScreenWidth()/4 + Math.min(voiceLenth, 8) * MyApplication.getScreenWidth()/24;
        voiceBar.setLayoutParams(params);
    }
}
