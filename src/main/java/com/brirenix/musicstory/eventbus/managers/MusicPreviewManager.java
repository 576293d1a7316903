/*
 * Posts an error PreviewEvent for the given template id when the story data is null; non-null data
 * triggers nothing here.
 */
package com.brirenix.musicstory.eventbus.managers;

import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.eventbus.events.PreviewEvent;

import de.greenrobot.event.EventBus;

public class MusicPreviewManager {
	
	public void getMusicStoryPreview(String tplId,MusicStoryData storyData){
		if(storyData == null){
			EventBus.getDefault().post(PreviewEvent.getErrorEvent(tplId, "音乐故事数据为空"));
		}
		
	}

}
