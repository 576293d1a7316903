/*
 * Runs the UV-order detector on an AsyncTask worker thread, then passes the filled RGBEncDecInfo
 * to a callback on the UI thread together with the scheme the caller tagged the task with.
 */
package com.brirenix.media2.detect;

import android.os.AsyncTask;

import com.brirenix.media2.CodecConstants;

public class AsyncTaskYUV420SPUVOrderDectector extends AsyncTask<String, Integer, RGBEncDecInfo> {
    private static final String TAG = "AsyncTaskYUV420SPUVOrderDectector";
    
    private static final boolean gShowDifferenceOnGUI = false;
    
    private CodecConstants.YUV420SPColorScheme mYUV420SPUVScheme;
    
    private YUV420SPUVOrderDetectCallback mCallback;
    
    public AsyncTaskYUV420SPUVOrderDectector(CodecConstants.YUV420SPColorScheme uvShceme4YUV420SP, YUV420SPUVOrderDetectCallback callback) {
        mYUV420SPUVScheme = uvShceme4YUV420SP;
        mCallback = callback;
    }
    
    /**
     * The detector writes the original and decoded bitmaps into a fresh RGBEncDecInfo, and any
     * bitmap it could not produce stays null.
     */
    @Override
    protected RGBEncDecInfo doInBackground(String... params) {
        RGBEncDecInfo detectedInfo = new RGBEncDecInfo();
        EncoderYUV420SPColorDetector.instance().getUVOrder(
                detectedInfo);
        
        return detectedInfo;
    }
    
    /**
     * Delivered on the UI thread; onSuccess is called with a non-null result even when some or all
     * of its bitmaps are null.
     */
    @Override
    protected void onPostExecute(RGBEncDecInfo result) {
        super.onPostExecute(result);
        mCallback.onSuccess(mYUV420SPUVScheme, result);
    }
    
}
