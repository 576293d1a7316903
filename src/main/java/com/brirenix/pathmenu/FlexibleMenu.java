/*
 * Implements an expandable floating menu: a draggable home button that fans out a set of action
 * items and collapses them again. On first layout, init finds the child views, builds items from a
 * per-baby menu JSON cached in preferences (or two built-in items), sizes a radius from the item
 * count, places the home button near the bottom-right and lays the items out with Tools. A tap on
 * the home button or on the translucent backdrop toggles the expanded flag and runs enlarge or
 * shrink animations on every item. Each item's action name is looked up in menuActionArray, whose
 * callbacks start activities or a MissThread. getDiscoveryMenu refreshes the cached JSON and icon
 * files on a background thread, then posts reloadDiscoveryMenu to rebuild the items.
 */
package com.brirenix.pathmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.activity.CreateDiaryActivity;
import com.brirenix.activity.MissBabyActivity;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.RescodeType;
import com.brirenix.common.UtilTool;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.diary.BlinkingDiaryEditActivity;
import com.brirenix.mess.MissThread;
import com.brirenix.musicstory.MusicStoryCreateActivity;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.ArrayList;

public class FlexibleMenu extends RelativeLayout {

    /**
     * Preference key for the flag that records whether the music-story guide has already been
     * shown; showMusicStoryGuide sets it so the guide appears at most once.
     */
    public final String  VIEW_DISCOVERY_MENU = "view_discovery_menu_v2";
    
    /**
     * Distance used to spread items around the home button; recomputed by getRadius whenever the
     * item list is rebuilt, and read by initHomeMenuPosition to lift the home button clear of the
     * fan.
     */
    private int          menuRadius;

    /**
     * Selects the margin branch in changeImageViewParams and is stored as each item's tag; the
     * shown code never assigns it, so it stays 3.
     */
    private int          position    = 3;

    private RelativeLayout container;

    private RelativeLayout menuHomeRL;
    private ImageView      homeIV;

    private RelativeLayout transBackRL;
    
    
    private ImageView      guideIV;
    private RelativeLayout guideBackRL;

    /**
     * Kept for starting activities, loading bitmaps and showing dialogs; the "miss" callback casts
     * it to Activity, so this view must be created with an Activity context.
     */
    private Context      context;

    public FlexibleMenu(Context context) {
        super(context);
        this.context = context;
    }

    public FlexibleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FlexibleMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Grows linearly with count plus a fixed pad. For example, if dipTopx(40) is 80 and
     * dipTopx(20) is 40, count 2 gives 80*2*2/π ≈ 101.9, plus 40 ≈ 141.9, which the cast truncates
     * to 141.
     */
    private int getRadius(int count) {
        return (int) (((double) UtilTool.dipTopx(40) * count * 2 / Math.PI) + UtilTool.dipTopx(20));
    }

    /**
     * Must run after getWidth/getHeight are known and after menuRadius is set, because the home
     * button's top margin subtracts the fan's vertical reach at 45 degrees.
     */
    public void initHomeMenuPosition() {
        int menuHeight = UtilTool.dipTopx(46);
        android.widget.RelativeLayout.LayoutParams homeIvParams = (android.widget.RelativeLayout.LayoutParams) homeIV
                .getLayoutParams();

        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) menuHomeRL
                .getLayoutParams();
        // Places the home button's left edge so its right edge sits 10dp inside this view's right
        // edge.
        params.leftMargin = getWidth() - homeIvParams.width - UtilTool.dipTopx(10);
        // The cast happens before the last 10dp is subtracted. Example: height 1000, menuHeight
        // 92, radius 141 gives 141*0.7071 ≈ 99.7, and 1000-92-99.7 = 808.3 truncates to 808; with
        // dipTopx(10) = 20 the margin is 788.
        params.topMargin = (int) (getHeight() - menuHeight - menuRadius * Math.sin(Math.PI / 4))
                - UtilTool.dipTopx(10);
        menuHomeRL.setLayoutParams(params);
        
