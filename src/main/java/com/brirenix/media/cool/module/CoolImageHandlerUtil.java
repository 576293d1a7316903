/*
 * Turns captured camera bytes into a saved JPEG path, either by writing the bytes unchanged or by
 * decoding, decorating and re-saving them. The decorate path decodes with an EXIF orientation and
 * optionally applies a beauty filter. It then draws face-anchored pendants when a face is found,
 * overlays the items CoolFactory returns for the cool type, and saves the result. A null return
 * means nothing usable was written. getMaxScale separately derives an integer downscale factor
 * that keeps a bitmap near a fixed pixel budget.
 */
package com.brirenix.media.cool.module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.solderio.jni.PhotoDetect;
import com.solderio.upload.ImageCompressUtil;
import com.brirenix.MyApplication;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.BitmapUtil;
import com.brirenix.detect.DetectUtil;
import com.brirenix.diary.bean.ImageFilter;
import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.bean.CoolPendant;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CoolImageHandlerUtil {

    /**
     * Pixel budget that getMaxScale divides width times height by; no other shown code reads it.
     */
    private static int MAX_SIZE = 922880;

    /**
     * flag selects the raw write, flag1 the "meiyan_3" filter, and a null item skips pendants;
     * timeStamp is passed to every pendant and cool item draw call.
     */
    public static String saveCoolImage(byte[] data, int realorientation, long timeStamp, String coolType, PendantItem item, boolean flag, boolean flag1) {
        String picturePath = null;
        // Raw path: the bytes are written as they came, with no decoding, rotation, filter or
        // overlay.
        if (flag) {
            picturePath = handleHDPicture(data);
        } else {
            try {
                File pictureFile = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_IMAGE);
                int orientation = 0;
                // Only 90, 180 and 270 map to EXIF rotation constants; any other value, including
                // 0, leaves orientation at 0.
                if(realorientation == 90){
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                }else if(realorientation == 180){
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                }else if(realorientation == 270){
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                }

                Bitmap bitmap = ImageCompressUtil.compressImage(data, orientation);

                // Stops before any drawing if decoding produced nothing usable; the output file
                // obtained above is not written.
                if (!CommonBitmapUtil.isUsable(bitmap)) {
                    return null;
                }
                if (flag1) {
                    bitmap = ImageFilter.getFilterBitmap("meiyan_3", bitmap);
                }

                int width = bitmap.getWidth(), height = bitmap.getHeight();
                // Canvas needs a mutable bitmap, which createBitmap(width, height, config)
                // provides, so the decoded image is copied into it before anything is drawn.
                Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bit);

                cv.drawBitmap(bitmap, new Matrix(), null);

                if (item != null) {
                    ArrayList<CoolPendant> pendants = item.getCoolPendants();
                    if (pendants != null && pendants.size() > 0) {
                        // Builds a one-byte-per-pixel brightness plane for the face detector; the
                        // (byte) cast keeps only the low 8 bits of each brightness value.
                        int[] rgbBuffer = new int[bit.getWidth() * bit.getHeight()];
                        bit.getPixels(rgbBuffer, 0, bit.getWidth(), 0, 0, bit.getWidth(),
                                bit.getHeight());
                        byte pixBuffer[] = new byte[bit.getWidth() * bit.getHeight()];
                        for (int i = 0; i < pixBuffer.length; i++) {
                            pixBuffer[i] = (byte) DetectUtil.GetColorbrightness(rgbBuffer[i]);
                        }

                        Rect rt = new Rect();
                        // detectFace returns a face count and fills rt; pendants are drawn only
                        // when the count is non-zero, so without a face they are skipped and the
                        // cool items below are still drawn.
                        int number = PhotoDetect.getInstance().detectFace(pixBuffer,
                                bit.getWidth(), bit.getHeight(), rt);
                        if (number != 0) {
                            for (int a = 0; a < pendants.size(); a++) {
                                CoolPendant pendant = pendants.get(a);
                                pendant.drawPendant(cv, rt, timeStamp);
                            }
                        }
                    }
                }

                // Cool items are laid out from the final bitmap size, and each receives only the
                // width when drawing.
                List<CoolItem> blankSelected = CoolFactory.getCoolData(coolType, bit.getWidth(), bit.getHeight());
                if (blankSelected != null && blankSelected.size() > 0) {
                    int len = blankSelected.size();
                    for (int i = 0; i < len; i++) {
                        CoolItem item1 = blankSelected.get(i);
                        item1.draw(cv, bit.getWidth(), timeStamp, MyApplication.getInstance());
                    }
                }
                picturePath = pictureFile.getAbsolutePath();
                BitmapUtil.saveBitmapToFile(bit, picturePath);
            } catch (Exception e) {
                e.printStackTrace();
                picturePath = null;
            }
        }

        return picturePath;
    }

    /**
     * Example: 4000x3000 gives 12000000/922880 ≈ 13.0, sqrt ≈ 3.61, ceil 4; since 12000000 ≤
     * 922880*16, the loop stops at 4, which is then passed through transferScale.
     */
    public static int getMaxScale(final int width, final int height) {
        if (width <= 0 || height <= 0) {
            throw new RuntimeException("the target width and height must larger than zero!");
        }
        float scale = (float) (width * height) / MAX_SIZE;
        int scaleInt = (int) Math.ceil(Math.sqrt(scale));
        while (true) {
            int tmpwidth = width, tmpheight = height;
            int tmpScale = scaleInt * scaleInt;
            // Raises the factor until width*height fits within MAX_SIZE times its square, making
            // up for float rounding in the first estimate.
            if (tmpwidth * tmpheight > MAX_SIZE * tmpScale) {
                scaleInt++;
            } else {
                break;
            }
        }
        // Guards against a factor of 0 before transferScale.
        if (scaleInt < 1) {
            scaleInt = 1;
        }
        scaleInt = CommonBitmapUtil.transferScale(scaleInt);
        return scaleInt;
    }
    
    /**
     * Writes the bytes unchanged; any exception, including failing to open the file, is swallowed
     * and yields null.
     */
    private static String handleHDPicture(final byte[] data) {
        File pictureFile = FileUtil.getOutputMediaFile(FileUtil.MEDIA_TYPE_IMAGE);
        String picturePath = null;
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            picturePath = pictureFile.getAbsolutePath();
        } catch (Exception e) {
        }

        return picturePath;
    }
}
