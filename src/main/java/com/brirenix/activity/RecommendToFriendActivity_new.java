/*
 * Shows a QR code for the share page URL and offers six buttons that send a recommendation text
 * with that URL to social share targets or to SMS. onCreate runs getViews before setViews and
 * init, because both of them use the fields that getViews fills. init replaces the default URL
 * with ServerConfig's share page and builds content from it. Because init finishes inside
 * onCreate, every click handler reads the final URL and text.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirenix.BaseActivity;
import com.brirenix.bean.ServerConfig;
import com.brirenix.share.SocialShareUtil;
import com.ralmeza.brirenix.R;
import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

/**
 * 新版推荐给朋友界面
 */
public class RecommendToFriendActivity_new extends BaseActivity implements View.OnClickListener {
    /**返回按钮*/
    private LinearLayout backLl; 
    /**二维码图片*/
    private ImageView qrcodeIv; 
    /**二维码URL*/
    private String downUrl = "http://share.example/app"; 
    /**
     * Built in init as fixed text followed by downUrl, so it stays null until init has run.
     */
    private String content;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_to_freind1);
        getViews();
        setViews();
        init();
    }

    @Override
    protected void getViews() {
        backLl = (LinearLayout) findViewById(R.id.back_ll);
        qrcodeIv = (ImageView)findViewById(R.id.qrcode_iv);
    }
    
    private void init(){
        // Replaces the field's default value before any button can be clicked.
        downUrl = ServerConfig.getShare_floor_page();
        content = "口袋宝宝是现在最受欢迎的宝宝智能家庭相册，把宝宝从小到大的照片视频都装进口袋，让远方的家人随时看宝宝，很适合你们家，下载地址："+downUrl;
        try {
            // If encoding throws or returns null, the ImageView keeps whatever the layout gave it.
            Bitmap qrcodeBitmap = EncodingHandler.createQRCode(downUrl, 400);
            if (null != qrcodeBitmap) {
                qrcodeIv.setImageBitmap(qrcodeBitmap);
            }
        } catch (WriterException e) {
            //ignore.
        }
    }

    @Override
    protected void setViews() {
        backLl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(R.id.weixin_ll).setOnClickListener(this);
        findViewById(R.id.circle_ll).setOnClickListener(this);
        findViewById(R.id.qq_ll).setOnClickListener(this);
        findViewById(R.id.qzone_ll).setOnClickListener(this);
        findViewById(R.id.weibo_ll).setOnClickListener(this);
        findViewById(R.id.sms_ll).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weixin_ll:
                // This target gets its own fixed text without the URL. The other four social
                // targets get content, which already ends with the URL, and also get the URL as a
                // separate argument.
                SocialShareUtil.getInstance().recommendToWeixin("口袋宝宝是现在最受欢迎的宝宝云空间。无限存储所有宝宝照片视频，方便异地家人一起看宝宝。还有可爱晒娃日记。",downUrl,this);
                break;
            case R.id.circle_ll:
                SocialShareUtil.getInstance().recommendToCircle(content,downUrl,this);
               break;
            case R.id.qq_ll:
                SocialShareUtil.getInstance().recommendToQQ(content,downUrl,this);
                break;
            case R.id.qzone_ll:
                SocialShareUtil.getInstance().recommendToQzone(content,downUrl,this);
                break;
            case R.id.weibo_ll:
                SocialShareUtil.getInstance().recommendToWeibo(content,downUrl,this);
                break;
            case R.id.sms_ll:
                // smsto with no recipient opens an SMS composer where the user picks a number, and
                // sms_body fills in the message text.
                Uri smsToUri = Uri.parse("smsto:");
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", content);
                startActivity(intent);
                break;
        }
    }
}
