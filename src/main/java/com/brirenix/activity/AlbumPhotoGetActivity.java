/*
 * Lets the user pick a cover image from three sources: the system picker, the camera writing to a
 * new file under MyApplication.getPhotoPath(), or the in-app AlbumPhotoSelectActivity.
 * onActivityResult routes each successful result by request code to a handler, which starts
 * CoverChangeActivity with a file path, a content Uri or a serialized Photo. CoverChangeActivity
 * reports back under its own request code, and this screen closes when that result carries the
 * success flag. The camera file path is kept in photoPath from starting the capture to handling
 * its result.
 */
package com.brirenix.activity;

import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.Photo;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;

public class AlbumPhotoGetActivity extends BaseActivity {
    
    private RelativeLayout albumRL;
    private RelativeLayout galleryRL;
    private RelativeLayout cameraRL;
    private LinearLayout backLL;
    private static final int SeletctPictureRequestCode = 111;
    private static final int COVER_CHANGE_REQUESTCODE = 444;
    private static final int TakePictureRequestCode = 333;//拍摄照片
    private static final int SelectAlbumRequestCode = 222;//从相册选择照片
    /**
     * Set just before the camera starts and read when its result arrives; null until a capture has
     * been started.
     */
    private String photoPath;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_activity_change_album_cover);
        getViews();
        setViews();
    };

    @Override
    protected void getViews() {
        albumRL = (RelativeLayout) findViewById(R.id.album_rl);
        galleryRL = (RelativeLayout) findViewById(R.id.system_gallery_rl);
        cameraRL = (RelativeLayout) findViewById(R.id.take_photo_rl);
        backLL = (LinearLayout) findViewById(R.id.back_ll);
    }

    @Override
    protected void setViews() {
        galleryRL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // 打开本地相册
                Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                openAlbumIntent.setType("image/*");
                startActivityForResult(openAlbumIntent, SeletctPictureRequestCode);
            }
        });
        
        cameraRL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // 打开相机拍照
                if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    photoPath = getTempPath();
                    // EXTRA_OUTPUT makes the camera write the full image to this file, so the
                    // result is read from photoPath instead of the returned intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
                    startActivityForResult(intent, TakePictureRequestCode);
                }else{
                    Toast.makeText(AlbumPhotoGetActivity.this, "内存卡不存在", Toast.LENGTH_LONG).show();
                }
            }
        });
        
        albumRL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // 打开家庭相册
                Intent intent = new Intent(AlbumPhotoGetActivity.this, AlbumPhotoSelectActivity.class);
                intent.putExtra("needBigImge", true);
                startActivityForResult(intent, SelectAlbumRequestCode);
            }
        });
        
        backLL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK are ignored for every request code.
        if(resultCode == RESULT_OK) {
            if(requestCode == SeletctPictureRequestCode){
                handleLocalPicture(data);
            }else if(requestCode == TakePictureRequestCode){
                handleTakePicture(data);
            }else if(requestCode == SelectAlbumRequestCode){
                handleAlbumPhoto(data);
            }else if(requestCode == COVER_CHANGE_REQUESTCODE){
                handleCoverChange(data);
            }
        }
    }

    private void handleCoverChange(Intent data) {
        // Only a true success extra closes this screen; otherwise the user stays and can pick
        // another source.
        boolean isFinish = data.getBooleanExtra("success", false);
        if(isFinish){
            finish();
        }
    }

    private void handleLocalPicture(Intent data) {
        try{
            Uri uri = data.getData();
            // First tries to resolve the content Uri to a file path through the media store DATA
            // column.
            String img_path = getUriPath(uri);
            if(!StringUtil.isEmpty(img_path)){
                // 能查到文件路径时直接传路径
                Intent intent = new Intent(this, CoverChangeActivity.class);
                intent.putExtra("cover_path", img_path);
                startActivityForResult(intent, COVER_CHANGE_REQUESTCODE);
            }else{
                // 查不到文件路径时传uri
                String path = uri.getPath();
                if(!StringUtil.isEmpty(path)){
                    Intent intent = new Intent(this, CoverChangeActivity.class);
                    intent.putExtra("uri", uri);
                    startActivityForResult(intent, COVER_CHANGE_REQUESTCODE);
                }
            }
        }catch(Exception e){
        }
    }
    
    private String getUriPath(Uri uri){
        String path = null;
        Cursor  actualimagecursor = null;
        try{
            String[] proj = { MediaStore.Images.Media.DATA };    
            // loadInBackground runs the query synchronously on the calling thread.
            CursorLoader cursorLoader = new CursorLoader(this, uri, proj, null, null, null);
            actualimagecursor = cursorLoader.loadInBackground();
            if(actualimagecursor != null){
                int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                // The path comes from the first row; any failure, such as a missing column, yields
                // null, and the cursor is closed in every case.
                actualimagecursor.moveToFirst();
                path = actualimagecursor.getString(actual_image_column_index);
            }
        }catch(Exception e){
            path = null;
        }finally{
            if(actualimagecursor != null){
                actualimagecursor.close();
            }
        }
        return path;
    }

    private void handleTakePicture(Intent data) {
        // The returned intent is not read here; the capture counts only if the file at photoPath
        // exists.
        if(!StringUtil.isEmpty(photoPath)){
            File file = new File(photoPath);
            if(file.exists()){
                Intent intent = new Intent(this, CoverChangeActivity.class);
                intent.putExtra("cover_path", photoPath);
                startActivityForResult(intent, COVER_CHANGE_REQUESTCODE);
            }
        }
    }

    private void handleAlbumPhoto(Intent data) {
        try{
            // The album screen returns a serialized Photo under "photo", which is passed on as it
            // is; any failure shows an error toast.
            Photo photo = (Photo) data.getSerializableExtra("photo");
            Intent intent = new Intent(this, CoverChangeActivity.class);
            intent.putExtra("photo", photo);
            startActivityForResult(intent, COVER_CHANGE_REQUESTCODE);
        }catch(Exception e){
            toastString("获取数据出错");
        }
    }
    
    private String getTempPath(){
        // Names the file after the current time in milliseconds, so a clock value of 123456 gives
        // <photo dir>/123456.jpg.
        return MyApplication.getPhotoPath() + File.separator + System.currentTimeMillis() + ".jpg";
    }
}
