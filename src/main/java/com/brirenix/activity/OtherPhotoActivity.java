/*
 * Lets the user pick photos or videos from one folder of the shared static
 * BabyAddPhotoActivity.sdOtherList and hands the picks to UploadService. The screen starts on a
 * folder list; tapping a folder clears that folder's choose flags, swaps to the photo list and
 * points the photo adapter at the folder's items. The adapter marks items by setting their choose
 * flag and reports the count, which updates the share button. share() then gathers the flagged
 * items from the current folder, starts the upload service and closes. isFolder records which view
 * is showing, and onKeyDown uses it so that back leaves the photo view before it leaves the
 * screen.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solderio.service.UploadService;
import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.adapter.BabyAddPhotoAdapter;
import com.brirenix.analytics.UmengEvent;
import com.ralmeza.brirenix.R;
import com.altezo.adapter.BabyPhotoFolderAdapter;
import com.altezo.bean.AlbumInfo;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 其他相册照片选择界面
 */
public class OtherPhotoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backLL;//返回
    private ListView menuLV;//文件夹ListView
    private StickyListHeadersListView contentSLL;//图片list
    private Button shareBtn;
    /**
     * Null until the first folder tap, so share() does nothing before then; it is not cleared when
     * back returns to the folder list.
     */
    private AlbumInfo currentAlbumInfo;//选中的文件夹

    private BabyPhotoFolderAdapter folderAdapter;//文件夹适配器
    private BabyAddPhotoAdapter photoAdapter;//图片适配器
    private RelativeLayout contentRL;
    /**
     * True while the folder list is showing and false while the photo list is showing; only the
     * folder click and onKeyDown change it.
     */
    private boolean isFolder = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_activity_other_photo);
        getViews();
        setViews();
        initData();
        // Entry animation; the matching exit animation is set in onPause.
        overridePendingTransition(R.anim.anim_in_right_to_left,R.anim.anim_null);
    }

    @Override
    protected void getViews() {
        backLL = (LinearLayout)findViewById(R.id.back_ll);
        menuLV = (ListView)findViewById(R.id.menu_lv);
        contentSLL = (StickyListHeadersListView)findViewById(R.id.content_slv);
        contentSLL.setDivider(null);
        contentSLL.setDivider(new ColorDrawable(Color.TRANSPARENT));
        shareBtn = (Button)findViewById(R.id.share_btn);
        contentRL = (RelativeLayout)findViewById(R.id.content_rl);
    }

    @Override
    protected void setViews() {
        backLL.setOnClickListener(this);
        menuLV.setSelector(R.drawable.baby_button_back_selector);
        contentSLL.setSelector(new ColorDrawable(Color.TRANSPARENT));
        shareBtn.setOnClickListener(this);
        menuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                //文件夹切换为图片显示，并设置集合
                currentAlbumInfo = BabyAddPhotoActivity.sdOtherList.get(position);
                
                //将所有条目重置为未选
                for (int i = 0; i < currentAlbumInfo.getList().size(); i++) {
                    // The PhotoInfo objects belong to the shared static list and share() reads
                    // their choose flags, so without this reset, picks left from an earlier visit
                    // to the same folder would be uploaded while the button shows a count of 0.
                    currentAlbumInfo.getList().get(i).choose = false;
                }
                
                menuLV.setVisibility(View.GONE);
                contentRL.setVisibility(View.VISIBLE);
                isFolder = false;
                
                // The adapter is built once, on the first folder tap, with an empty first list,
                // and the count callback is wired only then; later taps keep that adapter and
                // callback and only swap in the new folder's items through notifyData.
                if (photoAdapter == null) {
                    photoAdapter = new BabyAddPhotoAdapter(OtherPhotoActivity.this, new ArrayList<>(), currentAlbumInfo.getList(), contentSLL, false);
                    photoAdapter.setSelectCallback(new BabyAddPhotoAdapter.SelectCallback() {
                        
                        @Override
                        public void callback(int selectSize) {
                            // For example, three marked items show the baby's name with the count
                            // 3 in brackets.
                            shareBtn.setText("加入" + MyApplication.getBabyName() + "的时光轴" + "(" + selectSize + ")");
                        }
                    });
                    contentSLL.setAdapter(photoAdapter);
                } else {
                    photoAdapter.notifyData(currentAlbumInfo.getList());
                }
                // Scrolls back to the top so the scroll position of the previous folder does not
                // carry over.
                contentSLL.setSelection(0);
                contentRL.setVisibility(View.VISIBLE);
                
                // Shows 0 to match the flags that were just cleared, because swapping the data
                // does not fire the callback.
                shareBtn.setText("加入" + MyApplication.getBabyName() + "的时光轴" + "(" + "0" + ")");
            }
        });
    }

    private void initData(){
        // Wraps the static list itself, so the folders shown are whatever that list holds when
        // this screen is created.
        folderAdapter = new BabyPhotoFolderAdapter(OtherPhotoActivity.this, BabyAddPhotoActivity.sdOtherList);
        menuLV.setAdapter(folderAdapter);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the photo view, back returns to the folder list and consumes the key by returning
        // true. Other keys, and back in the folder view, get default handling. The back_ll button
        // always finishes directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isFolder) {//是图片页
            menuLV.setVisibility(View.VISIBLE);
            contentRL.setVisibility(View.GONE);
            isFolder = true;
        } else {//文件夹页
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.back_ll://返回
            finish();
            break;
        case R.id.share_btn://分享
            share();
            break;
        }
    }

    /**
     * 上传当前文件夹中选中的照片或视频
     */
    private void share() {
        // Only items in the folder that is currently open are considered, even after back has
        // returned to the folder list.
        if (currentAlbumInfo != null){
            ArrayList<PhotoInfo> chooseList= new ArrayList<PhotoInfo>();
            ArrayList<PhotoInfo> localList=new ArrayList<PhotoInfo>();
            for (int i = 0; i < currentAlbumInfo.getList().size(); i++) {
                PhotoInfo item = currentAlbumInfo.getList().get(i);
                if(item.choose){
                    chooseList.add(item);
                }
            }
            if (chooseList.size() > 0) {
                // Reports how many items were picked by hand.
                UmengEvent.sendTimeData("hand_select_count", chooseList.size());//手动选择
                Intent intent = new Intent(this, UploadService.class);
                intent.putExtra("upload_type", "upload_multi");
                // The list goes through the Serializable overload of putExtra, so the service gets
                // serialized PhotoInfo objects.
                intent.putExtra("upload_path_list", chooseList);
                startService(intent);
                toastString("成功分享" + chooseList.size() + "个照片或视频");
                // The upload runs in the service, so the screen can close right after starting it.
                finish();
            } else {
                toastString("还没有选择宝宝照片视频哦");
            }
        }
    }
    
    @Override
    protected void onPause() {
        // Setting the transition here also applies the exit animation when another screen covers
        // this one.
        overridePendingTransition(R.anim.anim_null,R.anim.anim_out_left_to_right);
        super.onPause();
    }
}
