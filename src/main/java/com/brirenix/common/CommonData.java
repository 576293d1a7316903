/*
 * Holds app-wide constants: album page size, a local photo file-name suffix, storage paths, a
 * free-space limit and web addresses.
 */
package com.brirenix.common;

import android.os.Environment;

import java.io.File;

public class CommonData {
	
	public static final int ALBUM_PAGE_SIZE = 200;
	
	/**
	 * 选择本地图片的规则
	 */
	public static final String Local_Photo_End = "_brirenix_end.jpg";
	
	

	public static final int Detect_Photo_Show = 99999;

	
	/**
	 * Computed once, when the class loads, from the external storage root, so Detect_Result_Path
	 * inside it is also fixed for the life of the process.
	 */
	public static final String SD_DATA_Dir = Environment.getExternalStorageDirectory().getAbsolutePath() + 
			File.separator + "BrireNix" + File.separator + "data";
	
	/**
	 * 检测结果存取的位置
	 */
	public static final String Detect_Result_Path = SD_DATA_Dir + File.separator + "detect_common.dat";
	
	/**
	 * app的项目下载地址
	 */
	public static final String App_Download_Link = "http://download.kidsapp.example/app";
	
	
	
	/**
	 * 最小需要多大的剩余空间才允许下载视频
	 */
	public static final int Video_Down_Size = 1024 * 2;
	
	/**
	 * 帮助的超链接
	 */
	public static final String Help_Html_Link = "http://www.kidsapp.example/plugin/help.html";
	
}
