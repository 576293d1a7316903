/*
 * Event carrying a public, mutable list of photo infos.
 */
package com.brirenix.eventbus.events;

import com.altezo.bean.PhotoInfo;

import java.util.List;

public class PhotoInfoEvent {

	public List<PhotoInfo> photoInfoList;

}
