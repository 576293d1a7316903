/*
 * Draws an image into this view according to a PhotoImageData, whose drawRect places the image
 * within the imageViewRect space, scaled to this view's size. A plain Bitmap is drawn whole into
 * the scaled drawRect. A large image opened through a BitmapRegionDecoder is drawn as the blocks
 * that LargeImageManager returns for the visible region, and its load callback triggers a redraw.
 * Drawing is clipped to a rounded rectangle, rebuilt on size or border changes, with an optional
 * stroked border on top.
 */
package com.brirenix.common.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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

public class PhotoImageBinderView extends View implements LargeImageManager.ILargeImageLoaderListener {
	private Bitmap bitmap;
	private int imgWidth;
	private int imgHeight;
	private static final int PICTURE_NORMAL = 0;
	private static final int PICTURE_LONG = 1;
	private LargeImageManager largeImageManager;
	/**
	 * Chooses between whole-bitmap drawing and block drawing in onDraw.
	 */
	private int picType = PICTURE_NORMAL;
	private PhotoImageData data;
    private int borderColor = 0;
	private int borderWidth = 0;
    private int cornerRadius = 0;
    private int cornerWidth;
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
    private Paint borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
    private Path bitmapClipPath = new Path();
    private Path borderPath = new Path();

	private int width;
	private int height;

	public PhotoImageBinderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhotoImageBinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoImageBinderView(Context context) {
		super(context);
	}

	public void setBorder(int corner, int width, int color) {
		this.cornerRadius = corner;
		this.borderWidth = width;
		this.borderColor = color;
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
		initPath();
		invalidate();
	}

	private void initPath() {
		// The radius is clamped to 0..half the shorter side, so radius 80 in a 100x60 view becomes
		// 30.
		cornerWidth = Math.min(Math.max(0, cornerRadius), Math.min(width, height) / 2);
        bitmapClipPath.reset();
        borderPath.reset();
        bitmapClipPath.addRoundRect(new RectF(0, 0, width, height), cornerWidth, cornerWidth, Path.Direction.CCW);
        // The border is inset by half the stroke so the centered stroke stays inside the view;
        // integer division makes a 5-wide stroke inset 2.
        borderPath.addRoundRect(new RectF(borderWidth/2, borderWidth/2, width - borderWidth/2, height - borderWidth/2), cornerWidth, cornerWidth, Path.Direction.CCW);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
		initPath();
	}

	public void setImageData(PhotoImageData data) {
		this.data = data;
		invalidate();
	}

	/**
	 * Switches to whole-bitmap mode and drops any region manager; bitmap must be non-null, since
	 * its size is read.
	 */
	public void setBitmap(Bitmap bitmap) {
		picType = PICTURE_NORMAL;
		releaseLargePic();
		this.bitmap = bitmap;
		imgWidth = bitmap.getWidth();
		imgHeight = bitmap.getHeight();
		invalidate();
	}

	public void releaseLargePic() {
		if (largeImageManager != null) {
			largeImageManager.release();
			largeImageManager = null;
		}
	}
	
	public void setLargeImage(String filePath) {
		try {
			BitmapRegionDecoder bitmapRegionDecoder = new PathBitmapRegionDecoderFactory(filePath).made();
			imgWidth = bitmapRegionDecoder.getWidth();
			imgHeight = bitmapRegionDecoder.getHeight();
			// The old manager is released only after the new decoder has opened, so an IOException
			// leaves the previous image in place.
			releaseLargePic();
			largeImageManager = new LargeImageManager(getContext(), bitmapRegionDecoder, this);
			picType = PICTURE_LONG;
			bitmap = null;
		} catch (IOException e) {}
	}
	
