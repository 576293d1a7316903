/*
 * Shows the personalised diary image that was just generated and lets the user share it or leave
 * the screen. onCreate looks up the views, makes this activity their click listener, reads the
 * diary file path, link, type, template id and record time from the launching intent, and builds
 * one share callback. Half a second later it broadcasts the dynamic top-refresh action. onClick
 * either returns to the diary details or main screen, or sends three counting events and hands the
 * image file to one platform through ShareAction. onActivityResult passes results that carry data
 * on to UMShareAPI so the share SDK can finish its callback.
 */
package com.brirenix.diary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.DiaryDetailsActivity;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 生成个性日记后，分享 界面
 * 
 */
public class BlinkingDiaryResultActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout backLL;//返回日记编辑
	private TextView backDynamicTV;//回到动态
	private ImageView circleIV;//微信圈
	private ImageView weixinIV;//微信
	private ImageView qqIV;//QQ
	private ImageView qqZoneIV;//QQ空间
	private ImageView sinaIV;//新浪微博
	private ImageView diaryIV;

	/**
	 * Decoded in RGB_565 from diaryPath and kept for the life of the screen; it stays null when no
	 * path was passed.
	 */
	private Bitmap diaryBitmap;
	private String diaryPath;
	/**
	 * Used as the target link only by the WEIXIN_CIRCLE and QZONE shares.
	 */
	private String imageUrl;
	/**
	 * Falls back to the current time when the intent has no recordTime, and is passed back to the
	 * details screen.
	 */
	private long diaryTimeMilli;
	private String type;
	/**
	 * Sent only as an analytics value; it is set to "unknown" when the extra is empty so the event
	 * still carries a value.
	 */
	private String modleId;

	/**
	 * Created with the activity on the main thread, so the delayed broadcast below runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One listener shared by every platform; it only shows a toast for success, error or cancel.
	 */
	private UMShareListener snsListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_blinking_diary_result);

		// getViews must run first because setViews and initData both use the view fields it fills.
		getViews();
		setViews();
		initData();
		initShare();
		// Runs 500 ms after creation and notifies any receiver registered for the dynamic
		// top-refresh action.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent =new Intent("com.ralmeza.brirenix.dynamic.action_top_refresh");
				sendBroadcast(intent);
			}
		}, 500);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// getStringExtra returns null for a missing extra, so any of these fields can be null.
		diaryPath = getIntent().getStringExtra("diaryPath");
		imageUrl = getIntent().getStringExtra("imageUrl");
		type = getIntent().getStringExtra("type");
		modleId = getIntent().getStringExtra("modle_id");
		if (StringUtil.isEmpty(modleId)) {
			modleId = "unknown";
		}
		diaryTimeMilli = getIntent().getLongExtra("recordTime", System.currentTimeMillis());
		if(!StringUtil.isEmpty(diaryPath)) {
			// The image is shown only when the decoded bitmap passes isUsable; otherwise the view
			// keeps whatever the layout gave it.
			diaryBitmap = CommonBitmapUtil.getRGB_565Bitmap(diaryPath);
			if(CommonBitmapUtil.isUsable(diaryBitmap)) {
				diaryIV.setImageBitmap(diaryBitmap);
			}
		}
	}

	private void initShare() {
		// The toasts use the application instance rather than this activity as their context.
		snsListener = new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA share_media) {
				Toast.makeText(MyApplication.getInstance(), "分享成功！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SHARE_MEDIA share_media, Throwable throwable) {
				Toast.makeText(MyApplication.getInstance(), "分享失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media) {
				Toast.makeText(MyApplication.getInstance(), "取消分享！", Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * 获得view的id
	 */
	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		backDynamicTV = (TextView) findViewById(R.id.back_to_dynamic_tv);
		circleIV = (ImageView) findViewById(R.id.weixin_circle_iv);
		weixinIV = (ImageView) findViewById(R.id.weixin_iv);
		qqIV = (ImageView) findViewById(R.id.qq_iv);
		qqZoneIV = (ImageView) findViewById(R.id.qq_zone_iv);
		sinaIV = (ImageView) findViewById(R.id.sina_iv);
		diaryIV = (ImageView) findViewById(R.id.diary_iv);
	}

	/**
	 * 给view设置点击事件监听器
	 */
	@Override
	protected void setViews() {
		backLL.setOnClickListener(this);
		backDynamicTV.setOnClickListener(this);
		circleIV.setOnClickListener(this);
		weixinIV.setOnClickListener(this);
		qqIV.setOnClickListener(this);
		qqZoneIV.setOnClickListener(this);
		sinaIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_ll:
			// Reopens the details screen for the same record, passing the time and a date derived
			// from it by DateUtil, then finishes this screen so it does not stay in the back
			// stack.
			Intent backDiaryDetailsIntent = new Intent(this, DiaryDetailsActivity.class);
			backDiaryDetailsIntent.putExtra("recordTime", diaryTimeMilli);
			backDiaryDetailsIntent.putExtra("recordDate", DateUtil.getDateByTime(diaryTimeMilli));
			startActivity(backDiaryDetailsIntent);
			finish();
			break;
		case R.id.back_to_dynamic_tv:
			// The "switch_to" extra asks the main screen to open its dynamic tab; the new-task
			// flag is added to the launch.
			Intent intent = new Intent(this, BabyMainActivity.class);
			intent.putExtra("switch_to", "dynamic");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			break;
		// Each share case sends the same three counting events (template id, diary type, channel
		// label) before sharing, so only the channel label differs between cases.
		case R.id.weixin_circle_iv:
			UmengEvent.sendCountData("blinking_diary_share_with_modle_id", modleId);
			UmengEvent.sendCountData("blinking_diary_share_with_type", type);
			UmengEvent.sendCountData("blinking_diary_share_with_share_type", "weixincircle");
			shareToCircle();
			break;
		case R.id.weixin_iv:
			UmengEvent.sendCountData("blinking_diary_share_with_modle_id", modleId);
			UmengEvent.sendCountData("blinking_diary_share_with_type", type);
			UmengEvent.sendCountData("blinking_diary_share_with_share_type", "weixin");
			shareToWeixin();
			break;
		case R.id.qq_zone_iv:
			UmengEvent.sendCountData("blinking_diary_share_with_modle_id", modleId);
			UmengEvent.sendCountData("blinking_diary_share_with_type", type);
			UmengEvent.sendCountData("blinking_diary_share_with_share_type", "qq_zone");
			shareToQQZone();
			break;
		case R.id.sina_iv:
			UmengEvent.sendCountData("blinking_diary_share_with_modle_id", modleId);
			UmengEvent.sendCountData("blinking_diary_share_with_type", type);
			UmengEvent.sendCountData("blinking_diary_share_with_share_type", "sina");
			shareToSina();
			break;
		case R.id.qq_iv:
			UmengEvent.sendCountData("blinking_diary_share_with_modle_id", modleId);
			UmengEvent.sendCountData("blinking_diary_share_with_type", type);
			UmengEvent.sendCountData("blinking_diary_share_with_share_type", "qq");
			shareToQQ();
			break;
		default:
			break;
		}
	}

	/**
	 * Moments share: a title with the baby's name, the image file and imageUrl as the link.
	 */
	private void shareToCircle() {
		new ShareAction(BlinkingDiaryResultActivity.this)
				.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
				.setCallback(snsListener)
				.withTitle("快来看" + MyApplication.getBabyName() + "的个性日记")
				.withMedia(new UMImage(this, "file://" + diaryPath))
				.withTargetUrl(imageUrl)
				.share();
	}

	/**
	 * Plain WEIXIN share sends only the image, with no title or link.
	 */
	private void shareToWeixin() {
		new ShareAction(BlinkingDiaryResultActivity.this)
				.setPlatform(SHARE_MEDIA.WEIXIN)
				.setCallback(snsListener)
				.withMedia(new UMImage(this, "file://" + diaryPath))
				.share();
	}

	/**
	 * QQ share: a fixed title plus the image, with no link.
	 */
	private void shareToQQ() {
		new ShareAction(BlinkingDiaryResultActivity.this)
				.setPlatform(SHARE_MEDIA.QQ)
				.setCallback(snsListener)
				.withTitle("来自口袋宝宝")
				.withMedia(new UMImage(this, "file://" + diaryPath))
				.share();
	}

	/**
	 * QZONE is the only share with title, text, image and link together.
	 */
	private void shareToQQZone() {
		new ShareAction(BlinkingDiaryResultActivity.this)
				.setPlatform(SHARE_MEDIA.QZONE)
				.setCallback(snsListener)
				.withTitle("来自口袋宝宝")
				.withText(MyApplication.getBabyName() + "宝宝的个性日记")
				.withMedia(new UMImage(this, "file://" + diaryPath))
				.withTargetUrl(imageUrl)
				.share();
	}

	/**
	 * SINA share: text with the baby's name plus the image, with no link.
	 */
	private void shareToSina() {
		new ShareAction(BlinkingDiaryResultActivity.this)
				.setPlatform(SHARE_MEDIA.SINA)
				.setCallback(snsListener)
				.withText("快来看" + MyApplication.getBabyName() + "的个性日记")
				.withMedia(new UMImage(this, "file://" + diaryPath))
				.share();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without data are not passed to the share SDK.
		if(data != null) {
			UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		}
	}
}
