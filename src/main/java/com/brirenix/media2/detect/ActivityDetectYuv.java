/*
 * Shows the RGB images that the YUV420SP UV-order detector produces before and after a round trip
 * through the encoder and decoder, on a screen with two buttons. Each click starts an
 * AsyncTaskYUV420SPUVOrderDectector tagged with NV12 or NV21. The task runs the detector off the
 * UI thread and hands its RGBEncDecInfo to the shared callback field, which puts the bitmaps into
 * four image views and logs their pixels. onCreate binds the views and listeners, so it must run
 * before any click, and onDestroy closes the asset descriptor that onCreate opened.
 */
package com.brirenix.media2.detect;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.media2.CodecConstants;
import com.brirenix.media2.log.MLogger;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.io.IOException;

/**
 * 进行YUV颜色编码格式探测的Activity
 */
public class ActivityDetectYuv extends Activity implements View.OnClickListener {
    private static final String TAG = "ActivityDetectYuv";

    /**
     * Status line that onClick overwrites with the name of the pressed button.
     */
    TextView mTvInfo;
    
    /**
     * Image views come in pairs: the original RGB image and the image decoded back from the mp4,
     * first for NV12 and then for NV21.
     */
    ImageView mImgViewOriginNV12;
    ImageView mImgViewNV12;
    ImageView mImgViewOriginNV21;
    ImageView mImgViewNV21;
    
    Button mBtnShowNV12;
    Button mBtnShowNV21;
    
    Bitmap mBitmap;
    int mBitmapWidth = 320;
    int mBitmapHeight = 480;
    int[] mColorsData;
    
