/*
 * A camera effect selector: a title button toggles a scrollable menu of effects, and choosing one
 * draws its items in the embedded CoolView. The effect list comes from a JSON array stored in
 * shared preferences. Built-in types are built by CoolFactory; other effects are read from a
 * downloaded config file or passed to CoolEffectDownManager. The manager's callbacks are posted to
 * the UI thread; they show progress tips and, on success, apply the effect again if it is still
 * selected. setCoolEffect waits until the view has a size, and initDefalut waits until its width
 * nearly matches the screen before applying the stored default.
 */
package com.brirenix.media.cool.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.db.SettingShareedPrefer;
import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.bean.CoolEffect;
import com.brirenix.media.cool.bean.CoolType;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.module.CoolEffectDownManager;
import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相机中的炫图选择控件
 */
public class CoolSelectView extends RelativeLayout implements OnClickListener, CoolEffectDownManager.ICoolEffectDownListener {
    private LinearLayout title;
    private LinearLayout titleMenu;
    private ScrollView titleSV;
    private TextView titleTV;
    private CoolView coolView;
    private ImageView coolIconIV;
    private TextView tipTV;
    /**
     * Set by onSizeChanged; setCoolEffect retries until both are positive, and initDefalut waits
     * for width to approach the screen width.
     */
    private int width;
    private int height;
    /**
     * Order drives both the menu rows and nextCool/previousCool; when non-empty, index 0 is the
     * "empty" placeholder.
     */
    private List<CoolEffect> effectList;
    /**
     * Compared by identity everywhere. Null means nothing is chosen yet, and the menu then
     * highlights row 0.
     */
    private CoolEffect currentCoolEffect = null;
    private OnSelectCoolEffectCallback onSelectCoolEffectCallback;
    private CoolEffectDownManager downManager;
    /**
     * Set only when a downloaded config supplies music; built-in types and pending downloads leave
     * it null.
     */
    private String musicPath;

    public CoolSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoolSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    private void init() {
        downManager = new CoolEffectDownManager();
        downManager.setCallback(this);
        View view = View.inflate(getContext(), R.layout.layout_cool_select, null);
        title = (LinearLayout) view.findViewById(R.id.cool_title);
        titleMenu = (LinearLayout) view.findViewById(R.id.cool_title_menu);
        titleTV = (TextView) view.findViewById(R.id.cool_title_tv);
        coolView = (CoolView) view.findViewById(R.id.coolView);
        titleSV = (ScrollView) view.findViewById(R.id.title_sv);
        tipTV = (TextView) view.findViewById(R.id.tip_tv);
        coolIconIV = (ImageView) view.findViewById(R.id.cool_icon);
        addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title.setOnClickListener(this);
        
        try {
            String text = SettingShareedPrefer.getString(
                    "com.ralmeza.brirenix.config.effect_config", null);
            // A missing or empty preference leaves effectList null, which the next check turns
            // into an empty list; a JSONException skips that and leaves it null, and every reader
            // here checks for null.
            if(!StringUtil.isEmpty(text)){
                effectList = CoolEffect.parse(new JSONArray(text));
            }
            if(effectList == null){
                effectList = new ArrayList<CoolEffect>();
            }
            // The placeholder is added only to a non-empty list that does not already start with
            // one; for example [a, b] becomes [empty, a, b], while an empty list stays empty.
            if(effectList.size() > 0){
                if(!StringUtil.equal(effectList.get(0).id, "empty")){
                    CoolEffect effect = new CoolEffect();
                    effect.id = "empty";
                    effect.name = "无";
                    effectList.add(0, effect);
                }
            }
        } catch (JSONException e) {
        }
        
        // setMenu applies the isDefault effect first; initDefalut may later replace it with the
        // stored default once the width is ready.
        setMenu();
        initDefalut();
        // Touching the preview closes the menu; returning false lets the touch continue to
        // CoolView.
        coolView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(titleSV.getVisibility() != View.GONE){
                    titleSV.setVisibility(View.GONE);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cool_title:
            handleMenu();
            break;
        default:
            break;
        }
    }

    private void handleMenu() {
        if (titleSV.getVisibility() == View.VISIBLE) {
            titleSV.setVisibility(View.GONE);
        } else {
            titleSV.setVisibility(View.VISIBLE);
        }
    }

    private void setMenu() {
        refreshMenu(true);
    }

