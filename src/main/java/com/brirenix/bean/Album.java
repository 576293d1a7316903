/*
 * A serializable group of photos for one record date, typed as TYPE_INDEX or TYPE_PHOTO, with a
 * refresh flag.
 */
package com.brirenix.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {
	private static final String TAG = "Album";
	public final static int TYPE_INDEX = 0;
	public final static int TYPE_PHOTO = 1;
	
	public int type;
	/**
	 * Defaults to true when built with the no-argument constructor.
	 */
	public boolean isRefresh = true;
	public long recordDate;
	public ArrayList<Photo> photoes;
	
	public Album() {
	}
	
	public Album(int type, long recordDate, boolean refresh, 
			ArrayList<Photo> photoes) {
		this.type = type;
		this.recordDate = recordDate;
		this.isRefresh = refresh;
		this.photoes = photoes;
	}
	
}
