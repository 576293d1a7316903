/*
 * Shows a bitmap scaled to fit and centered, with a dimmed overlay and a draggable crop rectangle
 * held to a given width-to-height ratio, and cuts the chosen part out of the bitmap. The outer
 * layout stacks an image view under an inner overlay view. computeShowSize works out where the
 * fitted image lands inside the view, and the overlay's reset then places the largest rectangle of
 * the target ratio centered in that area. Touches on the overlay move the rectangle or resize it
 * from a corner, clamped to the shown image, and getCropImage maps the rectangle back to bitmap
 * pixels, so an image must be set and the view laid out first.
 */
package com.brirenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralmeza.brirenix.R;

public class HeHeCropView extends FrameLayout {

	/**
	 * View size from the last onSizeChanged; it stays 0 until the first layout.
	 */
	private int				width;
	private int				height;

	/**
	 * Target aspect ratio of the crop rectangle; only the ratio matters to the overlay, and both
	 * values are used as divisors once an image is set.
	 */
	private int				cropWidth;
	private int				cropHeight;
	/**
	 * Pixel size of the current bitmap; it stays 0 until setDrawable, which keeps computeShowSize
	 * from doing anything earlier.
	 */
	private int				imgWidth;
	private int				imgHeight;

	/**
	 * Rectangle, in view coordinates, that the fitted image occupies; the crop rectangle is kept
	 * inside it, and getCropImage uses it to convert back to bitmap pixels.
	 */
	private int				showWidth;
	private int				showHeight;
	private int				showLeft;
	private int				showTop;

	/**
	 * Corner handle image; its intrinsic size sets both the touch target on each corner and the
	 * minimum crop size while resizing.
	 */
	private Drawable		floatDrawable;
	private int				floatWidth;
	private int				floatHeight;

	private ImageView		imageView;

	private FloatView		floatView;

	// 需要裁剪的

	private double			cropFloatX;
	/**
	 * Together with the field above, this is the unit vector along the crop rectangle's diagonal;
	 * a 3 by 4 crop gives 0.6 and 0.8, so a corner dragged 500 px from the fixed corner yields a
	 * 300 by 400 rectangle.
	 */
	private double			cropFloatY;
	/**
	 * Source bitmap kept for getCropImage; the image view displays the same instance.
	 */
	private Bitmap			bitmap;

	public HeHeCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HeHeCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HeHeCropView(Context context) {
		super(context);
		init();
	}

	/**
	 * Records the new size and refits the image, which also resets the crop rectangle once an
	 * image is set, so a size change discards the current selection.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		computeShowSize();
	}

	/**
	 * A null bitmap is ignored and leaves everything as it was. Otherwise the bitmap and target
	 * ratio are stored, the diagonal direction is derived, and the layout is refitted; before the
	 * first layout, width and height are 0 and onSizeChanged redoes the fit later.
	 */
	public void setDrawable(Bitmap bitmap, int cropWidth, int cropHeight) {
		if (bitmap != null) {
			this.bitmap = bitmap;
			this.cropWidth = cropWidth;
			this.cropHeight = cropHeight;

			this.imgWidth = this.bitmap.getWidth();
			this.imgHeight = this.bitmap.getHeight();

			imageView.setImageBitmap(bitmap);
			// Both components share the diagonal length, so the pair has length 1 and keeps the
			// ratio cropWidth to cropHeight.
			cropFloatX = cropWidth / Math.sqrt(cropWidth * cropWidth + cropHeight * cropHeight);

			cropFloatY = cropHeight / Math.sqrt(cropWidth * cropWidth + cropHeight * cropHeight);

			computeShowSize();
		}
	}

	/**
	 * Maps the overlay rectangle from view coordinates into bitmap pixels by subtracting the shown
	 * image's offset and multiplying by imgWidth/showWidth; the fit keeps the aspect ratio, so the
	 * same factor serves the vertical axis. Example: a 1000 wide image shown 400 wide at showLeft
	 * 0 turns rectangle left 100 into bitmap x 250. The result is scaled by showWidth/imgWidth, so
	 * it comes out at about the on-screen size of the selection. Needs a laid-out view with an
	 * image, since showWidth and imgWidth are divisors.
	 */
	public Bitmap getCropImage() {
		// 创建新的空白bitmap引用
		float scale = (float) showWidth / imgWidth;

		int left = (floatView.getLeft1() - showLeft) * imgWidth / showWidth;
		int right = (floatView.getRight1() - showLeft) * imgWidth / showWidth;
		int top = (floatView.getTop1() - showTop) * imgWidth / showWidth;
		int bottom = (floatView.getBottom1() - showTop) * imgWidth / showWidth;

		// 越界矫正
		if (left < 0) {
			left = 0;
		}

		if (right > imgWidth) {
			right = imgWidth;
		}

		if (top < 0) {
			top = 0;
		}

		if (bottom > imgHeight) {
			bottom = imgHeight;
		}

		// Bitmap.createBitmap applies this matrix to the cut region, with filtering turned on by
		// its last argument.
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap bm = Bitmap.createBitmap(bitmap,
				left,
				top,
				right - left,
				bottom - top,
				matrix,
				true);
		return bm;
	}

