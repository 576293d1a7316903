/*
 * Builds a diary page from template objects by adding scaled child views: caption blocks with
 * their own background and labels, single labels, and vertical stacks of sub-labels, each text
 * shown in a DiaryTextView. Every template coordinate and size is scaled by baseWidth /
 * modle.width, so the model's layout is stretched to the container width while keeping its
 * proportions. Label text is resolved by getText from the content, default string and timestamp
 * held in fields, so those setters must be called before the add methods. The bounds of the
 * content label are kept in contentRect, and taps on it, or on a caption holding it, go to the
 * OnDiaryTextSelectListener.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirenix.MyApplication;
import com.brirenix.bean.BabyAge;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.diary.DiaryCaption;
import com.brirenix.diary.DiaryLabel;
import com.brirenix.diary.DiaryModle;
import com.brirenix.diary.listener.OnDiaryTextSelectListener;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.DiaryCaptionRalativeLayout;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 标签视图的容器
 */
public class LabelViewContainer extends RelativeLayout {

	private String diaryContent;// 日记内容
	private String defaultString;// 日记内容为空时的展现内容
	/**
	 * Defaults to the time the container was created; age and date labels are computed from it
	 * when they are added.
	 */
	private long diaryTimemillis = System.currentTimeMillis();// 日记时间
	private OnDiaryTextSelectListener onDiaryTextSelectListener;// 控制控件点击的监听

	/**
	 * Bounds of the most recently added content label in this container's coordinates; null until
	 * one is added and again after removeAllViews.
	 */
	private Rect contentRect = null;

	public LabelViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LabelViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LabelViewContainer(Context context) {
		super(context);
	}

	public void setOnDiaryTextSelectListener(
			OnDiaryTextSelectListener onDiaryTextSelectListener) {
		this.onDiaryTextSelectListener = onDiaryTextSelectListener;
	}

	public Rect getContentRect() {
		return contentRect;
	}

	@Override
	public void removeAllViews() {
		contentRect = null;
		super.removeAllViews();
	}

