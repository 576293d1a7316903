/*
 * Feeds PhotoDetect.detect an 8x6 brightness image that is bright on top, then the same image
 * flipped upside down, and expects 1 and then 0.
 */
package com.solderio.jni;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoDetectTest {

    /** the stand-in's answer follows the brightness bytes: lit from above is 1, upside down is 0 */
    @Test
    public void detectAnswersFromTheBrightness() {
        int w = 8, h = 6;
        byte[] litFromAbove = new byte[w * h];
        byte[] upsideDown = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // h/2 is 3, so rows 0..2 get 200 and rows 3..5 get 60.
                litFromAbove[y * w + x] = (byte) (y < h / 2 ? 200 : 60);
                // Row y moves to row h-1-y, so the bright rows land on rows 3..5.
                upsideDown[(h - 1 - y) * w + x] = litFromAbove[y * w + x];
            }
        }
        assertEquals(1, PhotoDetect.getInstance().detect(litFromAbove, w, h));
        assertEquals(0, PhotoDetect.getInstance().detect(upsideDown, w, h));
    }
}
