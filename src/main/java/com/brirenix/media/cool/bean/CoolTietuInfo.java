/*
 * Serializable holder for one placed image: its path, box, rotation angle and container size.
 */
package com.brirenix.media.cool.bean;

import java.io.Serializable;

public class CoolTietuInfo implements Serializable {
	public String imgPath;
	public int width;
	public int height;
	public int left;
	public int top;
	
	//旋转角度
	public float rotation;
	
	public int containerWidth;
	public int containerHeight;
}
