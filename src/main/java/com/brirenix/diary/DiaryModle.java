/*
 * Describes one diary template: its id and name, background and thumbnail sources, size, top-level
 * labels, label groups, and whether it is local. isMulitPhoto counts photo labels across both
 * lists, and getLabel finds the first label of a given type. loadSuccess walks backgrounds,
 * thumbnails, fonts and photo placeholders and checks that each remote resource has a local file
 * under Storages.diaryPath. The static DefaultText holds a hint sentence that resetDefaultString
 * replaces with a random entry from hints.
 */
package com.brirenix.diary;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class DiaryModle implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String name;
    public int thumbResId;
    public int bgResId;
    /**
     * 下载地址
     */
    public String bgUrl;
    
    /**
     * 下载地址
     */
    public String thumbUrl;
    
    /**
     * 模板宽度
     */
    public int width;
    /**
     * 模板高度
     */
    public int height;
    
    public ArrayList<DiaryLabel> labelList;
    
    /**
     * 标签组列表
     */
    public ArrayList<DiaryCaption> captions;
    
    // 是否本地模板,默认为false
    public boolean isLocal = false;
    
    /**
     * 是否为多张照片模板
     * @return
     */
    public boolean isMulitPhoto() {
        // One photo label in labelList plus a caption with one photo gives 2, so the result is
        // true; a single photo anywhere gives false.
        int photoCount = 0;
        
        if(labelList != null) {
            int labelCount = labelList.size();
            for (int i = 0; i < labelCount; i++) {
                String type = labelList.get(i).type;
                if(StringUtil.equal(type, DiaryLabel.TypePhoto)) {
                    photoCount ++;
                }
            }
        }
        
        if(captions != null) {
            int captionCount = captions.size();
            for (int i = 0; i < captionCount; i++) {
                photoCount += captions.get(i).getPhotoCount();
            }
        }
        
        return photoCount>1;
    }

    /**
     * 获取指定类型的label
     */
    public DiaryLabel getLabel(String labelType) {
        // Returns the first match in list order, or null when there is no match or labelList is
        // null.
        if(labelList != null) {
            for (int i = 0; i < labelList.size(); i++) {
                DiaryLabel label = labelList.get(i);
                if(StringUtil.equal(labelType, label.type)) {
                    return label;
                }
            }
            
            return null;
        }
        return null;
    }

    /**
     * The file name comes from DiaryParserResult.getNetFileName; an empty name counts as
     * downloaded, otherwise the file must exist directly under Storages.diaryPath.
     */
    public static boolean imageDownSuccess(String url,DiaryParserResult diary) {
        // 检查网络图片对应的本地文件是否已下载
        boolean isBgImageSuccess = true;
        
        String fileName = diary.getNetFileName(url);
        if(!StringUtil.isEmpty(fileName)) {
            File f = new File(Storages.diaryPath + File.separator + fileName);
            if(!f.exists()){
                isBgImageSuccess = false;
            }
        }
        return isBgImageSuccess;
    }
    
    public boolean loadSuccess(DiaryParserResult diary) {
        // Local templates skip every check and return true.
        if(!isLocal) {
            // Checks run in this order: background, thumbnail, each top-level label's font and
            // photo placeholder, then each caption's background and labels. The first missing
            // resource returns false.
            boolean isUrlImageSuccess = imageDownSuccess(bgUrl, diary);
            if(isUrlImageSuccess) {
                isUrlImageSuccess = imageDownSuccess(thumbUrl, diary);
            } else {
                return false;
            }
            if(isUrlImageSuccess) {
                //load font!
                if(labelList!=null) {
                    for (int i = 0; i < labelList.size(); i++) {
                        DiaryLabel label = labelList.get(i);
                        if(!label.fontLoadSuccess()) {
                            return false;
                        }
                        if(StringUtil.equal(label.type, DiaryLabel.TypePhoto)) {
                            isUrlImageSuccess = imageDownSuccess(label.phImage, diary);
                            if(!isUrlImageSuccess) return false;
                        }
                    }
                }
                
            } else {
                return false;
            }
            
            if(captions!=null) {
                for (int i = 0; i < captions.size(); i++) {
                    DiaryCaption cap = captions.get(i);
                    isUrlImageSuccess = imageDownSuccess(cap.bgImage, diary);
                    if(!isUrlImageSuccess) return false;
                    
                    if(cap.labels!=null) {
                        for (int j = 0; j < cap.labels.size(); j++) {
                            DiaryLabel label = cap.labels.get(j);
                            if(!label.fontLoadSuccess()) {
                                return false;
                            }
                            if(StringUtil.equal(label.type, DiaryLabel.TypePhoto)) {
                                isUrlImageSuccess = imageDownSuccess(label.phImage, diary);
                                if(!isUrlImageSuccess) return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Mutable and shared by every caller; it starts as a fixed sentence until resetDefaultString
     * runs.
     */
    public static String DefaultText = "你是上天送给我们的最好的礼物!";
    private static final String[] hints = {"宝宝的每一点变化，都积攒着我们的期待",
        "愿所有的爱都倾注在你的眼眸",
        "宝贝，你是一个美丽童话的开始",
        "梦里有妈妈的吻",
        "听你的每一声欢笑，都是最美的音符",
        "这世界到底有多大，有我陪你去看看",
        "看见你快乐成长，不论经历多少艰辛，都是值得的",
        "因为你，这一天成了一个美丽的日子",
        "因为你的降临，世界多了一抹最动人的色彩",
        "因为你的降临，我成了世界上最幸福的人",
        "你柔软的身躯，成为我小心呵护的依恋",
        "宝贝，你是我十月的艰辛幻化成的美丽精灵",
        "我的心融化在你笑着看我的目光里",
        "你是上天送给我们的最好的礼物！",
        "你的每一个瞬间，都占据着我的心，真实而具体",
        "你的嫣然一笑是我幸福的所有，hey，有你真好"
        };
    public static void resetDefaultString() {
        try {
            DefaultText = getDefaultString();
        } catch (Exception e) {
            // Any exception from getDefaultString restores the starting sentence, so DefaultText
            // always has a value.
            DefaultText = "你是上天送给我们的最好的礼物!";
        }
    }
    
    private static String getDefaultString() {
        int lenth = hints.length;
        // Math.random is in [0,1), so with 16 hints pos is 0 to 15; 0.99 × 16 = 15.84 truncates to
        // 15, never past the end.
        int pos = (int)(Math.random()*lenth);
        return hints[pos];
    }
}