    /**
     * Descriptor for the bundled rb.mp4 asset; it stays null when openFd throws, which is why
     * onDestroy checks it before closing.
     */
    AssetFileDescriptor mFdRBMp4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_yuv);
        
        mImgViewOriginNV12 = (ImageView)findViewById(R.id.img_original_nv12);
        mImgViewNV12 = (ImageView)findViewById(R.id.img_nv12);
        mImgViewOriginNV21 = (ImageView)findViewById(R.id.img_original_nv21);
        mImgViewNV21 = (ImageView)findViewById(R.id.img_nv21);
        mBtnShowNV12 = (Button)findViewById(R.id.btn_show_nv12);
        mBtnShowNV21 = (Button)findViewById(R.id.btn_show_nv21);
        
        // Both buttons share this activity as their listener, and onClick tells them apart by view
        // id.
        mBtnShowNV12.setOnClickListener(this);
        mBtnShowNV21.setOnClickListener(this);
        
        mTvInfo = (TextView)findViewById(R.id.detect_yuv_log);
        
        AssetManager asm = getApplicationContext().getAssets();
        try {
            mFdRBMp4 = asm.openFd("video/rb.mp4");
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    @Override
    protected void onDestroy() {
        // Closes the descriptor only if onCreate managed to open it, then clears the field so it
        // is not closed twice through this reference.
        if (mFdRBMp4 != null) {
            try {
                mFdRBMp4.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFdRBMp4 = null;
        }
        super.onDestroy();
    }

    /**
     * Logs the red, green, blue and alpha values of the pixel in column 0 of every row under a
     * header carrying the prefix, one log line per row. A 480-row bitmap therefore produces 480
     * lines plus the header.
     */
    private void dumpBitmapColorData(String prefix, Bitmap bmp) {
        MLogger.log(TAG, "\n<<" + prefix + ">>");
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        for (int i=0;i<h;i++) {
            for (int j=0;j<w;j++) {
                if (j == 0) {
                    int clr = bmp.getPixel(j, i);
                    int r = Color.red(clr);
                    int g = Color.green(clr);
                    int b = Color.blue(clr);
                    int alpha = Color.alpha(clr);
                    MLogger.log(TAG, "[" + i + "," + j + "] .r=" + r + ", .g=" + g + ", .b=" + b + ", .a=" + alpha);
                }
            }
        }
    }
    
    /**
     * 生成变化渐变的RGB图片，并且以YUV420SP的UV序呈现，
     * 同时，写为mp4文件；并再将mp4文件转为RGB图片显示出来；
     */
    @Override
    public void onClick(View v) {
        // Path built from the application's file directory; it is handed to the task as its
        // execute argument.
        String mp4File = MyApplication.getFilePath() + File.separator + "rgb_nv12.mp4";
        
        switch (v.getId()) {
        case R.id.btn_show_nv12:
            mTvInfo.setText("Show NV12 button clicked! Starting RGB frames to mp4 file");
            // The scheme given here does not choose what gets encoded, because the detector tries
            // both orders. It is only passed back to the callback as uvOrder, and uvOrder decides
            // which image views are filled.
            AsyncTaskYUV420SPUVOrderDectector asyncTask = new AsyncTaskYUV420SPUVOrderDectector(CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV12, yuv420SPUVOrderDetectCallback);
            asyncTask.execute(mp4File);
            
            break;
        case R.id.btn_show_nv21:
            mTvInfo.setText("Show NV21 button clicked!");
            AsyncTaskYUV420SPUVOrderDectector asyncTask2 = new AsyncTaskYUV420SPUVOrderDectector(CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV21, yuv420SPUVOrderDetectCallback);
            asyncTask2.execute(mp4File);
            
            break;
        }
    }
    
    /**
     * Called from AsyncTask.onPostExecute, so it runs on the UI thread and may set the image views
     * directly.
     */
    private YUV420SPUVOrderDetectCallback yuv420SPUVOrderDetectCallback = new YUV420SPUVOrderDetectCallback() {

        @Override
        public void onSuccess(CodecConstants.YUV420SPColorScheme uvOrder, RGBEncDecInfo rgbEncDecInfo) {
            MLogger.log(TAG, "yuv420SPUVOrderDetectCallback : called.");
            
            // An NV12 click fills all four views, since one detector run can yield bitmaps for
            // both schemes; an NV21 click fills only the NV21 pair.
            if (uvOrder == CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV12) {
                MLogger.log(TAG, "********************* to show Bitmaps on UI *********************");
                
                // 先显示NV12格式下的原始RGB图片，以及转换之后的RGB图片
                if (rgbEncDecInfo.srcRGBBitmap != null) {
                    // Any of the four bitmaps can be null when the detector stopped early. Each
                    // one is checked on its own, so a failed NV21 try still leaves the NV12 images
                    // on screen.
                    mImgViewOriginNV12.setImageBitmap(rgbEncDecInfo.srcRGBBitmap);
                    dumpBitmapColorData("[NV12.original]", rgbEncDecInfo.srcRGBBitmap);
                }
                if (rgbEncDecInfo.dstRGBBitmap != null) {
                    mImgViewNV12.setImageBitmap(rgbEncDecInfo.dstRGBBitmap);
                    dumpBitmapColorData("[NV12.transcoded]", rgbEncDecInfo.dstRGBBitmap);
                }
                
                // 再显示NV21格式下的原始RGB图片，以及转换之后的RGB图片
                if (rgbEncDecInfo.srcRGBBitmap2 != null) {
                    mImgViewOriginNV21.setImageBitmap(rgbEncDecInfo.srcRGBBitmap2);
                    dumpBitmapColorData("[NV21.original]", rgbEncDecInfo.srcRGBBitmap2);
                }
                if (rgbEncDecInfo.dstRGBBitmap2 != null) {
                    mImgViewNV21.setImageBitmap(rgbEncDecInfo.dstRGBBitmap2);
                    dumpBitmapColorData("[NV21.transcoded]", rgbEncDecInfo.dstRGBBitmap2);
                }
                
            } else if (uvOrder == CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_NV21) {
                // This branch only sets the views and does not log any pixel data.
                if (rgbEncDecInfo.srcRGBBitmap2 != null) {
                    mImgViewOriginNV21.setImageBitmap(rgbEncDecInfo.srcRGBBitmap2);
                }
                if (rgbEncDecInfo.dstRGBBitmap2 != null) {
                    mImgViewNV21.setImageBitmap(rgbEncDecInfo.dstRGBBitmap2);
                }
            }
            
        }

        @Override
        public void onError(CodecConstants.YUV420SPColorScheme uvOrder, int errorCode) {
        }
    };
    
    
}
