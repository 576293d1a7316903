/*
 * A movable, rotatable sticker view that inflates a layout holding the image, a delete handle, a
 * rotate-and-scale handle, a border and a text view. Dragging the image shifts all three children
 * by their FrameLayout margins. Dragging the operation handle rotates and resizes the image about
 * its centre. After each change, the border is rebuilt from the two handle centres. Handles appear
 * on every touch and hide two seconds after the last one. For "bubble" items with a label, wrapped
 * text is drawn onto a scaled copy of the bitmap, a plain tap is reported to an OnTapListener, and
 * getCoolInfo saves the shown bitmap and reports its geometry.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.common.BitmapUtil;
import com.brirenix.diary.PasterLabel;
import com.brirenix.diary.TietuItem;
import com.brirenix.media.cool.bean.CoolTietuInfo;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TietuView extends RelativeLayout {
	private ImageView imgIV;
	private ImageView deleteIV;
	private ImageView operationIV;
	private BorderView borderView;
	private AutoTextView textTV;
	// 回调接口，用来做删除后回调
	private OnDeleteCallback onDeleteCallback = null;
	private OnTapListener onTapListener;
	private int width;
	private int height;
	/**
	 * Set in init to screen width / 20, for example 54 px on a 1080 px screen; handle drags closer
	 * than this to the image centre are ignored.
	 */
	private int minDis = 0;
	private long lastTouchTimemillis = 0;
	/**
	 * Time of the last intercepted multi-touch event; a single-finger tap released within 20 ms of
	 * it is not reported.
	 */
	private long lastMultiPointerTime = 0;
	private boolean showText = false;
	/**
	 * Time the border last became visible; taps within 500 ms of it are not reported, so the touch
	 * that reveals the handles does not also open the editor.
	 */
	private long lastBorderStartShow = 0;

	// 移动、旋转操作相关
	private int lastX, lastY;
	/**
	 * oldX/oldY hold the previous raw pointer position of a handle drag, so each move applies only
	 * the step since the last event.
	 */
	private int startX, startY, oldX, oldY;
	/**
	 * Image centre in parent coordinates, captured once per handle press; rotation and scaling
	 * pivot about it.
	 */
	private int centerX, centerY;
	/**
	 * Raw press position on the image, compared on release to detect a tap with no movement.
	 */
	private int imgStartX, imgStartY;
	private Bitmap originalBitmap;
	private Bitmap currentBitmap;

	/**
	 * Label box, colour and packed alignment copied in setTextView; positions are in pixels of the
	 * item's container, which is also the size of the bitmap the text is drawn on.
	 */
	private int tleft, tTop, tWidth, tHeight, tContainerWidth, tContainerHeight, tColor, tHorizonGravity, tVertcalGravity;
	private String textString;
	private Paint paint = new Paint();
	/**
	 * Line pitch is textSize * th / ts (1.25 × text size), and the starting text size is tHeight *
	 * ts / th (0.8 × box height).
	 */
	int th=5,ts=4;
	private TietuItem data;

	public TietuView(Context context) {
		super(context);
		init();
	}

	public TietuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TietuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * data must be set before init, because setTextView reads it; the other constructors leave it
	 * null, so they never show text.
	 */
	public TietuView(Context context, TietuItem data) {
		super(context);
		this.data = data;
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Stored for getCoolInfo, which reports it as the container size.
		this.width = w;
		this.height = h;
	}

	/**
	 * Unusable bitmaps are ignored and the previous image stays; a usable one is redrawn with any
	 * label text.
	 */
	public void setImgBitmap(Bitmap bm) {
		if (CommonBitmapUtil.isUsable(bm)) {
			this.originalBitmap = bm;
			refreshImg();
		}
	}

	/**
	 * deleteIV visibility stands for all three parts; the result is true only if something was
	 * actually hidden, so callers can tell whether a dismissal happened.
	 */
	public boolean hideOperate() {
		boolean success = false;
		if (deleteIV.getVisibility() != View.GONE) {
			deleteIV.setVisibility(View.GONE);
			operationIV.setVisibility(View.GONE);
			borderView.setShow(false);
			success = true;
		}
		return success;
	}

	public void showOperate() {
		if (deleteIV.getVisibility() != View.VISIBLE) {
			deleteIV.setVisibility(View.VISIBLE);
			operationIV.setVisibility(View.VISIBLE);
			// lastBorderStartShow is updated only when setShow(true) returns true.
			if (borderView.setShow(true)) {
				lastBorderStartShow = System.currentTimeMillis();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// Multi-finger gestures are taken from the children so their single-finger listeners
			// do not see them; an exception here falls through to the default behaviour.
			if (ev.getPointerCount() > 1) {
				lastMultiPointerTime = System.currentTimeMillis();
				return true;
			}
		} catch (Exception e) {
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void init() {
		minDis = MyApplication.getScreenWidth() / 20;
		// The layout is inflated without a parent and added below at full size; the casts
		// elsewhere require its children to carry FrameLayout.LayoutParams with explicit sizes.
		final View view = View.inflate(getContext(), R.layout.diary_tietu, null);
		borderView = (BorderView) view.findViewById(R.id.borderview);
		imgIV = (ImageView) view.findViewById(R.id.img_iv);
		deleteIV = (ImageView) view.findViewById(R.id.delete_iv);
		operationIV = (ImageView) view.findViewById(R.id.operation_iv);
		textTV = (AutoTextView) view.findViewById(R.id.text_tv);

		deleteIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDeleteCallback != null) {
					onDeleteCallback.onDelete();
				}
			}
		});

		imgIV.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch refreshes this time, so pending hideOperateDelay runnables see
				// recent activity and skip hiding.
				lastTouchTimemillis = System.currentTimeMillis();
				showOperate();
				int action = event.getAction();
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					// Raw screen coordinates keep the deltas independent of the image moving under
					// the finger.
					int deltaX = x - lastX;
					int deltaY = y - lastY;
					lastX = x;
					lastY = y;
					// All three children move by the same delta, so the handles stay at the image
					// corners; the border is then rebuilt from the handle positions.
					handleImgMove(deleteIV, deltaX, deltaY);
					handleImgMove(imgIV, deltaX, deltaY);
					handleImgMove(operationIV, deltaX, deltaY);
					showBorderView(computeAngle());
					break;
				case MotionEvent.ACTION_DOWN:
					lastX = x;
					lastY = y;
					imgStartX = x;
					imgStartY = y;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					hideOperateDelay(2000);
					// A tap is a release at the exact raw press pixel, reported only for text
					// bubbles and outside the multi-touch and border-appearance windows.
					if (imgStartX == x && imgStartY == y) {
						if (showText && onTapListener != null && System.currentTimeMillis() - lastMultiPointerTime > 20
								&& System.currentTimeMillis() - lastBorderStartShow > 500) {
							onTapListener.onTap();
						}
					}
					break;
				}
				// Returning true consumes the gesture, so MOVE and UP events keep arriving at this
				// listener.
				return true;
			}
		});

		operationIV.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lastTouchTimemillis = System.currentTimeMillis();
				showOperate();
				int action = event.getAction();
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				switch (action) {
				case MotionEvent.ACTION_MOVE:
					handleOperate(startX, startY, oldX, oldY, x, y);
					oldX = x;
					oldY = y;
					break;
				case MotionEvent.ACTION_DOWN:
					// The centre is fixed at press time, so the image resizes about a stable pivot
					// during the drag.
					computeCenter();
					startX = x;
					startY = y;
					oldX = x;
					oldY = y;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					hideOperateDelay(2000);
					break;
				}
				return true;
			}
		});

		showBorderView(computeAngle());
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// lastTouchTimemillis is still 0 here, so unless the view is touched first, the handles
		// hide after two seconds.
		hideOperateDelay(2000);
		
		setTextView();
	}

	private void setTextView() {
		// Text is drawn only for items of type "bubble" that carry a label.
		if (data != null && StringUtil.equal(data.type, "bubble") && data.label != null) {
			showText = true;
			PasterLabel label = data.label;
			// align packs two 2-bit fields, horizontal in bits 0–1 and vertical in bits 2–3; for
			// example, align 6 gives horizontal 2 and vertical 1.
			tHorizonGravity = label.align & 3;
			tVertcalGravity = label.align >> 2 & 3;
			// The colour is made opaque, then setAlpha applies label.alpha (0–1 scaled to 0–255);
			// the order matters, since setColor replaces the alpha.
			tColor = label.color | 0xFF000000;
			tContainerWidth = data.width;
			tContainerHeight = data.height;
			tleft = label.x;
			tTop = label.y;
			tWidth = label.width;
			tHeight = label.height;
			paint.setAntiAlias(true);
			paint.setColor(tColor);
			paint.setAlpha((int) (label.alpha * 255));
			if (data.label.bold > 0) {
				paint.setFakeBoldText(true);
			}
			textTV.setVisibility(View.VISIBLE);
			// setText ignores empty text, so an empty label leaves textString null and the plain
			// bitmap is shown.
			setText(label.phText);
		} else {
			showText = false;
			textTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call posts its own runnable, which hides only if no touch came in the last timemillis -
	 * 50 ms; for touches at 0 and 1500 ms, the 2000 ms check sees 500 ms and skips, and the 3500
	 * ms check hides.
	 */
	private void hideOperateDelay(final long timemillis) {
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastTouchTimemillis > timemillis - 50) {
					hideOperate();
				}
			}
		}, timemillis);
	}

	/**
	 * Moves a child by shifting its margins.
	 */
	private void handleImgMove(View view, int x, int y) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin += x;
		params.topMargin += y;
		view.setLayoutParams(params);
	}

	private void computeCenter() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgIV.getLayoutParams();
		// Uses params.width/height, so the image needs explicit pixel sizes rather than
		// MATCH_PARENT or WRAP_CONTENT.
		centerX = params.leftMargin + params.width / 2;
		centerY = params.topMargin + params.height / 2;
	}

	private void handleOperate(int startX, int startY, int oldX, int oldY, int x, int y) {
		int[] loc = new int[2];
		((View) imgIV.getParent()).getLocationOnScreen(loc);
		// The raw pointer is converted to parent-local coordinates through the parent's screen
		// location, to compare it with centerX/centerY.
		int localX = x - loc[0];
		int localY = y - loc[1];
		if ((localX - centerX) * (localX - centerX) + (localY - centerY) * (localY - centerY) >= minDis * minDis) {
			int deltaX = x - oldX;
			int deltaY = y - oldY;
			handleImgMove(operationIV, deltaX, deltaY);
			// The delete handle moves opposite to the operation handle, mirroring it about the
			// centre, so the two stay on opposite ends of the image diagonal.
			handleImgMove(deleteIV, -deltaX, -deltaY);

			FrameLayout.LayoutParams operatePramas = (FrameLayout.LayoutParams) operationIV.getLayoutParams();
			int operateX = operatePramas.leftMargin + operatePramas.width / 2;
			int operateY = operatePramas.topMargin + operatePramas.height / 2;
			int operateDeltaX = operateX - centerX;
			int operateDeltaY = operateY - centerY;
			if (operateDeltaX != 0 || operateDeltaY != 0) {
				double originaAngle = getAngle(operateDeltaX, operateDeltaY);
				// The handles lie on the diagonal, hence the -45°; a handle down-right of the
				// centre at equal offsets gives 45° and a rotation of 0.
				int angle = (int) ((originaAngle / Math.PI * 180) - 45);
				// The handle distance is the image diagonal, so side = diagonal × √2 / 2; for
				// example, 200 px gives 141.
				int imgSize = (int) (getDistance() * Math.sqrt(2) / 2.0);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgIV.getLayoutParams();
				params.width = imgSize;
				params.height = imgSize;
				// Margins are recomputed so the resized image stays centred on centerX/centerY.
				params.topMargin = centerY - imgSize / 2;
				params.leftMargin = centerX - imgSize / 2;
				imgIV.setLayoutParams(params);
				deleteIV.setRotation(angle);
				imgIV.setRotation(angle);
				operationIV.setRotation(angle);
				showBorderView(originaAngle);
			}

			
		}
	}

	/**
	 * Centres use width / 2 for both axes, which matches only square handles.
	 */
	private int getDistance() {
		FrameLayout.LayoutParams operationParams = (FrameLayout.LayoutParams) operationIV.getLayoutParams();
		FrameLayout.LayoutParams deleteParams = (FrameLayout.LayoutParams) deleteIV.getLayoutParams();
		return (int) Math.sqrt(((operationParams.topMargin + operationParams.width / 2 - deleteParams.topMargin - deleteParams.width / 2) * (operationParams.topMargin + operationParams.width / 2 - deleteParams.topMargin
				- deleteParams.width / 2))
				+ ((operationParams.leftMargin + operationParams.width / 2 - deleteParams.leftMargin - deleteParams.width / 2) * (operationParams.leftMargin + operationParams.width / 2 - deleteParams.leftMargin - deleteParams.width / 2)));
	}

	/**
	 * Direction of (deltaX, deltaY) in radians in the range (-π/2, 3π/2]; for example, (-1, -1)
	 * gives π + π/4, and (0, 0) gives -π/2.
	 */
	private double getAngle(double deltaX, double deltaY) {
		if (deltaX == 0) {
			return deltaY > 0 ? Math.PI / 2 : -Math.PI / 2;
		} else {
			if (deltaY == 0) {
				return deltaX > 0 ? 0 : Math.PI;
			} else {
				return deltaX > 0 ? Math.atan(deltaY / deltaX) : (Math.PI + Math.atan(deltaY / deltaX));
			}
		}
	}

	public static interface OnDeleteCallback {
		void onDelete();
	}
	
	public static interface OnTapListener{
		void onTap();
	}

	public void setOnDeleteCallback(OnDeleteCallback onDeleteCallback) {
		this.onDeleteCallback = onDeleteCallback;
	}

	/**
	 * 
	 * @param angle
	 *            运算符外接圆直径与X轴正半轴的夹角，单位弧度
	 */
	public void showBorderView(double angle) {
		// p1 and p2 are the handle centres; p3 and p4 are offset from their midpoint by half their
		// distance along (sin, -cos), which is perpendicular to the angle. The four points form a
		// square with p1–p2 as its diagonal: for p1 (200, 200), p2 (0, 0) and angle π/4, p3 ≈
		// (199, 1) and p4 ≈ (1, 199).
		FrameLayout.LayoutParams operationParams = (FrameLayout.LayoutParams) operationIV.getLayoutParams();
		FrameLayout.LayoutParams deleteParams = (FrameLayout.LayoutParams) deleteIV.getLayoutParams();
		Point p1 = new Point(operationParams.leftMargin + operationParams.width / 2, operationParams.topMargin + operationParams.width / 2);
		Point p2 = new Point(deleteParams.leftMargin + deleteParams.width / 2, deleteParams.topMargin + deleteParams.width / 2);
		int l = (int) Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));
		Point p3 = new Point((p1.x + p2.x) / 2 + (int) (Math.sin(angle) * l / 2), (p1.y + p2.y) / 2 - (int) (Math.cos(angle) * l / 2));
		Point p4 = new Point((p1.x + p2.x) / 2 - (int) (Math.sin(angle) * l / 2), (p1.y + p2.y) / 2 + (int) (Math.cos(angle) * l / 2));
		borderView.setAngle(p1, p3, p2, p4);
	}

	/**
	 * Direction from the delete handle centre to the operation handle centre, used for the border.
	 */
	public double computeAngle() {
		FrameLayout.LayoutParams operationParams = (FrameLayout.LayoutParams) operationIV.getLayoutParams();
		FrameLayout.LayoutParams deleteParams = (FrameLayout.LayoutParams) deleteIV.getLayoutParams();
		int operationX = operationParams.leftMargin + operationParams.width / 2;
		int operationY = operationParams.topMargin + operationParams.width / 2;
		int deleteX = deleteParams.leftMargin + deleteParams.width / 2;
		int deleteY = deleteParams.topMargin + deleteParams.width / 2;
		int deltaX = operationX - deleteX;
		int deltaY = operationY - deleteY;
		return getAngle(deltaX, deltaY);
	}

	public void setOnTapListener(OnTapListener onTapListener) {
		this.onTapListener = onTapListener;
	}

	private int getHorizonGravity(int horizonalValue) {
		int horizonalGravity = Gravity.CENTER_HORIZONTAL;
		switch (horizonalValue) {
		case 1:
			horizonalGravity = Gravity.LEFT;
			break;
		case 2:
			horizonalGravity = Gravity.CENTER_HORIZONTAL;
			break;
		case 3:
			horizonalGravity = Gravity.RIGHT;
			break;
		}
		return horizonalGravity;
	}

	private int getVerticalGravity(int verticalValue) {
		int verticalGravity = Gravity.CENTER_VERTICAL;
		switch (verticalValue) {
		case 1:
			verticalGravity = Gravity.TOP;
			break;
		case 2:
			verticalGravity = Gravity.CENTER_VERTICAL;
			break;
		case 3:
			verticalGravity = Gravity.BOTTOM;
			break;
		}
		return verticalGravity;
	}

	public String getText() {
		return textString;
	}

	public void setText(String txt) {
		if (!StringUtil.isEmpty(txt)) {
			// The pattern removes all whitespace, including newlines, so wrapping depends only on
			// width; empty input keeps the previous text.
			textString = txt.replaceAll("\\s*", "");
			refreshImg();
		}
	}

	private void refreshImg() {
		if (CommonBitmapUtil.isUsable(originalBitmap)) {
			if (showText && !StringUtil.isEmpty(textString) && tWidth > 0 && tHeight > 0) {
				// Starts at 0.8 × box height and shrinks in 10% steps, never below 2; for example,
				// tHeight 100 starts at 80.
				int textSize = computTextSize(2, tHeight * ts / th);
				paint.setTextSize(textSize);
				// A new bitmap at container size is built on each refresh, with the original
				// stretched to fill it, so the label coordinates apply directly.
				Bitmap part2 = Bitmap.createBitmap(tContainerWidth, tContainerHeight, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(part2);
				canvas.drawBitmap(originalBitmap, new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()), new Rect(0, 0, tContainerWidth, tContainerHeight), null);
				List<String> strList = new ArrayList<String>();
				int index = 0;
				int maxLength;
				String str;
				// Greedy wrap: each pass takes the longest prefix that fits tWidth, at least one
				// character, so index always advances and the loop ends.
				while (true) {
					str = textString.substring(index);
					if (!StringUtil.isEmpty(str)) {
						maxLength = getMaxLength(str, paint, tWidth);
						if (maxLength <= 0) {
							break;
						}
						index += (maxLength);
						strList.add(str.substring(0, maxLength));
					} else {
						break;
					}
				}
				int count = strList.size();
				for (int i = 0; i < count; i++) {
					str = strList.get(i);
					int w = (int) paint.measureText(str);
					// alignment values: 1 = start, 3 = end, anything else = centered
					int left = tleft + ((tHorizonGravity == 1) ? 0 : ((tHorizonGravity == 3) ? tWidth - w : (tWidth - w) / 2));
					// The block height is count × textSize × 5/4, aligned top for 1, bottom for 3,
					// and centred otherwise.
					int vertcalOffset = (tVertcalGravity == 1) ? 0 : ((tVertcalGravity == 3) ? tHeight - textSize * count * th / ts : (tHeight - textSize * count * th
							/ ts) / 2);
					int top = tTop + vertcalOffset + i * textSize * th / ts + textSize;
					canvas.drawText(str, left, top, paint);
				}

				currentBitmap = part2;
				imgIV.setImageBitmap(currentBitmap);
			} else {
				currentBitmap = originalBitmap;
				imgIV.setImageBitmap(currentBitmap);
			}
		}
	}

	/**
	 * 寻找从第一个位置能塞进宽度为w的字符串的最大长度
	 */
	private int getMaxLength(String text, Paint paint, int w) {
		if (StringUtil.isEmpty(text)) {
			return 0;
		}
		int length = text.length();
		// Tries prefixes from longest to a length of 2; if none fits, one character is taken even
		// when it is wider, so "abc" tries 3, then 2, then returns 1.
		for (int i = 0; i < length - 1; i++) {
			int wi = (int) paint.measureText(text.substring(0, length - i));
			if (wi <= w) {
				return length - i;
			}
		}
		return 1;
	}

	/**
	 * Estimates the line count at size max as ceil(text width / tWidth) and accepts max if lines ×
	 * max × 5/4 < tHeight; otherwise it recurses at 90% until the next step would not exceed min.
	 */
	private int computTextSize(int min, int max) {
		if (min >= max) {
			return max;
		}
		paint.setTextSize(max);
		int textW = (int) paint.measureText(textString);
		int line = textW / tWidth + (textW % tWidth > 0 ? 1 : 0);
		if (th * max / ts * line < tHeight) {
			return max;
		} else {
			int newMax = 9 * max / 10;
			if (newMax != max && newMax > min) {
				return computTextSize(min, newMax);
			} else {
				return max;
			}
		}
	}

	/**
	 * Degrees, as set by handleOperate.
	 */
	public float getImgRotation() {
		return imgIV.getRotation();
	}

	private String getImagePath() {
		// Each call writes a new PNG with a random name under the temp folder.
		String imgPath = Storages.sdPath + File.separator + "temp" + File.separator + UUID.randomUUID() + ".png";
		BitmapUtil.saveBitmapToPngFile(currentBitmap, imgPath);
		return imgPath;
	}

	/**
	 * Sizes and margins are in pixels of this view; the rotation is in degrees.
	 */
	public CoolTietuInfo getCoolInfo() {
		CoolTietuInfo info = new CoolTietuInfo();
		info.imgPath = getImagePath();
		info.containerWidth = width;
		info.containerHeight = height;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgIV.getLayoutParams();
		info.width = params.width;
		info.height = params.height;
		info.left = params.leftMargin;
		info.top = params.topMargin;
		info.rotation = getImgRotation();
		return info;
	}
}
