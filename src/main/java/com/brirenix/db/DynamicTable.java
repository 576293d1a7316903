/*
 * Collects the photos of every Dynamic in a list into one list and passes it in a single call to
 * PhotoTable.updatePhoto.
 */
package com.brirenix.db;

import com.brirenix.bean.Dynamic;
import com.brirenix.bean.Photo;

import java.util.ArrayList;
import java.util.List;

public class DynamicTable {
	
	public static final String TABLE_NAME = "dynamic_table";
	
	
	
	public static void refreshPhotoDB( List<Dynamic> dynamicList ){
		if ( dynamicList == null || dynamicList.size() <= 0 ) {
			return;
		}
		
		List<Photo> dynamicPhotoList = new ArrayList<Photo> ();
		for ( int i = 0; i < dynamicList.size(); i++ ) {
			Dynamic dynamic = dynamicList.get(i);
			List<Photo> phList = dynamic.photoList;
			// Dynamics with a null or empty photoList add nothing.
			if ( phList != null && phList.size() > 0 ) {
				dynamicPhotoList.addAll(phList);
			}
		}
		
		PhotoTable.updatePhoto( dynamicPhotoList );
	}
	
}
