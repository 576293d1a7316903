/*
 * Event with public photo id, record time and extra fields.
 */
package com.brirenix.eventbus.events;

public class PhotoLikeScanEvent {

    public long photoId;

    public long recordTime;

    public String extra;
}
