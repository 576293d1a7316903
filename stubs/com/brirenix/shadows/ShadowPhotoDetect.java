package com.brirenix.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solderio.jni.PhotoDetect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the app's native detector libBabyRecognize (PhotoDetect) under Robolectric. It works
 * on the 8-bit brightness values it is given (NV21: the Y plane), by these plain rules:
 * - detect(): 1 when the upper half of the picture is on average at least 8 levels brighter than
 *   the lower half (a face lit from above), else 0; so turning the picture changes the answer.
 * - detectFace*(): the face is the bounding box of the pixels at least 40 levels brighter than the
 *   picture's mean; found (1, rect filled) when they are at least 1/100 of the picture, else 0.
 *   detectFace4 turns the box by rotation (0/90/180/270) and mirrors it when filter is -1.
 */
@Implements(PhotoDetect.class)
public class ShadowPhotoDetect {

    /** skips the library loading; the class's other static field is set as its initialiser would */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(PhotoDetect.class, "lockObj", new Object());
    }

    @Implementation
    protected int detect(byte[] data, int width, int height) {
        long upper = 0, lower = 0;
        int half = height / 2;
        for (int y = 0; y < height; y++) {
            long row = 0;
            for (int x = 0; x < width; x++) {
                row += data[y * width + x] & 0xFF;
            }
            if (y < half) {
                upper += row;
            } else if (y >= height - half) {
                lower += row;
            }
        }
        long n = (long) half * width;
        if (n == 0) {
            return 0;
        }
        return upper / n - lower / n >= 8 ? 1 : 0;
    }

    @Implementation
    protected int detectFace(byte[] data, int width, int height, Rect points) {
        return brightBox(data, width, height, points);
    }

    @Implementation
    protected int detectFace3(Bitmap bitmap, Rect points) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h];
        for (int i = 0; i < data.length; i++) {
            int c = pixels[i];
            data[i] = (byte) (((c & 0xFF) * 19595 + ((c >> 8) & 0xFF) * 38469 + ((c >> 16) & 0xFF) * 7472) >> 16);
        }
        return brightBox(data, w, h, points);
    }

    @Implementation
    protected int detectFace4(byte[] nv21, int width, int height, int rotation, int filter, Rect points) {
        Rect r = new Rect();
        if (brightBox(nv21, width, height, r) == 0) {
            return 0;
        }
        int w = width, h = height;
        switch (rotation) {
            case 90:
                r.set(h - r.bottom, r.left, h - r.top, r.right);
                w = height;
                break;
            case 180:
                r.set(w - r.right, h - r.bottom, w - r.left, h - r.top);
                break;
            case 270:
                r.set(r.top, w - r.right, r.bottom, w - r.left);
                w = height;
                break;
            default:
                break;
        }
        if (filter == -1) {
            r.set(w - r.right, r.top, w - r.left, r.bottom);
        }
        points.set(r);
        return 1;
    }

    private static int brightBox(byte[] data, int width, int height, Rect out) {
        int n = width * height;
        if (n <= 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += data[i] & 0xFF;
        }
        int threshold = (int) (sum / n) + 40;
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((data[y * width + x] & 0xFF) >= threshold) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count == 0 || count * 100 < n) {
            return 0;
        }
        out.set(left, top, right + 1, bottom + 1);
        return 1;
    }
}
