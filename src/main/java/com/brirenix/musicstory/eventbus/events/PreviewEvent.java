/*
 * Preview result event; getErrorEvent fills only the template id and error message, leaving
 * localHttpPath null.
 */
package com.brirenix.musicstory.eventbus.events;

public class PreviewEvent {

	public String tplId;
	
	public String errorMsg;
	
	public String localHttpPath;
	
	public static PreviewEvent getErrorEvent(String tplId,String errorMsg){
		PreviewEvent event = new PreviewEvent();
		event.tplId = tplId;
		event.errorMsg = errorMsg;
		return event;
	}
	
}
