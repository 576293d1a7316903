/*
 * Shows two storage summary strings passed in by the caller and offers two routes to free space:
 * the system internal-storage settings screen, or the in-app ClearCacheActivity. The back row
 * simply closes the screen.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class ClearMemoryActivity extends BaseActivity implements
        View.OnClickListener {

    private LinearLayout backLL;

    private Button goSystemBtn;
    private Button goKoudaiBtn;
    private TextView systemTV;
    private TextView koudaiTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_memory);
        getViews();
        setViews();
        initData();
    }

    @Override
    protected void getViews() {
        goSystemBtn = (Button) findViewById(R.id.system_btn);
        goKoudaiBtn = (Button) findViewById(R.id.koudai_btn);
        systemTV = (TextView) findViewById(R.id.system_tv);
        koudaiTV = (TextView) findViewById(R.id.koudai_tv);
        backLL = (LinearLayout) findViewById(R.id.back_ll);
    }

    @Override
    protected void setViews() {
        goSystemBtn.setOnClickListener(this);
        goKoudaiBtn.setOnClickListener(this);
        backLL.setOnClickListener(this);
    }

    private void initData() {
        // The caller supplies the "sdString" and "koudaiString" extras. When StringUtil.isEmpty
        // reports true, the view keeps its text from the layout.
        String sdString = getIntent().getStringExtra("sdString");
        if (!StringUtil.isEmpty(sdString)) {
            systemTV.setText(sdString);
        }
        String koudaiString = getIntent().getStringExtra("koudaiString");
        if (!StringUtil.isEmpty(koudaiString)) {
            koudaiTV.setText(koudaiString);
        }
    }

    private void goSystemSetting() {
        try {
            // startActivity throws if no activity handles this settings action. The catch turns
            // that into a toast instead of a crash.
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            toastString("没有找到系统存储设置");
        }
    }

    private void goKoudaiClearMemory() {
        try {
            // Opens the cache screen without extras, so that screen computes its own total.
            Intent intent = new Intent(this, ClearCacheActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            toastString("没有找到口袋清理缓存界面");
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids not listed are ignored.
        switch (v.getId()) {
        case R.id.back_ll:
            finish();
            break;
        case R.id.system_btn:
            goSystemSetting();
            break;
        case R.id.koudai_btn:
            goKoudaiClearMemory();
            break;
        }
    }

}
