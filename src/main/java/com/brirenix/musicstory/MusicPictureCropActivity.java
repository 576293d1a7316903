/*
 * Crops a bitmap handed in through the static field bitmap and saves the crop as a JPEG in the
 * music storage directory. It returns the file path to the caller under "localPath". The caller
 * must set bitmap before starting this screen, because setViews reads it once and onDestroy clears
 * it.
 */
package com.brirenix.musicstory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.view.HeHeCropView;
import com.ralmeza.brirenix.R;

import java.io.File;

public class MusicPictureCropActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Static input shared with the launching screen. It is nulled in onDestroy, so each launch
     * needs a freshly set bitmap.
     */
    public static Bitmap bitmap;

    private HeHeCropView cropView;
    private LinearLayout backLL;
    private TextView cropTV;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicstory_picture_crop);
        getViews();
        setViews();
    }

    @Override
    protected void getViews() {
        cropView = (HeHeCropView) findViewById(R.id.cropview);
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        cropTV = (TextView) findViewById(R.id.save_tv);
    }

    @Override
    protected void setViews() {
        // If the bitmap is missing or unusable, the crop view is given no drawable.
        if (CommonBitmapUtil.isUsable(bitmap)) {
            cropView.setDrawable(bitmap, 600, 600);
        }
        
        backLL.setOnClickListener(this);
        cropTV.setOnClickListener(this);
    }
    
    private void cropImage() {
        try {
            Bitmap cropBm = cropView.getCropImage();
            // The current time in milliseconds in the file name keeps repeated crops from reusing
            // a name.
            String path = Storages.MusicPath + File.separator + "musicstory_crop_" + System.currentTimeMillis() + ".jpg";
            
            BitmapUtil.saveBitmapToFile(cropBm, path);
            
            Intent intent = new Intent();
            intent.putExtra("localPath", path);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            toastString("图片裁剪出错");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_ll:
            finish();
            break;
        case R.id.save_tv:
            cropImage();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        bitmap = null;
        super.onDestroy();
    }
}
