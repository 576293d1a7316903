/*
 * Base for music-story screens that finish when the music-story success broadcast arrives.
 * MusicStoryBrowserActivity sends that broadcast after a successful upload, so every open subclass
 * closes together. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the activity.
 */
package com.brirenix.musicstory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brirenix.BaseActivity;
import com.brirenix.util.StringUtil;

public class MusicStoryBaseActivity extends BaseActivity {

    private BroadcastReceiver successReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerSuccessReceiver();
    }

    /**
     * Empty hooks that satisfy BaseActivity; subclasses fill them in.
     */
    @Override
    protected void getViews() {
    }

    @Override
    protected void setViews() {
    }

    @Override
    protected void onDestroy() {
        unRegisterSuccessReceiver();
        super.onDestroy();
    }

    private void registerSuccessReceiver() {
        if (successReceiver == null) {
            successReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Checks the action again even though the filter below admits only this
                    // action.
                    if (StringUtil.equal(intent.getAction(), "com.ralmeza.brirenix.music_story.music_story_success")) {
                        finish();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter("com.ralmeza.brirenix.music_story.music_story_success");
        registerReceiver(successReceiver, filter);
    }

    private void unRegisterSuccessReceiver() {
        if (successReceiver != null) {
            unregisterReceiver(successReceiver);
            // Set to null so a repeated call does not unregister the same receiver twice.
            successReceiver = null;
        }
    }

}
