/*
 * Holds the image and melody choices for a music story screen, using the hosting Activity to
 * launch pickers. ShowPictureChooseDialog opens the album picker when the album holds photos and
 * the system gallery picker otherwise, and the Activity must forward its results to
 * handleActivityResult, which routes them by request code. A returned image set replaces the
 * selection and starts AlbumPhotoDownloadModle fetching its album photos, while a returned melody
 * is reported through Callback.
 */
package com.brirenix.musicstory.modle;

import android.app.Activity;
import android.content.Intent;

import com.brirenix.db.PhotoTable;
import com.brirenix.musicstory.AlbumPhotoMultiSelectActivity;
import com.brirenix.musicstory.SystemImageChooseMultiSelectActivity;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.musicstory.bean.MusicTplResult;

public class MusicPictureDataModle {
	public static final int RequestCode_SelectImage = 1;
	/**
	 * Results with this code are read as a melody choice from the "music" extra.
	 */
	public static final int RequestCode_SelectMusic = 5;
	
	private Activity context;
	private PhotoSelectModle selectModle = new PhotoSelectModle();
	private MusicTplResult musicTplResult;//旋律数据
	private Callback callback;
	private ISelectImageCallback selectImageCallback;
	private MusicInfo musicInfo;
	
	public MusicPictureDataModle(Activity context) {
		this.context = context;
	}
	
	public MusicTplResult getMusicTplResult() {
		return musicTplResult;
	}
	
	public void setMusicTplResult(MusicTplResult musicTplResult) {
		this.musicTplResult = musicTplResult;
	}
	
	/**
	 * Applies only while no melody is chosen, so a default never replaces the user's pick.
	 */
	public void setDefaultMusicInfo(MusicInfo musicInfo){
		if(this.musicInfo == null){
			this.musicInfo = musicInfo;
			if(callback != null){
				callback.onSelectMusic(this.musicInfo);//选择旋律
			}
		}
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public void setSelectImageCallback(ISelectImageCallback selectImageCallback) {
		this.selectImageCallback = selectImageCallback;
	}
	
	public MusicInfo getMusicInfo() {
		return musicInfo;
	}

	public void ShowPictureChooseDialog(){
		// Both branches pass the current selection under "select_modle" with the same request
		// code; only the target screen differs.
		int count = PhotoTable.getCount(0);
    	if(count > 0){
    		Intent intent = new Intent(context,AlbumPhotoMultiSelectActivity.class);//宝宝相册图片选择页
        	intent.putExtra("select_modle", selectModle);//传入已选择图片
        	context.startActivityForResult(intent, RequestCode_SelectImage);
    	}else{
    		Intent intent = new Intent(context,SystemImageChooseMultiSelectActivity.class);//系统相册图片选择页
    		intent.putExtra("select_modle", selectModle);//传入已选择图片
        	context.startActivityForResult(intent, RequestCode_SelectImage);
    	}
	}
	
	public void handleActivityResult(int requestCode,int resultCode,Intent data){
		// Results other than RESULT_OK are ignored for every request code.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case RequestCode_SelectImage:
				handleSelectImage(data);
				break;
				
			case RequestCode_SelectMusic:
				handleSelectMusic(data);
				break;

			default:
				break;
			}
		}
	}
	
	private void handleSelectImage(Intent data){
		try {
			// Null data or a wrongly typed extra throws before reset and is swallowed, leaving the
			// selection unchanged.
			PhotoSelectModle tempModle = (PhotoSelectModle)data.getSerializableExtra("data");
			selectModle.reset(tempModle);
			if(selectImageCallback != null){
				selectImageCallback.onSelectImage(selectModle);//设置选择的图片
				// The download starts only when an image callback is set, and it replaces any
				// download already running.
				AlbumPhotoDownloadModle.download(AlbumPhotoDownloadModle.getPhotoIdList(selectModle));
			}
		} catch (Exception e) {
		}
	}
	
	public boolean imageLoaded(){//图片是否全部加载
		// getPhotoIdList yields null when nothing is selected, which isLoaded treats as loaded; it
		// also posts a loading event per album image.
		return AlbumPhotoDownloadModle.isLoaded(AlbumPhotoDownloadModle.getPhotoIdList(selectModle));
	}
	
	public void downImage(){
		AlbumPhotoDownloadModle.download(AlbumPhotoDownloadModle.getPhotoIdList(selectModle));
	}
	
	public void destroy(){
		// The download queue is static, so this cancels it for every user of
		// AlbumPhotoDownloadModle.
		AlbumPhotoDownloadModle.cancel();
	}
	
	private void handleSelectMusic(Intent data){
		try {
			MusicInfo musicInfo = (MusicInfo)data.getSerializableExtra("music");
			if(musicInfo != null){
				this.musicInfo = musicInfo;
				if(callback != null){
					callback.onSelectMusic(this.musicInfo);//选择旋律
				}
			}
		} catch (Exception e) {
		}
	}
	
	public interface Callback{
		public void onSelectMusic(MusicInfo musicInfo);//选择音乐
	}
	
	public interface ISelectImageCallback{
		public void onSelectImage(PhotoSelectModle selectModle);//选择图片
	}

}
