/*
 * Previews the photos held in SystemImageChooseMultiSelectActivity.currentPhotoList in a swipeable
 * pager and lets the user pick or drop each one in a PhotoSelectModle received through the intent.
 * Each page is a SystemImageScanView that calls back into this activity through OnChooseListener,
 * so select and unSelect change the shared model and refresh the counter. The music_max setting
 * caps the number of picks, and the music_min setting sets the fewest that allow completion. Both
 * exits hand the model back as the data extra. Only the complete button also sets finish to true,
 * so the caller can tell a finished pick from a plain return.
 */
package com.brirenix.musicstory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.musicstory.modle.PhotoSelectModle;
import com.brirenix.musicstory.views.SystemImageScanView;
import com.brirenix.util.ToastUtil;
import com.brirenix.view.HackyViewPager;
import com.ralmeza.brirenix.R;

public class SystemImageScanActivity extends BaseActivity implements SystemImageScanView.OnChooseListener, View.OnClickListener {
    
    private PhotoSelectModle selectModle;
    private HackyViewPager viewPager;
    private TextView selectNumTV;
    private TextView completeIV;
    private ScanPagerAdapter adapter;
    private int startPosition;
    
    private int musicMax;
    private int musicMin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_album_img_scan);
        
        // The layout must be set first, and getViews must run before initData, because initData
        // writes to the counter and the pager.
        getViews();
        setViews();
        initData();
        
    }
    
    @Override
    protected void getViews() {
        viewPager = (HackyViewPager) findViewById(R.id.viewpager);
        selectNumTV = (TextView) findViewById(R.id.select_num_tv);
        completeIV = (TextView) findViewById(R.id.complete_tv);
    }
    
    @Override
    protected void setViews() {
        completeIV.setOnClickListener(this);
    }
    
    private void initData() {
        // Defaults of 20 and 3 apply when no value is stored. Both are read once, so a change made
        // elsewhere while this screen is open is not seen.
        musicMax = SettingShareedPrefer.getInt("music_max", 20);
        musicMin = SettingShareedPrefer.getInt("music_min", 3);
        // The caller must supply a PhotoSelectModle under select_modle and may give
        // start_position. The counter is filled from the model right away.
        selectModle = (PhotoSelectModle) getIntent().getSerializableExtra("select_modle");
        startPosition = getIntent().getIntExtra("start_position", 0);
        selectNumTV.setText(""+selectModle.getCount());
        adapter = new ScanPagerAdapter();
        viewPager.setAdapter(adapter);
        setSelectNum();
        // Jumps to the tapped photo without animation, once the adapter exists. ViewPager clamps
        // an index past the page count.
        viewPager.setCurrentItem(startPosition, false);
    }
    
    @Override
    public void onFinish() {
        Intent intent = new Intent();
        intent.putExtra("data", selectModle);
        setResult(RESULT_OK, intent);
        finish();
        finish();
    }
    
    private void setSelectNum() {
        selectNumTV.setText(""+selectModle.getCount());
    }

    @Override
    public boolean isSelect(String imgPath) {
        return selectModle.isSelectSystemImage(imgPath);
    }

    @Override
    public void select(String imgPath) {
        // Uses >= so the count can never pass the limit here. With a limit of 20 and 20 picked,
        // the toast shows and the path is not added.
        if (selectModle.getCount() >= musicMax) {
            ToastUtil.shortToast("最多可选"+musicMax+"张图片");
        } else {
            selectModle.addSystemImage(imgPath);
            selectNumTV.setText(""+selectModle.getCount());
        }
    }

    @Override
    public void unSelect(String imgPath) {
        selectModle.deleteSystemImage(imgPath);
        selectNumTV.setText(""+selectModle.getCount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete_tv:
                // With a minimum of 3 and 2 picked, only the toast shows and the screen stays
                // open.
                if (selectModle.getCount() < musicMin) {
                    ToastUtil.shortToast("请至少选择"+musicMin+"张图片");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("data", selectModle);
                    intent.putExtra("finish", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Builds pages on demand from the shared static list, one page per photo.
     */
    class ScanPagerAdapter extends PagerAdapter {
        
        private int count;
        
        public ScanPagerAdapter() {
            // Takes a snapshot of the list size, or zero when the list is null. getCount keeps
            // returning it until notifyDataSetChanged reloads it.
            count = SystemImageChooseMultiSelectActivity.currentPhotoList == 
                    null ? 0 : SystemImageChooseMultiSelectActivity.currentPhotoList.size();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }
        
        public void destroy() {
            count = 0;
            notifyDataSetChanged();
        }
        
        @Override
        public void notifyDataSetChanged() {
            count = SystemImageChooseMultiSelectActivity.currentPhotoList == 
                    null ? 0 : SystemImageChooseMultiSelectActivity.currentPhotoList.size();
            super.notifyDataSetChanged();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }
        
        @Override
        public Object instantiateItem(View container, int position) {
            
            // The fourth argument is the page label. For example, position 2 of 10 pages gives
            // 3/10.
            View view = new SystemImageScanView(SystemImageScanActivity.this, 
                    SystemImageChooseMultiSelectActivity.currentPhotoList.get(position).path_absolute,
                    SystemImageScanActivity.this, 
                            (position + 1) + "/" + count);
            ((ViewPager) container).addView(view);
            return view;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop and rebuild every page on each
            // notifyDataSetChanged, so labels and selection marks are redrawn from current data.
            return POSITION_NONE;
        }
    }
}