	public void setLargeImage(InputStream inputStream) {
		try {
			BitmapRegionDecoder bitmapRegionDecoder = new InputStreamBitmapRegionDecoderFactory(inputStream).made();
			imgWidth = bitmapRegionDecoder.getWidth();
			imgHeight = bitmapRegionDecoder.getHeight();
			releaseLargePic();
			largeImageManager = new LargeImageManager(getContext(), bitmapRegionDecoder, this);
			picType = PICTURE_LONG;
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn, not even the border, until data with an imageViewRect exists and the
		// view has a size.
		if (data == null || data.imageViewRect == null || width <= 0 || height <= 0) {
			return;
		}
		canvas.clipPath(bitmapClipPath);
		// Maps imageViewRect units to view pixels: a 200-wide rect in a 400 px view gives 2.
		float scaleX = (float) width / data.imageViewRect.width();
		float scaleY = (float) height / data.imageViewRect.height();

		if (picType == PICTURE_NORMAL) {
			if (bitmap == null || data.imageViewRect == null || data.drawRect == null) {
				return;
			}
			Rect disRect = new Rect(
				(int)(data.drawRect.left * scaleX),
				(int)(data.drawRect.top * scaleY),
				(int)(data.drawRect.right * scaleX),
				(int)(data.drawRect.bottom * scaleY)
			);
			canvas.save();
			canvas.drawBitmap(bitmap, new Rect(0, 0, imgWidth, imgHeight), disRect, bitmapPaint);
			canvas.restore();
		} else if (picType == PICTURE_LONG) {
			// Image pixels per imageViewRect unit turn the visible window into an image region.
			// With imgWidth 1000 over a drawRect width of 200 the factor is 5, and drawRect.left
			// -40 becomes region left 200.
			float scale = (float) imgWidth / data.drawRect.width();
			int left = (int) (-data.drawRect.left * scale);
			int top = (int) (-data.drawRect.top * scale);
			int right = left + (int) (data.imageViewRect.width() * scale);
			int bottom = top + (int) (data.imageViewRect.height() * scale);
			// The region is clamped to the image bounds before any block is requested.
			if (left < 0) {
				left = 0;
			}
			if (top < 0) {
				top = 0;
			}
			if (right > imgWidth) {
				right = imgWidth;
			}
			if (bottom > imgHeight) {
				bottom = imgHeight;
			}

			// Image pixels per view pixel for the manager: a 1000 px image, 200-wide imageViewRect
			// and drawRect, and a 400 px view give 2.5.
			float _scale = (float) imgWidth * data.imageViewRect.width() / (data.drawRect.width() * width);
			List<DrawData> dataList  = largeImageManager.getDrawDataList(_scale, new Rect(left, top, right, bottom));
			if (dataList != null){
				for(DrawData _data : dataList){
					Rect rect = _data.imgRect;
					// Maps each block back through drawRect to view pixels using integer math:
					// block left 500, drawRect left -40 and width 200, imgWidth 1000, view 400,
					// imageViewRect 200 give (100 - 40) * 400 / 200 = 120.
					int _left = ((rect.left * data.drawRect.width()) / imgWidth + data.drawRect.left) * width / data.imageViewRect.width();
					int _top = ((rect.top * data.drawRect.height()) / imgHeight + data.drawRect.top) * height / data.imageViewRect.height();
					int _right = _left + (rect.width() * data.drawRect.width() / imgWidth) * width / data.imageViewRect.width();
					int _bottom = _top + (rect.height() * data.drawRect.height() / imgHeight) * height / data.imageViewRect.height();
					canvas.drawBitmap(_data.bitmap, new Rect(0, 0, _data.bitmap.getWidth(), _data.bitmap.getHeight()), new Rect(_left, _top,
							_right, _bottom), bitmapPaint);
				}
			}
		}
        // The border is stroked last, over the image and inside the clip.
        if(borderWidth > 0) {
            canvas.drawPath(borderPath, borderPaint);
        }
	}

	/**
	 * postInvalidate lets a block-load callback request a redraw from any thread.
	 */
	@Override
	public void onBlockImageLoadSuccess() {
		postInvalidate();
	}
}
