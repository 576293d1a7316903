/*
 * Shows a swipeable guide of five full-screen images with a row of dot indicators, then leaves for
 * either the main screen or the login screen once the pager reports its last page. onCreate reads
 * the login flag, builds the dots before the pages so that setCircleIndex can find them, marks
 * first use as over and reloads diary data for some older database versions. Each page bitmap is
 * kept in bmList so that onDestroy can recycle all of them.
 */
package com.brirenix.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;
import com.brirenix.view.SplashViewPager;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {

    int startX;
    private SplashViewPager viewPager;
    private LinearLayout container;
    private int[] imageIds = {R.drawable.guide1, R.drawable.guide2,R.drawable.guide3,R.drawable.guide4,R.drawable.guide5};
    private List<View> imageList;
    private Handler handler = new Handler();
    private List<Bitmap> bmList = new ArrayList<Bitmap>();
    private boolean isLogin = false;

    boolean jump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Chooses where the last-page callback goes; when the extra is absent it defaults to
        // false, which leads to the login screen.
        isLogin = getIntent().getBooleanExtra("login", false);
        getViews();
        setViews();
        SettingShareedPrefer.setBoolean("is_first_use", false);// 标记第一次使用App已经过去

        int oldDbVersion = SharedPrefer.getInt("old_db_version", 0);
        // Only a stored old version from 1 to 15 triggers the reload; the default of 0, returned
        // when nothing is stored, skips it.
        if (oldDbVersion > 0 && oldDbVersion <= 15) {
            DiaryTable.reloadDiaryData(this);
        }
    }


    @Override
    protected void getViews() {

        viewPager = (SplashViewPager) findViewById(R.id.splash_viewpager);
        container = (LinearLayout) findViewById(R.id.container);

    }


    @Override
    protected void setViews() {

        // The dots must exist before the pager, because setCircleIndex runs from initContainer and
        // on every page change and expects one child per image.
        initContainer();
        initViewPager();
    }

    private void initViewPager() {

        initImageList();
        viewPager.setAdapter(new SplashPagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dot row in step with the page the user has swiped to.
                setCircleIndex(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // When logged in, the main screen opens with its bindMobileGuide flag set; otherwise the
        // login screen opens. Both paths go through startActiAndFinish.
        viewPager.setLastPageCallback(new SplashViewPager.LastPageCallback() {// 跳转到登录页面回调
            @Override
            public void startAct() {
                if (isLogin) {
                    BabyMainActivity.bindMobileGuide = true;
                    startActiAndFinish(BabyMainActivity.class);
                } else {
                    startActiAndFinish(NewLoginActivity.class);
                }
            }
        });

    }


    private void initImageList() {
        imageList = new ArrayList<View>(4);
        for (int i = 0; i < imageIds.length; i++) {
            View view = View.inflate(this, R.layout.splash_full_image, null);
            ImageView iv = (ImageView) view.findViewById(R.id.splash_iv);
            // Bitmaps are decoded in RGB_565 and also stored in bmList so that they can be
            // recycled in onDestroy.
            Bitmap bm = getBitmap(imageIds[i]);
            bmList.add(bm);
            iv.setImageBitmap(bm);
            imageList.add(view);
        }

    }


    private void initContainer() {

        // Dot size scales with screen width against a 720 px base. Multiplying before dividing
        // keeps precision: 1080 px gives 1080*15/720 = 22 px, whereas computing 15/720 first would
        // give 0.
        int circleSize = MyApplication.getScreenWidth() * 15 / 720;
        for (int i = 0; i < imageIds.length; i++) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
            params.leftMargin = 3;
            params.rightMargin = 3;
            iv.setLayoutParams(params);
            container.addView(iv);
        }
        setCircleIndex(0);
    }


    /**
     * Assumes container holds one ImageView per image, in order. The dot at the selected index is
     * black and all others are gray, so an index outside the range leaves every dot gray.
     */
    private void setCircleIndex(int index) {

        for (int i = 0; i < imageIds.length; i++) {
            if (i == index) {
                ((ImageView) container.getChildAt(i)).setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.circle_black));
            } else ((ImageView) container.getChildAt(i)).setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.circle_gray));
        }
    }


    private class SplashPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns each page view as its own key, so an identity comparison is
            // enough.
            return view == object;
        }

        /**
         * 加载(显示)指定位置的布局
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(imageList.get(position));
            return imageList.get(position);
        }

        /**
         * 销毁指定位置的布局
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

         public CharSequence getPageTitle(int position) {
                return super.getPageTitle(position);
            }
    }

    @Override
    protected void onDestroy() {
        // Skips null bitmaps and bitmaps already recycled, then recycles the rest before the
        // activity is torn down.
        for (int i = 0; i < bmList.size(); i++) {
            Bitmap bm = bmList.get(i);
            if (bm != null && !bm.isRecycled()) bm.recycle();
        }
        super.onDestroy();
    }

    /**
     * 获得RGB_565格式的Bitmap
     */
    private Bitmap getBitmap(int resId) {
        return CommonBitmapUtil.getRGB_565Bitmap(this, resId);
    }

}
