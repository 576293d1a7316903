/*
 * Video width, height and rotation for playback.
 */
package com.brirenix.bean;

public class VideoPlayInfo {
	public int width;
	public int height;

	public int rotation;

}
