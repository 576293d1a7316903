/*
 * Decides whether the hardware encoder expects NV12 or NV21 chroma order by encoding the same RGB
 * test image with each order, decoding it back and comparing the colours. tryNVScheme drives one
 * round trip: RGB2MP4Pipeline writes an mp4 and H264ToRGBPipeline decodes it, each run through a
 * SyncThreadWorker. getUVOrder runs NV12 and then NV21, reduces every before and after bitmap to
 * the fractions of strongly red, green and blue pixels, and measures the distance between them. It
 * picks the order whose decoded image stays close to its source. A single shared instance is
 * reached through instance().
 */
package com.brirenix.media2.detect;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brirenix.MyApplication;
import com.brirenix.media2.CodecConstants;
import com.brirenix.media2.CodecConstants.YUV420SPColorScheme;
import com.brirenix.media2.log.MLogger;

import java.io.File;

/**
 * 检测硬编是颜色采用的哪种UV顺序的编码方式
 */
public class EncoderYUV420SPColorDetector {
    private static final String TAG = "EncoderYUV420SPColorDetector";
    
    private static EncoderYUV420SPColorDetector me = null;

    /** 获取 UV Color order 探测器的唯一实例对象 */
    public static synchronized EncoderYUV420SPColorDetector instance() {
        // instance() is synchronized, so concurrent first calls from several tasks still create
        // only one detector.
        if (me == null) {
            me = new EncoderYUV420SPColorDetector();
        }
        return me;
    }
    
    private EncoderYUV420SPColorDetector() {
    }
    
    /**
     * Returns COLOR_SCHEME_UNSUPPORTED unless one order is clearly better, and copies the bitmaps
     * into rgbInfo when rgbInfo is non-null. If the NV12 try fails, rgbInfo is left untouched. If
     * only NV21 fails, rgbInfo holds the NV12 pair and its NV21 fields keep whatever they had.
     */
    public YUV420SPColorScheme getUVOrder(RGBEncDecInfo rgbInfo) {

        YUV420SPColorScheme rc = CodecConstants.YUV420SPColorScheme.COLOR_SCHEME_UNSUPPORTED;
        RGBEncDecInfo encdecInfo = null;
        
        {

            // 首先检测 NV12
            encdecInfo = tryNVScheme(YUV420SPColorScheme.COLOR_SCHEME_NV12);
            
            // 检测空指针
            if (encdecInfo == null || encdecInfo.srcRGBBitmap == null
                    || encdecInfo.dstRGBBitmap == null) {
                // Returns before any distance is computed, so rc is still UNSUPPORTED.
                return rc;
            }
            
            // 计算原始图片的数据的RGB分布
            RGBDistributionInfo srcRGBImgColorDistributionInfo = computeRGBDistributionInfo(encdecInfo.srcRGBBitmap);
            MLogger.log(TAG, "[NV12] .srcRGBImgColorDistributionInfo=" + srcRGBImgColorDistributionInfo);
            if (rgbInfo != null) {
                rgbInfo.srcRGBBitmap = encdecInfo.srcRGBBitmap;
            }

            // 计算变换之后图片的数据的RGB分布
            RGBDistributionInfo dstRGBImgColorDistributionInfo = computeRGBDistributionInfo(encdecInfo.dstRGBBitmap);
            MLogger.log(TAG, "[NV12] .dstRGBImgColorDistributionInfo=" + dstRGBImgColorDistributionInfo);
            if (rgbInfo != null) {
                rgbInfo.dstRGBBitmap = encdecInfo.dstRGBBitmap;
            }

            // 计算两组RGB分布的距离
            double diffNV12 = calcDistance(srcRGBImgColorDistributionInfo, dstRGBImgColorDistributionInfo);
            
            // 再检测 NV21
            encdecInfo = tryNVScheme(YUV420SPColorScheme.COLOR_SCHEME_NV21);
            
            // 检测空指针
            if (encdecInfo == null || encdecInfo.srcRGBBitmap == null
                    || encdecInfo.dstRGBBitmap == null) {
                // The NV12 bitmaps already copied into rgbInfo stay there even though the result
                // is UNSUPPORTED.
                return rc;
            }            
                        
            // 计算原始图片的数据的RGB分布
            RGBDistributionInfo srcRGBImgColorDistributionInfo2 = computeRGBDistributionInfo(encdecInfo.srcRGBBitmap);
            MLogger.log(TAG, "[NV21] .srcRGBImgColorDistributionInfo2=" + srcRGBImgColorDistributionInfo2);
            if (rgbInfo != null) {
                rgbInfo.srcRGBBitmap2 = encdecInfo.srcRGBBitmap;
            }

            // 计算变换之后图片的数据的RGB分布
            RGBDistributionInfo dstRGBImgColorDistributionInfo2 = computeRGBDistributionInfo(encdecInfo.dstRGBBitmap);
            MLogger.log(TAG, "[NV21] .dstRGBImgColorDistributionInfo2=" + dstRGBImgColorDistributionInfo2);
            if (rgbInfo != null) {
                rgbInfo.dstRGBBitmap2 = encdecInfo.dstRGBBitmap;
            }
            
            // 计算两组RGB分布的距离
            double diffNV21 = calcDistance(srcRGBImgColorDistributionInfo2, dstRGBImgColorDistributionInfo2);
            
            // 区分UV顺序
            if (diffNV12 < diffNV21 && diffNV12 < 0.10) {
                // Worked example: diffNV12 = 0.02 and diffNV21 = 0.40 give NV12. diffNV12 = 0.15
                // and diffNV21 = 0.30 give UNSUPPORTED, because even the better order is above
                // 0.10. Equal distances fail both strict comparisons and also leave UNSUPPORTED.
                rc = YUV420SPColorScheme.COLOR_SCHEME_NV12;
            } else if (diffNV12 > diffNV21 && diffNV21 < 0.10) {
                rc = YUV420SPColorScheme.COLOR_SCHEME_NV21;
            }
            
            MLogger.log(TAG, "getUVOrder() : diffNV12=" + diffNV12
                    + ", diffNV21=" + diffNV21 + ", UV order is " + rc + "\n\n");
        }

        return rc;
    }
    