    /**
     * Rebuilds every row on each call. Dividers go only between rows, so 3 effects give 2
     * dividers. With init true, the last isDefault effect in the list is applied.
     */
    private void refreshMenu(boolean init) {
        titleMenu.removeAllViews();
        if (effectList != null && effectList.size() > 0) {
            final int count = effectList.size();
            CoolEffect defaultEffect = null;
            for (int i = 0; i < count; i++) {
                final CoolEffect coolEffect = effectList.get(i);
                View menuItem = View.inflate(getContext(), R.layout.item_cool_effect_menu, null);
                TextView nameTV = (TextView) menuItem.findViewById(R.id.cool_effect_name);
                ImageView newIV = (ImageView) menuItem.findViewById(R.id.cool_effect_new);
                ImageView downloadIV = (ImageView) menuItem.findViewById(R.id.cool_effect_download);
                RelativeLayout containerRL = (RelativeLayout) menuItem.findViewById(R.id.container_rl);
                // Row 0 is highlighted while nothing is chosen; otherwise only the row whose
                // effect is currentCoolEffect is highlighted.
                if((currentCoolEffect == null && i == 0) || currentCoolEffect == coolEffect){
                    containerRL.setBackgroundResource(R.drawable.shape_color_cool_effect_menu_selected);
                }else{
                    containerRL.setBackgroundResource(R.drawable.selector_cool_effect_menu);
                }
                nameTV.setText(coolEffect.name);
                titleMenu.addView(menuItem, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (i != count - 1) {
                    DeviderView view = new DeviderView(getContext());
                    view.setPadding(10, 10);
                    view.setColor(0x44ffffff);
                    titleMenu.addView(view, LayoutParams.MATCH_PARENT, 1);
                }
                containerRL.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the already selected row does nothing.
                        if(currentCoolEffect != coolEffect){
                            setCoolEffect(coolEffect);
                        }
                    }
                });
                if(coolEffect.isDefault){
                    defaultEffect = coolEffect;
                }
            }
            if(init && defaultEffect != null){
                setCoolEffect(defaultEffect);
            }
        }
    }

    private void setCoolEffect(final CoolEffect coolEffect) {
        // Before layout gives a size, this retries every 50 ms without changing any state.
        if(width <= 0 || height <= 0){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCoolEffect(coolEffect);
                }
            }, 50);
            return;
        }
        // onSuccess clears currentCoolEffect before calling this, so that this check lets a
        // re-pick of the same effect through.
        if(currentCoolEffect == coolEffect){
            return;
        }
        hideTip();
        musicPath = null;
        currentCoolEffect = coolEffect;
        titleSV.setVisibility(View.GONE);
        titleTV.setText(StringUtil.equal(coolEffect.id, "empty") ? "特效" : coolEffect.name);
        List<CoolItem> coolItemList = null;
        // A null result sends the effect down the download path; a non-null type is built locally
        // at CoolView's size.
        CoolType localType = CoolType.getSupportCoolType(coolEffect.id);
        if(localType == null){
            // Any failure while reading the config starts a fresh download, and nothing is drawn
            // until onSuccess.
            try {
                boolean show = false;
                String path = coolEffect.getConfigPath();
                if(new File(path).exists()){
                    CoolEffect down = CoolEffect.parse(new JSONObject(
                            CoolEffect.getFileContent(path)));
                    // A config file that exists but does not report downSuccess is treated like a
                    // missing one and downloaded again.
                    if(down.downSuccess()){
                        show = true;
                        // Items are sized to CoolView's own width and height, which setShowSize
                        // can make differ from this view's size.
                        coolItemList = down.createCoolList(coolView.width, coolView.height);
                        musicPath = down.getMusicPath();
                    }
                }
                if(!show){
                    downManager.downEffect(coolEffect);
                }
            } catch (Exception e) {
                downManager.downEffect(coolEffect);
            }
        } else {
            coolItemList = CoolFactory.getCoolData(localType.getType(), coolView.width, coolView.height);
        }
        // While a download is pending the list is null, which clears whatever the previous effect
        // drew.
        coolView.setCoolItemList(coolItemList);
        if (onSelectCoolEffectCallback != null) {
            // The callback gets the id only when there is something to draw; the placeholder and a
            // pending download both report "".
            if(coolItemList != null && coolItemList.size() > 0){
                onSelectCoolEffectCallback.onSelectEffect(coolEffect.id);
            }else{
                onSelectCoolEffectCallback.onSelectEffect("");
            }
        }
        // 刷新菜单选中状态，不再自动选择默认特效
        refreshMenu(false);
    }

    /**
     * Polls every 20 ms until width is within 10 px of the screen width (for example at least 1070
     * on a 1080 px screen), then applies the stored default id if the list holds it.
     */
    private void initDefalut() {
        if(width < MyApplication.getScreenWidth() - 10){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    initDefalut();
                }
            }, 20);
        }else{
            String type = SettingShareedPrefer
                    .getString(
                            "default_camera_cool_style",
                            "'");
            // No matching id leaves the current effect as it is.
            if(effectList == null || StringUtil.isEmpty(type)){
                return;
            }
            int size = effectList.size();
            for (int i = 0; i < size; i++) {
                CoolEffect coof = effectList.get(i);
                if (StringUtil.equal(type, coof.id)) {
                    setCoolEffect(coof);
                    break;
                }
            }
        }
    }

    /**
     * Returns "" when nothing is chosen, the same value the callback gets for an effect with
     * nothing to draw.
     */
    public String getCoolType() {
        if(currentCoolEffect != null){
            return currentCoolEffect.id;
        }
        return "";
    }

    /**
     * Matches ids exactly; an unknown or empty id changes nothing, and the size wait happens
     * inside setCoolEffect.
     */
    public void setCoolType(String cooType) {
        if(effectList == null || StringUtil.isEmpty(cooType)){
            return;
        }
        int size = effectList.size();
        for (int i = 0; i < size; i++) {
            CoolEffect coof = effectList.get(i);
            if (StringUtil.equal(cooType, coof.id)) {
                setCoolEffect(coof);
                break;
            }
        }
    }

    private void showTip(String tip) {
        tipTV.setVisibility(View.VISIBLE);
        tipTV.setText(tip);
    }

    private void hideTip() {
        tipTV.setVisibility(View.GONE);
    }

    /**
     * The face rect and screen rect go straight to CoolView, which scales one by the other in
     * onDraw.
     */
    public void setFaceRect(Rect screenRect, Rect faceRect, PendantItem pendantItem) {
        coolView.setCoolPendant(screenRect, faceRect, pendantItem);
    }
    
    public void setCoolPendant(PendantItem pendantItem) {
        coolView.setCoolPendant(pendantItem);
    }

    /**
     * Hides both the open menu and the title; showMenu brings back only the title, so the menu
     * stays closed.
     */
    public void hideMenu() {
        titleSV.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
    }

    public void showMenu() {
        title.setVisibility(View.VISIBLE);
    }
    
    /**
     * 切换到下一个炫图
     */
    public void nextCool() {
        // Moves forward and wraps from the last index to 0; with 3 effects and the current one at
        // index 2, it picks index 0. A null or unlisted current effect jumps to index 1, the first
        // entry after the placeholder, or to 0 in a one-item list.
        int count = effectList == null ? 0 : effectList.size();
        if(count > 0){
            if(currentCoolEffect != null){
                for (int i = 0; i < count; i++) {
                    CoolEffect item = effectList.get(i);
                    if(currentCoolEffect == item){
                        setCoolEffect(effectList.get(i < count - 1 ? i + 1 : 0));
                        return;
                    }
                }
                setCoolEffect(effectList.get(count > 1 ? 1 : 0));
            }else{
                setCoolEffect(effectList.get(count > 1 ? 1 : 0));
            }
        }
    }
    
    /**
     * 切换到上一个炫图
     */
    public void previousCool() {
        // Moves back and wraps from index 0 to count - 1; a null or unlisted current effect jumps
        // to the last entry.
        int count = effectList == null ? 0 : effectList.size();
        if(count > 0){
            if(currentCoolEffect != null){
                for (int i = 0; i < count; i++) {
                    CoolEffect item = effectList.get(i);
                    if(currentCoolEffect == item){
                        setCoolEffect(effectList.get(i > 0 ? i - 1 : count - 1));
                        return;
                    }
                }
                setCoolEffect(effectList.get(count - 1));
            }else{
                setCoolEffect(effectList.get(count - 1));
            }
        }
    }

    @Override
    public void onProgressMessage(final String msg) {
        // post moves the tip update onto the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                showTip(msg);
            }
        });
    }

    @Override
    public void onError() {
        post(new Runnable() {
            @Override
            public void run() {
                showTip("下载失败");
            }
        });
    }

    @Override
    public void onSuccess(final CoolEffect effect) {
        post(new Runnable() {
            @Override
            public void run() {
                // A finished download for an effect no longer selected only hides the tip. For the
                // selected one, clearing currentCoolEffect gets past setCoolEffect's identity
                // check, so the effect is rebuilt and this time reads the downloaded config.
                if(currentCoolEffect != effect){
                    hideTip();
                }else{
                    currentCoolEffect = null;
                    setCoolEffect(effect);
                }
            }
        });
    }
    
    public interface OnSelectCoolEffectCallback {
        public void onSelectEffect(String id);
    }

    public void setOnSelectCoolEffectCallback(
            OnSelectCoolEffectCallback onSelectCoolEffectCallback) {
        this.onSelectCoolEffectCallback = onSelectCoolEffectCallback;
    }

    /**
     * The width is forced to the screen width and the height keeps the given ratio; for example
     * 720x1280 on a 1080 px screen gives 1080 * 1280 / 720 = 1920.
     */
    public void setShowSize(int width, int height) {
        if(width > 0 && height > 0){
            LayoutParams params = (LayoutParams) coolView.getLayoutParams();
            params.width = MyApplication.getScreenWidth();
            params.height = params.width * height / width;
            coolView.setLayoutParams(params);
        }
    }

    public String getMusicPath() {
        return musicPath;
    }
}
