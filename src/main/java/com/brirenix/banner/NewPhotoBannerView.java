/*
 * A banner view that shows newly detected baby photos from the shared DetectData.babyPhotoList in
 * a horizontal list, under a title with their count. Tapping the banner area or the list opens
 * BabyAddPhotoActivity, and the delete view asks the Callback to hide the banner. The upload
 * button scans the list on a worker thread and splits it into chosen photos and ignored paths. It
 * then posts back to the handler's thread to drop the scanned entries, ask the Callback to refresh
 * and start UploadService. Call notifyData after the shared list changes so the adapter and the
 * title are re-read.
 */
package com.brirenix.banner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solderio.service.UploadService;
import com.brirenix.MyApplication;
import com.brirenix.activity.BabyAddPhotoActivity;
import com.brirenix.adapter.NewPhotoBannerRecyclerAdapter;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.db.DetectTable;
import com.brirenix.mess.DetectData;
import com.ralmeza.brirenix.R;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;

public class NewPhotoBannerView extends RelativeLayout {

    /**
     * Set from outside and may be null; each click or post path checks it before calling, so
     * without it hide and refresh do nothing.
     */
    private Callback callback;
    private View newPhotoView;
    private TextView newPhotoTitleTV;
    private RecyclerView newPhotoRecyclerView;
    private NewPhotoBannerRecyclerAdapter newPhotoAdapter;
    private Button newPhotoUploadBtn;
    private View newPhotoDeleteView;

    /**
     * Created in init, so it posts to the looper of the thread that constructed the view;
     * handleUpload's worker thread sends its list changes through it.
     */
    private Handler handler;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public NewPhotoBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NewPhotoBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewPhotoBannerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        handler = new Handler();
        // Inflated with a null parent and then added with MATCH_PARENT params, so the inflated
        // root's own XML layout params are replaced.
        View view = View.inflate(getContext(), R.layout.banner_new_photo, null);
        newPhotoView = view.findViewById(R.id.new_media_rl);
        newPhotoTitleTV = (TextView) view.findViewById(R.id.new_media_title_tv);
        newPhotoRecyclerView = (RecyclerView) view.findViewById(R.id.new_media_recyclerview);
        newPhotoUploadBtn = (Button) view.findViewById(R.id.new_photo_upload_btn);
        newPhotoDeleteView = view.findViewById(R.id.new_photo_delete_v);
        addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setViews();
    }


    /**
     * Redraws the list and rebuilds the title from the current list size, e.g. three photos put 3
     * into the %d of the title.
     */
    public void notifyData() {
        newPhotoAdapter.notifyData();
        newPhotoTitleTV.setText(String.format("发现%d张新的宝宝照片", DetectData.babyPhotoList.size()));
    }

    private void goAddPhotoActivity() {
        T0Event.sendT0OpenAddPhoto("banner");
        Intent intent = new Intent(getContext(), BabyAddPhotoActivity.class);
        // The view's context need not be an Activity, and starting an activity from a non-Activity
        // context needs the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void setViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        newPhotoRecyclerView.setLayoutManager(layoutManager);
        newPhotoRecyclerView.setItemAnimator(new DefaultItemAnimator());
        newPhotoAdapter = new NewPhotoBannerRecyclerAdapter(getContext());
        newPhotoRecyclerView.setAdapter(newPhotoAdapter);
        newPhotoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goAddPhotoActivity();
            }
        });
        // The list gets its own click listener because a tap on the RecyclerView would not reach
        // the parent area's listener.
        newPhotoRecyclerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goAddPhotoActivity();
            }
        });

        newPhotoDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onHide();
                }
            }
        });

        newPhotoUploadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUpload();
            }
        });
    }

    /**
     * Scanning runs off the calling thread; list mutation and the service start are posted back so
     * they happen where the banner reads the list.
     */
    private void handleUpload() {
        new Thread() {
            @Override
            public void run() {
                ArrayList<PhotoInfo> chooseList = new ArrayList<PhotoInfo>();
                ArrayList<String> ignoreList = new ArrayList<String>();
                // The scan count is fixed here so that the posted removal takes off exactly as
                // many front entries as were scanned.
                int removeSize = Math.min(DetectData.babyPhotoList.size(), 99999);
                int unChooseNum = 0;
                for (int i = 0; i < removeSize; i++) {
                    PhotoInfo photoInfo = DetectData.babyPhotoList.get(i);
                    // Example: five photos with two marked choose give a chooseList of 2 and an
                    // unChooseNum of 3, and all five are later removed.
                    if (photoInfo.choose) {
                        chooseList.add(photoInfo);
                    } else {
                        unChooseNum++;
                    }
                    // Baby-type paths go to the ignore list whether or not they were chosen.
                    if (photoInfo.baby_type == PhotoInfo.TYPE_BABY) {    // 添加到忽略列表
                        ignoreList.add(photoInfo.path_absolute);
                    }
                }
                UmengEvent.sendTimeData("add_photo_deselect_count", unChooseNum);
                UmengEvent.sendTimeData("hand_select_count", chooseList.size());
                // The removal, the callback and startService run on the handler's thread, where
                // the banner reads the list. The service starts only when at least one photo was
                // chosen.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing index 0 removeSize times drops the first removeSize entries,
                        // which are the ones scanned above.
                        for (int i = 0; i < removeSize; i++) {
                            DetectData.babyPhotoList.remove(0);
                        }
                        if (callback != null) {
                            callback.refresh();
                        }
                        if (chooseList.size() > 0) {
                            Intent intent = new Intent(getContext(), UploadService.class);
                            intent.putExtra("upload_type", "upload_multi");
                            intent.putExtra("upload_path_list", chooseList);
                            getContext().startService(intent);
                        }
                    }
                });
                // Runs on the worker thread right after posting, so it may finish before or after
                // the posted removal and service start.
                DetectTable.addIgnorePathToFile(ignoreList, MyApplication.getBabyId());
            }
        }.start();
    }

    /**
     * onHide comes from the delete view; refresh comes after an upload has emptied the scanned
     * entries from the list.
     */
    public interface Callback {
        void onHide();

        void refresh();
    }
}
