/*
 * Event-bus message carrying status text about album image loading.
 */
package com.brirenix.musicstory.eventbus.events;

public class MusicStoryImageDownEvent {
	public String msg;
	
	public MusicStoryImageDownEvent(String msg) {
		this.msg = msg;
	}
}