	/**
	 * 添加容器布局
	 */
	public void addCaptionView(final DiaryCaption caption, DiaryModle modle,
			String localPath, final int baseWidth, final int baseHeight) {

		// Adds a caption block and then one DiaryTextView per caption label inside it, positioned
		// relative to the caption; drag deltas reported through its TouchChangeCallback move the
		// caption, and a tap selects its content label.
		final DiaryCaptionRalativeLayout captionRL = new DiaryCaptionRalativeLayout(
				getContext());
		LayoutParams params = new LayoutParams(0, 0);
		// Each template value is scaled with integer arithmetic, multiplying first then dividing:
		// x 100 in a 750-wide model on a 1080-wide container becomes 100 * 1080 / 750 = 144.
		params.width = caption.width * baseWidth / modle.width;
		// Height is scaled by the width ratio too, so the caption keeps its template proportions
		// whatever baseHeight is.
		params.height = caption.height * baseWidth / modle.width;
		params.leftMargin = caption.x * baseWidth / modle.width;
		params.topMargin = caption.y * baseWidth / modle.width;
		addView(captionRL, params);

		ImageView backIV = new ImageView(getContext());
		backIV.setScaleType(ImageView.ScaleType.FIT_XY);
		captionRL.addView(backIV, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Local models use the bundled caption background; others decode the file at localPath as
		// RGB_565, but only when the caption names a background image, and an unusable bitmap
		// leaves the image empty.
		if (modle.isLocal) {
			Bitmap bm = BitmapGetter.getResourceBitmap(getContext(),
					R.drawable.diary_caption_back);
			if (CommonBitmapUtil.isUsable(bm)) {
				backIV.setImageBitmap(bm);
			}
		} else {
			if (!StringUtil.isEmpty(caption.bgImage)) {
				Bitmap bmLocalPath = CommonBitmapUtil
						.getRGB_565Bitmap(localPath);
				if (CommonBitmapUtil.isUsable(bmLocalPath)) {
					backIV.setImageBitmap(bmLocalPath);
				}
			}
		}

		if (caption.labels != null) {
			for (int j = 0; j < caption.labels.size(); j++) {
				DiaryLabel label = caption.labels.get(j);
				final DiaryTextView diaryTextView = new DiaryTextView(getContext());
				// A shadow is set only when both offsets are nonzero, so an offset along one axis
				// alone gives no shadow; its color is made opaque the same way as the text color.
				if (label.sdRight != 0 && label.sdDown != 0) {
					diaryTextView.setShadowLayer(0.1f, label.sdRight * baseWidth
							/ modle.width, label.sdDown * baseWidth / modle.width,
							label.sdColor | 0xff << 24);// 设置阴影
				}
				// 设置字体大小单位是像素
				diaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.fontSize
						* baseWidth / modle.width);
				// setContent must run before setLineSpacing, because DiaryTextView turns line
				// spacing into a column gap only once it knows the label is vertical.
				diaryTextView.setContent(label, getText(label));// 设置文字
				if (label.bold) {// 设置加粗
					diaryTextView.getPaint().setFakeBoldText(true);
				}
				if (label.lineSpace > 0) {// 设置行间距
					diaryTextView.setLineSpacing(label.lineSpace * baseWidth
							/ modle.width, 1);
				}

				LayoutParams dtvParams = new LayoutParams(0, 0);
				dtvParams.width = label.width * baseWidth / modle.width;
				dtvParams.height = label.height * baseWidth / modle.width;

				dtvParams.leftMargin = label.x * baseWidth / modle.width;
				dtvParams.topMargin = label.y * baseWidth / modle.width;
				// Without a positive template maxlines, the limit is however many whole lines fit
				// the scaled height, e.g. 200 px at 48 px per line gives 4.
				try {
					diaryTextView
							.setMaxLines(label.maxlines > 0 ? label.maxlines
									: dtvParams.height / diaryTextView.getLineHeight());
				} catch (Exception e) {
					// 行高为0时不设置最大行数
				}
				captionRL.addView(diaryTextView, dtvParams);

				if (StringUtil.equal("content", label.type)) {
					// The caption keeps its content view for the tap handler, and the rectangle
					// adds the caption's own offset so it is relative to this container.
					captionRL.contentTextView = diaryTextView;
					contentRect = new Rect(params.leftMargin + dtvParams.leftMargin,
							params.topMargin + dtvParams.topMargin,
							params.leftMargin + dtvParams.leftMargin
									+ dtvParams.width, params.topMargin
									+ dtvParams.topMargin + dtvParams.height);
				}
			}
		}

		captionRL.setTouchChangeCallback(new DiaryCaptionRalativeLayout.TouchChangeCallback() {

			@Override
			public void onclick() {
				if (captionRL.contentTextView != null
						&& onDiaryTextSelectListener != null) {
					onDiaryTextSelectListener
							.onDiaryTextSelect(captionRL.contentTextView);
				}
			}

			@Override
			public void callback(int uX, int uY) {
				LayoutParams cParams = (LayoutParams) captionRL
						.getLayoutParams();
				// A drag moves the caption by the delta, clamped to stay inside the base area:
				// width 400 at left 600 moved by 200 in a 1080-wide base stops at 680.
				cParams.leftMargin = Math.min(baseWidth - cParams.width,
						Math.max(0, cParams.leftMargin + uX));
				cParams.topMargin = Math.min(baseHeight - cParams.height,
						Math.max(0, cParams.topMargin + uY));
				captionRL.setLayoutParams(cParams);
			}
		});
	}

	/**
	 * 添加普通的标签
	 */
	public void addLabelView(DiaryLabel label, DiaryModle modle,
			final int baseWidth, int baseHeight) {

		// Same steps as a caption label, but the view is added directly to this container, and a
		// content label receives its own tap listener instead of a caption-level one.
		final DiaryTextView diaryTextView = new DiaryTextView(getContext());
		if (label.sdRight != 0 && label.sdDown != 0) {
			diaryTextView.setShadowLayer(0.1f, label.sdRight * baseWidth
					/ modle.width, label.sdDown * baseWidth / modle.width,
					label.sdColor | 0xff << 24);// 设置阴影
		}
		// 设置字体大小单位是像素
		diaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.fontSize
				* baseWidth / modle.width);
		diaryTextView.setContent(label, getText(label));// 设置文字
		if (label.bold) {// 设置加粗
			diaryTextView.getPaint().setFakeBoldText(true);
		}
		if (label.lineSpace > 0) {// 设置行间距
			diaryTextView.setLineSpacing(
					label.lineSpace * baseWidth / modle.width, 1);
		}

