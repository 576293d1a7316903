/*
 * Draws one image overlay onto a Canvas for a given timestamp, mapping its box from video
 * coordinates to canvas coordinates. Keyframe arrays for scale, translation, alpha and rotation
 * can be set through varargs or list setters, or all at once from a CoolEffectItem through
 * setAnim. On each draw call, the arrays are interpolated linearly across one loopTime, and
 * per-segment Bezier offsets are added on top. The loop, loopTime, loopGapTime, startTime and
 * displayWhileGap fields decide whether the item shows and where in the loop it is. The single
 * Paint is reused, so an alpha set by one draw stays in effect for later animated draws.
 */
package com.brirenix.media.cool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.media.cool.bean.CoolEffectItem;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CoolItem {
	/**
	 * Each inner list holds the 3 or 4 control values of one Bezier segment, and the loop is split
	 * evenly among the segments; inner lists of any other size add nothing.
	 */
	public ArrayList<ArrayList<Integer>> bezierY;
	public ArrayList<ArrayList<Integer>> bezierX;
	public String imgPath;
	public int imgId;
	/**
	 * Position and size are in video pixels and are rescaled to the canvas on every draw.
	 */
	public int left, top;
	public int width, height;

	public int videoWidth, videoHeight;

	public boolean hasAniamtion;
	/**
	 * Pivot for rotation, relative to the item's top-left corner and in video pixels; scaling also
	 * keeps this point in place.
	 */
	public int rotateCenterX, rotateCenterY;

	/**
	 * Keys are spread evenly over loopTime, with the first at time 0 and the last at loopTime.
	 */
	public float[] rotateOffsets;
	public int[] translateYOffsets;
	public int[] translateXOffsets;
	public float[] alphaOffsets;
	public float[] scaleOffsets;

	public boolean loop = true;
	
	/**
	 * When false, the item is hidden during each gap after a loop, or after loopTime if not
	 * looping; when true, it stays frozen on its last frame.
	 */
	public boolean displayWhileGap = true;
	public long loopTime = Long.MAX_VALUE;
	public long loopGapTime = 0;
	
	/**
	 * Added to the draw timestamp, shifting where the item sits in its loop.
	 */
	public long startTime = 0;
	
	Paint paint = new Paint();

	public CoolItem() {
		paint.setAntiAlias(true);
	}

	public void setRotateOffsets(float... offset) {
		rotateOffsets = offset;
	}

	public void setTranslateYOffsets(int... offset) {
		translateYOffsets = offset;
	}

	public void setTranslateXOffsets(int... offset) {
		translateXOffsets = offset;
	}

	public void setAlphaOffsets(float... offset) {
		alphaOffsets = offset;
	}

	public void setScaleOffsets(float... scale) {
		scaleOffsets = scale;
	}

	/**
	 * The list setters copy into a new array and leave the current array unchanged on null or
	 * empty input; the varargs setters keep the array they are given.
	 */
	public void setScaleOffsets(List<Float> scaleOffsets) {
		if (scaleOffsets != null && scaleOffsets.size() > 0) {
			this.scaleOffsets = new float[scaleOffsets.size()];
			for (int i = 0; i < scaleOffsets.size(); i++) {
				this.scaleOffsets[i] = scaleOffsets.get(i);
			}
		}
	}

	public void setAlphaOffsets(List<Float> alphaOffsets) {
		if (alphaOffsets != null && alphaOffsets.size() > 0) {
			this.alphaOffsets = new float[alphaOffsets.size()];
			for (int i = 0; i < alphaOffsets.size(); i++) {
				this.alphaOffsets[i] = alphaOffsets.get(i);
			}
		}
	}

	public void setTranslateXOffsets(List<Integer> transX) {
		if (transX != null && transX.size() > 0) {
			translateXOffsets = new int[transX.size()];
			for (int i = 0; i < transX.size(); i++) {
				translateXOffsets[i] = transX.get(i);
			}
		}
	}

	public void setRotateOffsets(List<Float> rotate) {
		if (rotate != null && rotate.size() > 0) {
			rotateOffsets = new float[rotate.size()];
			for (int i = 0; i < rotate.size(); i++) {
				rotateOffsets[i] = rotate.get(i);
			}
		}
	}

	public void setTranslateYOffsets(List<Integer> transY) {
		if (transY != null && transY.size() > 0) {
			translateYOffsets = new int[transY.size()];
			for (int i = 0; i < transY.size(); i++) {
				translateYOffsets[i] = transY.get(i);
			}
		}
	}

	/**
	 * Because of the list setters' null rule, a track missing from the item keeps its previous
	 * keys, while the Bezier lists are always replaced, even with null.
	 */
	public void setAnim(CoolEffectItem coolEffectItem) {
		setTranslateXOffsets(coolEffectItem.translateX);
		setTranslateYOffsets(coolEffectItem.translateY);
		setAlphaOffsets(coolEffectItem.alpha);
		setRotateOffsets(coolEffectItem.rotate);
		setScaleOffsets(coolEffectItem.scale);
		bezierX = coolEffectItem.bezierX;
		bezierY = coolEffectItem.bezierY;
	}
	
	public void draw(Canvas canvas, int canvasWidth, long timeStamp, Context context) {
		long realTs = timeStamp + startTime;
		if (!displayWhileGap) {
			if (loop) {
				// With loopTime 1000 and loopGapTime 500, realTs 1200 gives mod 1200 and is
				// skipped, while 1600 gives mod 100 and is drawn.
				long mod = realTs % (loopTime + loopGapTime);
				if (mod > loopTime) {
					return;
				}
			} else {
				if (realTs > loopTime)
					return;
			}
		}
		// Derives the height from the video aspect ratio: a 1280x720 video on a 640-wide canvas
		// gives 360; videoWidth must be non-zero.
		int canvasHeight = (videoHeight * canvasWidth) / videoWidth;
		Bitmap bitmap;
		// The resource id is used only when no path is set.
		if (StringUtil.isEmpty(imgPath)) {
			bitmap = BitmapGetter.getSoftRGB8888Bitmap(context, imgId);
		} else {
			bitmap = BitmapGetter.getSoftRGB8888Bitmap(imgPath);
		}
		if (!CommonBitmapUtil.isUsable(bitmap)) {
			return;
		}
		if (!hasAniamtion) {
			// A static item is stretched into its rescaled box, without the shared Paint.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((left * canvasWidth) / videoWidth,
					(top * canvasHeight) / videoHeight, ((left + width) * canvasWidth) / videoWidth, ((top + height) * canvasHeight)
							/ videoHeight), null);
		} else {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			int scaledLeft = (left * canvasWidth) / videoWidth;
			int scaledTop = (top * canvasHeight) / videoHeight;
			int scaledWidth = (width * canvasWidth) / videoWidth;
			int scaledHeight = (height * canvasHeight) / videoHeight;
			int scaledCenterX = (rotateCenterX * canvasWidth) / videoWidth;
			int scaledCenterY = (rotateCenterY * canvasHeight) / videoHeight;

			// position within the current loop, held at the last frame during the gap
			long mod = realTs % (loopTime + loopGapTime);
			if (mod > loopTime || (!loop && realTs > loopTime)) {
				mod = loopTime;
			}

			if (scaleOffsets != null && scaleOffsets.length > 0) {
				// With 5 keys, loopTime 1000 and mod 300, comp is 1.2, so the scale is 0.8 of key
				// 1 plus 0.2 of key 2; at mod equal to loopTime, floor reaches the last index and
				// that key is used.
				float comp = (float) ((scaleOffsets.length - 1) * mod) / (float) loopTime;
				int floor = (int) comp;
				float scale = 1;
				if (floor < scaleOffsets.length - 1) {
					scale = scaleOffsets[floor] * (floor + 1 - comp) + scaleOffsets[floor + 1] * (comp - floor);
				} else {
					scale = scaleOffsets[scaleOffsets.length - 1];
				}

				int w2 = (int) (scaledWidth * scale);
				int h2 = (int) (scaledHeight * scale);
				int diffW = scaledWidth - w2;
				int diffH = scaledHeight - h2;
				// Shifts the box by the share of the size change that falls before the pivot, so
				// the pivot stays put; width and height must be non-zero here.
				scaledLeft += diffW * rotateCenterX / width;
				scaledTop += diffH * rotateCenterY / height;
				scaledWidth = w2;
				scaledHeight = h2;
				scaledCenterX = (int) (scaledCenterX * scale);
				scaledCenterY = (int) (scaledCenterY * scale);
			}
			if (translateYOffsets != null && translateYOffsets.length > 0) {
				float comp = (float) ((translateYOffsets.length - 1) * mod) / (float) loopTime;
				int floor = (int) comp;
				float delta;
				if (floor < translateYOffsets.length - 1) {
					// Offsets are in video pixels; both axes are converted with the width ratio
					// canvasWidth/videoWidth.
					delta = (translateYOffsets[floor] * (floor + 1 - comp) + translateYOffsets[floor + 1] * (comp - floor)) * canvasWidth
							/ videoWidth;
				} else {
					delta = translateYOffsets[translateYOffsets.length - 1] * canvasWidth / videoWidth;
				}
				scaledTop += delta;
			}
			
			if (bezierY != null && bezierY.size() > 0) {
				int lenY = bezierY.size();
				// Uses lenY segments rather than lenY-1 gaps: with 2 segments and mod 700 of 1000,
				// comp is 1.4, giving segment 1 with t 0.4; at mod equal to loopTime the index is
				// clamped to the last segment with t 0.
				float comp = (float) (lenY * mod) / (float) loopTime;
				int floor = (int) comp;
				float t = comp - floor;
				ArrayList<Integer> bezierList = bezierY.get(floor >= lenY ? lenY - 1 : floor);
				if (bezierList != null) {
					int delta = 0;
					// quadratic or cubic Bezier segment
					if (bezierList.size() == 3) {
						delta = (int) (bezierList.get(0)*(1-t)*(1-t) + bezierList.get(1)*2*t*(1-t) + bezierList.get(2)*t*t);
					} else if (bezierList.size() == 4) {
						delta = (int) (bezierList.get(0)*(1-t)*(1-t)*(1-t) + bezierList.get(1)*3*t*(1-t)*(1-t) + bezierList.get(2)*3*t*t*(1-t) + bezierList.get(3)*t*t*t);
					}
					// Bezier offsets are added as canvas pixels, without video-to-canvas scaling.
					scaledTop += delta;
				}
			}
			
			if (translateXOffsets != null && translateXOffsets.length > 0) {
				float comp = (float) ((translateXOffsets.length - 1) * mod) / (float) loopTime;
				int floor = (int) comp;
				float delta;
				if (floor < translateXOffsets.length - 1) {
					delta = (translateXOffsets[floor] * (floor + 1 - comp) + translateXOffsets[floor + 1] * (comp - floor)) * canvasWidth
							/ videoWidth;
				} else {
					delta = translateXOffsets[translateXOffsets.length - 1] * canvasWidth / videoWidth;
				}
				scaledLeft += delta;
			}
			
			if (bezierX != null && bezierX.size() > 0) {
				int lenX = bezierX.size();
				float comp = (float) (lenX * mod) / (float) loopTime;
				int floor = (int) comp;
				float t = comp - floor;
				ArrayList<Integer> bezierList = bezierX.get(floor >= lenX ? lenX - 1 : floor);
				if (bezierList != null) {
					int delta = 0;
					// quadratic or cubic Bezier segment
					if (bezierList.size() == 3) {
						delta = (int) (bezierList.get(0)*(1-t)*(1-t) + bezierList.get(1)*2*t*(1-t) + bezierList.get(2)*t*t);
					} else if (bezierList.size() == 4) {
						delta = (int) (bezierList.get(0)*(1-t)*(1-t)*(1-t) + bezierList.get(1)*3*t*(1-t)*(1-t) + bezierList.get(2)*3*t*t*(1-t) + bezierList.get(3)*t*t*t);
					}
					scaledLeft += delta;
				}
			}
			
			if (alphaOffsets != null && alphaOffsets.length > 0) {
				float comp = (float) ((alphaOffsets.length - 1) * mod) / (float) loopTime;
				int floor = (int) comp;
				float alpha;
				if (floor < alphaOffsets.length - 1) {
					alpha = alphaOffsets[floor] * (floor + 1 - comp) + alphaOffsets[floor + 1] * (comp - floor);
				} else {
					alpha = alphaOffsets[alphaOffsets.length - 1];
				}
				// An almost transparent item is skipped before canvas.save, so no save is left
				// without a matching restore.
				if (alpha <= 1E-6F) {
					return;
				}
				// The alpha is kept in the shared Paint and is never reset by this class.
				paint.setAlpha((int) (255 * alpha));
			}

			// Brackets the translate and rotate so that later drawing on the same canvas is
			// unaffected.
			canvas.save();
			// Moves the origin to the pivot so that rotate turns the image about it.
			canvas.translate(scaledLeft + scaledCenterX, scaledTop + scaledCenterY);
			if (rotateOffsets != null && rotateOffsets.length > 0) {
				float comp = (float) ((rotateOffsets.length - 1) * mod) / (float) loopTime;
				int floor = (int) comp;
				float degree;
				if (floor < rotateOffsets.length - 1) {
					if (rotateOffsets[floor] == rotateOffsets[floor + 1]) {
						degree = rotateOffsets[floor];
					} else {
						// Linear weights between the two keys; equal keys skip this.
						degree = rotateOffsets[floor] * (floor + 1 - comp) + rotateOffsets[floor + 1]
								* (comp - floor);
					}
				} else {
					degree = rotateOffsets[rotateOffsets.length - 1];
				}
				canvas.rotate(degree);
			}

			// The destination box is placed relative to the pivot origin, which puts its corner
			// back at scaledLeft, scaledTop when there is no rotation.
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), new Rect(-scaledCenterX, -scaledCenterY, -scaledCenterX
					+ scaledWidth, -scaledCenterY + scaledHeight), paint);

			canvas.restore();
		}
	}
}
