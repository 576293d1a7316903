/*
 * Builds a frame effect from a named effect type, then on each frame may beautify it, track a face
 * to place pendants, and paint animated overlay items. The constructor parses the type's
 * config.txt and prepares a GPUImage beauty filter. onVideoInfo should come before the first
 * applyEffect, because the overlay list is built once on that first frame, using the stored
 * rotation to pick its width and height. applyEffect runs the filter on a helper thread and waits
 * for it, runs face detection on every third frame, and smooths the face box across frames. It
 * then draws pendants and items onto a new bitmap. getEffectMusicPath resolves the soundtrack
 * apart from frame processing.
 */
package com.brirenix.media2.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solderio.jni.PhotoDetect;
import com.brirenix.MyApplication;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.detect.DetectUtil;
import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.bean.CoolEffect;
import com.brirenix.media.cool.bean.CoolPendant;
import com.brirenix.media.cool.bean.CoolTietuInfo;
import com.brirenix.media.cool.bean.CoolType;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.module.CoolFactory;
import com.brirenix.util.AssetFileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.process.filter.FilterUtil;
import com.brirenix.view.process.filter.exFilters.FaceBeautifyFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleVideoEffect implements IVideoEffect{



    /**
     * Effect type name; it selects both the config directory and the built-in CoolFactory data.
     */
    private String coolType;
    private PendantItem pendantItem;

    /**
     * Face-anchored pendants taken from pendantItem; null when no pendantItem was given.
     */
    private ArrayList<CoolPendant> coolPendantList;

    /**
     * Built once, on the first applyEffect call, and then drawn in list order on each frame.
     */
    private List<CoolItem> coolItemList;//全熊猫效果资源

    public ArrayList<CoolTietuInfo> coolTietuInfoArrayList;//贴图

    //滤镜
    private GPUImage gpuImage;

    /**
     * Stream rotation in degrees from onVideoInfo; 90 or 270 make the layout use swapped width and
     * height.
     */
    private int rotateDegree = 0;
    /**
     * Counts frames that reach the effect path; face detection runs when the count is a multiple
     * of 3.
     */
    private  int frameCount = 0;

    /**
     * Box from the most recent successful detection; it is kept across frames until a new
     * detection replaces it.
     */
    private Rect faceRect;

    private int faceResult;

    /**
     * Presentation time in milliseconds of the last successful detection; pendants are drawn only
     * within 500 ms of it.
     */
    private long lastFaceTime = -1000;

    /**
     * Smoothed face box used to place pendants; it is reset to null whenever pendants are not
     * drawn, so smoothing starts fresh.
     */
    private Rect lastRect;

    //标示是否真的有效果
    boolean hasEffect = false;
    /**
     * Set by the caller; when false, getEffectMusicPath always returns null.
     */
    boolean hasMusicEffect = false;
    /**
     * Written by the helper thread in applyEffect and polled by the calling thread, hence
     * volatile; null means the current frame is not ready yet.
     */
    volatile Bitmap finishBitmap;
    boolean isFrontCamera = false;

    /**
     * True once the first frame has built the overlay list and decided hasEffect.
     */
    private boolean isInit = false;

    /**
     * Parsed config for types that CoolType does not support; null when the file is missing, empty
     * or unparsable, or lists no items.
     */
    private CoolEffect coolEffect = null;


    private Context appCtx;

    public SimpleVideoEffect(String coolType, PendantItem pendantItem,boolean hasMusicEffect,boolean isFrontCamera,ArrayList<CoolTietuInfo> coolTietuInfoArrayList){

        appCtx = MyApplication.getInstance().getApplicationContext();
        this.coolType = coolType;
        this.pendantItem = pendantItem;

        this.hasMusicEffect = hasMusicEffect;
        this.isFrontCamera = isFrontCamera;

        this.coolTietuInfoArrayList = coolTietuInfoArrayList;

        if (pendantItem != null) {
            coolPendantList = pendantItem.getCoolPendants();
        }

        // Reads videoEffectPath/coolType/config.txt. Only JSONException is caught here; an empty
        // file leaves coolEffect null.
        try {
            //解读配置文件
            String cfgPath = Storages.videoEffectPath + File.separator + coolType + File.separator+"config.txt";
            String fileConnet = CoolEffect.getFileContent(cfgPath);
            if (!StringUtil.isEmpty(fileConnet)) {
                JSONObject jsonObject = new JSONObject(fileConnet);
                coolEffect = CoolEffect.parse(jsonObject);
            }
            // A config with no items counts as no config, so applyEffect will not build a list
            // from it.
            if (coolEffect != null && (coolEffect.itemList == null || coolEffect.itemList.size() <= 0)) {
                coolEffect = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //滤镜
        gpuImage = new GPUImage(appCtx);
        GPUImageFilter filter = new FaceBeautifyFilter(3);
        FilterUtil.FilterAdjuster adjuster = new FilterUtil.FilterAdjuster(filter);
        adjuster.adjust(50);
        gpuImage.setFilter(filter);
    }

    @Override
    public void onVideoInfo(int videoDegree, long durationUs) {
        // Only the rotation is kept; the duration is ignored.
        rotateDegree = videoDegree;
    }

    @Override
    public String getEffectMusicPath() {
        String cool_filter = null;
        // A built-in music name takes precedence: its file under MusicPath is copied from assets
        // on first use, and that path is returned without checking the copy. Otherwise the
        // config's music path is used only if the file exists. Any other case returns null.
        if (hasMusicEffect) {
            String musicname = CoolFactory.getCoolMusicName(coolType);
            if (musicname != null) {
                cool_filter = Storages.MusicPath + File.separator + musicname;
                File file = new File(cool_filter);
                if (!file.exists()) {
                    AssetFileUtil.copyAssetFile(musicname, cool_filter, false);
                }
            } else if (coolEffect != null) {
                // Errors from the config lookup are swallowed, which leaves the result null.
                try{
                    String _m =  coolEffect.getMusicPath();
                    if (!StringUtil.isEmpty(_m)) {
                          File _mf = new File(_m);
                          if (_mf.exists()) {
                              cool_filter = _m;
                              return cool_filter;
                          }
                    }
                }catch (Exception e) {

                }
            }
        }
        return cool_filter;
    }

    @Override
    public Bitmap applyEffect(Bitmap bitmap,long timestampUs) {
        // The first frame's size fixes the overlay layout for the whole stream.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (coolItemList == null) {

        }
        // Runs once. Built-in types take their items from CoolFactory and others from the config.
        // At 90 or 270 degrees, width and height are swapped so items are laid out in upright
        // space; e.g. a 1280x720 frame at 90 degrees builds a layout 720 wide and 1280 high.
        if (!isInit) {
            CoolType type = CoolType.getSupportCoolType(coolType);
            if (type == null){
                // Unless the config's download succeeded, the list stays null here.
                if (coolEffect != null && coolEffect.downSuccess()) {
                    if (rotateDegree % 180 != 90) {
                        coolItemList = coolEffect.createCoolList(w,h);
                    } else {
                        coolItemList = coolEffect.createCoolList(h,w);
                    }
                }
            } else {
                if (rotateDegree % 180 != 90) {
                    coolItemList = CoolFactory.getCoolData(coolType, w, h);
                } else {
                    coolItemList = CoolFactory.getCoolData(coolType, h, w);
                }
            }


            //若有贴图,设置贴图参数
            if (coolTietuInfoArrayList != null){
                int PasterSize = coolTietuInfoArrayList.size();
                List<CoolItem> tempList = new ArrayList<>();

                // Each sticker becomes an item with its stored size and position, rotating about
                // its own center by info.rotation, with a loop time of 10000.
                for (int i = 0 ; i < PasterSize ; i++) {
                    CoolTietuInfo info = coolTietuInfoArrayList.get(i);
                    //根据参数生成贴图
                    CoolItem item = new CoolItem();

                    item.imgPath = info.imgPath;
                    // videoWidth and videoHeight take the size of the container the sticker was
                    // positioned in.
                    item.videoWidth = info.containerWidth;
                    item.videoHeight = info.containerHeight;

                    item.top = info.top;
                    item.left = info.left;
                    item.width = info.width;
                    item.height =  info.height;

                    item.rotateCenterX = info.width/2;
                    item.rotateCenterY = info.height/2;
                    item.hasAniamtion = true;
                    item.loopTime = 10000;
                    item.setRotateOffsets(info.rotation, info.rotation);
                    tempList.add(item);
                }
                //插入特效list的头部,即最大层
                if (coolItemList == null)
                    coolItemList = new ArrayList<>();
                // Stickers go in at index 0, so the final drawing loop draws them first and later
                // items paint over them.
                coolItemList.addAll(0, tempList);
            }


            // With no items and no pendants, every call returns the input bitmap untouched.
            hasEffect = (coolItemList != null && coolItemList.size() > 0) || (coolPendantList!=null && coolPendantList.size() > 0);
            isInit = true;
        }

        if (hasEffect) {
            // Cleared before the helper starts, so the wait loop below cannot pick up the previous
            // frame's result.
            finishBitmap = null;
            // Filtering runs on a new thread for each frame, but the caller blocks until it
            // finishes, so the call stays synchronous.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    if (isFrontCamera) {
                        Bitmap bmp = null;
                        try {
                            bmp = gpuImage.getBitmapWithFilterApplied(bitmap);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // Falls back to the unfiltered frame when filtering throws or yields an
                        // unusable bitmap.
                        finishBitmap = bmp != null && CommonBitmapUtil.isUsable(bmp)? bmp : bitmap;
                    } else {
                        finishBitmap = bitmap;
                    }
                }
            }.start();

            //check finished
            while (finishBitmap == null){
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //add small sticker


            long presentTime = timestampUs / 1000;
            if (coolPendantList != null && coolPendantList.size() > 0) {
                // Detection runs on frames 0, 3, 6 and so on; the frames between reuse the last
                // face box.
                if (frameCount % 3 == 0) {
                    Bitmap newBitmap = bitmap;
                    int type = 6;

                    // Detection works on an upright copy of the unfiltered input: rotation 90 uses
                    // orientation type 6 and 270 uses type 8. Other rotations use the frame as it
                    // is.
                    if (rotateDegree % 180 == 90) {
                        if (rotateDegree == 90) {
                            type = 6;
                        } else {
                            type = 8;
                        }
                        newBitmap = CommonBitmapUtil.getOrientationBitmap(bitmap, type);
                    }
                    // Builds a brightness plane for the detector with one byte per pixel,
                    // width*height bytes in row order.
                    int[] data = new int[newBitmap.getWidth() * newBitmap.getHeight()];
                    newBitmap.getPixels(data, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());

                    int pixelCount = newBitmap.getWidth() * newBitmap.getHeight();
                    byte[] yuv = new byte[pixelCount];
                    for (int k = 0; k < yuv.length; k++) {
                        yuv[k] = (byte) (DetectUtil.GetColorbrightness(data[k]));
                    }
                    //调用函数
                    Rect _faceRect = new Rect();
                    // A nonzero result counts as a face found; on failure the previous box and
                    // time are kept.
                    faceResult = PhotoDetect.getInstance().detectFace(yuv, newBitmap.getWidth(), newBitmap.getHeight(), _faceRect);
                    if (faceResult != 0) {
                        faceRect = _faceRect;
                        lastFaceTime = presentTime;
                    }
                }
            }
            frameCount++;

            // The output is a new bitmap the size of the input; nothing is drawn into the input
            // bitmap.
            Bitmap dstBitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBitmap);
            Paint p = new Paint();
            p.setAntiAlias(true);

            canvas.drawBitmap(finishBitmap,0,0,p);

            int usedWidth = w;
            // At 90 or 270 degrees the canvas is turned so overlays draw in an upright h-by-w
            // space: the origin moves to the frame center, the canvas rotates back by the stream
            // rotation, then shifts by half the swapped size. usedWidth then becomes h.
            if (rotateDegree % 180 == 90) {
                canvas.translate(w/2,h/2);
                canvas.rotate(-rotateDegree);
                canvas.translate(-h/2,-w/2);
                usedWidth = h;
            }

            // Pendants draw only when a face was seen less than 500 ms ago; e.g. a detection at
            // 1000 ms still draws at 1499 ms but not at 1500 ms.
            if (faceRect != null && coolPendantList != null && coolPendantList.size() > 0 && presentTime - lastFaceTime < 500) {
                //画
                //与上一帧人脸框加权平滑
                int centerX = faceRect.centerX();
                int centerY = faceRect.centerY();

                int width = faceRect.width();
                int height = faceRect.height();
                int k = 8;
                int threshold = 5;
                // Smoothing applies only when the new center is within 5 px of the last one on
                // both axes; a larger jump snaps to the new box. The blend weights the old box 8
                // to 1 with integer division: old center x 100 and new 104 give (800+104)/9 = 100,
                // and old width 200 and new 209 give 201.
                if (lastRect == null) {
                    lastRect = new Rect(faceRect);
                } else if (Math.abs(centerX - lastRect.centerX()) < threshold && Math.abs(centerY - lastRect.centerY()) < threshold){
                    centerX = (lastRect.centerX()*k + centerX)/(k+1);
                    centerY = (lastRect.centerY()*k + centerY)/(k+1);
                    width = (lastRect.width()* k + width)/ (k+1);
                    height = (lastRect.height() * k + height)/(k+1);

                    int left = centerX - width/2;
                    int top = centerY - height/2;
                    int right = centerX + width/2;
                    int bottom = centerY + height/2;
                    lastRect.set(left,top,right,bottom);
                } else {
                    lastRect.set(faceRect);
                }
                for (int i = 0; i < coolPendantList.size(); i++) {
                    CoolPendant coolPendant = coolPendantList.get(i);
                    // Each pendant is placed from the smoothed box in the rotated canvas space.
                    coolPendant.drawPendant(canvas, lastRect, presentTime);
                }
            } else {
                // Clearing lastRect makes the next face start without smoothing.
                lastRect = null;
            }


            if (coolItemList != null) {
                for (int i = 0; i < coolItemList.size(); i++) {
                    CoolItem coolItem = coolItemList.get(i);
                    // Items draw after the pendants, so they appear above them, laid out with the
                    // upright width.
                    coolItem.draw(canvas, usedWidth, presentTime,appCtx);
                }
            }
            return dstBitmap;
        }
        return bitmap;
    }
}
