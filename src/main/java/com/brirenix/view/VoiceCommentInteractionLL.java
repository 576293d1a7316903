/*
 * An input panel whose children come from XML. It sets click listeners on the text, face and hide
 * buttons and a press-and-hold touch handler on the voice button, and reports every action through
 * an optional InteractionCallback. While the voice button is held, it reports down, up, and
 * whether the finger is inside or has been dragged above the button. The held state lives in
 * downClicked, which both the touch handler and resetInteraction write. The panel itself consumes
 * every touch.
 */
package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmeza.brirenix.R;

public class VoiceCommentInteractionLL extends LinearLayout {
    private ImageView addVoiceIV;
    private TextView guideTV;
    private long downTimemillis;
    private boolean downClicked = false;
    private InteractionCallback callback;

    public VoiceCommentInteractionLL(Context context) {
        super(context);
    }

    public VoiceCommentInteractionLL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceCommentInteractionLL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs on every layout pass, looking up the children again and replacing their listeners
        // each time. The layout must contain all five ids, since setting a listener on a null
        // lookup throws a NullPointerException.
        init();
    }

    private void init() {
        addVoiceIV = (ImageView)findViewById(R.id.add_voice_iv);
        guideTV = (TextView)findViewById(R.id.guide_tv);
        // 文字输入
        findViewById(R.id.text_input_iv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be unset, so every handler checks it before calling.
                if (callback != null) {
                    callback.onTextInputClicked();
                }
            }
        });
        // 收回输入界面
        findViewById(R.id.hide_input_iv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onHideInputClicked();
                }
            }
        });
        // 表情输入
        findViewById(R.id.face_input_iv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onFaceInputClicked();
                }
            }
        });
        // 语音输入
        addVoiceIV.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every action gives the button the whole gesture, including
                // moves after the finger has left it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (callback != null) {
                            callback.onActionUp();
                        }
                        // Only ACTION_UP or ACTION_CANCEL ends the press here. resetInteraction clears the flag
                        // from outside.
                        downClicked = false;
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Moves are reported only while a press is active. After resetInteraction,
                        // further moves in the same gesture are ignored until the next down.
                        if (downClicked) {
                            // Y is measured from the button's top, so the finger must be dragged
                            // more than 100 pixels above the button to count as outside. Anywhere
                            // else, even off the sides or bottom, counts as inside.
                            if (event.getY() < -100) {
                                if (callback != null) {
                                    callback.onMoveOutside();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onMoveInside();
                                }
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        // The press flag is set before onActionDown is called, so moves that
                        // follow are reported.
                        downClicked = true;
                        if (callback != null) {
                            callback.onActionDown();
                        }
                        downTimemillis = System.currentTimeMillis();
                        break;
                    }

                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch on the panel itself stops touches from falling through to views
        // behind it.
        return true;
    }

    public void setInteractionCallback(InteractionCallback callback) {
        this.callback = callback;
    }

    /**
     * Lets the owner end the held state without an up event, which silences onMoveOutside and
     * onMoveInside for the rest of the gesture.
     */
    public void resetInteraction() {
        downClicked = false;
    }

    public interface InteractionCallback {
        void onTextInputClicked();

        void onFaceInputClicked();

        void onHideInputClicked();

        void onActionDown();

        void onActionUp();

        void onMoveOutside();

        void onMoveInside();
    }
}