    /**
     * 计算两组RGB分布之间的距离
     */
    private double calcDistance(RGBDistributionInfo i1, RGBDistributionInfo i2) {
        // Euclidean distance between the two (red, green, blue) fraction vectors. For example, a
        // source of (0.30, 0.30, 0.30) against a decoded (0.30, 0.00, 0.30) gives sqrt(0.09) =
        // 0.30, well above the 0.10 limit used by getUVOrder.
        double squareSum = 0.0f;
        squareSum += (i1.redPercent - i2.redPercent) * (i1.redPercent - i2.redPercent);
        squareSum += (i1.greenPercent - i2.greenPercent) * (i1.greenPercent - i2.greenPercent);
        squareSum += (i1.bluePercent - i2.bluePercent) * (i1.bluePercent - i2.bluePercent);
        return Math.sqrt(squareSum);
    }
    
    /**
     * Counts the pixels that are strongly one primary, meaning that channel is at least 200 and
     * the other two are at most 50. The three tests can never match the same pixel, and alpha is
     * read but not used. Each count is divided by the pixel total, so a 100x100 bitmap with 2500
     * such red pixels gives redPercent 0.25, and the three fractions never sum to more than 1.
     */
    private RGBDistributionInfo computeRGBDistributionInfo(Bitmap bmp) {
        RGBDistributionInfo info = new RGBDistributionInfo();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        long redPixels = 0, greenPixels = 0, bluePixels = 0;
        for (int i=0;i<h;i++) {
            for (int j=0;j<w;j++) {
                int clr = bmp.getPixel(j, i);
                int r = Color.red(clr);
                int g = Color.green(clr);
                int b = Color.blue(clr);
                int alpha = Color.alpha(clr);
                if (r >= 200 && g <= 50 && b <= 50) {
                    redPixels++;
                } else if (b >= 200 && g <= 50 && r <= 50) {
                    bluePixels++;
                } else if (g >= 200 && r <=50 && b <= 50) {
                    greenPixels++;
                }
            }
        }
        // A zero-sized bitmap makes this 0/0, which gives NaN. Every comparison with NaN is false,
        // so getUVOrder then returns UNSUPPORTED.
        info.redPercent = (float)redPixels / (w * h);
        info.greenPercent = (float)greenPixels / (w * h);
        info.bluePercent = (float)bluePixels / (w * h);
        return info;
    }
    
