package com.brirenix.media.cool.interfaces;

import com.brirenix.media.cool.CoolItem;

import java.util.List;

/**
 * Builds overlay items for a video; the shown implementations divide by videoWidth.
 */
public interface ICoolModule {
    /**
     * @param videoWidth  视频宽
     * @param videoHeight 视频高
     */
    public List<CoolItem> made(int videoWidth, int videoHeight);
}
