/*
 * Builds the MusicStoryData shown in the preview from the chosen images, title and music, checking
 * the input and reporting the first problem through Callback. The constructor starts a location
 * listener that keeps its latest result in locationInfo, which is copied into the story's address
 * and coordinate fields; destroy stops the listener.
 */
package com.brirenix.musicstory.modle;

import android.content.Context;

import com.brirenix.lbs.BaiDuLBS;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.bean.MusicStoryDataItem;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicUploadModle {
    /**
     * 回调接口
     */
    public interface Callback{
        public void onError(String text);
    }
    
    /**
     * The fewest image-and-text items a story may have.
     */
    private static final int Min_Avail = 3;
    private BaiDuLBS lbs;
    /**
     * Updated by the location callback. It stays null until a first result arrives, and in that
     * case the story gets empty address and coordinate strings.
     */
    private LocationInfo locationInfo;
    private Context context;
    private Callback callback;
    
    public MusicUploadModle(final Context context) {
        this.context = context;
        startLocationService();
    }
    
    public void setCallback(Callback callback){
        this.callback = callback;
    }
    
    private void startLocationService(){
        // Stops any earlier listener first, so only one is active.
        stopLocationService();
        
        lbs = new BaiDuLBS(context);
        lbs.setLBSCallback(new BaiDuLBS.LBSCallback() {
            @Override
            public void handleLocation(LocationInfo info) {
                locationInfo = info;
            }
        });
        lbs.start();
    }
    
    private void stopLocationService(){
        if(lbs!=null){
            lbs.stop();
            lbs = null;
        }
    }
    
    public void destroy(){
        // Exceptions from stopping are swallowed, so destroy never throws.
        try {
            stopLocationService();
        } catch (Exception e) {
        }
    }
    
    /**
     * 生成预览用的音乐故事数据
     * @param imgDataList
     * @param title
     * @param musicInfo
     */
    public MusicStoryData preViewMusicStory(List<StoryImage> imgDataList,
            String title,MusicInfo musicInfo){
        // Checks run in this order, and the first one that fails returns null with a message:
        // empty title, no music, an image without text, then too few images.
        if(StringUtil.isEmpty(title)){
            if(callback!=null){
                callback.onError("音乐故事标题不能为空");
            }
            return null;
        }
        
        if(musicInfo==null){
            if(callback!=null){
                callback.onError("请选择音乐");
            }
            return null;
        }
        
        MusicStoryData mData = new MusicStoryData();
        mData.title = title;
        
        // A null image list is treated as empty, which then fails the minimum-count check.
        int count = (imgDataList==null ? 0 : imgDataList.size());
        
        //收集文字内容和所对应的图片
        ArrayList<MusicStoryDataItem> data = new ArrayList<MusicStoryDataItem>();
        for(int i=0;i<count;i++){
            StoryImage imgData = imgDataList.get(i);
            if(StringUtil.isEmpty(imgData.text)){
                if(callback!=null){
                    callback.onError("请给每张图片配上文字");
                }
                return null;
            }
            
            MusicStoryDataItem item = new MusicStoryDataItem();
            item.imageData = imgData;
            //图片素材ID和URL属性，都在后面上传的时候填充
            
            item.content = imgData.text; //文字内容
            
            data.add(item);
        }
        mData.data = data;
        
        //图片和内容不足最少数量，则返回为空
        if(data.size()<Min_Avail){
            // With only two items, 2 < 3, so the user is told at least 3 are needed and null is
            // returned.
            if(callback!=null){
                callback.onError("音乐故事至少需要"+ Min_Avail +"个图片和内容");
            }
            return null;
        }
        
        //记录地址位置信息
        mData.address = locationInfo==null ? "" : locationInfo.address;
        // Longitude comes before latitude, followed by a trailing 0; longitude 116.4 and latitude
        // 39.9 give "116.4,39.9,0".
        mData.coordinate = locationInfo==null ? "" : 
            (locationInfo.lontitude + "," + locationInfo.latitude + ",0");
        
        //记录音乐信息
        mData.musicInfo = musicInfo;
        
        return mData;
    }
}
