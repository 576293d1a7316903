/*
 * Lets the user pick between a configured minimum and maximum number of device photos for a music
 * story. The user browses all photos, or one album at a time, in a grid, and the current picks
 * show in a bottom strip. The PhotoSelectModle passed in as "select_modle" holds the selection:
 * the grid's select callbacks, the strip's delete callback and results from
 * SystemImageScanActivity all change it, then refresh the adapters and the count text. Photos and
 * albums are built once from the media list as it stands, and built again after
 * MediaData.initAlbumList completes on a worker thread. Leaving returns the model with RESULT_OK,
 * and "finish" true marks picks that passed the count check.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.mess.MediaData;
import com.brirenix.musicstory.adapter.MultiSelectAdapter;
import com.brirenix.musicstory.adapter.SystemImgMenuAdapter;
import com.brirenix.musicstory.adapter.SystemImgMultiSelectAdapter;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.AlbumInfo;
import com.altezo.bean.PhotoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SystemImageChooseMultiSelectActivity extends BaseActivity implements View.OnClickListener, MultiSelectAdapter.OnDeleteListener {
    private DrawerLayout drawerLayout;
    private RecyclerView photoRecyclerView, bottomSelectRecyclerView;
    private ListView menuListView;
    private LinearLayout backLL;
    private TextView titleTV, menuTV, bottomNumTV, bottomCompleteTV, bottomTipTV;
    /**
     * Every non-video photo, in the reverse of the media list's order; menu position 0 shows this
     * list.
     */
    private List<PhotoInfo> photoList = new LinkedList<>();
    /**
     * Albums grouped from photoList; menu position p shows albumList entry p - 1.
     */
    private ArrayList<AlbumInfo> albumList = new ArrayList<>();
    /**
     * Set to the list on screen just before SystemImageScanActivity starts, and cleared in
     * onDestroy. Being static, it is shared by every instance of this class.
     */
    public static List<PhotoInfo> currentPhotoList;
    private MediaData mediaData;
    private SystemImgMenuAdapter menuAdapter;
    private SystemImgMultiSelectAdapter photoAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Menu position of the list on screen: 0 for all photos, otherwise the album index plus one.
     */
    private int currentIndex = 0;
    private Handler handler = new Handler();
    private MultiSelectAdapter selectAdapter;
    private PhotoSelectModle selectModle;
    /**
     * Bounds on the selection count, read from settings with defaults of 20 and 3.
     */
    private int musicMax, musicMin;
    /**
     * Grid index of the last system image picked before, found by catagoryData; it stays -1 when
     * no photo matches.
     */
    private int startPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_img_multi_select);
        getViews();
        setViews();
        initData();
    }

    @Override
    protected void getViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        photoRecyclerView = (RecyclerView) findViewById(R.id.photo_recyclerview);
        menuListView = (ListView) findViewById(R.id.menu_listview);
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        titleTV = (TextView) findViewById(R.id.title_tv);
        menuTV = (TextView) findViewById(R.id.menu_tv);
        bottomNumTV = (TextView) findViewById(R.id.bottom_select_num_tv);
        bottomCompleteTV = (TextView) findViewById(R.id.bottom_complete_tv);
        bottomTipTV = (TextView) findViewById(R.id.bottom_tip_tv);
        bottomSelectRecyclerView = (RecyclerView) findViewById(R.id.bottom_seleted_recyclerview);
    }

    @Override
    protected void setViews() {
        gridLayoutManager = new GridLayoutManager(this, 4);
        photoRecyclerView.setLayoutManager(gridLayoutManager);
        bottomSelectRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        backLL.setOnClickListener(this);
        menuTV.setOnClickListener(this);
        bottomCompleteTV.setOnClickListener(this);
    }


    private void initData() {
        musicMax = SettingShareedPrefer.getInt("music_max", 20);
        musicMin = SettingShareedPrefer.getInt("music_min", 3);
        // With the defaults this reads "请选择3~20张照片".
        String tips = "请选择" + musicMin + "~" + musicMax + "张照片";
        bottomTipTV.setText(tips);

        // The caller must supply the selection model, because its count is read from it straight
        // away.
        selectModle = (PhotoSelectModle) getIntent().getSerializableExtra("select_modle");
        bottomNumTV.setText(selectModle.getCount() + "");

        mediaData = new MediaData(this);
        // A first pass over whatever media list is already loaded, so the grid and menu have data
        // before the background scan ends.
        catagoryData();
        photoAdapter = new SystemImgMultiSelectAdapter(this, photoList);
        photoAdapter.setOnSelectListener(new SystemImgMultiSelectAdapter.OnSelectListener() {
            @Override
            public boolean isSelect(String imgPath) {
                return selectModle.isSelectSystemImage(imgPath);
            }

            @Override
            public void select(String imgPath) {
                // The limit is checked against the model's whole count. At 20 picks with the
                // default maximum, a 21st only shows a toast and leaves the model unchanged.
                if (selectModle.getCount() >= musicMax) {
                    ToastUtil.shortToast("最多可选" + musicMax + "张图片");
                } else {
                    selectModle.addSystemImage(imgPath);
                    selectAdapter.notifyDataSetChanged();
                    bottomNumTV.setText(selectModle.getCount() + "");
                    bottomSelectRecyclerView.scrollToPosition(selectAdapter.getItemCount() - 1);
                }
            }

            @Override
            public void unSelect(String imgPath) {
                selectModle.deleteSystemImage(imgPath);
                selectAdapter.notifyDataSetChanged();
                bottomNumTV.setText(selectModle.getCount() + "");
            }

            @Override
            public void onScanImg(int position) {
                // Publishes the list that matches the grid (all photos at position 0, else album
                // currentIndex - 1), so the position passed along indexes the same list. The
                // result comes back under request 999.
                currentPhotoList = (currentIndex == 0) ? photoList : albumList.get(currentIndex - 1).getList();
                Intent intent = new Intent(SystemImageChooseMultiSelectActivity.this, SystemImageScanActivity.class);
                intent.putExtra("select_modle", selectModle);
                intent.putExtra("start_position", position);
                startActivityForResult(intent, 999);
            }
        });
        photoRecyclerView.setAdapter(photoAdapter);

        menuAdapter = new SystemImgMenuAdapter(this, albumList, photoList.size());
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Choosing the entry already shown does nothing and leaves the drawer open.
                if (currentIndex != position) {
                    currentIndex = position;
                    if (position == 0) {
                        titleTV.setText("所有");
                        photoAdapter.notifyData(photoList);
                    } else {
                        titleTV.setText(albumList.get(position - 1).getName_album());
                        photoAdapter.notifyData(albumList.get(position - 1).getList());
                    }
                    drawerLayout.closeDrawers();
                    // After a switch the grid jumps to its last item, offset by 4 pixels.
                    gridLayoutManager.scrollToPositionWithOffset(photoAdapter.getItemCount() - 1, 4);
                }
            }
        });
        // 显示底部选择列表
        selectAdapter = new MultiSelectAdapter(this, selectModle);
        selectAdapter.setOnDeleteListener(this);
        bottomSelectRecyclerView.setAdapter(selectAdapter);

        // initAlbumList runs off the UI thread. Its callback posts catagoryData and the adapter
        // updates to the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // catagoryData clears and refills the same list objects. The view is then reset to
                // all photos and scrolled to its last item, ignoring startPosition.
                mediaData.initAlbumList(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                catagoryData();
                                currentIndex = 0;
                                titleTV.setText("所有");
                                photoAdapter.notifyData(photoList);
                                menuAdapter.notifyData(albumList, photoList.size());
                                photoRecyclerView.scrollToPosition(photoAdapter.getItemCount() - 1);
                            }
                        });
                    }
                });
            }
        }.start();

        // Runs right after the thread starts, so it uses startPosition from the first pass.
        // Without a match it scrolls to the last item.
        photoRecyclerView.scrollToPosition(startPosition >= 0 ? startPosition : photoAdapter.getItemCount() - 1);

    }

    private void catagoryData() {
        // Both lists are cleared and refilled in place, so the same list objects are used on every
        // pass.
        photoList.clear();
        albumList.clear();
        List<PhotoInfo> tempList = MediaData.getLocalMediaList();
        int count = tempList.size();
        for (int i = 0; i < count; i++) {
            PhotoInfo info = tempList.get(i);
            if (!info.isVideo) {
                // Inserting each photo at the front reverses the order: media A, B, video C, D
                // gives photoList D, B, A.
                photoList.add(0, info);
            }
        }
        String lastPath = selectModle.getLastSystemPath();
        if (photoList.size() > 0) {
            HashMap<String, AlbumInfo> myhash = new HashMap<String, AlbumInfo>();
            int photoCount = photoList.size();
            for (int i = 0; i < photoCount; i++) {
                PhotoInfo info = photoList.get(i);
                if (info != null && !StringUtil.isEmpty(info.path_absolute)) {
                    // Only the first match counts, and startPosition is never reset, so the
                    // rebuild after the background scan keeps the index found earlier.
                    if (startPosition < 0 && !StringUtil.isEmpty(lastPath) && StringUtil.equal(lastPath, info.path_absolute)) {
                        startPosition = i;
                    }
                    String album = info.album;
                    // Albums are keyed by the raw album name, so albumList keeps the order in
                    // which each album first appears in photoList.
                    if (myhash.containsKey(album)) {
                        AlbumInfo albumInfo = myhash.get(album);
                        List<PhotoInfo> infoList = albumInfo.getList();
                        if (infoList.size() == 0) {
                            albumInfo.setPath_absolute(info.getPath_absolute());
                            albumInfo.setName_album(album);
                        }
                        albumInfo.getList().add(info);
                    } else {
                        AlbumInfo albumInfo = new AlbumInfo();
                        ArrayList<PhotoInfo> infoList = new ArrayList<PhotoInfo>();
                        infoList.add(info);
                        albumInfo.setPath_absolute(info.getPath_absolute());

                        // Display names are localised for three folder names, compared
                        // case-insensitively: weixin, screenshots and camera. Other albums keep
                        // the raw name, and the map key always stays raw.
                        String albumName = album;
                        String _album = album.toLowerCase();
                        if (StringUtil.equal(_album, "weixin")) {
                            albumName = "微信";
                        } else if (StringUtil.equal(_album, "screenshots")) {
                            albumName = "屏幕截图";
                        } else if (StringUtil.equal(_album, "camera")) {
                            albumName = "相册";
                        }

                        albumInfo.setName_album(albumName);
                        albumInfo.setList(infoList);
                        albumList.add(albumInfo);
                        myhash.put(album, albumInfo);
                    }
                }
            }
            for (int i = 0; i < albumList.size(); i++) {
                AlbumInfo albumInfo = albumList.get(i);
                // Each album's photo list is then ordered by AlbumInfo.sort.
                albumInfo.sort();
            }
        }
    }

    @Override
    public void onDelete(StoryImage storyImage) {
        // Album-type entries are removed by photo id. Only system images need the grid refreshed,
        // because the grid's checked state comes from isSelectSystemImage.
        if (storyImage.type == StoryImage.TYPE_ALBUM) {
            selectModle.deletePhoto(storyImage.photoId);
        } else {
            selectModle.deleteSystemImage(storyImage.imagePath);
            photoAdapter.refreshSelect();
        }
        selectAdapter.notifyDataSetChanged();
        bottomNumTV.setText(selectModle.getCount() + "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_ll:
                // Backing out still returns RESULT_OK with the current model, but without
                // "finish", so the caller receives the unfinished picks.
                Intent intent = new Intent();
                intent.putExtra("data", selectModle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.menu_tv:
                drawerLayout.openDrawer(Gravity.RIGHT);
                break;
            case R.id.bottom_complete_tv:
                // Completing needs a count from musicMin to musicMax inclusive, 3 to 20 by
                // default. Only then is "finish" true sent back.
                if (selectModle.getCount() < musicMin) {
                    ToastUtil.shortToast("请至少选择" + musicMin + "张图片");
                } else if (selectModle.getCount() > musicMax) {
                    ToastUtil.shortToast("最多可选" + musicMax + "张图片");
                } else {
                    Intent intent1 = new Intent();
                    intent1.putExtra("data", selectModle);
                    intent1.putExtra("finish", true);
                    setResult(RESULT_OK, intent1);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 999) {
                PhotoSelectModle tempModle = (PhotoSelectModle) data.getSerializableExtra("data");
                if (tempModle != null) {
                    // When the scan screen finished the selection, its model is passed straight
                    // back and this screen closes too. Otherwise reset copies its model into
                    // selectModle, and the count, grid and strip are refreshed.
                    boolean finish = data.getBooleanExtra("finish", false);
                    if (finish) {
                        Intent intent1 = new Intent();
                        intent1.putExtra("data", tempModle);
                        intent1.putExtra("finish", true);
                        setResult(RESULT_OK, intent1);
                        finish();
                    } else {
                        selectModle.reset(tempModle);
                        bottomNumTV.setText(tempModle.getCount() + "");
                        photoAdapter.refreshSelect();
                        selectAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference so it does not keep the photo list after this screen is
        // destroyed.
        currentPhotoList = null;
        super.onDestroy();
    }
}
