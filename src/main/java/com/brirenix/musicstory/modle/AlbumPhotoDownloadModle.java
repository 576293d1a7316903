/*
 * Makes sure the album photos chosen for a music story exist on the device, downloading the
 * missing ones one at a time. download scans the ids on a background thread and queues each photo
 * found neither at its local path nor at the path recorded for its source md5. startUpload then
 * drains that shared static queue through getNextPhoto, starting the next download from each
 * success or error callback. cancel clears the queue, stops the active download and bumps a
 * generation counter so earlier scans stop queuing, and progress is posted as
 * MusicStoryImageDownEvent.
 */
package com.brirenix.musicstory.modle;

import com.brirenix.bean.Photo;
import com.brirenix.db.DetectTable;
import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.musicstory.bean.StoryImage;
import com.brirenix.musicstory.eventbus.events.MusicStoryImageDownEvent;
import com.brirenix.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumPhotoDownloadModle {
	
	/**
	 * Queue of photo ids still to fetch, filled by download's scan and drained by getNextPhoto,
	 * both under the class lock.
	 */
	private static List<Long> photoIdList = new ArrayList<Long>();
    /**
     * Id of the photo being downloaded, or 0 when none, so cancel can stop it by its URL.
     */
    private static long currentDownPhotoId;
    /**
     * Bumped by each cancel; a scan queues ids only while its captured value still matches.
     */
    private static int downloadGeneration;
    
    /**
     * Returns true for a null or empty list, and a photo that cannot be found counts as present;
     * the loop stops at the first photo missing from both places.
     */
    public static boolean isLoaded(List<Long> photoIdList){//判断是否全部下载
    	boolean downed = true;
    	if(photoIdList != null && photoIdList.size() > 0){
    		for(int i=0,size=photoIdList.size();i<size;i++){
        		Long photoId = photoIdList.get(i);
        		Photo photo = Photo.getPhotoById(photoId);
        		if(photo != null){
        			String localPath = photo.getLocalPath();
        			File file = new File(localPath);
        			if(!file.exists()){//本地不存在
        				localPath = DetectTable.getPathByMd5(photo.sourceMd5);
        				if(StringUtil.isEmpty(localPath) || !new File(localPath).exists()){//原图也不存在
        					downed = false;
        					break;
        				}
        			}
        		}
        	}
    	}
    	return downed;
    }
    
    public synchronized static void download(final List<Long> photoIdList){
    	// Cancelling first drops any earlier queue and download, so a null or empty list only
    	// cancels and posts nothing.
    	cancel();
    	final int generation = downloadGeneration;
    	if(photoIdList != null && photoIdList.size() > 0){
    		new Thread(){
    			public void run() {
    				super.run();
    				for(int i=0,size=photoIdList.size();i<size;i++){
    	        		Long photoId = photoIdList.get(i);
    	        		Photo photo = Photo.getPhotoById(photoId);
    	        		if(photo != null){
    	        			String localPath = photo.getLocalPath();
    	        			File file = new File(localPath);
    	        			if(!file.exists()){//本地不存在
    	        				localPath = DetectTable.getPathByMd5(photo.sourceMd5);
    	        				if(StringUtil.isEmpty(localPath) || !new File(localPath).exists()){//原图也不存在
    	        					synchronized(AlbumPhotoDownloadModle.class){
    	        						// If cancel or another download ran since this scan began,
    	        						// the generations differ and the id is dropped.
    	        						if(generation == downloadGeneration){
    	        							AlbumPhotoDownloadModle.photoIdList.add(photoId);
    	        						}
    	        					}
    	        				}
    	        			}
    	        		}
    	        	}
    				if(AlbumPhotoDownloadModle.photoIdList.size() > 0){
    					AlbumPhotoDownloadModle.startUpload();
    		        }else{
    		        	EventBus.getDefault().post(new MusicStoryImageDownEvent("图片加载完成"));
    		        }
    			};
    		}.start();
    	}
    }
    
    /**
     * Returns null when nothing is selected, otherwise only album-type images with a positive
     * photo id, posting a loading event for each such image.
     */
    public static List<Long> getPhotoIdList(PhotoSelectModle tempModle){
    	List<Long> photoIdList = null;
    	if(tempModle != null && tempModle.getSelectedList() != null && tempModle.getSelectedList().size() > 0){
    		photoIdList = new ArrayList<Long>();
    		for(int i=0,size=tempModle.getSelectedList().size();i<size;i++){
    			StoryImage image = tempModle.getSelectedList().get(i);
    			if(image.type==StoryImage.TYPE_ALBUM && image.photoId > 0){//宝宝相册图片
    				EventBus.getDefault().post(new MusicStoryImageDownEvent("加载图片中.."));
    				photoIdList.add(image.photoId);
    			}
    		}
    	}
    	return photoIdList;
    }
	
    /**
     * Pops ids from the head until one names a photo present in neither place; ids with no photo
     * or a file already on disk are discarded, and null means the queue ran out or an exception
     * occurred.
     */
    private synchronized static Photo getNextPhoto(){
		try {
			while(photoIdList.size() > 0){
				Long photoId = photoIdList.remove(0);
				Photo photo = Photo.getPhotoById(photoId);
				if(photo != null){
					String localPath = photo.getLocalPath();
					File file = new File(localPath);
					if(!file.exists()){//本地不存在
						localPath = DetectTable.getPathByMd5(photo.sourceMd5);
						if(!StringUtil.isEmpty(localPath) && new File(localPath).exists()){//原图存在
							continue;
						}
					}else{
						continue;
					}
					return photo;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
    
    public synchronized static void cancel(){
    	downloadGeneration++;
    	photoIdList.clear();
    	if(currentDownPhotoId > 0){
    		Photo photo = Photo.getPhotoById(currentDownPhotoId);
    		if(photo != null){
				RandomFileDownManager.stopTask(photo.photoUrl);
			}
			currentDownPhotoId = 0;
    	}
    }
    
    private synchronized static void startUpload() {
        new Thread() {
            public void run() {
                super.run();
                // The photo is taken, its id recorded and its download started under the class
                // lock, so a cancel either empties the queue first or finds and stops this download.
                synchronized(AlbumPhotoDownloadModle.class){
                    final Photo photo = getNextPhoto();
                    if(photo !=null){
                    	// The count adds one for the photo just removed, so with three queued and
                    	// none skipped the first message reports 3.
                    	EventBus.getDefault().post(new MusicStoryImageDownEvent("加载图片中:剩余"+(photoIdList.size()+1)+"张"));
                    	currentDownPhotoId = photo.id;
                        RandomFileDownManager.downFile(photo.photoUrl, photo.getLocalPath(), new OnDownloadStausListener() {
        				
            				@Override
            				public void onSuccess() {
            					// Both callbacks re-enter startUpload, so downloads run strictly
            					// one after another until getNextPhoto returns null.
            					startUpload();
            				}
        				
            				@Override
            				public void onProgress(long downloadSize, long totalSize) {
            				}
        				
            				@Override
            				public void onError(String error) {
            					startUpload();
            				}
            			});
                    }else{
                    	EventBus.getDefault().post(new MusicStoryImageDownEvent("图片加载完成"));
                    }
                }
            }
        }.start();
    }
	

}
