/*
 * Shows either an ordinary Bitmap or a large image decoded in blocks by a LargeImageManager, and
 * keeps its own placement rectangle (showLeft, showTop, showWidth, showHeight) in coordinates of
 * the content area that lies inside the default padding. resetImg fits the image to that area for
 * the chosen mode and records the minimum size and the zoom limits. onDraw maps the visible part
 * of the rectangle back to source pixels, then paints the padding bands over the edges. The
 * PhotoImageAttacher built in init drives gestures by calling moveByTouch, adjustScale,
 * getDoubleTapRectF, getAdjustedRectF and setShowRectF. Every geometry change goes through
 * invalidatePhotoView, which redraws and reports the rectangle to the optional location listener.
 */
package com.brirenix.common.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brirenix.common.photoview.largeimage.DrawData;
import com.brirenix.common.photoview.largeimage.LargeImageManager;
import com.brirenix.common.photoview.largeimage.regiondecoderfactory.InputStreamBitmapRegionDecoderFactory;
import com.brirenix.common.photoview.largeimage.regiondecoderfactory.PathBitmapRegionDecoderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PhotoImageView extends View  implements LargeImageManager.ILargeImageLoaderListener{
	public static final int MODLE_CENTER_IN = 0;    // centerInside ,图片不变形,中心显示，整图大小可能小于view
	public static final int MODLE_FILL_IN = 1;		// centerCrop		，图片不变形,充满view
	public static final int MODLE_FILL_WIDTH =2;	// fristVisibleArea 拉伸充满宽，图片不变形
	
	public static final int VIEW_EDGE_TYPE_XY = 0;  // 在第手,不区分方向， 在任何一边滑动到底都不回传
	public static final int VIEW_EDGE_TYPE_X = 1;   // 只水平方向，在左右滑动到底不回传，否则则释放回传接口
	public static final int VIEW_EDGE_TYPE_Y = 2;   // 只垂直方向，在上下滑动到底不回传，否则则释放回传接口

	/**
	 * Axis of the current drag, fixed on its first move from whichever of dx and dy is larger, and
	 * later used to decide which edge releases the gesture to the parent.
	 */
	private static final int TOUCH_TYPE_VERTICAL = 0;
    private static final int TOUCH_TYPE_HORIZON = 1;
	
    /**
     * Selects the drawing path in onDraw and the source that hasBitmap and getCenterBitmap read:
     * the bitmap field for NORMAL, largeImageManager for LONG.
     */
    private static final int PICTURE_NORMAL = 0;
    private static final int PICTURE_LONG = 1;

    /**
     * In CROP mode the four paddings are derived from the crop aspect ratio and recomputed in
     * onSizeChanged; in DEFAULT mode they are kept as the caller set them.
     */
    private static final int PADDING_MODLE_DEFAULT = 0;  //　默认模式,根据默认的paddiing大小,画padding区域与图像
    private static final int PADDING_MODLE_CROP = 1;    // 按照指定的position区域裁切，并画padding区域

	/**
	 * Zoom limits expressed as multiples of minShowWidth; resetImg restores 1, 2 and 4 on every
	 * refit and may raise the maximum for large images.
	 */
	private float SCALE_MIN = 1.0f;
	private float SCALE_MID = 2.0f;
	private float SCALE_MAX = 4.0f;
	
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);  // 画扩展区域
    private Paint imgPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG); // 画图

    private Bitmap bitmap;       // display bitmap
    private LargeImageManager largeImageManager;  // display large bitmap

    protected int imgWidth;    	// resource img width
    protected int imgHeight;

	/**
	 * Current displayed size in view pixels; changed by zooming and reset by resetImg.
	 */
	private int showWidth;		// show img width
	private int showHeight;

    /**
     * Size of the initial fit, used as the 1x base for every scale comparison and as the target
     * when a zoom-out is snapped back.
     */
    private int minShowWidth; 	// show min img
    private int minShowHeight;

	/**
	 * Offset of the image inside the content area, so 0 means aligned with the padding edge;
	 * negative values mean the image extends past the left or top edge.
	 */
	private int showLeft; 	// image left position
	private int showTop;

    protected int viewWidth;  // view size
    protected int viewHeight;

	/**
	 * Set directly by setDefaultPadding, or derived in CROP mode so that the content area matches
	 * the crop aspect ratio.
	 */
	private int defaultLeftPadding;
	private int defaultRightPadding;
	private int defaultTopPadding;
	private int defaultBottomPadding;
    
    /**
     * Always the view size minus the default paddings, recomputed in resetImg; every clamp in the
     * move and zoom code uses this area, not the full view.
     */
    protected int width; 	// useful image show area width
    protected int height;	// useful image show area height
	
	private int showModle = MODLE_FILL_IN;
	/**
	 * Ratio of shown width to source width right after a fit; for example, 1000 source pixels
	 * shown 1080 wide gives 1.08.
	 */
	private float defaultScale = 1;	//默认载入时候的缩放比例
	private int paddingModle = PADDING_MODLE_DEFAULT;
	private int paddingColor = Color.TRANSPARENT;

	private int cropWidth; // croppping size
	private int cropHeight;

    private int picType = PICTURE_NORMAL;

    private OnPhotoImageViewTouchListener onPhotoImageViewTouchListener;
	private OnLocationChangeListener onLocationChangeListener;

	private PhotoImageAttacher attacher;

	private int viewEdgeType  = VIEW_EDGE_TYPE_XY;

	/**
	 * Starts vertical and is overwritten at the start of each drag in moveByTouch.
	 */
	private int touchState = TOUCH_TYPE_VERTICAL;

	public void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
		this.onLocationChangeListener = onLocationChangeListener;
		// Reports the current rectangle at once, so a newly set listener does not have to wait for
		// the next move.
		noticeLocationChanger();
	}

	public void setOnPhotoImageViewTouchListener(OnPhotoImageViewTouchListener listener) {
		this.onPhotoImageViewTouchListener = listener;
		// The attacher is created by every constructor, so this can be called right after
		// construction.
		attacher.setOnPhotoImageViewTouchListener(onPhotoImageViewTouchListener);
	}

	// 设置当图片到达edge时，释放传递信号
	public void setViewEdgeType(int viewEdgeType) {
		this.viewEdgeType = viewEdgeType;
	}

	public void setZoomable(boolean isZoomable) {
		attacher.setZoomable(isZoomable);
	}
	
	public PhotoImageView(Context context) {
        super(context);
        init();
    }

    public PhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init() {
		attacher = new PhotoImageAttacher(this);
	}

    /**
     * 设置view的padding值及其颜色，若显示的图片小于view, 则padding区域将显示指定的颜色
     */
    public void setDefaultPadding(int left, int right, int top, int bottom, int paddingColor) {
    	// Switching back to DEFAULT stops onSizeChanged from overwriting these paddings with
    	// crop-derived values.
    	this.paddingModle = PADDING_MODLE_DEFAULT;
    	this.defaultLeftPadding = left;
    	this.defaultRightPadding = right;
    	this.defaultTopPadding = top;
    	this.defaultBottomPadding = bottom;
    	this.paddingColor = paddingColor;
    	// This paint fills only the padding bands drawn at the end of onDraw; the image uses
    	// imgPaint.
    	this.paint.setColor(paddingColor);
    	resetImg();
    }

    /**
     * 先剪裁图片ｒｅｇｉｏｎ(大小cropWidth, cropHeight)，再填充得到view大小图片
     */
    public void setCropSize(int cropWidth, int cropHeight, int paddingColor) {
    	// Non-positive sizes are ignored and leave the padding mode unchanged.
    	if (cropWidth > 0 && cropHeight > 0) {
    		paddingModle = PADDING_MODLE_CROP;
    		this.cropWidth = cropWidth;
    		this.cropHeight = cropHeight;
	    	// Compares aspect ratios by cross-multiplying. For a 1080x1920 view and a 1:1 crop,
	    	// 1920 > 1080, so top and bottom bands of (1920 - 1080) / 2 = 420 each leave a
	    	// 1080x1080 content area. Before layout, when the view size is 0, both paddings come
	    	// out 0 and are set again in onSizeChanged.
	    	if (viewHeight * cropWidth > viewWidth * cropHeight) {
	    		// 用高度全拉伸，其中上下填充
	    		defaultRightPadding = 0;
	    		defaultLeftPadding = 0;
	    		defaultTopPadding = ( viewHeight - viewWidth * cropHeight / cropWidth ) / 2;
	    		defaultBottomPadding = defaultTopPadding;
	    	} else {
	    		// 用宽度全拉伸，其中左右填充
	    		defaultBottomPadding = 0;
	    		defaultTopPadding = 0;
	    		defaultLeftPadding = ( viewWidth - viewHeight * cropWidth / cropHeight) / 2;
	    		defaultRightPadding = defaultLeftPadding;
	    	}
	    	this.paddingColor = paddingColor;
	    	this.paint.setColor(paddingColor);
	    	resetImg();
    	}
    }
    
    /**
     * Any mode change refits from scratch, dropping the current zoom and position.
     */
    public void setShowModle(int showModle) {
    	this.showModle = showModle;
    	resetImg();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// The crop-derived paddings depend on the view size, so they are recomputed here with the
    	// same aspect test as setCropSize before the image is refitted.
    	if (width != w || height != h) {
	    	viewWidth = w;
	    	viewHeight = h;
	    	if (this.paddingModle == PADDING_MODLE_CROP) {
		    	if (cropWidth * viewHeight > cropHeight * viewWidth) {
		    		defaultRightPadding = 0;
		    		defaultLeftPadding = 0;
		    		defaultTopPadding = ( viewHeight - cropHeight * viewWidth / cropWidth ) / 2;
		    		defaultBottomPadding = defaultTopPadding;
		    	} else {
		    		defaultBottomPadding = 0;
		    		defaultTopPadding = 0;
		    		defaultLeftPadding = ( viewWidth - cropWidth * viewHeight / cropHeight) / 2;
		    		defaultRightPadding = defaultLeftPadding;
		    	}
	    	} 
	    	// Refitting on resize resets zoom and pan to the initial fit.
	    	resetImg();
    	}
    }
    
    /**
     * While set, moveByTouch ignores horizontal movement; adjustScale and getDoubleTapRectF clear
     * it.
     */
    boolean lockMoveX =false;
    /**
     * 锁定图片水平毫动，比如初始显示全长图的时候
     */
    public void lockMoveX(){
    	lockMoveX =true;
    }
    
    /**
     * 显示一般图，设置图片bitmap
     */
    public void setImageBitmap(Bitmap bm) {
    	// The large image is released first, so onDraw, hasBitmap and getCenterBitmap switch to
    	// the plain bitmap.
    	releaseLargePic();
    	picType = PICTURE_NORMAL;
        bitmap = bm;
        resetImg();
    }

    /**
     * 提供给图片效果滤镜的外接接口
     */
	public void setFilterBitmap(Bitmap bm) {
		// Unlike setImageBitmap this skips resetImg, so the source rectangle is still computed
		// from the previous imgWidth and imgHeight; a bitmap of the same size keeps the mapping
		// unchanged.
		bitmap = bm;
		invalidate();
	}

    public Bitmap getImageBitmap() {
        return bitmap;
    }
   
    /**
     * 释放大图资源
     */
    public void releaseLargePic() {
    	if (largeImageManager != null) {
    		largeImageManager.release();
    		largeImageManager = null;
    	}
    }
    
    /**
     * 显示大图,设置大图图片路径
     */
    public void setLargeImage(String imgPath) {
    	try {
	    	// The decoder is built and measured before the old manager is released, so an
	    	// IOException leaves the current image and its state untouched.
	    	BitmapRegionDecoder bitmapRegionDecoder = new PathBitmapRegionDecoderFactory(imgPath).made();
	    	imgWidth = bitmapRegionDecoder.getWidth();
	    	imgHeight = bitmapRegionDecoder.getHeight();
	    	releaseLargePic();
	    	largeImageManager = new LargeImageManager(getContext(), bitmapRegionDecoder, this);
	    	// The bitmap field is left as it is; drawLargePic draws it while no blocks are ready
	    	// and clears it once they are.
	    	picType = PICTURE_LONG;
			resetImg();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 显示大图,设置大图图片输入流
     */
    public void setLargeImage(InputStream in) {
    	try {
	    	BitmapRegionDecoder bitmapRegionDecoder = new InputStreamBitmapRegionDecoderFactory(in).made();
	    	imgWidth = bitmapRegionDecoder.getWidth();
	    	imgHeight = bitmapRegionDecoder.getHeight();
	    	releaseLargePic();
	    	largeImageManager = new LargeImageManager(getContext(), bitmapRegionDecoder, this);
	    	picType = PICTURE_LONG;
			resetImg();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 获取view中心对应的bitmap部分
     */
    public Bitmap getCenterBitmap() {
    	// Returns the part of the image visible in the content area, or null when nothing is
    	// loaded.
    	Bitmap bitmap = null;
    	if (picType == PICTURE_NORMAL) {
    		if (this.bitmap != null) {
    			// Converts content-area pixels to bitmap pixels through bitmapWidth / showWidth.
    			// With a 2000-wide bitmap shown 4000 wide at showLeft -1000 in a 1080-wide area,
    			// left = 1000 * 2000 / 4000 = 500 and right = min(2080 * 2000 / 4000, 2000) =
    			// 1040.
    			int left = Math.max(0, - showLeft * (this.bitmap.getWidth()) / showWidth);
    			int right = Math.min((width - showLeft) * (this.bitmap.getWidth()) / showWidth,
    					(this.bitmap.getWidth()));
    			int top = Math.max(0, - showTop * (this.bitmap.getWidth()) / showWidth);
    			int bottom = Math.min((height - showTop) * (this.bitmap.getWidth()) / showWidth,
    					(this.bitmap.getHeight()));
    			bitmap = Bitmap.createBitmap(this.bitmap, left, top, right - left, bottom - top);
    		}
    	} else if (picType == PICTURE_LONG) {
    		if (largeImageManager != null) {
    			// 剪裁区域
    			int left = showLeft;
            	int top = showTop;
            	int right = showLeft + showWidth;
            	int bottom = showTop + showHeight;

            	// 需要绘制大图部分
            	int l = Math.max(0, left);
            	int t = Math.max(0, top);
            	int r = Math.min(right, width);
            	int b = Math.min(bottom, height);

            	// 对 t -> b 百分比 ，取出srcRectF对应的区域
            	int srcLeft = imgWidth * (l - left) / showWidth;
            	int srcTop = imgHeight * (t - top) / showHeight;
            	int srcRight = srcLeft + imgWidth * (r - l) / showWidth;
            	int srcBottom = srcTop + imgHeight * (b - t) / showHeight;

            	// 短边缩放至目标大小
            	float ratio = (float)imgHeight/showHeight;
            	Rect srcRect = new  Rect(srcLeft, srcTop, srcRight, srcBottom);
            	bitmap = largeImageManager.getCropImage(ratio,  srcRect);
    		}
    	}
    	return bitmap;
	}

    protected boolean hasBitmap() {
    	// For LONG pictures only the manager counts; a leftover bitmap does not.
    	boolean result = true;
    	if (picType == PICTURE_NORMAL) {
    		if (bitmap == null) {
    			result = false;
    		}
    	} else if (largeImageManager == null) {
    		result = false;
    	}
    	return result;
    }

	/**
     * 重新刷实参数与效果
     */
    private void resetImg() {
		// Limits are restored first, so a previous large image's raised maximum never carries over
		// to the next fit.
		SCALE_MIN = 1.0f;
		SCALE_MID = 2.0f;
		SCALE_MAX = 4.0f;
		if (picType == PICTURE_NORMAL) {
			// With no bitmap, the old geometry stays and the view only redraws.
			if (bitmap == null) {
				invalidatePhotoView();
				return;
			} else {
				imgWidth = bitmap.getWidth();
				imgHeight = bitmap.getHeight();
			}
		} 
		// The content area all fitting below is done in.
		width = this.viewWidth - defaultLeftPadding - defaultRightPadding; 
		height = this.viewHeight - defaultTopPadding - defaultBottomPadding; 
		switch (showModle) {
			case MODLE_FILL_IN:
				//CENTER_CROP
				if (width * imgHeight > height * imgWidth) {// 按宽度铺满
					showWidth = width;
					showLeft = 0;
					showHeight = showWidth * imgHeight / imgWidth;
					showTop = (height - showHeight ) / 2;
				} else {
					showHeight = height;
					showTop = 0;
					showWidth = showHeight * imgWidth / imgHeight;
					showLeft = (width - showWidth ) /2;
				}
				break;
			// Always fits the width; an image taller than the area is pinned to the top, a shorter
			// one is centred vertically.
			case MODLE_FILL_WIDTH:
				//FIRST_VISIBLE_ASS
				showWidth = width;
				showHeight = showWidth * imgHeight / imgWidth;
				showLeft = 0;
                
                if(width*imgHeight>height*imgWidth) {// 横长图
                	showTop = 0;
                }else {
                	showTop = (height - showHeight) / 2;
                }
				break;
				
			default:
	            
				// Centre inside: fits the whole image. For a 1080x1920 area and a 4000x3000 image,
				// 3240000 > 7680000 is false, so showWidth = 1080, showHeight = 810 and showTop =
				// (1920 - 810) / 2 = 555.
				if (width * imgHeight > height * imgWidth) {// 按高度铺满
					showHeight = height;
					showTop = 0;
					showWidth = showHeight * imgWidth / imgHeight;
					showLeft = (width - showWidth ) /2;
				} else {
					showWidth = width;
					showLeft = 0;
					showHeight = showWidth * imgHeight / imgWidth;
					showTop = (height - showHeight ) / 2;
				}
				break;
		}
		// The initial fit becomes the 1x baseline for all later scale checks.
		minShowHeight = showHeight;
		minShowWidth = showWidth;
		defaultScale = showWidth * 1f / imgWidth  ;
		if (picType == PICTURE_LONG) {
			// The zero check keeps the integer divisions below from dividing by zero. An 8000x6000
			// image shown 1080x810 gives min(7, 7) = 7, so SCALE_MAX is 7 and SCALE_MID is about
			// 2.65; a source smaller than its display keeps 4 and 2.
			if (showWidth != 0 && showHeight != 0) {
				SCALE_MIN = 1f;
				SCALE_MAX = Math.max(4, Math.min(imgWidth / showWidth,
						imgHeight / showHeight));
				SCALE_MID = (float) Math.sqrt(SCALE_MAX);
			}
		}
		
    	invalidatePhotoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only defers to View, so the size comes straight from the layout parameters.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The image is drawn first and the padding bands after it, so any part of a zoomed image
        // that spills into the padding is painted over.
        if (picType == PICTURE_NORMAL) {
        	drawNormalPic(canvas);
        } else if (picType == PICTURE_LONG) {
        	drawLargePic(canvas);
        }
        
        // draw background
        if (defaultTopPadding > 0) {
            canvas.drawRect(0, 0, viewWidth, defaultTopPadding, paint);
        }
        if (defaultRightPadding > 0) {
            canvas.drawRect(viewWidth - defaultRightPadding, 0, viewWidth, viewHeight, paint);
        }
        if (defaultBottomPadding > 0) {
            canvas.drawRect(0, viewHeight - defaultBottomPadding, viewWidth, viewHeight, paint);
        }
        if (defaultLeftPadding > 0) {
            canvas.drawRect(0, 0, defaultLeftPadding, viewHeight, paint);
        }
    }

    /**
     * 绘制一般图
     */
    private void drawNormalPic(Canvas canvas) {
    	// The zero checks keep the divisions below from dividing by zero before the first fit.
    	if ((bitmap == null) || (showWidth == 0) || (showHeight == 0)) {
    		return;
    	}
    	// 剪裁区域
    	int left = showLeft + defaultLeftPadding;
    	int top = showTop + defaultTopPadding;
    	int right = showLeft + showWidth + defaultLeftPadding;
    	int bottom = showTop + showHeight + defaultTopPadding;

    	// 需要绘制大图部分
    	int l = Math.max(0, left);
    	int t = Math.max(0, top);
    	int r = Math.min(right, viewWidth);
    	int b = Math.min(bottom, viewHeight);

    	// 对 t -> b 百分比 ，取出srcRectF对应的区域
    	int srcLeft = imgWidth * (l - left) / showWidth;
    	int srcTop = imgHeight * (t - top) / showHeight;
    	int srcRight = srcLeft + imgWidth * (r - l) / showWidth;
    	int srcBottom = srcTop + imgHeight * (b - t) / showHeight;

    	Rect srcRect = new  Rect(srcLeft, srcTop, srcRight, srcBottom);
    	Rect distRectF = new Rect(l, t, r, b);
    	canvas.drawBitmap(bitmap, srcRect, distRectF, imgPaint);
    }
    /**
     * 绘制长图
     */
    private void drawLargePic(Canvas canvas) {
    	// Same visible-rectangle mapping as drawNormalPic, but the source rectangle is used to
    	// request blocks from the manager.
    	if ((largeImageManager == null) || (showWidth == 0) || (showHeight == 0)) {
    		return;
    	}
    	// 剪裁区域
    	int left = showLeft + defaultLeftPadding;
    	int top = showTop + defaultTopPadding;
    	int right = showLeft + showWidth + defaultLeftPadding;
    	int bottom = showTop + showHeight + defaultTopPadding;

    	// 需要绘制大图部分
    	int l = Math.max(0, left);
    	int t = Math.max(0, top);
    	int r = Math.min(right, viewWidth);
    	int b = Math.min(bottom, viewHeight);

    	// 对 t -> b 百分比 ，取出srcRectF对应的区域
    	int srcLeft = imgWidth * (l - left) / showWidth;
    	int srcTop = imgHeight * (t - top) / showHeight;
    	int srcRight = srcLeft + imgWidth * (r - l) / showWidth;
    	int srcBottom = srcTop + imgHeight * (b - t) / showHeight;

    	// 短边缩放至目标大小
    	float ratio = (float)imgHeight/showHeight;
    	Rect srcRect = new  Rect(srcLeft, srcTop, srcRight, srcBottom);
    	List<DrawData> drawDataList = largeImageManager.getDrawDataList(ratio,  srcRect);
    	if ((drawDataList != null) && (drawDataList.size() > 0)) {
    		// Once blocks are available the bitmap reference is dropped, so the fallback below no
    		// longer has a bitmap to draw.
    		bitmap = null;
        	for (DrawData drawData : drawDataList) {
        		Rect imgRect = drawData.imgRect;
        		// Each block's rectangle is in source pixels; it is scaled by showHeight /
        		// imgHeight for both axes and offset by the image position and padding to get its
        		// place on the canvas.
        		int left_  = imgRect.left * showHeight / imgHeight + showLeft + defaultLeftPadding;
        		int top_ = imgRect.top * showHeight / imgHeight + showTop + defaultTopPadding;
        		int right_ = imgRect.right * showHeight / imgHeight + showLeft + defaultLeftPadding;
        		int bottom_ = imgRect.bottom * showHeight / imgHeight + showTop + defaultTopPadding;
        		Rect srcRect_ = new  Rect(0, 0, drawData.bitmap.getWidth(), drawData.bitmap.getHeight());
            	Rect distRectF = new Rect(left_, top_, right_, bottom_);
            	canvas.drawBitmap(drawData.bitmap, srcRect_, distRectF, imgPaint);
			}
    	} else { //若长图循环加载时找不到bitmap，则绘制缩略图，暂时只处理缩略图情况
    		drawNormalPic(canvas);
    	}
    }

	/** 处理触摸移动事件
     * @return 是否允许父类PhotoImageAttacher,处理滑动事件
     */
    protected boolean moveByTouch(int dx, int dy, boolean isFirstDrag) {
		// Returns true when the image did not move and the parent should take the gesture.
		boolean isTransmitParent = false;
    	// The axis is fixed only on the first drag event; for example dx 5 and dy -12 make the
    	// whole gesture vertical.
    	if (isFirstDrag) {
    		if (Math.abs(dx) > Math.abs(dy)) {
    			touchState = TOUCH_TYPE_HORIZON;
    		} else {
    			touchState = TOUCH_TYPE_VERTICAL;
    		}
		}
		if ((dx  != 0 || dy != 0) )  {
			int left = showLeft;
			int top = showTop;
			if (dx != 0 && !lockMoveX ) {
				// When the image is wider than the area, left is kept between width - showWidth
				// and 0. With width 1080, showWidth 2000, showLeft -900 and dx -50, left becomes
				// max(-950, -920) = -920, then min(-920, -900) = -920, stopping at the edge. The
				// outer bound against showLeft keeps a drag from pulling an already overshooting
				// image back the other way.
				if (showWidth > width) { // isLongpic
					if (dx > 0) {
						if (showLeft < 0) {
							left = Math.max(Math.min(0, showLeft + dx), showLeft);
						}
					} else if (dx < 0) {
						if (showLeft > width - showWidth) {
							left = Math.min(Math.max(showLeft + dx, width - showWidth), showLeft);
						}
					}
				} else if (showWidth < width) { // normalpic
					if (dx > 0) {
						if (showLeft < width - showWidth) {
							left = Math.max(Math.min(showLeft + dx, width - showWidth), showLeft);
						}
					} else {
						if (showLeft > 0) {
							left = Math.min(Math.max(0,showLeft + dx), showLeft);
						}
					}
				}
			}
			// Vertical movement follows the same clamping rules as the horizontal case.
			if (dy != 0 ) {
				if (showHeight > height) { // isLongpic
					if (dy > 0) {
						if (showTop < 0) {
							top = Math.max(Math.min(0, showTop + dy), showTop);
						}
					} else if (dy < 0) {
						if (showTop > height - showHeight) {
							top = Math.min(Math.max(showTop + dy, height - showHeight), showTop);
						}
					}
				} else if (showHeight < height) { // normalpic
					if (dy > 0) {
						if (showTop < height - showHeight) {
							top = Math.max(Math.min(showTop + dy, height - showHeight), showTop);
						}
					} else {
						if (showTop > 0) {
							top = Math.min(Math.max(0,showTop + dy), showTop);
						}
					}
				}
			}

			// In FILL_IN the gesture goes to the parent only when nothing moved and the image is
			// not displaced past an edge. For X or Y edge types the drag must also lie along that
			// axis.
			if(showModle == MODLE_FILL_IN){ //大图情况下判断到达边缘后停止
				if (left == showLeft && top == showTop) {
					if (viewEdgeType == VIEW_EDGE_TYPE_XY) {
						isTransmitParent = isOutRange() ? false : true; // 达到边缘后，手指不离开屏幕，父类仍然处理滑动
					} else if (viewEdgeType == VIEW_EDGE_TYPE_X) {
						if(dx != 0 && touchState == TOUCH_TYPE_HORIZON) {
							isTransmitParent = isOutRange() ? false : true;
						}
					} else if (viewEdgeType == VIEW_EDGE_TYPE_Y) {
						if(dy != 0 && touchState == TOUCH_TYPE_VERTICAL) {
							isTransmitParent = isOutRange() ? false : true;
						}
					}
				} else {
					// Horizontal and vertical moves are applied together; if only one axis
					// changed, the other keeps its value.
					showLeft = left;
					showTop = top;
					invalidatePhotoView();
				}
			} else if(showModle == MODLE_CENTER_IN || showModle == MODLE_FILL_WIDTH) {
				isTransmitParent = false; // 将父类接口处理滑动事件，交回给自己处理，达到边界停止
				if(showWidth < width) {// 显示宽度不够一屏，不传递事件
					isTransmitParent = false;
				} else if(viewEdgeType == VIEW_EDGE_TYPE_XY) {
					if (left == showLeft && top == showTop) {
						isTransmitParent = true; // 达到边缘后，手指不离开屏幕，父类处理滑动
					} else {
						isTransmitParent = false;
					}
				} else if (viewEdgeType == VIEW_EDGE_TYPE_X) {
					if (dx != 0 && touchState == TOUCH_TYPE_HORIZON) {
						if (left == showLeft) {
							isTransmitParent = true;
						} else {
							isTransmitParent = false;
						}
					}
				} else if (viewEdgeType == VIEW_EDGE_TYPE_Y) {
					if(dy != 0 && touchState == TOUCH_TYPE_VERTICAL) {
						if (top == showTop) {
							isTransmitParent = true;
						} else {
							isTransmitParent = false;
						}
					}
				}
				// Redraws only when the position actually changed, so edge-blocked drags do not
				// notify the listener.
				if (!isTransmitParent) {
					if (left != showLeft || top != showTop) { // 位置发生变化
						showLeft = left;
						showTop = top;
						invalidatePhotoView();
					}
				}
			}
		}
		return isTransmitParent;
	}

    /**
     * Content-area coordinates; add the default padding to get view coordinates.
     */
    public RectF getDisplayRectF() {
		return new RectF(showLeft, showTop, showLeft+showWidth, showTop+showHeight);
	}
    
    /**
     * 获取显示在view内的区域
     */
	protected RectF getAdjustedRectF() {
		// Returns null when isOutRange is false, meaning no snap is needed; otherwise returns the
		// rectangle the image should settle into.
		RectF rectF = null;
		if (isOutRange()) {
			int left = showLeft;
			int top = showTop;
			int widthF = showWidth;
			int heightF = showHeight;
			
			if (showModle == MODLE_FILL_IN) {
				// A zoom below the initial fit is snapped back to minShowWidth and minShowHeight,
				// scaled around the image's own centre.
				if (showWidth < minShowWidth || showHeight < minShowHeight ) {
					widthF = minShowWidth;
					heightF = minShowHeight;
				}
	
		    	// Example: with a minimum of 1920x1920 in a 1080x1920 area and a current 960x960
		    	// image at (60, 480), the ratio is 2 and the focus is (540, 960), so left = 540 -
		    	// 480 * 2 = -420 and top = 960 - 480 * 2 = 0.
		    	float ratio = heightF * 1f / showHeight;
		    	int focusX = showLeft + showWidth/2;
		    	int focusY = showTop + showHeight/2;
		    	left = (int) (focusX - ((focusX - showLeft) * ratio));
		    	top = (int) (focusY - ((focusY - showTop) * ratio));
	
		    	// These clamps make the image cover the content area with no gap on any side.
		    	if (left > 0) {
		    		left = 0;
		      	}
		    	if ( left + widthF < width ) {
		    		left = width - widthF;
		    	}
		    	if (top > 0) {
		    		top = 0;
		    	}
		    	if ( top + heightF < height ) {
		    		top = height - heightF;
		    	}
		    	// An image whose top was at or below the area's top edge is pinned to the top.
		    	if (showTop >= 0) {
		    		top = 0;
		    	}
		    	rectF = new RectF(left, top, left + widthF, top+heightF);
			} else if (showModle == MODLE_CENTER_IN) {
				// At or below the initial width the image returns to its centred initial fit;
				// above it, each axis is centred if it fits and otherwise clamped to the edges.
				if (showWidth <= minShowWidth) {
					rectF = new RectF((width - minShowWidth) / 2, (height - minShowHeight)/2,
							(width + minShowWidth) /2 , (height + minShowHeight)/2);
				} else {
					//处理图片大小显示小于等于屏高，显示在中间位置
					if (showWidth <= width) {
						left = ( width - showWidth ) / 2;
					} else {
						if(showLeft > 0) {
	                        left = 0;
	                    }else if(showLeft + showWidth < width) {
	                        left = width - showWidth;
	                    }
					}

					if (showHeight <= height) {
						top = ( height - showHeight ) / 2;
					} else {
						if (showTop > 0) {
							top = 0;
						} else if (showTop + showHeight < height) {
							top = height - showHeight;
						}
					}
					rectF = new RectF(left, top, left + widthF, top + heightF);
				}
			} else if (showModle == MODLE_FILL_WIDTH) {
				// Snaps in the same way as the FILL_WIDTH branch of getDoubleTapRectF.
				if (widthF < width) { // 宽度不够一屏，还原初始加载时状态
					widthF = minShowWidth;
					heightF = minShowHeight;
					left = 0;
				} else{
					if(left > 0) {
	                    left = 0;
	                }else if(left + widthF < width) {
	                    left = width - widthF;
	                }
				}
				if (heightF > height) {
					if(top > 0) {
	                    top = 0;
	                }else if(top + heightF < height) {
	                    top = height - heightF;
	                }
				} else {
					top = (height - heightF)/2;
				}
				rectF = new RectF(left, top, left + widthF, top+heightF);
			}
		}
		return rectF;
	}

	protected void setShowRectF(RectF rectF) {
		// Coordinates are truncated to int, and the size is taken from the truncated edges, so it
		// may differ by a pixel from the RectF's width.
		showLeft = (int) rectF.left;
		showTop = (int) rectF.top;
		showWidth = (int) rectF.right - showLeft;
		showHeight = (int) rectF.bottom - showTop;
		invalidatePhotoView();
	}

	protected void adjustScale(float ratio, float focusX, float focusY) {
		// Refuses any step that would exceed SCALE_MAX times the initial width. With minShowWidth
		// 1080, showWidth 4000 and ratio 1.1, 4400 / 1080 is about 4.07, which exceeds 4, so the
		// step is ignored. There is no lower limit here; zooming below the initial fit is
		// corrected through getAdjustedRectF.
		if ( (showWidth * ratio / minShowWidth) > SCALE_MAX) {
	    	return;
	    }
		lockMoveX=false;

      	// The gesture focus comes in view coordinates and is moved into the content coordinates
      	// showLeft and showTop use.
      	focusX = focusX - defaultLeftPadding;
      	focusY = focusY - defaultTopPadding;
      	// The size is recomputed from the source dimensions so that the height always follows the
      	// image aspect ratio.
      	float scale = showWidth * ratio / imgWidth;
		showWidth = (int) (imgWidth * scale);
		showHeight = (int) (imgHeight * scale);
		// Keeps the point under the focus fixed: new = focus - (focus - old) * ratio.
		showLeft = (int) (focusX - ((focusX - showLeft) * ratio));
		showTop = (int) (focusY - ((focusY -showTop) * ratio));
		invalidatePhotoView();
	}

	protected RectF getDoubleTapRectF(float focusX, float focusY) {
		lockMoveX=false;
		// 普通图双击逻辑
		int left;
		int top;
		int widthF;
		int heightF;
		float ratio;

		// The passed focus is replaced by the centre of the content area, so double tap always
		// zooms about the centre.
		focusX = width/2;
		focusY = height/2;
		// Cycles MIN to MID, MID to MAX and MAX back to MIN. With the defaults, a current scale of
		// 1.0 goes to 2, 2.0 goes to 4, and 4.0 goes back to 1.
		float currentScale = showWidth * 1f / minShowWidth;
		float targetScale;
		
		if (currentScale < SCALE_MID) {
			targetScale = SCALE_MID;
		} else  if (currentScale < SCALE_MAX) {
			targetScale = SCALE_MAX;
		} else {
			targetScale = SCALE_MIN;
		}
		widthF = (int) (minShowWidth * targetScale);
		heightF = (int) (minShowHeight * targetScale);
		
		ratio = widthF * 1f / showWidth;
		left = (int) (focusX - ((focusX - showLeft) * ratio));
		top = (int) (focusY - ((focusY - showTop) * ratio));
		// Clamps the image so that it covers the area when it is larger. For a smaller image width
		// - widthF is positive and wins, aligning it right; FILL_IN keeps this placement, while
		// CENTER_IN recentres it below.
		left = Math.max(Math.min(0, left),width - widthF);	
		top = Math.max(Math.min(0, top), height - heightF);
		
		// Centres each axis that fits and clamps an axis that overflows.
		if (showModle == MODLE_CENTER_IN) {
			//处理图片大小显示小于等于屏高，显示在中间位置
			if (widthF <= width) {
				left = ( width - widthF  ) / 2;
			} else {
				if(left > 0) {
	                left = 0;
	            }else if(left + widthF < width) {
	                left = width - widthF;
	            }
			}

			if (heightF <= height) {
				top = ( height - heightF ) / 2;
			} else {
				if (top > 0) {
					top = 0;
				} else if (top + heightF < height) {
					top = height - heightF;
				}
			}
		} else if (showModle == MODLE_FILL_WIDTH){
			// An image narrower than the area returns to the initial fit at left 0; the height is
			// centred when it fits and clamped otherwise.
			if (widthF < width) { // 宽度不够一屏，还原初始加载时状态
				widthF = minShowWidth;
				heightF = minShowHeight;
				left = 0;
			} else{
				if(left > 0) {
	                left = 0;
	            }else if(left + widthF < width) {
	                left = width - widthF;
	            }
			}
			if (heightF > height) {
				if(top > 0) {
	                top = 0;
	            }else if(top + heightF < height) {
	                top = height - heightF;
	            }
			} else {
				top = (height - heightF)/2;
			}
			return new RectF(left, top, left + widthF, top+heightF);
		}
		return new RectF(left, top, left+widthF, top+heightF);
	}
	
	public boolean isOutRange() {
		// FILL_IN counts any gap between the image and an edge of the content area.
		if (showModle == MODLE_FILL_IN) {
			return (showLeft > 0 || showTop > 0 || (showLeft + showWidth) < width || (showTop + showHeight) < height);
		} else if (showModle == MODLE_CENTER_IN) {
			// 竖长图,仅宽度不够一屏时,则不能左右滑动
			if (minShowHeight == height) {
				return (showTop > 0 || (showTop + showHeight) < height || 
						(((showLeft > 0 || (showLeft + showWidth) < width) && (showLeft * 2 + showWidth) != width ))  );
			} else {
				return (showLeft > 0 || (showLeft + showWidth) < width || 
						(((showTop > 0 || (showTop + showHeight) < height) && (showTop * 2 + showHeight) != height ))  );
			}
		} else if (showModle == MODLE_FILL_WIDTH) {
			// 宽度不够一屏、左右越界，或上下越界/未居中时视为越界
			return (showWidth < width || showLeft > 0 || (showLeft + showWidth) < width 
					||(showHeight >= height && showTop > 0)  || (showHeight < height && showTop != (height - showHeight)/2));
		}
		return false;
	}

	private void invalidatePhotoView(){
		// Every geometry change goes through here, so the redraw and the listener report stay in
		// step.
		invalidate();
		noticeLocationChanger();
	}

	private void noticeLocationChanger() {
		if (onLocationChangeListener != null) {
			// A new data object is built on each call; both rectangles are in content coordinates,
			// with imageViewRect spanning the content area from the origin.
			PhotoImageData photoImageData = new PhotoImageData();
			photoImageData.imageViewRect = new Rect(0, 0, width, height);
			photoImageData.drawRect = new Rect(showLeft, showTop,
					showLeft + showWidth, showTop + showHeight);
			onLocationChangeListener.onChange(photoImageData);
		}
	}

	/**
	 * Passed to the attacher through setOnPhotoImageViewTouchListener.
	 */
	public static interface OnPhotoImageViewTouchListener {
		public void onClick();
		public void onLongClick();
	}

	public static interface OnLocationChangeListener {
		/**
		 * @param changeData rect include drawRect and imageViewRect
         */
		public void onChange(PhotoImageData changeData);
	}

    @Override
    public void onBlockImageLoadSuccess() {
    	// postInvalidate may be called from any thread, so a redraw is queued even when the
    	// callback does not run on the UI thread; drawLargePic then requests the blocks again.
    	postInvalidate();
    }

	/**
	 * 设置向上传递滑动事件接口
	 */
	public void setPhotoImageViewOutRangeTransmitListener(IPhotoImageViewOutRangeTransmitListener listener) {
		// Only forwards to the attacher, which decides when to call the listener.
		attacher.setPhotoImageViewOutRangeTransmitListener(listener);
	}
}
