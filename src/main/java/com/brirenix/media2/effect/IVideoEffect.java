/*
 * Contract for per-frame video effects: it takes the stream rotation and duration, transforms
 * frames by timestamp, and may supply music.
 */
package com.brirenix.media2.effect;

import android.graphics.Bitmap;

public interface IVideoEffect  {

    public void onVideoInfo(int rotateDegree/*视频的角度*/,long durationUs/*视频的时长us*/);
    public Bitmap applyEffect(Bitmap inVideoFrame/*输入的FRAME*/, long presentationTimeUs);
    public String getEffectMusicPath();
}