	/**
	 * Fits the image inside the view the way FIT_CENTER does, comparing the two aspect ratios by
	 * cross-multiplication instead of division. Example: a 1000 by 500 image in a 400 by 400 view
	 * gives 500*400 < 400*1000, so the width fills: showWidth 400, showHeight 200, showTop 100.
	 * Nothing happens until an image is set.
	 */
	private void computeShowSize() {
		if (imgWidth != 0 && imgHeight != 0) {
			if (imgHeight * width > height * imgWidth) { // 高度铺满,宽度居中
				showTop = 0;
				showHeight = height;
				showWidth = height * imgWidth / imgHeight;
				showLeft = (width - showWidth) / 2;
			} else { // 宽度铺满,高度居中
				showLeft = 0;
				showWidth = width;
				showHeight = width * imgHeight / imgWidth;
				showTop = (height - showHeight) / 2;
			}
			// The crop rectangle depends on the shown area, so it is rebuilt whenever that area
			// changes.
			floatView.reset();
		}
	}

	/**
	 * The image view is added first, so the overlay is drawn on top of it and gets touches first;
	 * both fill this layout.
	 */
	private void init() {
		floatDrawable = getContext().getResources().getDrawable(R.drawable.clip_point);
		floatWidth = floatDrawable.getIntrinsicWidth();
		floatHeight = floatDrawable.getIntrinsicHeight();
		imageView = new ImageView(getContext());
		// FIT_CENTER matches the math in computeShowSize, which is what lines the overlay and crop
		// coordinates up with the pixels on screen.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new LayoutParams(-1, -1));
		floatView = new FloatView(getContext());
		addView(floatView, new LayoutParams(-1, -1));
	}

	/**
	 * Overlay that dims everything outside the crop rectangle and handles the drag gestures; it
	 * reads and writes the outer view's show area, handle size and ratio directly.
	 */
	class FloatView extends View {
		/**
		 * Codes for what the current gesture grabbed: one of the four corners, the inside, the
		 * outside, or nothing.
		 */
		private final int	EDGE_LT			= 1;
		private final int	EDGE_RT			= 2;
		private final int	EDGE_LB			= 3;
		private final int	EDGE_RB			= 4;
		private final int	EDGE_MOVE_IN	= 5;
		private final int	EDGE_MOVE_OUT	= 6;
		private final int	EDGE_NONE		= 7;

		private Paint		mLinePaint;

		/**
		 * Crop rectangle in view coordinates; while all four values are zero, nothing is drawn.
		 */
		private int			left, right, top, bottom;
		private int			currentEdge		= EDGE_NONE;
		/**
		 * Position of the previous touch event, so each move is applied as a step from the last
		 * event rather than from the start of the gesture.
		 */
		private int			startX;
		private int			startY;

		public FloatView(Context context) {
			super(context);

			mLinePaint = new Paint();
			mLinePaint.setARGB(200, 50, 50, 50);
			mLinePaint.setStrokeWidth(1f);
			mLinePaint.setStyle(Paint.Style.STROKE);
			mLinePaint.setAntiAlias(true);
			mLinePaint.setColor(Color.WHITE);
		}

		/**
		 * These getters return the crop rectangle for getCropImage, unlike View's own getLeft
		 * family, which gives this view's position.
		 */
		public int getLeft1() {
			return left;
		}

		public int getTop1() {
			return top;
		}

		public int getRight1() {
			return right;
		}

		public int getBottom1() {
			return bottom;
		}

