/*
 * Keeps the ordered list of images the user has picked, mixing album photos identified by photoId
 * and system images identified by path, and refuses duplicates on add. Lookups that want the
 * newest pick walk the list from the end, while removals delete the first match from the front.
 * reset copies one selection into another, and being Serializable lets the selection be written
 * out along with its list.
 */
package com.brirenix.musicstory.modle;

import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoSelectModle implements Serializable{
    /**
     * Insertion order is selection order, and the methods that look for the latest pick rely on
     * it.
     */
    private ArrayList<StoryImage> selectedList = new ArrayList<StoryImage>();
    
    public PhotoSelectModle() {
    }
    
    /**
     * A null model leaves the current selection unchanged. Otherwise its items replace this list's
     * content, with the StoryImage objects themselves shared between both models.
     */
    public void reset(PhotoSelectModle model){
        if(model!=null){
            selectedList.clear();
            
            selectedList.addAll(model.getSelectedList());
        }
    }
    
    /**
     * 获取选择的所有相册照片
     * @return
     */
    public List<StoryImage> getAlbumList(){
        // Walks backwards so the result is newest first: for picks A1, S1, A2 it returns A2, A1.
        List<StoryImage> list = new ArrayList<StoryImage>();
        
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(count - i - 1);
            if(data.type==StoryImage.TYPE_ALBUM){
                list.add(data); 
            }
        }
        
        return list;
    }
    
    /**
     * 获取最新一个相册照片选择的位置
     * @return
     */
    public int getLastAlbumPosition(){
        // Returns the stored position of the most recently added album photo, or -1 if no album
        // photo is selected.
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(count - i - 1);
            if(data.type==StoryImage.TYPE_ALBUM){
                return data.position;
            }
        }
        return -1;
    }
    
    /**
     * 获取最后一个系统图片选择的路径
     * @return
     */
    public String getLastSystemPath(){
        // Returns null when no system image is selected.
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(count - i - 1);
            if(data.type==StoryImage.TYPE_SYSTEM){
                return data.imagePath;
            }
        }
        return null;
    }
    
    /**
     * 获取当前选中的数量
     * @return
     */
    public int getCount(){
        return selectedList.size();
    }
    
    /**
     * 删除照片
     * @param photoId
     */
    public void deletePhoto(long photoId){
        // Only the first match is removed; the break also keeps the loop from reading past the
        // shortened list.
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(i);
            if(data.type==StoryImage.TYPE_ALBUM){
                if(data.photoId==photoId){
                    selectedList.remove(i);
                    break;
                }
            }
        }
    }
    
    /**
     * 删除系统照片
     * @param imagePath
     */
    public void deleteSystemImage(String imagePath){
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(i);
            if(data.type==StoryImage.TYPE_SYSTEM){
                if(StringUtil.equal(imagePath,data.imagePath)){
                    selectedList.remove(i);
                    break;
                }
            }
        }
    }
    
    /**
     * 添加照片
     * @param photoId
     * @param position
     */
    public void addPhoto(long photoId,int position){
        //如果已经存在了，则直接返回
        if(isSelectPhoto(photoId)){
            return;
        }
        
        // A repeat photoId never reaches this point, so an earlier entry keeps its original
        // position.
        StoryImage data = new StoryImage();
        data.type = StoryImage.TYPE_ALBUM;
        data.photoId = photoId;
        data.position = position;
        selectedList.add(data);
    }
    
    /**
     * 添加系统照片
     * @param imagePath
     */
    public void addSystemImage(String imagePath){
        //如果已经存在了，则直接返回
        if(isSelectSystemImage(imagePath)){
            return;
        }
        
        // System entries carry only their path, which is compared with StringUtil.equal.
        StoryImage data = new StoryImage();
        data.type = StoryImage.TYPE_SYSTEM;
        data.imagePath = imagePath;
        selectedList.add(data);
    }
    
    public List<StoryImage> getSelectedList(){
        // Returns the live list, so changes made by callers alter this selection directly.
        return selectedList;
    }
    
    /**
     * 是否已经选择了该照片
     * @param photoId
     * @return
     */
    public boolean isSelectPhoto(long photoId){
        // A linear scan. Album and system entries never match each other because each check
        // filters by type first.
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(i);
            if(data.type==StoryImage.TYPE_ALBUM){
                if(data.photoId==photoId){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 是否已经选择了该系统照片
     * @param imagePath
     * @return
     */
    public boolean isSelectSystemImage(String imagePath){
        int count = selectedList.size();
        for(int i=0;i<count;i++){
            StoryImage data = selectedList.get(i);
            if(data.type==StoryImage.TYPE_SYSTEM){
                if(StringUtil.equal(imagePath,data.imagePath)){
                    return true;
                }
            }
        }
        return false;
    }
}
