/*
 * Facade that owns one photo model and one diary model, shares one callback between both, and
 * routes each call by the tab type given as the first vararg.
 */
package com.brirenix.fragment;

import android.content.Context;

public class AlbumModle {

	private Context context;

	private IAlbumDataCallback callback;
	
	/**照片数据**/
	private AlbumPhotoDataModle photoDataModle;
	
	/**日记数据**/
	private AlbumDiaryDataModle diaryDataModle;

	public AlbumModle(Context context){
		this.context = context;
		photoDataModle = new AlbumPhotoDataModle(context);
		diaryDataModle = new AlbumDiaryDataModle(context);
	}
	
	public void setCallback(IAlbumDataCallback callback){
		this.callback = callback;
		photoDataModle.setCallback(callback);
		diaryDataModle.setCallback(callback);
	}
	
	/**
	 * values[0] is the tab type and values[1] the subtype, defaulting to 0; the work runs
	 * synchronously on the caller's thread.
	 */
	public void refreshData(int ... values){
		if(values == null || values.length == 0)
			return;
		
		if(values[0] == AlbumTabType.TYPE_DIARY){
			diaryDataModle.refreshData(values.length > 1 ? values[1] : 0);
		}else{
			photoDataModle.refreshData(values[0], values.length > 1 ? values[1] : 0);
		}
	}
	
	public void topRefresh(final int ... values){
		if(values == null || values.length == 0)
			return;
		// A new thread runs the blocking network refresh, and results reach the callback through
		// each model's handler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				if(values[0] == AlbumTabType.TYPE_DIARY){
					diaryDataModle.topRefresh();
				}else{
					photoDataModle.refreshChoicePhoto();;
				}
			}
		}.start();
	}
}
