/*
 * Holds the id, path and URL of an uploaded story image.
 */
package com.brirenix.musicstory.bean;

public class StoryImageUploadResult {
	public long fileId;
	
	public String filePath;
	
	public String fileUrl;
	
}
