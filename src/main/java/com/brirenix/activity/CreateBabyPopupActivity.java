/*
 * Shows a popup with two background images and an OK button. The button opens
 * CreateBabyAccountActivity, passes on the "add_baby" flag and closes the popup. The back key
 * closes the popup only when that flag is true; otherwise it is ignored, leaving OK as the only
 * way forward.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirenix.BaseActivity;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.ralmeza.brirenix.R;

public class CreateBabyPopupActivity extends BaseActivity {

    private ImageView createBabyIV;
    private ImageView inviteJoinIV;
    private LinearLayout backLl;
    /**
     * Read from the starting intent; defaults to false when the extra is absent.
     */
    private boolean addBaby = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_first_create_baby_account);
        
        addBaby = getIntent().getBooleanExtra("add_baby", false);
        
        getViews();
        setViews();
        init();
    }

    @Override
    protected void getViews() {
        ImageView backIV = (ImageView) findViewById(R.id.back_iv);
        // Both backgrounds are decoded as RGB_565 from drawables rather than set from the layout.
        backIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.login_popup_back));
        ImageView backIV2 = (ImageView) findViewById(R.id.red_back_iv);
        backIV2.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.login_popup_red_back));
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateBabyPopupActivity.this, CreateBabyAccountActivity.class);
                intent.putExtra("add_baby", addBaby);
                startActivity(intent);
                // Finishing here means back from the account screen does not return to this popup.
                finish();
            }
        });
    }

    private void init() {
    }

    @Override
    protected void setViews() {
    }
    
    /**
     * super is not called, so when addBaby is false the back key does nothing.
     */
    @Override
    public void onBackPressed() {
        if(addBaby){
            finish();
        }
    }

}
