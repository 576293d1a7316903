/*
 * Loads the native library "BabyRecognize" when the class is first initialized. It hands out one
 * shared instance whose native methods take raw pixel bytes with a width and height, or a Bitmap,
 * along with a Rect in some overloads, and return an int.
 */
package com.solderio.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PhotoDetect {

    static {
        System.loadLibrary("BabyRecognize");
    }

    private static PhotoDetect photoDetect;
    private static Object lockObj = new Object();

    /**
     * The instance is created at most once, inside the lock; after that the outer null check lets
     * callers return without taking the lock.
     */
    public static PhotoDetect getInstance() {
        if (photoDetect == null) {
            synchronized (lockObj) {
                if (photoDetect == null) {
                    photoDetect = new PhotoDetect();
                }
            }
        }
        return photoDetect;
    }

    public native  int detect(byte[] rgbData, int width, int height);

    public native  int detectFace(byte[] rgbData, int width, int height, Rect points);

    public native  int detectFace3(Bitmap bitmap, Rect points);

    public native  int detectFace4(byte[] rgbData, int width, int height, int rotation, int filter, Rect points);
}