		LayoutParams params = new LayoutParams(0, 0);
		params.width = label.width * baseWidth / modle.width;
		params.height = label.height * baseWidth / modle.width;

		params.leftMargin = label.x * baseWidth / modle.width;
		params.topMargin = label.y * baseWidth / modle.width;
		addView(diaryTextView, params);
		try {
			diaryTextView
					.setMaxLines(label.maxlines > 0 ? label.maxlines
							: params.height / diaryTextView.getLineHeight());
		} catch (Exception e) {
			// 行高为0时不设置最大行数
		}
		if (StringUtil.equal("content", label.type)) {
			diaryTextView
					.setOnStickyClickListener(new StickyTextView.OnStickyClickListener() {

						@Override
						public void onStickyClick() {
							if (onDiaryTextSelectListener != null) {
								onDiaryTextSelectListener
										.onDiaryTextSelect(diaryTextView);
							}
						}
					});
			contentRect = new Rect(params.leftMargin, params.topMargin,
					params.leftMargin + params.width, params.topMargin
							+ params.height);
		}
	}

	/**
	 * 添加多个竖直排列的子标签
	 */
	public void addContainerLabelView(DiaryLabel label, DiaryModle modle,
			int baseWidth, final int baseHeight) {
		// Nothing is added when the label has no sub-labels.
		if (label.sonList == null) {
			return;
		}
		// The outer layout takes the label's scaled box; the vertical LinearLayout inside wraps
		// its children and is centered vertically, so the stack sits in the middle of the box.
		RelativeLayout containerLayout = new RelativeLayout(getContext());
		LayoutParams containerParams = new LayoutParams(0, 0);
		containerParams.width = label.width * baseWidth / modle.width;
		containerParams.height = label.height * baseWidth / modle.width;
		containerParams.leftMargin = label.x * baseWidth / modle.width;
		containerParams.topMargin = label.y * baseWidth / modle.width;
		addView(containerLayout, containerParams);

		LinearLayout sonLayout = new LinearLayout(getContext());
		sonLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams sonLayoutParams = new LayoutParams(0, 0);
		sonLayoutParams.width = LayoutParams.MATCH_PARENT;
		sonLayoutParams.height = LayoutParams.WRAP_CONTENT;
		sonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		containerLayout.addView(sonLayout, sonLayoutParams);

		for (int j = 0; j < label.sonList.size(); j++) {
			DiaryLabel sonLabel = label.sonList.get(j);
			final DiaryTextView diaryTextView = new DiaryTextView(getContext());
			if (sonLabel.sdRight != 0 && sonLabel.sdDown != 0) {// 设置阴影
				diaryTextView.setShadowLayer(0.1f, sonLabel.sdRight
						* baseWidth / modle.width, sonLabel.sdDown * baseWidth
						/ modle.width, sonLabel.sdColor | 0xff << 24);// 设置阴影
			}
			// 设置字体大小单位是像素
			diaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					sonLabel.fontSize * baseWidth / modle.width);
			diaryTextView.setContent(sonLabel, getText(sonLabel));// 设置文字
			if (sonLabel.bold) {// 设置加粗
				diaryTextView.getPaint().setFakeBoldText(true);
			}
			if (sonLabel.lineSpace > 0) {// 设置行间距
				diaryTextView.setLineSpacing(sonLabel.lineSpace * baseWidth
						/ modle.width, 1);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					0);
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.WRAP_CONTENT;

			// Sub-labels are not placed by x and y but stacked top to bottom, each offset only by
			// its scaled margins.
			params.leftMargin = sonLabel.leftmargin * baseWidth / modle.width;
			params.rightMargin = sonLabel.rightMargin * baseWidth / modle.width;// 右边距
			params.topMargin = sonLabel.topMargin * baseWidth / modle.width;// 上边距

			// No line limit is derived from a height here, since the children wrap their content;
			// only a positive template maxlines caps them.
			if (sonLabel.maxlines > 0) {
				diaryTextView.setMaxLines(sonLabel.maxlines);
			}
			sonLayout.addView(diaryTextView, params);

			if (StringUtil.equal("content", sonLabel.type)) {
				diaryTextView
						.setOnStickyClickListener(new StickyTextView.OnStickyClickListener() {

							@Override
							public void onStickyClick() {
								if (onDiaryTextSelectListener != null) {
									onDiaryTextSelectListener
											.onDiaryTextSelect(diaryTextView);
								}
							}
						});
				// For a content sub-label the recorded rectangle is the whole container box, not
				// the sub-label's own bounds.
				contentRect = new Rect(containerParams.leftMargin,
						containerParams.topMargin, containerParams.leftMargin
								+ containerParams.width,
						containerParams.topMargin + containerParams.height);
			}
		}
	}

	/**
	 * 获取label的text
	 */
	public String getText(DiaryLabel label) {
		// With a format string, placeholders #name#, #age#, #date#, #content# and #author# are
		// replaced in that order; without one, the label type alone picks the text, and an unknown
		// type or addr yields an empty string.
		String mText = "";

		if (!StringUtil.isEmpty(label.format)) {// 有格式
			mText = label.format;
			if (mText.contains("#name#")) {
				mText = mText.replace("#name#",
						MyApplication.getBabyName());
			}
			if (mText.contains("#age#")) {
				BabyAge age = DateUtil.getBabyAge(DateUtil
						.getDateByTime(diaryTimemillis));
				String value = age.getDayString2();
				mText = mText.replace("#age#", value);
			}
			if (mText.contains("#date#")) {
				// Only the locale value en_US selects English month and day names; any other value
				// formats with the Chinese locale.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						label.dateFormat,
						StringUtil.equal(label.locale, "en_US") ? Locale.ENGLISH
								: Locale.CHINA);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(diaryTimemillis);
				mText = mText.replace("#date#",
						simpleDateFormat.format(calendar.getTime()));

			}
			// Inside a format an empty diary content falls back straight to
			// DiaryModle.DefaultText, skipping defaultString, unlike getDiaryContent below.
			if (mText.contains("#content#")) {
				mText = mText.replace(
						"#content#",
						StringUtil.isEmpty(diaryContent) ? DiaryModle.DefaultText
								: diaryContent);
			}
			if (mText.contains("#author#")) {
				mText = mText.replace(
						"#author#",
						RelationUtil.getName(getContext(),
								MyApplication.getLoginUserId()));// 这里获取的是用户自己的备注
			}
		} else {// 无格式
			if (StringUtil.equal(label.type, "addr")) {
				mText = "";
			} else if (StringUtil.equal(label.type, "content")) {
				mText = getDiaryContent();
			} else if (StringUtil.equal(label.type, "age")) {

				BabyAge age = DateUtil.getBabyAge(DateUtil
						.getDateByTime(diaryTimemillis));
				mText = age.getDayString2();

			} else if (StringUtil.equal(label.type, "author")) {
				mText = RelationUtil.getName(getContext(),
						MyApplication.getLoginUserId());// 这里获取的是用户自己的备注

			} else if (StringUtil.equal(label.type, "date")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						label.dateFormat,
						StringUtil.equal(label.locale, "en_US") ? Locale.ENGLISH
								: Locale.CHINA);

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(diaryTimemillis);

				mText = dateFormat.format(calendar.getTime());
			} else if (StringUtil.equal(label.type, "name")) {// name
				mText = MyApplication.getBabyName();
			}
		}
		return mText;
	}

	/**
	 * Fallback chain: diary content if not empty, else defaultString if not empty, else
	 * DiaryModle.DefaultText.
	 */
	public String getDiaryContent() {
		return StringUtil.isEmpty(diaryContent) ? (StringUtil
				.isEmpty(defaultString) ? DiaryModle.DefaultText
				: defaultString) : diaryContent;
	}

	public long getDiaryTimemillis() {
		return diaryTimemillis;
	}

	public void setDefaultString(String defaultString) {
		this.defaultString = defaultString;
	}

	/**
	 * Only views added afterwards see the new content; text already built by the add methods is
	 * not rebuilt.
	 */
	public void setDiaryContent(String diaryContent) {
		this.diaryContent = diaryContent;
	}

	public void setDiaryTimemillis(long diaryTimemillis) {
		this.diaryTimemillis = diaryTimemillis;
	}
}