    /**
     * Returns null when either pipeline reports a non-zero result code or the mp4 is missing or
     * empty. Otherwise the source bitmap comes from the encoding pipeline and the decoded bitmap
     * from the decoding pipeline.
     */
    private RGBEncDecInfo tryNVScheme(YUV420SPColorScheme uvScheme) {
        RGBEncDecInfo encdecInfo = new RGBEncDecInfo();
        
        // 生成RGB变化的图片的RGB图片，并且写入mp4文件
        final String strMP4File = MyApplication.getFilePath()
                + File.separator + "nv.mp4";
        // Both schemes write to the same nv.mp4 path. The NV21 decode reads its own encoder's
        // output only because getUVOrder runs the two tries one after the other.
        final RGB2MP4Pipeline pipeline = new RGB2MP4Pipeline(240, 320, uvScheme, strMP4File);
        SyncThreadWorker syncWorker = new SyncThreadWorker(new Runnable() {
            @Override
            public void run() {
                pipeline.run();
            }
        });
        syncWorker.startAndWait();
        // The result code is read only after startAndWait returns, and any value other than zero
        // counts as failure.
        int codecStatus = pipeline.getResultCode();
        if (codecStatus != 0) {
            MLogger.log(TAG, "tryNVScheme() uvScheme : " + uvScheme + " failed on RGB2MP4Pipeline stage.");
            return null;
        }
        // 得到原始RGB图片
        encdecInfo.srcRGBBitmap = pipeline.getRawRGBBitmap();
        
        // 将截取到的H.264文件转换为RGB数据
        File mp4FileObj = new File(strMP4File);
        // Catches an encoder run that reports success but leaves no usable file behind.
        if (!mp4FileObj.exists() || mp4FileObj.length() <= 0) {
            MLogger.log(TAG, "tryNVScheme() : failed to create mp4 file");
            return null;
        }
        final H264ToRGBPipeline pipeline2 = new H264ToRGBPipeline(
                strMP4File);
        SyncThreadWorker syncWorker1 = new SyncThreadWorker(new Runnable() {
            @Override
            public void run() {
                pipeline2.run();
            }
        });
        syncWorker1.startAndWait();
        // Decode stage: the same zero-means-success rule applies to the H264ToRGBPipeline result.
        if (pipeline2.getResultCode() != 0) {
            MLogger.log(TAG, "tryNVScheme() uvScheme : " + uvScheme + " failed on H264ToRGBPipeline stage.");
            return null;
        }
        
        // 得到反编码之后的 RGB 数据
        encdecInfo.dstRGBBitmap = pipeline2.getTranscodedRGBBitmap();

        return encdecInfo;
    }
    
    /**
     * Fractions from 0 to 1 of the pixels that computeRGBDistributionInfo classified as strongly
     * red, green or blue.
     */
    private static class RGBDistributionInfo {
        float redPercent;
        float greenPercent;
        float bluePercent;
        
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("<RGBDistributionInfo> : ");
            sb.append(" .r=" + redPercent);
            sb.append(" .g=" + greenPercent);
            sb.append(" .b=" + bluePercent);
            return sb.toString();
        }
    }
}
