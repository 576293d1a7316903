/*
 * Builds the 2016 spring overlay in the same 640-wide space: a static bottom band, a top branch
 * that sways slightly, a static text image, and ten randomized falling flowers. Each flower gets a
 * random image, position, scale sequence and rotation sequence. The helper methods supply these
 * random lists.
 */
package com.brirenix.media.cool.module;

import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.interfaces.ICoolModule;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

public class Cool2016SpringModule implements ICoolModule {

    @Override
    public List<CoolItem> made(int videoWidth, int videoHeight) {
        int targetWidth = 640;
        // Scales the height to keep the video's aspect ratio; videoWidth must be non-zero.
        int targetHeight = videoHeight * targetWidth / videoWidth;
        List<CoolItem> coolItemList = new ArrayList<CoolItem>();

        //底层
        CoolItem item = new CoolItem();
        item.imgId = R.mipmap.cool_spring_2016_bottom;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 640;
        item.height = 258;
        // Places the band against the bottom edge of the scaled frame.
        item.top = targetHeight - item.height;
        item.hasAniamtion = false;
        coolItemList.add(item);

        //顶层
        item = new CoolItem();
        item.imgId = R.mipmap.cool_spring_2016_top;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;
        item.width = 514;
        item.height = 216;
        item.left =146;
        // top -20 and left 146 with width 514 push the branch 20 units past the top and right
        // edges. It pivots at its top-right corner (514, 0).
        item.top =  -20;
        item.hasAniamtion = true;
        item.loopTime = 6000;
        item.rotateCenterY = 0;
        item.rotateCenterX = 514;
        item.setRotateOffsets(-2, 2, -2);
        coolItemList.add(item);

        item = new CoolItem();
        item.imgId = R.mipmap.cool_spring_2016_text;
        item.videoWidth = targetWidth;
        item.videoHeight = targetHeight;

        item.width = 95;
        item.height = 168;
        item.left = 30;
        item.top = 30;
        item.hasAniamtion = false;
        coolItemList.add(item);

        // Each of the ten flowers picks one of five images with equal chance: (int)(random*5)
        // gives 0 to 4, and the default case covers 4.
        int number = 10;
        int loopTime = 10*1000;
        int temp = 0;
        for (int a = 0 ; a < number ; a ++) {
            item = new CoolItem();
            item.videoWidth = targetWidth;
            item.videoHeight = targetHeight;
            temp = (int)(Math.random() * 5);
            switch(temp){
                case 0:
                    item.imgId = R.mipmap.cool_spring_2016_flower_1;
                    item.width = 29;
                    item.height = 30;
                    break;
                case 1:
                    item.imgId = R.mipmap.cool_spring_2016_flower_2;
                    item.width = 32;
                    item.height = 22;
                    break;
                case 2:
                    item.imgId = R.mipmap.cool_spring_2016_flower_3;
                    item.width = 31;
                    item.height = 25;
                    break;
                case 3:
                    item.imgId = R.mipmap.cool_spring_2016_flower_4;
                    item.width = 27;
                    item.height = 27;
                    break;
                default:
                    item.imgId = R.mipmap.cool_spring_2016_flower_5;
                    item.width = 30;
                    item.height = 31;
                    break;
            }

            // top falls in 30 to 209 and left in 126 to 625.
            item.top =(int) (30 + Math.random() * 180);
            item.left =(int) (126 + Math.random() * 500);
            item.hasAniamtion = true;
            item.displayWhileGap = false;
            item.loopTime = loopTime;
            // Staggers the starts by a*2500 ms (0, 2500, ... 22500) against a 10000 ms loop.
            item.startTime = a * 25000 / number;
            item.rotateCenterX = item.width/2;
            item.rotateCenterY = item.height/2;
            item.setScaleOffsets(getScaleList());
            item.setRotateOffsets(getRotateList());
            // Each flower falls the full frame height while drifting left by 320 to 639 units,
            // since the cast truncates toward zero.
            item.setTranslateYOffsets(0,targetHeight);
            temp = (int)( - 320 - Math.random() * 320);
            item.setTranslateXOffsets(0, temp);

            coolItemList.add(item);

        }
        return coolItemList;
    }


    /**
     * 获取0.6到1.4之间的随机数
     * @return
     */
    private float getRandom(){
        // The result lies in [0.6, 1.4).
        return  (float)(0.6 + Math.random() * 0.8);
    }

    private List<Float> getScaleList(){
        List<Float> list = new ArrayList<Float>();
        // Gives 2 to 4 scale keyframes.
        int number = (int)(2 + Math.random() * 3);
        for(int a = 0 ; a < number ; a ++ ){
            list.add(getRandom());
        }
        return list;
    }

    /**
     * 获取旋转角度队列
     * @return
     */
    private List<Float> getRotateList(){
        List<Float> list = new ArrayList<Float>();
        int number = (int)(2 + Math.random() * 3);
        float angle  =  (float)(Math.random() * 360);
        float speed = 60 + (float)(Math.random() * 30);
        for(int a = 0 ; a < number ; a ++ ){
            // Angles keep rising from a random start. Each step adds speed (60 to 90) plus up to
            // ±25% of it, so a step lies between 0.75 and 1.25 of speed.
            angle += speed + (Math.random() - 0.5) * speed * 0.5;
            list.add(new Float(angle));
        }
        return list;
    }

    private List<Integer> getTranslateList(int distance){
        List<Integer> list = new ArrayList<Integer>();
        int number = 10;
        int position = 0;
        for(int a = 0 ; a < number ; a ++ ){
            // Positions grow quadratically, with integer division: distance 200 gives 0, 2, 8, 18,
            // ... 162.
            position = distance * a * a / number / number;
            list.add(position);
        }
        return list;
    }

}