		/**
		 * Sets the rectangle to the largest one of the target ratio centered in the shown image.
		 * Example: a 400 by 200 shown area at top 100 with a 1:1 ratio gives 400*1 > 200*1, so the
		 * height fills, _w is 200, and the rectangle spans left 100, right 300, top 100, bottom
		 * 300.
		 */
		public void reset() {
			if (imgWidth == 0 || imgHeight == 0 || width == 0 || height == 0) {
				left = 0;
				top = 0;
				right = 0;
				bottom = 0;
			}
			if (showWidth * cropHeight > showHeight * cropWidth) { // 高度铺满,宽度按比例缩放
				top = showTop;
				bottom = showTop + showHeight;
				int _w = showHeight * cropWidth / cropHeight;
				left = showLeft + (showWidth - _w) / 2;
				right = left + _w;
			} else { // 宽度铺满,高度按比例缩放
				left = showLeft;
				right = showLeft + showWidth;
				int _h = showWidth * cropHeight / cropWidth;
				top = showTop + (showHeight - _h) / 2;
				bottom = top + _h;
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Drawing waits until a rectangle has been set; clipping with DIFFERENCE fills only
			// the area outside it with translucent black, and save/restore drops that clip before
			// the outline and handles are drawn.
			if (left != 0 || top != 0 || right != 0 || bottom != 0) {
				canvas.save();
				canvas.clipRect(new RectF(left, top, right, bottom), Region.Op.DIFFERENCE);
				canvas.drawColor(Color.parseColor("#a0000000")); // 半透明
				canvas.restore();
				drawFloat(canvas);
			}
		}

		/**
		 * Outlines the rectangle and draws the handle image centered on each corner, which is
		 * where getTouchEdge looks for corner touches.
		 */
		public void drawFloat(Canvas canvas) {
			Rect mRect = new Rect(left, top, right, bottom);
			canvas.drawRect(mRect, mLinePaint);

			floatDrawable.setBounds(left - floatWidth / 2,
					top - floatHeight / 2,
					left + floatWidth / 2,
					top + floatHeight / 2);
			floatDrawable.draw(canvas);

			floatDrawable.setBounds(right - floatWidth / 2,
					top - floatHeight / 2,
					right + floatWidth / 2,
					top + floatHeight / 2);
			floatDrawable.draw(canvas);

			floatDrawable.setBounds(left - floatWidth / 2,
					bottom - floatHeight / 2,
					left + floatWidth / 2,
					bottom + floatHeight / 2);
			floatDrawable.draw(canvas);

			floatDrawable.setBounds(right - floatWidth / 2,
					bottom - floatHeight / 2,
					right + floatWidth / 2,
					bottom + floatHeight / 2);
			floatDrawable.draw(canvas);
		}

		/**
		 * A gesture with more than one pointer returns false and changes nothing. Otherwise
		 * returning true keeps move and up events coming: down picks what was grabbed, move
		 * applies the step since the last event and redraws, and up or cancel ends the grab.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = true;
			if (event.getPointerCount() > 1) { // 多点触控
				result = false;
			} else {
				int currentX = (int) event.getX();
				int currentY = (int) event.getY();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = currentX;
						startY = currentY;
						currentEdge = getTouchEdge(currentX, currentY);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_POINTER_UP:
						currentEdge = EDGE_NONE;
						break;
					case MotionEvent.ACTION_MOVE:
						handleMove(startX, startY, currentX, currentY);
						startX = currentX;
						startY = currentY;
						invalidate();
						break;
					default:
						break;
				}
			}
			return result;
		}

		/**
		 * Each corner case keeps the opposite corner fixed and ignores the finger while it is
		 * within twice the handle size of that corner on either axis, which sets a minimum size.
		 * The new size is the finger's distance from the fixed corner laid along the ratio's
		 * diagonal, so the ratio holds whatever way the finger moves. Example for the bottom
		 * right: fixed corner at 100,100, finger at 400,500, ratio 3:4 give distance 500, so right
		 * becomes 400 and bottom 500. Outside or no grab changes nothing.
		 */
		private void handleMove(int startX, int startY, int currentX, int currentY) {
			switch (currentEdge) {
				case EDGE_LT:
					if (currentX <= right - floatWidth * 2 && currentY <= bottom - floatHeight * 2) {

						int distance = (int) Math.sqrt((currentX - right) * (currentX - right) + (currentY - bottom) * (currentY - bottom));

						int newLeft = (int) (right - distance * cropFloatX);
						int newTop = (int) (bottom - distance * cropFloatY);

						// An edge that would leave the shown image is pinned to it, and the other
						// coordinate is recomputed from the ratio so the rectangle stays in
						// proportion.
						if (newLeft < showLeft) {
							newLeft = showLeft;
							newTop = bottom - cropHeight * (right - showLeft) / cropWidth;

						}

						if (newTop < showTop) {
							newTop = showTop;
							newLeft = right - cropWidth * (bottom - showTop) / cropHeight;

						}
						left = newLeft;
						top = newTop;
					}
					break;
				case EDGE_RT:
					if (currentX >= left + floatWidth * 2 && currentY <= bottom - floatHeight * 2) {

						int distance = (int) Math.sqrt((currentX - left) * (currentX - left) + (currentY - bottom) * (currentY - bottom));

						int newRight = (int) (left + distance * cropFloatX);
						int newTop = (int) (bottom - distance * cropFloatY);

						if (newRight > showLeft + showWidth) {
							newRight = showLeft + showWidth;
							newTop = bottom - cropHeight * (showLeft + showWidth - left) / cropWidth;
						}

						if (newTop < showTop) {
							newTop = showTop;
							newRight = left + cropWidth * (bottom - showTop) / cropHeight;
						}
						right = newRight;
						top = newTop;
					}
					break;
				case EDGE_LB:
					if (currentX <= right - floatWidth * 2 && currentY >= top + floatHeight * 2) {

						int distance = (int) Math.sqrt((currentX - right) * (currentX - right) + (currentY - top) * (currentY - top));

						int newLeft = (int) (right - distance * cropFloatX);
						int newBottom = (int) (top + distance * cropFloatY);

						if (newLeft < showLeft) {
							newLeft = showLeft;
							newBottom = top + cropHeight * (right - showLeft) / cropWidth;
						}

						if (newBottom > showTop + showHeight) {
							newBottom = showTop + showHeight;
							newLeft = right - cropWidth * (showTop + showHeight - top) / cropHeight;
						}
						bottom = newBottom;
						left = newLeft;
					}
					break;

				case EDGE_RB:
					if (currentX >= left + floatWidth * 2 && currentY >= top + floatHeight * 2) {

						int distance = (int) Math.sqrt((currentX - left) * (currentX - left) + (currentY - top) * (currentY - top));

						int newRight = (int) (left + distance * cropFloatX);
						int newBottom = (int) (top + distance * cropFloatY);

						if (newRight > showLeft + showWidth) {
							newRight = showLeft + showWidth;
							newBottom = top + cropHeight * (showLeft + showWidth - left) / cropWidth;
						}

						if (newBottom > showTop + showHeight) {
							newBottom = showTop + showHeight;
							newRight = left + cropWidth * (showTop + showHeight - top) / cropHeight;
						}
						bottom = newBottom;
						right = newRight;

					}
					break;

				// Each move step is limited to the room left between the rectangle and the shown
				// image's edges. Example: with right at 380, the image ending at 400 and a step of
				// 50, the rectangle moves only 20.
				case EDGE_MOVE_IN:
					int dx = currentX - startX;
					int dy = currentY - startY;

					if (dx > 0) { // 保证四边不出框
						dx = Math.min(dx, showLeft + showWidth - right);
					} else {
						dx = Math.max(dx, showLeft - left);
					}

					if (dy > 0) {
						dy = Math.min(dy, showTop + showHeight - bottom);
					} else {
						dy = Math.max(dy, showTop - top);
					}
					right += dx;
					left += dx;
					top += dy;
					bottom += dy;
					break;

				default:
					break;
			}

		}

		/**
		 * Tests a handle-sized box around each corner in the order top left, top right, bottom
		 * left, bottom right, so the earlier corner wins where boxes overlap on a small rectangle;
		 * then the inside, and otherwise the outside. Right and bottom bounds are exclusive.
		 */
		public int getTouchEdge(int eventX, int eventY) {
			if ((left - floatWidth / 2 <= eventX && eventX < left + floatWidth / 2) && (top - floatHeight / 2 <= eventY && eventY < top + floatHeight / 2)) {
				return EDGE_LT;
			}
			if ((right - floatWidth / 2 <= eventX && eventX < right + floatWidth / 2) && (top - floatHeight / 2 <= eventY && eventY < top + floatHeight / 2)) {
				return EDGE_RT;
			}
			if ((left - floatWidth / 2 <= eventX && eventX < left + floatWidth / 2) && (bottom - floatHeight / 2 <= eventY && eventY < bottom + floatHeight / 2)) {
				return EDGE_LB;
			}
			if ((right - floatWidth / 2 <= eventX && eventX < right + floatWidth / 2) && (bottom - floatHeight / 2 <= eventY && eventY < bottom + floatHeight / 2)) {
				return EDGE_RB;
			}
			if (left <= eventX && eventX < right && top <= eventY && eventY < bottom) {
				return EDGE_MOVE_IN;
			}
			return EDGE_MOVE_OUT;
		}
	}

}