        android.widget.RelativeLayout.LayoutParams guideParams = (android.widget.RelativeLayout.LayoutParams) guideIV.getLayoutParams();
        // The guide image is anchored to the home button: shifted left by its own width minus 45dp
        // and raised above it by its height plus 15dp.
        guideParams.leftMargin = params.leftMargin - guideParams.width + UtilTool.dipTopx(45);
        guideParams.topMargin = params.topMargin - guideParams.height - UtilTool.dipTopx(15);
        guideIV.setLayoutParams(guideParams);
        
        android.widget.RelativeLayout.LayoutParams paramsContainer = (android.widget.RelativeLayout.LayoutParams) container
                .getLayoutParams();
        paramsContainer.leftMargin --;
        paramsContainer.topMargin --;
        container.setLayoutParams(paramsContainer);
    }


    /**
     * Called from every onLayout, but the container null check makes the body run only once. The
     * steps are ordered: items must be added before they are counted, the radius before the home
     * button is placed, the home margins before setTouch reads them, and those margins again
     * before Tools computes item coordinates.
     */
    private void init() {
        if (container == null) {
            container = (RelativeLayout) findViewById(R.id.flex_menu_container);
            menuHomeRL = (RelativeLayout) findViewById(R.id.flex_menu_home_rl);
            homeIV = (ImageView) findViewById(R.id.flex_menu_home);
            guideIV = (ImageView) findViewById(R.id.discovery_guide_iv);
            transBackRL = (RelativeLayout) findViewById(R.id.trans_background_rl);
            guideBackRL = (RelativeLayout) findViewById(R.id.guide_background_rl);
            
            guideIV.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.discovery_music_story_guide));
            // An empty listener still makes the guide backdrop clickable, so it swallows touches
            // instead of letting them reach views beneath it.
            guideBackRL.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View view) {
                }
            });

            showMusicStoryGuide();

            addMenuImageView();
            ArrayList<RelativeLayout> imageViews = getChildrenViews();
            int count = imageViews.size();
            // count - 1 leaves out one collected child, the home entry, which the placement loop
            // below also skips.
            menuRadius = getRadius(count - 1);

            initHomeMenuPosition();
            setTouch();

            Tools tool = new Tools(menuRadius);
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) menuHomeRL
                    .getLayoutParams();
            ArrayList<int[]> coorSeries = tool.getCoordianteSeries(count - 1, params);
            int i = 0;
            for (RelativeLayout item : imageViews) {
                // Each item is hidden and parked at its fanned coordinate; the enlarge and shrink
                // animations later work from these layout params and the home params.
                if (!item.equals(menuHomeRL)) {
                    changeImageViewParams(item, coorSeries, i++);
                    item.setVisibility(View.GONE);
                    item.setTag(position);
                }
            }
            
            // hasListener stops the home click listener from being attached twice.
            if (!hasListener) {
                homeIV.setOnClickListener(homeMenuClickListener);
                hasListener = true;
            }
            
            // Tapping the translucent backdrop collapses the menu through the same toggle as the
            // home button; the backdrop is only visible while the menu is expanded.
            transBackRL.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    homeMenuClickListener.onClick(menuHomeRL);
                    
                }
            });
        }
    }
    
    /**
     * Shows the guide only when it has never been shown, the camera guide timestamp is set
     * (greater than 0), and at least 5000 ms have passed since that timestamp. The flag is written
     * before the views are made visible, so the guide shows once; otherwise both guide views are
     * hidden.
     */
    public void showMusicStoryGuide() {
        if (guideIV == null || guideBackRL == null) {
            return;
        }
        long cameraguidetime = SharedPrefer.getLong(
                "show_camera_guide_time_stamp", 0);
        boolean hasShowGuide = SharedPrefer.getBoolean(VIEW_DISCOVERY_MENU, false);
        if (hasShowGuide == false && cameraguidetime > 0 && System.currentTimeMillis() - cameraguidetime >= 5000) {
            SharedPrefer.setBoolean(VIEW_DISCOVERY_MENU, true);
            guideIV.setVisibility(View.VISIBLE);
            guideBackRL.setVisibility(View.VISIBLE);
        } else {
            guideIV.setVisibility(View.GONE);
            guideBackRL.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        init();
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Returns a new list with only the container's RelativeLayout children, so callers can remove
     * views from the container while iterating over this snapshot.
     */
    private ArrayList<RelativeLayout> getChildrenViews() {
        ArrayList<RelativeLayout> imageViews = new ArrayList<RelativeLayout>();
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (container.getChildAt(i) instanceof RelativeLayout) {
                imageViews.add((RelativeLayout) container.getChildAt(i));
            }
        }
        return imageViews;
    }

    /**
     * Bounds for the container's margins while dragging, set once by setTouch from the home
     * button's placement at that time.
     */
    private int                           missMaxLeftMargin;
    private int                           missMaxTopMargin;
    private int                           missMinLeftMargin;
    private int                           missMinTopMargin;
    /**
     * The bounds keep the home button inside this view. For example, with width 1080, home left
     * margin 900 and home width 120, the container's left margin may range from -900, which puts
     * the home button at x 0, up to 1080-900-120 = 60, which puts its right edge at 1080.
     */
    private void setTouch() {
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) menuHomeRL
                .getLayoutParams();
        android.widget.RelativeLayout.LayoutParams params1 = (android.widget.RelativeLayout.LayoutParams) homeIV.getLayoutParams();
        
        missMinLeftMargin = -params.leftMargin;
        missMinTopMargin = -params.topMargin;
        missMaxLeftMargin = getWidth() - params.leftMargin - params1.width;
        missMaxTopMargin = getHeight() - params.topMargin - params1.height;
        
        homeIV.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw screen coordinates are used because the touched view itself moves during
                    // the drag, so coordinates relative to it would shift under the finger.
                    startX = oldX = event.getRawX();
                    startY = oldY = event.getRawY();
                    menuDownTimemillis = System.currentTimeMillis();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) container
                            .getLayoutParams();
                    // The movement since the last event is added to the current margin and clamped
                    // to the drag bounds, so the container follows the finger without leaving this
                    // view.
                    params.leftMargin = (int) Math.max(Math.min(params.leftMargin - oldX + x, missMaxLeftMargin), missMinLeftMargin);
                    params.topMargin = (int) Math.max(Math.min(params.topMargin - oldY + y, missMaxTopMargin), missMinTopMargin);
                    container.setLayoutParams(params);
                    oldX = x;
                    oldY = y;
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    float xx = event.getRawX();
                    float yy = event.getRawY();
                    android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams) container
                            .getLayoutParams();
                    // On release, the left margin is set to its maximum, so the home button ends
                    // flush with the right edge; only the horizontal position snaps.
                    param.leftMargin = missMaxLeftMargin;
                    param.topMargin =  param.topMargin;
                    container.setLayoutParams(param);
                    
                    // a long press or a drag is consumed; only a short tap reaches the click listener
                    if ((System.currentTimeMillis() - menuDownTimemillis > 300)
                            || (Math.abs(xx - startX) > 20)
                            || (Math.abs(yy - startY) > 20)) {
                        return true;
                    }
                    
                    // A short tap falls through to return false, so the view's click listener
                    // still runs and toggles the menu.
                    break;
                }
                }
                return false;
            }
        });
    }

    /**
     * Copies the index-th coordinate pair into margins chosen by position; only case 3 also adds
     * parent-left and parent-top rules. The item's params must already be RelativeLayout params,
     * which holds once the item has been added to the container.
     */
    private void changeImageViewParams(RelativeLayout imageView, ArrayList<int[]> coorSeries, int index) {
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        switch (position) {
        case 0:
            params.leftMargin = coorSeries.get(index)[0];
            params.bottomMargin = coorSeries.get(index)[1];
            break;
        case 1:
            params.topMargin = coorSeries.get(index)[0];
            params.leftMargin = coorSeries.get(index)[1];
            break;
        case 2:
            params.rightMargin = coorSeries.get(index)[0];
            params.topMargin = coorSeries.get(index)[1];
            break;
        case 3:
            params.leftMargin = coorSeries.get(index)[0];
            params.topMargin = coorSeries.get(index)[1];
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            break;
        }
        imageView.setLayoutParams(params);
    }

    /**
     * Inflates with a null parent, so the item gets its layout params only when container.addView
     * gives it defaults; changeImageViewParams depends on that addView happening first.
     */
    private RelativeLayout getRelativeLayout(Bitmap bitmap, String strMenu) {
        RelativeLayout menuItem = (RelativeLayout) View.inflate(MyApplication.getInstance(),
                R.layout.discovery_menu_item, null);
        ImageView iv = (ImageView) menuItem.findViewById(R.id.menu_icon);
        iv.setImageBitmap(bitmap);
        TextView   tv = (TextView) menuItem.findViewById(R.id.menu_tv);
        tv.setText(strMenu);
        return menuItem;
    }

    /**
     * oldX and oldY hold the previous event position, used for step-by-step drag deltas; startX
     * and startY keep the press position, used for the 20 px tap threshold.
     */
    float                                 oldX;
    float                                 oldY;
    float startX;
    float startY;
    
    /**
     * Press time, compared on release against the 300 ms tap limit.
     */
    private long menuDownTimemillis;

    /**
     * Fallback content used when there is no cached menu or it fails to parse: a default home icon
     * and two fixed items bound to the "miss" and "diary" actions with empty action data. Unlike
     * server items, clicking these does not collapse the menu.
     */
    private void addDefaultImageView() {
        homeIV.setImageBitmap(BitmapGetter
                .getResourceBitmap(context, R.drawable.discovery_home_icon));
        RelativeLayout missRL = getRelativeLayout(
                CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.discovery_miss_icon),
                "想宝宝");
        missRL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onClickAction("miss", "");
            }
        });
        container.addView(missRL);

        RelativeLayout createDiaryRL = getRelativeLayout(
                CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.discovery_create_diary_icon),
                "晒娃日记");
        createDiaryRL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onClickAction("diary", "");
            }
        });
        container.addView(createDiaryRL);
    }

    /**
     * Icons that are null or not http URLs are resolved to a bundled resource by DiscoveryMenu.
     * URL icons are read from the cache file path that getDiscoveryMenu downloads into, and fall
     * back to the miss icon when that file does not exist yet.
     */
    private Bitmap getIconBitmap(String menuIcon) {
        Bitmap bitmap;
        if (menuIcon == null || !menuIcon.startsWith("http")) {
            int resId = DiscoveryMenu.getIconResId(menuIcon);
            bitmap = CommonBitmapUtil.getRGB_565Bitmap(context, resId
                    );
        } else {
            String rootIconPath = DiscoveryMenu.getIconSavedPath(menuIcon);
            File rootIconFile = new File(rootIconPath);
            if (rootIconFile.exists()) {
                bitmap = CommonBitmapUtil.getRGB_565Bitmap(rootIconPath);
            } else {
                bitmap = CommonBitmapUtil.getRGB_565Bitmap(context, R.drawable.discovery_miss_icon);
            }
            
        }
        return bitmap;
    }

    /**
     * Pairs an action name from the menu data with the callback that handles it; onClickAction and
     * isActionDefined both search by this name.
     */
    public class MenuAction {
        String actionName;
        MenuCallback menuCb;
        public MenuAction(String actionName, MenuCallback cb) {
            this.actionName = actionName;
            this.menuCb = cb;
        }
    }
    
    public interface MenuCallback {
        void onMenuClicked(String actionData);
    }
    
    
    /**
     * Dispatch table for item actions. Server items whose action matches no entry here are never
     * added to the menu.
     */
    private MenuAction[] menuActionArray = {
            new MenuAction("miss", new MenuCallback() {
                @Override
                public void onMenuClicked(String actionData) {
                    // The first use opens the introduction activity and clears the flag. Later
                    // uses start a MissThread unless one is still alive, in which case a short
                    // toast is shown instead.
                    boolean isFirst = SharedPrefer.getBoolean(
                            "com.brirenix.guide.timeline_nice", true);
                    if (isFirst) {
                        SharedPrefer.setBoolean("com.brirenix.guide.timeline_nice",
                                false);
                        context.startActivity(new Intent(context,
                                MissBabyActivity.class));
                    } else {
                        if (missThread != null && missThread.isAlive) {
                            Toast.makeText(context, "想念中", Toast.LENGTH_SHORT).show();
                        } else {

                            missThread = new MissThread(new MissThread.MissCallback() {

                                @Override
                                public void callback(final boolean success) {
                                    // The thread's callback is posted to this view's handler, so
                                    // the result dialog is built on the thread the handler was
                                    // created on, not on the worker thread.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            DialogUtil
                                                    .getWXStringDialog(
                                                            (Activity) context,
                                                            "想念",
                                                            success ? "想念成功" : "想念失败",
                                                            null, "知道了", null, null,
                                                            true).show();
                                        }
                                    });
                                }
                            });
                            missThread.start();
                        }
                    }

                    UmengEvent.sendCountData("click_discovery_miss");
                }
            }),
            new MenuAction("diary", new MenuCallback() {
                @Override
                public void onMenuClicked(String actionData) {
                    Intent intent = new Intent(context, BlinkingDiaryEditActivity.class);
                    intent.putExtra("type", "dynamic_menu");
                    context.startActivity(intent);

                    UmengEvent.sendCountData("click_discovery_blinking_diary");
                }
            }),
            new MenuAction("activity", new MenuCallback() {
                @Override
                public void onMenuClicked(String actionData) {
                    // Null action data is treated as empty, so replace never sees null. The
                    // {babyId} placeholder is filled with the current baby id; for example
                    // "page?b={babyId}" with id 42 becomes "page?b=42".
                    if (actionData == null) {
                        actionData = "";
                    }
                    Intent intent = new Intent(context, ActiveActivity.class);
                    String activeUrl = actionData.replace("{babyId}", MyApplication.getBabyId() + "");
                    intent.putExtra("url", activeUrl);
                    context.startActivity(intent);

                    
                }
            }),
            new MenuAction("notice", new MenuCallback() {
                @Override
                public void onMenuClicked(String actionData) {
                    if (actionData == null) {
                        actionData = "";
                    }
                    Intent intent = new Intent(context, ActiveActivity.class);
                    String activeUrl = actionData.replace("{babyId}", MyApplication.getBabyId() + "");
                    intent.putExtra("url", activeUrl);
                    context.startActivity(intent);

                }
            }),
            new MenuAction("diary_t", new MenuCallback() {
                @Override
                public void onMenuClicked(String actionData) {
                    Intent intent = new Intent(context, CreateDiaryActivity.class);
                    intent.putExtra("entry",
                            "found");
                    context.startActivity(intent);

                    UmengEvent.sendCountData("click_discovery_diary");
                }
            }),
            new MenuAction("diary_m", new MenuCallback() {
                @Override
                public void onMenuClicked(String actionData) {
                    Intent intent = new Intent(context, MusicStoryCreateActivity.class);
                    context.startActivity(intent);

                    UmengEvent.sendCountData("click_discovery_music_story");
                }
            })
        };

    /**
     * Runs the callback of the first entry whose name matches; an unknown action does nothing.
     */
    private void onClickAction(String action, String actionData) {
        for(MenuAction menuAct : menuActionArray) {
            if (StringUtil.equal(action, menuAct.actionName)) {
                menuAct.menuCb.onMenuClicked(actionData);
                break;
            }
        }
    }
    
    public boolean isActionDefined(String action) {
        boolean ret = false;
        for(MenuAction menuAct : menuActionArray) {
            if (StringUtil.equal(action, menuAct.actionName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * The cache key ends with the current baby id, so each baby has its own menu. An empty string
     * or a non-success parse falls back to the default items. Each server item is added to the
     * container in list order, which sets its index in the coordinate series.
     */
    private void addMenuImageView() {

        String discoveryJson = SharedPrefer.getString("com.ralmeza.brirenix.dynamic.discovery_menu_jason_new"
                + MyApplication.getBabyId(), "");
        if (StringUtil.isEmpty(discoveryJson)) {
            addDefaultImageView();
        } else {
            DiscoveryMenu menu = DiscoveryMenu.parseString(discoveryJson);
            if (menu.rescode == RescodeType.SUCCESS) {
                Bitmap bitmap = getIconBitmap(menu.rootIcon);
                homeIV.setImageBitmap(bitmap);

                for (final DiscoveryMenu.MenuItem item : menu.itemList) {
                    if (isActionDefined(item.action)) {
                        bitmap = getIconBitmap(item.menuIcon);
                        RelativeLayout itemRl = getRelativeLayout(bitmap, item.menuText);
                        itemRl.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                // The action runs first, then the menu collapses through the
                                // shared toggle.
                                onClickAction( item.action, item.actionData);
                                homeMenuClickListener.onClick(homeIV);
                            }
                        });
                        container.addView(itemRl);

                        
                    }
                }
            } else {
                addDefaultImageView();
            }
        }

    }
    
    /**
     * Fetches only when at least leastTimemillis has passed since the last successful refresh or
     * no menu is cached; for example, 0 always refetches. The network call runs on a new thread. A
     * failed parse leaves both the timestamp and the cache unchanged, so the next call tries
     * again.
     */
    public void getDiscoveryMenu(long leastTimemillis) {
        long lastRefreshTime = SettingShareedPrefer.getLong("com.ralmeza.brirenix.discovery_menu_refresh_ts"
                + MyApplication.getBabyId(), 0);
        final String menuJson = SharedPrefer.getString("com.ralmeza.brirenix.dynamic.discovery_menu_jason_new"
                + MyApplication.getBabyId(), "");

        if ((System.currentTimeMillis() - lastRefreshTime) >= leastTimemillis
                || StringUtil.isEmpty(menuJson)) {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    String result = new RequestUtil().getDiscoveryMenu(MyApplication.getBabyId());
                    DiscoveryMenu menu = DiscoveryMenu.parseString(result);
                    if (menu.rescode == RescodeType.SUCCESS) {
                        SettingShareedPrefer.setLong(
                                "com.ralmeza.brirenix.discovery_menu_refresh_ts"
                                        + MyApplication.getBabyId(), System.currentTimeMillis());
                        // Missing icon files are downloaded before the JSON is stored and the
                        // reload is posted, so getIconBitmap can find them when the items are
                        // rebuilt.
                        if (menu.rootIcon.startsWith("http")) {
                            String rootIconPath = DiscoveryMenu.getIconSavedPath(menu.rootIcon);
                            File rootIconFile = new File(rootIconPath);
                            if (!rootIconFile.exists()) {
                                FileUtil.downFileToCache(menu.rootIcon, rootIconPath);
                            }
                        }
                        for (DiscoveryMenu.MenuItem item : menu.itemList) {
                            if (item.menuIcon.startsWith("http")) {
                                String iconPath = DiscoveryMenu.getIconSavedPath(item.menuIcon);
                                File iconFile = new File(iconPath);
                                if (!iconFile.exists()) {
                                    FileUtil.downFileToCache(item.menuIcon, iconPath);
                                }
                            }

                        }

                        SharedPrefer.setString("com.ralmeza.brirenix.dynamic.discovery_menu_jason_new"
                                + MyApplication.getBabyId(), result);
                        // The rebuild touches views, so it is posted to the handler instead of
                        // being run on the worker thread.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                reloadDiscoveryMenu();
                            }
                        });

                    }
                }
            }

            ).start();
        }

    }

    /**
     * Does nothing before init has run, since container is still null then. Otherwise it removes
     * every item except the home entry, forces the collapsed state, and rebuilds and lays out the
     * items the same way init does. It does not move the home button or reset the drag bounds,
     * which were set during init.
     */
    public void reloadDiscoveryMenu() {
        if (container != null) {
            ArrayList<RelativeLayout> childViews = getChildrenViews();
            for (RelativeLayout view : childViews) {
                if (!view.equals(menuHomeRL)) {
                    view.setVisibility(View.GONE);
                    container.removeView(view);
                }
            }
            
            transBackRL.setVisibility(View.GONE);
            // Reset together with hiding the backdrop so the next home tap expands the freshly
            // built items instead of shrinking them.
            expanded = false;
            
            addMenuImageView();
            ArrayList<RelativeLayout> imageViews = getChildrenViews();
            int count = imageViews.size();
            menuRadius = getRadius(count - 1);

            Tools tool = new Tools(menuRadius);
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) menuHomeRL
                    .getLayoutParams();
            ArrayList<int[]> coorSeries = tool.getCoordianteSeries(count - 1, params);
            int i = 0;
            for (RelativeLayout item : imageViews) {
                if (!item.equals(menuHomeRL)) {
                    changeImageViewParams(item, coorSeries, i++);
                    item.setVisibility(View.GONE);
                    item.setTag(position);
                }
            }
        }
    }

    /**
     * Holds the last miss thread so a new one is not started while its isAlive flag is still set.
     */
    private MissThread          missThread      = null;

    /**
     * Created when this view is constructed and bound to that thread's looper; used to return work
     * from background threads.
     */
    private Handler             handler         = new Handler();

    boolean                     hasListener     = false;
    /**
     * Tracks whether items are fanned out; only the toggle and reloadDiscoveryMenu change it.
     */
    boolean                     expanded        = false;
    
    /**
     * Toggles on expanded and ignores its view argument, so the home image, the home container,
     * the backdrop and item clicks can all call it. Expanding also hides the guide and sends
     * analytics events, including an extra one when T0Event reports T0. Collapsing only runs the
     * shrink animations and hides the backdrop.
     */
    final OnClickListener homeMenuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<RelativeLayout> childViews = getChildrenViews();
            android.widget.RelativeLayout.LayoutParams homeParams = (android.widget.RelativeLayout.LayoutParams) menuHomeRL
                    .getLayoutParams();
            if (expanded) {
                for (RelativeLayout view : childViews) {
                    if (!view.equals(menuHomeRL)) {
                        Animation animation = new ShrinkAnimation(200, view, homeParams);
                        view.startAnimation(animation);
                    }
                }
                transBackRL.setVisibility(View.GONE);
                expanded = false;
            } else {
                guideBackRL.setVisibility(View.GONE);
                guideIV.setVisibility(View.GONE);
                
                for (RelativeLayout view : childViews) {
                    if (!view.equals(menuHomeRL)) {
                        Animation animation = new EnlargeAnimation(200, view, homeParams);
                        view.startAnimation(animation);
                    }
                }
                transBackRL.setVisibility(View.VISIBLE);
                expanded = true;
                if (T0Event.isT0()) {
                    UmengEvent.sendCountData("t0_clickBabySpiritButton");
                }
                UmengEvent.sendCountData("click_baby_spirit_button");
            }

        }
    };
}
