/*
 * Runs the editor where a user places photos into a diary template, edits its text, stickers and
 * filters, and then saves the composed picture as a new diary. onCreate registers for EventBus
 * events and asks DiaryModleLoadManager for templates. The DiaryModleEvent reply fills the filter
 * menus and builds the template strip, and a template choice reported through onModleCallback
 * rebuilds the canvas in initModle(DiaryModle). Saving renders diaryContentRL to a JPEG and sends
 * a CreateDiaryEvent request; its reply starts DiaryUploadManager, whose DiaryImageUploadEvent
 * either opens the result screen or resets createState so the user can retry. The one handler
 * field drives the blink loop, the layout retry and the thumbnail hand-off.
 */
package com.brirenix.diary;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.T1Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.PageState;
import com.brirenix.bean.RequestState;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.common.RescodeType;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.DiaryEditDialog;
import com.brirenix.diary.adapter.DiaryModleRecyclerAdapter;
import com.brirenix.diary.bean.ImageFilter;
import com.brirenix.diary.event.BlinkingDiaryImageData;
import com.brirenix.diary.event.DiaryImageUploadEvent;
import com.brirenix.diary.event.DiaryModleEvent;
import com.brirenix.diary.listener.OnDiaryTextSelectListener;
import com.brirenix.diary.listener.OnImageClickListener;
import com.brirenix.diary.manager.DiaryDataGetManager;
import com.brirenix.diary.manager.DiaryModleLoadManager;
import com.brirenix.diary.manager.DiaryUploadManager;
import com.brirenix.diary.view.DiaryImageFilterView;
import com.brirenix.diary.view.DiaryPhotoView_new;
import com.brirenix.diary.view.DiaryTextView;
import com.brirenix.diary.view.LabelViewContainer;
import com.brirenix.diary.view.MeasureRelativeLayout;
import com.brirenix.diary.view.PhotoViewContainer;
import com.brirenix.diary.view.TietuViewContainer;
import com.brirenix.diary.view.TipViewContainer;
import com.brirenix.net.okhttp.eventbus.CreateDiaryEvent;
import com.brirenix.photoscan.TietuImgLoadManager;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class BlinkingDiaryEditActivity extends BaseActivity implements View.OnClickListener, OnImageClickListener, OnDiaryTextSelectListener, PhotoViewContainer.OnPhotoViewGestureListener
		, DiaryDataGetManager.OnBlinkingDiaryDataCallback, DiaryModleRecyclerAdapter.ModleDownCallack, DiaryModleRecyclerAdapter.Callback, DiaryImageFilterView.ImageFilterCallback {
	/**
	 * Tab ids for the template strip. currentTab starts at TAB_SINGLE_IMG, so a tap on the single
	 * tab does nothing until the multi tab has been chosen.
	 */
	private final int TAB_SINGLE_IMG = 0;
	private final int TAB_MULTI_IMG = 1;
	/**
	 * Canvas size in pixels, computed in initModle(DiaryModle) by fitting the template's aspect
	 * ratio into the content area. Every container uses it to place labels, and saveImage renders
	 * at this size.
	 */
	private int baseWidth = 0;
	private int baseHeight = 0;
	private RelativeLayout zoomTipRL;
	private LinearLayout backLL;
	private TextView saveTV;
	private RecyclerView modleRecyclerView;
	private MeasureRelativeLayout contentSV;
	private RelativeLayout diaryContentRL;
	private ImageView diaryBackIV;
	private View blinkingView;
	private LabelViewContainer labelContainer;
	private TipViewContainer tipContainer;
	private TietuViewContainer tietuContainer;
	private PhotoViewContainer photoViewContainer;
	private TextView singleImgTV;
	private TextView multiImgTV;
	private LinearLayout imgFilterLL;
	private RelativeLayout imgFilterRL;
	private LinearLayout imgMeiyanLL;
	private RelativeLayout imgMeiyanRL;
	private LinearLayout modleMenu;
	private DiaryImageFilterView filterMenu;
	private DiaryImageFilterView meiyanMenu;
	private ImageView guideIV;
    private DiaryPhotoView_new currentPhotoView;
    private RelativeLayout downRL;
    private ImageView downIV;
    private ProgressBar pb;
    /**
     * Caller-supplied origin tag, replaced by "unknown" when empty. It goes to analytics and the
     * result screen, and the value "common_diary" stops a picked image from changing the diary
     * time.
     */
    public String type;
    private int blinkingCount = 0;
    private int currentTab = TAB_SINGLE_IMG;
    /**
     * Blocks a second save while one is in flight. saveImage sets REQUESTING before rendering, and
     * every failure path after that sets it back to IDLE.
     */
    private RequestState createState = RequestState.IDLE;
    public String imgPath;
    /**
     * Image passed in by the caller. Only the first photo label built after start receives it,
     * because initModle nulls it right after, so later templates open with empty photo slots.
     */
    private BlinkingDiaryImageData initialData;
    /**
     * Persisted count of editor opens, including this one. Together with convertCount it limits
     * when the zoom tip plays.
     */
    private int openCount;
    /**
     * Number of templates applied in this activity instance, incremented on each completed
     * initModle(DiaryModle).
     */
    private int convertCount;
    private boolean showZoomTip = false;
    private ImageView zoomTipIV;
    /**
     * Stays null until a filter is applied. saveImage concatenates it with "", so the analytics
     * value is then the text "null".
     */
    private String currentFilterName;
    private ImageView tempIV;
    private View borderView1;
    private View borderView2;
    private LinearLayout addLabelLL;

	private ObjectAnimator animator;
	
	private DiaryModle currentModle;
	/**
	 * Set by the first edit-type DiaryModleEvent, whether it succeeded or not, and later events
	 * are then ignored. Most actions check it for null to stay inactive until template data has
	 * arrived.
	 */
	private DiaryParserResult diaryParserResult;
	private DiaryModleRecyclerAdapter modleAdapter;

	private DiaryDataGetManager dataGetManager = new DiaryDataGetManager(this);
	private DiaryUploadManager uploadManager = new DiaryUploadManager();
	private DiaryModleLoadManager modleLoadManager = new DiaryModleLoadManager();

	/**
	 * Cached size of contentSV, filled on the first initModle(DiaryModle) that sees a measured
	 * size, and also used by onShow for preview sizing.
	 */
	private int contentHeight;
	private int contentWidth;
	
	/**
	 * Created while the activity is constructed, so it posts to the main looper. That lets the
	 * thumbnail thread in onShow touch views through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Built once by startBlinking and then reused. initModle removes it from the handler so a
	 * blink from an earlier template does not continue.
	 */
	private Runnable blinkingRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_blinking_diary_create);
        // Registration comes before initModle() sends the template request, so the DiaryModleEvent
        // reply cannot arrive unheard.
        EventBus.getDefault().register(this);
        type = getIntent().getStringExtra("type");
        // May be null when the caller passes no image. It is only consumed later, by the first
        // photo label.
        initialData = (BlinkingDiaryImageData)getIntent().getSerializableExtra("data");
        if (StringUtil.isEmpty(type)) {
        	type = "unknown";
        }
        // Order matters: views are looked up first, then listeners are attached, and only then
        // does initModle() touch labelContainer and start the request.
        getViews();
        setViews();
        initModle();
        UmengEvent.sendCountData("blinking_diary_edit_go", type);
        T1Event.sendT1_appFirstOpenBehavior("write_customer_diary");
	}
	
	/**
	 * Seeds the label container with the diary text and time from the intent; the time falls back
	 * to now. It also increments and stores the open counter, reads the zoom-tip flag, and finally
	 * requests the template list.
	 */
	private void initModle() {
		labelContainer.setDiaryContent(getIntent().getStringExtra("content"));
		labelContainer.setDiaryTimemillis(getIntent().getLongExtra("createTime", System.currentTimeMillis()));
		openCount = SharedPrefer.getInt("com.ralmeza.brirenix.guide.blinking_diary_open_count", 0) + 1;
		SharedPrefer.setInt("com.ralmeza.brirenix.guide.blinking_diary_open_count", openCount);
		showZoomTip = SharedPrefer.getBoolean("com.ralmeza.brirenix.diary.show_tip", true);
		DiaryModle.resetDefaultString();
		dataGetManager.setDataCallback(this);
		modleLoadManager.requestDiaryModle();
	}
	
	/**
	 * Handles only the first DiaryModleEvent of type TYPE_EDIT. On failure it shows a toast and
	 * leaves the progress bar and hidden content as they are.
	 */
	public void onEventMainThread(DiaryModleEvent event) {
		if (event.type != DiaryModleEvent.TYPE_EDIT || diaryParserResult != null) {
			return;
		}
		diaryParserResult = event.result;
		if (diaryParserResult.rescode != RescodeType.SUCCESS) {
			ToastUtil.shortToast("获取数据失败");
		} else {
	        labelContainer.setDefaultString(diaryParserResult.getRandomDoc());
	        pb.setVisibility(View.GONE);
	        diaryContentRL.setVisibility(View.VISIBLE);
			// The filter menu takes the server-supplied filters, while the beauty menu uses a
			// fixed list from ImageFilter.
			filterMenu.setFilterList(ImageFilter.getFilterList(diaryParserResult.filterList));
			meiyanMenu.setFilterList(ImageFilter.getMeiyanFliters());
			init();
			//guide
	        boolean showGuide = SharedPrefer.getBoolean("com.ralmeza.brirenix.guide.guide_blinking_diary_edit", true);
	        if (showGuide) {
	        	SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.guide_blinking_diary_edit", false);
	        	Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(BlinkingDiaryEditActivity.this, R.drawable.diary_blinking_guide);;
				if (CommonBitmapUtil.isUsable(bitmap)) {
					guideIV.setImageBitmap(bitmap);
					guideIV.setVisibility(View.VISIBLE);
					guideIV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							guideIV.setVisibility(View.GONE);
						}
					});
				}
	        }
	        // No further template events are needed after a successful load, so the loader is
	        // released here. onDestroy checks for null because of this.
	        if (modleLoadManager != null) {
	            modleLoadManager.destroy();
	            modleLoadManager = null;
	        }
			if (diaryParserResult != null) {
				modleMenu.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void getViews() {
		backLL = (LinearLayout)findViewById(R.id.back_ll);
		saveTV = (TextView)findViewById(R.id.save_tv);
		modleRecyclerView = (RecyclerView)findViewById(R.id.diary_modle_recyclerview);
		contentSV = (MeasureRelativeLayout)findViewById(R.id.content_sv);
		diaryContentRL = (RelativeLayout)findViewById(R.id.diary_content_rl);
		diaryBackIV = (ImageView)findViewById(R.id.diary_back_iv);
		blinkingView = findViewById(R.id.diary_blinking_v);
		labelContainer = (LabelViewContainer)findViewById(R.id.labels_container);
		tipContainer = (TipViewContainer)findViewById(R.id.tip_container);
		tietuContainer = (TietuViewContainer)findViewById(R.id.tietu_container);
		photoViewContainer = (PhotoViewContainer)findViewById(R.id.photoview_container);
		singleImgTV = (TextView)findViewById(R.id.single_img_modle_tv);
		multiImgTV = (TextView)findViewById(R.id.multi_img_modle_tv);
		imgFilterLL = (LinearLayout)findViewById(R.id.img_filter_ll);
		imgFilterRL = (RelativeLayout)findViewById(R.id.img_filter_rl);
		imgMeiyanLL = (LinearLayout)findViewById(R.id.img_meiyan_ll);
		imgMeiyanRL = (RelativeLayout)findViewById(R.id.img_meiyan_rl);
		modleMenu = (LinearLayout)findViewById(R.id.modle_menu_ll);
		filterMenu = (DiaryImageFilterView)findViewById(R.id.filter_menu_dfv);
		meiyanMenu = (DiaryImageFilterView)findViewById(R.id.filter_menu_dmv);
		guideIV = (ImageView)findViewById(R.id.guide_iv);
		downRL = (RelativeLayout)findViewById(R.id.down_rl);
		downIV = (ImageView)findViewById(R.id.img_iv);
		pb = (ProgressBar)findViewById(R.id.pb);
		zoomTipIV = (ImageView)findViewById(R.id.zoom_tip_iv);
		zoomTipRL = (RelativeLayout)findViewById(R.id.zoom_tip_rl);
		addLabelLL = (LinearLayout)findViewById(R.id.diary_label_ll);
		zoomTipIV.setImageBitmap(BitmapGetter.getResourceBitmap(this, R.drawable.blinking_diary_zoom_tip));
		tempIV = (ImageView)findViewById(R.id.temp_iv);
		borderView1 = findViewById(R.id.border_v_1);
		borderView2 = findViewById(R.id.border_v_2);
		// Templates scroll in one horizontal row.
		LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		modleRecyclerView.setLayoutManager(layout);
		DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
		modleRecyclerView.setItemAnimator(itemAnimator);
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(this);
		saveTV.setOnClickListener(this);
		singleImgTV.setOnClickListener(this);
		multiImgTV.setOnClickListener(this);
		imgFilterLL.setOnClickListener(this);
		imgMeiyanLL.setOnClickListener(this);
        contentSV.setOverScrollMode(View.OVER_SCROLL_NEVER);
        modleRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        filterMenu.setFilterCallback(this);
        meiyanMenu.setFilterCallback(this);
        photoViewContainer.setOnImageClickListener(this);
        photoViewContainer.setOnPhotoViewGestureListener(this);
        labelContainer.setOnDiaryTextSelectListener(this);
        addLabelLL.setOnClickListener(this);
	}
	
	/**
	 * Routes taps by view id. Unknown ids fall through and do nothing.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_ll:
			finish();
			break;
		case R.id.save_tv:
			saveImage();
			break;
		case R.id.single_img_modle_tv:
			switchTab(TAB_SINGLE_IMG);
			break;
		case R.id.multi_img_modle_tv:
			UmengEvent.sendCountData("blinking_diary_click_pingtu");
			switchTab(TAB_MULTI_IMG);
			break;
		case R.id.diary_label_ll:
			//tietu
			UmengEvent.sendCountData("blinking_diary_click_tiezhi");
			// Asks the data manager for the sticker list of the loaded template data; a chosen
			// sticker comes back through onAddTietuItem.
			dataGetManager.getTietu(diaryParserResult);
			break;
		case R.id.img_filter_ll:
			//滤镜
			UmengEvent.sendCountData("blinking_diary_click_lvjing");
			switchImageFilter();
			break;
		case R.id.img_meiyan_ll:
			//美颜
			switchMeiyanFilter();
			break;
		default:
			break;
		}
	}

	/**
	 * Swaps the template strip between single- and multi-photo templates and restyles both tabs.
	 * It is ignored before data arrives or when the tab is already active. Filter and beauty
	 * buttons are hidden on the multi tab because those features require a single-photo template.
	 */
	public void switchTab(int tab) {
		if (diaryParserResult == null || (currentTab == tab)) {
			return;
		}
		if (diaryParserResult == null) {
			return;
		}
		if (tab == TAB_SINGLE_IMG) {
			currentTab = tab;
			modleAdapter.notifyData(diaryParserResult.getSingleModles());
			modleRecyclerView.scrollToPosition(0);
			imgFilterRL.setVisibility(View.VISIBLE);
			imgMeiyanRL.setVisibility(View.VISIBLE);
			singleImgTV.setBackgroundResource(R.drawable.shape_blinking_diary_2);
			singleImgTV.setTextColor(0xffff5d6c);
			multiImgTV.setBackgroundResource(R.drawable.shape_blinking_diary_1);
			multiImgTV.setTextColor(Color.WHITE);
		} else if (tab == TAB_MULTI_IMG) {
			ArrayList<DiaryModle> multiList = diaryParserResult.getMultiModles();
			// With no multi-photo templates the tab does not change and a toast is shown.
			if (multiList == null || multiList.size() <= 0) {
				toastString("没有多图模板");
				return;
			}
			currentTab = tab;
			modleAdapter.notifyData(multiList);
			modleRecyclerView.scrollToPosition(0);
			imgFilterRL.setVisibility(View.GONE);
			imgMeiyanRL.setVisibility(View.GONE);
			multiImgTV.setBackgroundResource(R.drawable.shape_blinking_diary_2);
			multiImgTV.setTextColor(0xffff5d6c);
			singleImgTV.setBackgroundResource(R.drawable.shape_blinking_diary_1);
			singleImgTV.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Opens the filter menu in place of the template menu, but only for a single-photo template
	 * whose photo container holds a usable original bitmap. onFilterBack restores the template
	 * menu.
	 */
	public void switchImageFilter() {
		if (currentModle == null || currentModle.isMulitPhoto()) {
			toastString("请选择单图模板，单图模板才有滤镜功能");
			return;
		}
		Bitmap bitmap = photoViewContainer.getOriginalBitmap();
		if (CommonBitmapUtil.isUsable(bitmap)) {
			filterMenu.setVisibility(View.VISIBLE);
			modleMenu.setVisibility(View.GONE);
			filterMenu.setOriginalBitmap(bitmap);
		} else {
			toastString("还没有选择图片");
		}
	}

	/**
	 * Same checks as switchImageFilter, but it opens the beauty menu.
	 */
	public void switchMeiyanFilter() {
		if (currentModle == null || currentModle.isMulitPhoto()) {
			toastString("请选择单图模板，单图模板才有滤镜功能");
			return;
		}
		Bitmap bitmap = photoViewContainer.getOriginalBitmap();
		if (CommonBitmapUtil.isUsable(bitmap)) {
			meiyanMenu.setVisibility(View.VISIBLE);
			modleMenu.setVisibility(View.GONE);
			meiyanMenu.setOriginalBitmap(bitmap);
		} else {
			toastString("还没有选择图片");
		}
	}

	/**
	 * The adapter starts on the single-photo list and selects index 0.
	 */
	private void init() {
		modleAdapter = new DiaryModleRecyclerAdapter(BlinkingDiaryEditActivity.this, diaryParserResult.getSingleModles(), this, diaryParserResult, this);
		modleRecyclerView.setAdapter(modleAdapter);
		modleAdapter.chooseSelect(0);
	}

	/**
	 * Writes the zoom-tip flag back to preferences, then stops event delivery and releases the
	 * upload manager.
	 */
	@Override
	protected void onDestroy() {
        if (modleLoadManager != null) {
            modleLoadManager.destroy();
            modleLoadManager = null;
        }
		SharedPrefer.setBoolean("com.ralmeza.brirenix.diary.show_tip", showZoomTip);
        EventBus.getDefault().unregister(this);
        uploadManager.destroy();
		super.onDestroy();
	}
	
	/**
	 * Applies a template. It needs the measured size of contentSV; while both width and height are
	 * still zero it retries every 50 ms until the page state is onMiss. It then fits the canvas,
	 * clears labels and photos, sets the background, rebuilds photo, text and caption views, and
	 * starts the blink and zoom hints.
	 */
	private void initModle(final DiaryModle modle) {
		int contentHeight = this.contentHeight;
		int contentWidth = this.contentWidth;
		if (contentHeight <= 0 && contentWidth <= 0) {
			contentHeight = contentSV.height;
			contentWidth = contentSV.width;
			this.contentHeight = contentHeight;
			this.contentWidth = contentWidth;
		}
		if (contentHeight <= 0 && contentWidth <= 0) {
			if (pageState != PageState.onMiss) {
				this.contentHeight = contentHeight;
				this.contentWidth = contentWidth;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initModle(modle);
					}
				}, 50);
			}
			return;
		}
		convertCount++;
		// The zoom tip stays transparent until startZoomTip animates it, so a tip left from the
		// previous template disappears.
		zoomTipRL.setAlpha(0);
		currentModle = modle;
		// Compares aspect ratios by cross-multiplying instead of dividing. For a 600x800 template
		// in a 1080x1200 area, 600*1200=720000 is not greater than 800*1080=864000, so the height
		// binds: 1200 high and 600*1200/800=900 wide. For an 800x600 template the width binds:
		// 1080 wide and 1080*600/800=810 high.
		if (modle.width * contentHeight > modle.height * contentWidth) {
			baseWidth = contentWidth;
			baseHeight = baseWidth * modle.height / modle.width;
		} else {
			baseHeight = contentHeight;
			baseWidth = modle.width * contentHeight / modle.height;
		}
		initContainerAndBackground(baseWidth, baseHeight);
		// Only labels and photos are cleared here; stickers in tietuContainer and tips in
		// tipContainer stay in place across template changes.
		labelContainer.removeAllViews();
		photoViewContainer.removeAllViews();
		if (blinkingRunnable != null) {
			handler.removeCallbacks(blinkingRunnable);
		}
		blinkingView.setAlpha(0);
		boolean hasBack = false;
		// A local template has a background when it has a positive resource id, and a remote one
		// when it has a bgUrl. A remote background is decoded from the diary storage folder under
		// a file name derived from the URL.
		if (modle.isLocal) {
			if (modle.bgResId > 0) {
				hasBack = true;
			}
		} else if (!StringUtil.isEmpty(modle.bgUrl)) {
			hasBack = true;
		}
		if (hasBack) {
			diaryBackIV.setVisibility(View.VISIBLE);
			if (modle.isLocal) {
				Bitmap bm = CommonBitmapUtil.getRGB_565Bitmap(BlinkingDiaryEditActivity.this, modle.bgResId);
				if (CommonBitmapUtil.isUsable(bm)) {
					diaryBackIV.setImageBitmap(bm);
				}
			} else if (!StringUtil.isEmpty(modle.bgUrl)) {
				Bitmap bitmap = CommonBitmapUtil.getRGB_565Bitmap(Storages.diaryPath + File.separator + diaryParserResult.getNetFileName(modle.bgUrl));
				if (CommonBitmapUtil.isUsable(bitmap)) {
					diaryBackIV.setImageBitmap(bitmap);
				}
			}
		} else {
			diaryBackIV.setVisibility(View.GONE);
		}
		// The tapped photo view belonged to the layout that was just removed.
		currentPhotoView = null;
		int count = modle.labelList.size();
		DiaryLabel label;
		for (int i = 0; i < count; i++) {
			label = modle.labelList.get(i);
			// Labels of type "photo" become photo slots, with a placeholder image path derived
			// from phImage. All other labels become text views, either plain or container-style.
			if (StringUtil.equal(label.type, "photo")) {
				String defaultLocalPath = Storages.diaryPath + File.separator + diaryParserResult.getNetFileName(label.phImage);
				photoViewContainer.addPhotoView(label, modle, initialData, defaultLocalPath, baseWidth, baseHeight);
				initialData = null;
			} else {
				if (!label.isContainer) {
					labelContainer.addLabelView(label, modle, baseWidth, baseHeight);
				} else {
					labelContainer.addContainerLabelView(label, modle, baseWidth, baseHeight);
				}
			}
		}
		// Captions are optional. Each one gets a background image read from diary storage.
		if (modle.captions != null) {
			int captionCount = modle.captions.size();
			DiaryCaption caption;
			for (int i = 0; i < captionCount; i++) {
				caption = modle.captions.get(i);
				String localpath = Storages.diaryPath + File.separator + diaryParserResult.getNetFileName(caption.bgImage);
				labelContainer.addCaptionView(caption, modle, localpath, baseWidth, baseHeight);
			}
		}
		//start blinking
		startBlinking();
		startZoomTip();
    }
    
	/**
	 * Overlays the first photo with the zoom hint. The condition reduces to openCount <= 3 with
	 * convertCount <= 1, so the hint plays only for the first template of the first three opens,
	 * and only while showZoomTip is set.
	 */
	private void startZoomTip() {
		DiaryPhotoView_new photoview = photoViewContainer.getFirstSortPhotoView();
		if (photoview != null && showZoomTip) {
			if ((openCount <= 1 && convertCount <= 1) || (openCount == 2 && convertCount <= 1) || (openCount == 3 && convertCount <= 1)) {
				FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams)photoview.getLayoutParams();
				RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams)zoomTipRL.getLayoutParams();
				zoomParams.width = photoParams.width;
				zoomParams.height = photoParams.height;
				zoomParams.leftMargin = photoParams.leftMargin;
				zoomParams.topMargin = photoParams.topMargin;
				zoomTipRL.setLayoutParams(zoomParams);
				// The five alpha keyframes are evenly spaced over 4000 ms, so the tip stays opaque
				// until 3000 ms and then fades out during the last second.
				animator = ObjectAnimator.ofFloat(zoomTipRL, "alpha", 1, 1, 1, 1, 0).setDuration(4000);
				animator.start();
			}
		}
	}

	/**
	 * Resizes only the canvas container; the child views take their positions from baseWidth and
	 * baseHeight.
	 */
	private void initContainerAndBackground(int width, int height) {
		RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) diaryContentRL.getLayoutParams();
		containerParams.width = width;
		containerParams.height = height;
		diaryContentRL.setLayoutParams(containerParams);
	}
	
    /**
     * Places blinkingView over the label container's content rect and flashes it. Nothing happens
     * when that rect is null.
     */
    private void startBlinking() {
    	Rect contentRect = labelContainer.getContentRect();
    	if (contentRect != null) {
			RelativeLayout.LayoutParams blinkParams = (RelativeLayout.LayoutParams) blinkingView.getLayoutParams();
    		blinkParams.width = contentRect.width();
			blinkParams.height = contentRect.height();
			blinkParams.leftMargin = contentRect.left;
			blinkParams.topMargin = contentRect.top;
			blinkingView.setLayoutParams(blinkParams);
			blinkingView.setVisibility(View.VISIBLE);
			blinkingCount = 0;
			if (blinkingRunnable == null) {
				blinkingRunnable = new Runnable() {
					@Override
					public void run() {
						blinkingCount++;
						if (blinkingCount <= 4) {
							// Starting 300 ms after setup, ticks run every 600 ms. Counts 1 to 4
							// give alpha 0, 1, 0, 1, so the view shows twice; count 5 hides it and
							// stops the loop.
							blinkingView.setAlpha((blinkingCount + 1) % 2);
							// Removing before posting keeps at most one pending tick.
							handler.removeCallbacks(blinkingRunnable);
							handler.postDelayed(blinkingRunnable, 600);
						} else {
							blinkingView.setAlpha(0);
						}
					}
				};
			}
			handler.postDelayed(blinkingRunnable, 300);
    	}
	}

	/**
	 * Validates the photos, renders the canvas to a JPEG in diarySavePath named by the current
	 * milliseconds, and starts diary creation. Analytics are sent before the checks, so they count
	 * attempts as well as successful saves.
	 */
	private void saveImage() {
		if (createState == RequestState.REQUESTING || currentModle == null) {
			return;
		}
        UmengEvent.sendCountData("blinking_diary_save_with_modle_id", currentModle.id);
        UmengEvent.sendCountData("blinking_diary_save_with_type", type);
        UmengEvent.sendCountData("blinking_diary_save_with_filter", "" + currentFilterName);
		// Each photo slot must have an image, and then each image must fill its slot; each check
		// shows its own toast.
		if (!photoViewContainer.fullPhoto()) {
			toastString("日记图片不能为空");
			return;
		}
		if (T0Event.isT0()) {
            UmengEvent.sendCountData("t0_writePersonalDiary");
        }
		if (!photoViewContainer.fullFill()) {
			toastString("请将图片充满指定区域后保存");
			return;
		}
		// Sticker handles and tip delete buttons are dismissed so they are not drawn into the
		// picture.
		tietuContainer.dismissTietuOperate();
		tipContainer.hideDelete();
		createState = RequestState.REQUESTING;
		// The blink highlight and zoom tip are hidden while the content is drawn, so they do not
		// end up in the saved image. They get back their earlier visibility right after.
		int zoomTipVisibility = zoomTipRL.getVisibility();
		blinkingView.setVisibility(View.INVISIBLE);
		zoomTipRL.setVisibility(View.INVISIBLE);
		// Draws the canvas using both its on-screen size and the template's own width and height.
		Bitmap bitmap = CommonBitmapUtil.convertViewToBitmap(diaryContentRL, baseWidth, baseHeight, currentModle.width, currentModle.height);
		blinkingView.setVisibility(View.VISIBLE);
		zoomTipRL.setVisibility(zoomTipVisibility);
		if (CommonBitmapUtil.isUsable(bitmap)) {
			imgPath = Storages.diarySavePath + File.separator + System.currentTimeMillis() + ".jpg";
			BitmapUtil.saveBitmapToFile(bitmap, imgPath);
			File file = new File(imgPath);
			// A missing file, or one under 1000 bytes, counts as a failed write and unlocks saving
			// again.
			if (!file.exists() || file.length() < 1000) {
				toastString("保存图片失败，请重试");
				createState = RequestState.IDLE;
			} else {
				showProgressDial("上传个性日记中...");
				// The diary text sent is the content as combined by tipContainer. The reply comes
				// to onEventMainThread(CreateDiaryEvent), and createState stays REQUESTING until
				// then.
				CreateDiaryEvent.request(MyApplication.getBabyId(), "", tipContainer.addLable(labelContainer.getDiaryContent()), labelContainer.getDiaryTimemillis(), "", "", null, CreateDiaryEvent.TYPE_PICTURE);
			}
		} else {
			toastString("保存图片失败，请重试");
			createState = RequestState.IDLE;
		}
	}

	/**
	 * Second step of saving. It reacts only to TYPE_PICTURE replies; a non-success code or an id
	 * of zero or less ends the attempt, and a valid id starts the image upload.
	 */
	public void onEventMainThread(CreateDiaryEvent event) {
		if (event.type != CreateDiaryEvent.TYPE_PICTURE) {
			return;
		}
		if (event.rescode != RescodeType.SUCCESS || event.diaryId <= 0) {
			dismissProgressDial();
			toastString("创建日记失败");
			createState = RequestState.IDLE;
		} else {
			uploadDiaryPhoto(event.diaryId, imgPath);
		}
	}
	
	/**
	 * Id of the first-sorted photo view, or 0 when the template has no photo view.
	 */
	private long getPhotoId() {
		DiaryPhotoView_new photoView = photoViewContainer.getFirstSortPhotoView();
		if (photoView != null) {
			return photoView.getPhotoId();
		}
		return 0;
	}
	
	/**
	 * Last step of saving. On success it opens the result screen with the upload details and
	 * closes the editor. On failure it unlocks saving again. The refresh broadcast goes out in
	 * both cases, so listeners also refresh when only the picture upload failed.
	 */
	public void onEventMainThread(DiaryImageUploadEvent event) {
		if (event.success) {
			dismissProgressDial();
			Intent intent = new Intent(this, BlinkingDiaryResultActivity.class);
			intent.putExtra("diaryPath", event.diaryPath);
			intent.putExtra("imageUrl", event.imageUrl);
			intent.putExtra("recordTime", event.recordTime);
			intent.putExtra("type", type);
			intent.putExtra("modle_id", event.modle_id);
			startActivity(intent);
            sendBroadcast(new Intent("com.ralmeza.brirenix.refresh.action_create_new_diary"));
            UmengEvent.sendCountData("create_blinking_diary_count");
			finish();
		} else {
			dismissProgressDial();
			toastString("上传个性日记图片失败");
			sendBroadcast(new Intent("com.ralmeza.brirenix.refresh.action_create_new_diary"));
			createState = RequestState.IDLE;
		}
	}
	
	/**
	 * The manager gets the created diary id, the saved file, the template, the main photo's id,
	 * and the diary time and text.
	 */
	private void uploadDiaryPhoto(long diaryId, String filePath) {
		uploadManager.setData(diaryId, filePath, currentModle, getPhotoId(), labelContainer.getDiaryTimemillis(), labelContainer.getDiaryContent(), handler);
		uploadManager.startUpload();
	}
	
    /**
     * A photo tap that only closes an active sticker edit stops there. Otherwise an image is
     * requested only when the current template has a photo label.
     */
    private void chooseBabyImage() {
    	if (tietuContainer.dismissTietuOperate()) {
    		return;
    	}
    	if (currentModle == null) {
    		return;
    	}
		DiaryLabel label = currentModle.getLabel("photo");
		if (label == null) {
			return;
		}
		dataGetManager.getImage();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the data manager can take the result of the screen it started for picking
        // images or stickers.
        dataGetManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onImageClick(DiaryPhotoView_new photoview) {
		// Remembered so onImageChoose knows which slot to fill.
		currentPhotoView = photoview;
        chooseBabyImage();
	}
	
	@Override
	public void onDiaryTextSelect(final DiaryTextView diaryTextView) {
		DiaryEditDialog dialog = DialogUtil.getDiaryEditDialog(this, diaryTextView.getLabel().color, labelContainer.getDiaryContent(), null, new DiaryEditDialog.Callback() {
			@Override
			public void callback(String diary) {
				if (diary != null) {
					labelContainer.setDiaryContent(diary);
					diaryTextView.setCurrentText(labelContainer.getText(diaryTextView.getLabel()));
				}
			}
		}, false);
		dialog.show();
	}

	@Override
	public void onPhotoGestureDown() {
		if (animator != null) {
			animator.cancel();
			zoomTipRL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onExchangeStart(Rect fromRect, Bitmap bitmap) {
		LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) tempIV.getLayoutParams();
		tempParams.width = fromRect.width();
		tempParams.height = fromRect.height();
		tempParams.leftMargin = fromRect.left;
		tempParams.topMargin = fromRect.top;
		tempIV.setLayoutParams(tempParams);
		tempIV.setImageBitmap(bitmap);
		tempIV.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams borderParams1 = (RelativeLayout.LayoutParams)borderView1.getLayoutParams();
		borderParams1.width = fromRect.width();
		borderParams1.height = fromRect.height();
		borderParams1.leftMargin = fromRect.left;
		borderParams1.topMargin = fromRect.top;
		borderView1.setLayoutParams(borderParams1);
		borderView1.setVisibility(View.VISIBLE);
	}

	@Override
	public void onExchangeMove(Rect fromRect, Rect toRect) {
		LinearLayout.LayoutParams tempParams = (LinearLayout.LayoutParams) tempIV.getLayoutParams();
		tempParams.width = fromRect.width();
		tempParams.height = fromRect.height();
		tempParams.leftMargin = fromRect.left;
		tempParams.topMargin = fromRect.top;
		tempIV.setLayoutParams(tempParams);
		if (toRect == null) {
			borderView2.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams borderParams1 = (RelativeLayout.LayoutParams)borderView2.getLayoutParams();
			borderParams1.width = toRect.width();
			borderParams1.height = toRect.height();
			borderParams1.leftMargin = toRect.left;
			borderParams1.topMargin = toRect.top;
			borderView2.setLayoutParams(borderParams1);
			borderView2.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onExchangeEnd() {
		tempIV.setVisibility(View.GONE);
		borderView1.setVisibility(View.GONE);
		borderView2.setVisibility(View.GONE);
	}

	@Override
	public void onAddTip() {
		if (tipContainer != null && diaryParserResult != null) {
			tipContainer.addTipView(baseWidth, baseHeight);
		}
	}

	@Override
	public void onAddTietuItem(TietuItem item) {
		if (tietuContainer != null && diaryParserResult != null) {
			// The sticker file path is derived from the full network URL of the item's background.
			String filepath = TietuImgLoadManager.getFilepath(diaryParserResult.getNetUrl(item.bgurl));
			tietuContainer.addTietuItem(item, filepath);
		}
	}
	
	@Override
	public void onImageChoose(BlinkingDiaryImageData data, long recordTime) {
		if (!StringUtil.equal(type, "common_diary") && currentPhotoView != null && currentPhotoView == photoViewContainer.getFirstSortPhotoView()) {
			labelContainer.setDiaryTimemillis(recordTime);
		}
		if (currentPhotoView != null) {
			currentPhotoView.setData(data);
		}
	}

	@Override
	public void onModleCallback(DiaryModle modle) {
		initModle(modle);
	}

	@Override
	public void onShow(final DiaryModle modle, final DiaryParserResult result) {
        int width;
        int height;
        if (contentHeight * modle.width > contentWidth * modle.height) {
        	width = contentWidth;
        	height = contentWidth * modle.height/modle.width;
        } else {
            height = contentHeight;
            width = contentHeight * modle.width/modle.height;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downIV.getLayoutParams();
        params.width = width;
        params.height = height;
        downIV.setLayoutParams(params);
        downRL.setVisibility(View.VISIBLE);
        diaryContentRL.setVisibility(View.INVISIBLE);
        new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = DiaryModleDownUtil.getThumbBitmap(BlinkingDiaryEditActivity.this, modle, result);
                if (CommonBitmapUtil.isUsable(bitmap)) {
                    handler.post(new Runnable() {
						@Override
						public void run() {
		                    downIV.setImageBitmap(bitmap);
						}
					});
                }
			};
		}.start();
	}

	@Override
	public void onDimiss() {
		diaryContentRL.setVisibility(View.VISIBLE);
		downRL.setVisibility(View.GONE);
	}

	@Override
	public void onImageFilter(Bitmap bitmap, String filterName) {
		photoViewContainer.setFilterBitmap(bitmap);
		currentFilterName = filterName;
	}

	@Override
	public void onFilterBack() {
		modleMenu.setVisibility(View.VISIBLE);
		filterMenu.setVisibility(View.GONE);
		meiyanMenu.setVisibility(View.GONE);
	}
}
