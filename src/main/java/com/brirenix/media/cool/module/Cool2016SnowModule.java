/*
 * Builds the 2016 snow overlay as a list of CoolItem layers in a space 640 units wide. Its height
 * is scaled from the video so the aspect ratio is kept. Static bands sit at the top and bottom,
 * four ornaments swing about a pivot on a 3000 ms loop, and two snow sheets slide down while
 * fading. The second sheet starts half a loop later with a random horizontal shift.
 */
package com.brirenix.media.cool.module;

import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.interfaces.ICoolModule;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Cool2016SnowModule implements ICoolModule {
    @Override
    public List<CoolItem> made(int videoWidth, int videoHeight) {
        int targetWidth = 640;
        // Keeps the video's aspect ratio, with integer division: 720x1280 gives 1280*640/720 =
        // 1137. videoWidth must be non-zero.
        int targetHeight = videoHeight * targetWidth / videoWidth;
        List<CoolItem> coolItemList = new ArrayList<CoolItem>();
        CoolItem item = new CoolItem();
        item.imgId = R.mipmap.snow_top;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 640;
        item.height = 293;
        item.hasAniamtion = false;
        coolItemList.add(item);

        item = new CoolItem();
        item.imgId = R.mipmap.snow_bottom;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 640;
        item.height = 209;
        // Anchors the band to the bottom edge: 1137 - 209 = 928.
        item.top = targetHeight - item.height;
        item.hasAniamtion = false;
        coolItemList.add(item);

        item = new CoolItem();
        item.imgId = R.mipmap.snow_2;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 74;
        item.height = 131;
        item.left = 123;
        item.hasAniamtion = true;
        item.loopTime = 3000;
        item.loopGapTime = 0;
        // The pivot is at the top centre (37 of 74), so the ornament swings from its top edge by
        // the offsets 7, -7, 7.
        item.rotateCenterX = 37;
        item.rotateCenterY = 0;
        item.setRotateOffsets(7, -7, 7);
        coolItemList.add(item);


        item = new CoolItem();
        item.imgId = R.mipmap.snow_0;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 104;
        item.height = 106;
        item.left = 221;
        item.top = 46;
        item.hasAniamtion = true;
        item.loopTime = 3000;
        item.loopGapTime = 0;
        item.rotateCenterX = 52;
        // This one pivots at its bottom centre (52, 106), so it sways from below, unlike the other
        // ornaments.
        item.rotateCenterY = 106;
        item.setRotateOffsets(7, -7, 7);
        coolItemList.add(item);

        item = new CoolItem();
        item.imgId = R.mipmap.snow_1;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 50;
        item.height = 134;
        item.left = 346;
        item.hasAniamtion = true;
        item.loopTime = 3000;
        item.loopGapTime = 0;
        item.rotateCenterX = 25;
        item.rotateCenterY = 0;
        item.setRotateOffsets(7, -7, 7);
        coolItemList.add(item);

        item = new CoolItem();
        item.imgId = R.mipmap.snow_6;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 78;
        item.height = 136;
        item.left = 433;
        item.hasAniamtion = true;
        item.loopTime = 3000;
        item.loopGapTime = 0;
        item.rotateCenterX = 39;
        item.rotateCenterY = 0;
        item.setRotateOffsets(7, -7, 7);
        coolItemList.add(item);


        item = new CoolItem();
        item.imgId = R.mipmap.snow_snow;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 640;
        item.height = 207;
        item.top = 50;
        item.hasAniamtion = true;
        item.loopTime = 3000;
        item.loopGapTime = 0;
        // Slides 240 units down while alpha steps from 1.0 to 0.1 over each loop.
        item.setTranslateYOffsets(0, 240);
        item.setAlphaOffsets(1.0f, 0.8f, 0.6f, 0.4f, 0.1f);
        coolItemList.add(item);

        item = new CoolItem();
        item.imgId = R.mipmap.snow_snow;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 640;
        item.height = 207;
        item.top = 50;
        // A random left offset of 0 to 99 keeps the second sheet from lining up with the first.
        item.left = new Random().nextInt(100);
        item.hasAniamtion = true;
        // Starts 1500 ms in, half of loopTime, so the two sheets fall out of phase.
        item.startTime = 1500;
        item.loopTime = 3000;
        item.loopGapTime = 0;
        item.setTranslateYOffsets(0, 200);
        item.setAlphaOffsets(1.0f, 0.8f, 0.6f, 0.4f, 0.1f);
        coolItemList.add(item);

        return coolItemList;
    }
}
