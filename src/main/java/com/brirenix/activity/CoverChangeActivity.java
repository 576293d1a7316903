/*
 * Lets the user crop a cover picture and queue it for upload. initData takes the image from the
 * first usable intent extra, in this order: file path "cover_path", Photo "photo" (loaded off the
 * UI thread by LoadPhotoTask), or Uri "uri". A usable bitmap goes into the crop view at 720×570
 * and enables the upload button. Pressing it crops and saves the image, starts RequestService with
 * "action_upload_cover" and the saved path, and returns "success" true at once.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solderio.service.RequestService;
import com.solderio.upload.CoverUpload;
import com.brirenix.BaseActivity;
import com.brirenix.bean.Photo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.db.DetectTable;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.HeHeCropView;
import com.ralmeza.brirenix.R;

/**
 * note: 封面调整页面
 *
 */
public class CoverChangeActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backLL;
    private TextView uploadTV; // 上传封面
    private HeHeCropView cropView; // 封面修剪
    private ProgressBar progressBar;
    /**
     * This width and height are handed to the crop view with every bitmap it receives.
     */
    private final int CoverWidth = 720;
    private final int CoverHeight = 570;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_change);
        getViews();
        setViews();
        initData();
    }
    
    

    @Override
    protected void getViews() {
        this.backLL = (LinearLayout) this.findViewById(R.id.back_ll);
        this.uploadTV = (TextView) this.findViewById(R.id.select_and_upload_tv);
        this.cropView = (HeHeCropView) this.findViewById(R.id.crop_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.pb);
    }

    @Override
    protected void setViews() {
        this.uploadTV.setOnClickListener(this);
        // The button stays disabled until one of the load paths places a usable bitmap in the crop
        // view.
        this.uploadTV.setEnabled(false);
        this.backLL.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = this.getIntent();
        String path = intent.getStringExtra("cover_path");
        Photo photo = null;
        try {
            // The cast sits inside the try, so a missing or wrong-typed extra leaves photo null
            // instead of crashing; the same applies to uri below.
            photo = (Photo) intent.getSerializableExtra("photo");
        } catch (Exception e) {

        }
        Uri uri = null;
        try {
            uri = (Uri) intent.getParcelableExtra("uri");
        } catch (Exception e) {

        }
        // 摆放图片
        if (!StringUtil.isEmpty(path)) {
            // The path branch decodes synchronously on the UI thread; the Photo branch runs in the
            // background.
            Bitmap bitmap = getScaleBitmap(path);
            if (!CommonBitmapUtil.isUsable(bitmap)) {
                this.toastString("获取图片出错");
                this.uploadTV.setVisibility(View.GONE);

            } else {
                this.cropView.setDrawable(bitmap, this.CoverWidth,
                        this.CoverHeight);
                this.uploadTV.setVisibility(View.VISIBLE);
                this.uploadTV.setEnabled(true);
            }
        } else if (photo != null) {
            // The upload button is enabled later, in onPostExecute, only if the task returns a
            // bitmap.
            new LoadPhotoTask().execute(photo);
        } else if (uri != null) {
            Bitmap bitmap = null;
            try {
                bitmap = CommonBitmapUtil.getBitmap(this, uri);
            } catch (Exception e) {
            }
            // If the Uri gives no usable bitmap, no toast is shown and upload stays disabled from
            // setViews.
            if (CommonBitmapUtil.isUsable(bitmap)) {
                this.cropView.setDrawable(bitmap, this.CoverWidth,
                        this.CoverHeight);
                this.uploadTV.setVisibility(View.VISIBLE);
                this.uploadTV.setEnabled(true);
            }
        } else {
            // Reached when none of the three extras was supplied.
            this.toastString("获取图片出错");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.select_and_upload_tv:
            Bitmap bitmap = this.cropView.getCropImage();
            String coverPath = saveToLocal(bitmap);
            // When saving fails, the toast shows and the activity stays open, so the user can
            // retry.
            if(StringUtil.isEmpty(coverPath)){
                toastString("图片保存失败");
                break;
            }
            //后台上传
            Intent service = new Intent(this, RequestService.class);
            // RequestService performs the upload after this activity finishes. "success" true
            // reports only that the upload was queued, not that it completed.
            service.putExtra("req_method", "action_upload_cover");
            service.putExtra("upload_cover_path", coverPath);
            startService(service);
            
            //返回
            Intent intent = new Intent();
            intent.putExtra("success", true);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.back_ll:
            this.finish();
            break;
        }

    }

    /**
     * note: 图片保存本地
     */
    private String saveToLocal(Bitmap bitmap) {
        // A null return here is what onClick treats as a save failure.
        if (!CommonBitmapUtil.isUsable(bitmap))
            return null;
        return CoverUpload.saveToFile(bitmap);
    }

    /**
     * note: 以RGB_565格式读取图片
     */
    public static Bitmap getScaleBitmap(String imgPath) {
        return CommonBitmapUtil.getRGB_565Bitmap(imgPath);
    }

    /**
     * Resolves a Photo to a bitmap in the background, showing progressBar while it runs.
     */
    class LoadPhotoTask extends AsyncTask<Photo, Void, Bitmap>{
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        
        @Override
        protected Bitmap doInBackground(Photo... params) {
            Photo photo = params[0];
            if(photo == null){
                return null;
            }
            
            String destPath = Storages.getPhotoPath(photo);
            Bitmap bmp = CommonBitmapUtil.getRGB_565Bitmap(destPath);
            if(!CommonBitmapUtil.isUsable(bmp)){
                String detectPath = DetectTable.getPathByMd5(photo.sourceMd5);
                bmp = CommonBitmapUtil.getRGB_565Bitmap(detectPath);
                if(!CommonBitmapUtil.isUsable(bmp)){
                    detectPath = photo.getLocalSavedPath();
                    bmp = CommonBitmapUtil.getRGB_565Bitmap(detectPath);
                    if(!CommonBitmapUtil.isUsable(bmp)){
                        String url = photo.photoUrl;
                        // The download is written to destPath, the same file the first lookup
                        // reads, and is then decoded from there.
                        FileUtil.downFileToCache(url, destPath);
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                        bmp = CommonBitmapUtil.getRGB_565Bitmap(destPath);
                        if(!CommonBitmapUtil.isUsable(bmp)){
                            bmp = null;
                        }
                    }
                }
            }
            return bmp;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            progressBar.setVisibility(View.GONE);
            // Besides null, a zero-sized bitmap is rejected.
            if(result != null && result.getWidth()>0 && result.getHeight()>0){
                cropView.setDrawable(result, CoverWidth,CoverHeight);
                uploadTV.setVisibility(View.VISIBLE);
                uploadTV.setEnabled(true);
            }else{
                toastString("获取图片出错");
            }
            super.onPostExecute(result);
        }
    }
}
