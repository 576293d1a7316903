/*
 * Lists the screen states onScreen, onBack and onMiss, in that order.
 */
package com.brirenix.bean;

/**
 * 界面状态
 */
public enum PageState {

	onScreen,
	onBack,
	onMiss;
	
}
