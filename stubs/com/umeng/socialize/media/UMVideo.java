/*
 * Stand-in for Umeng social's video media (com.umeng.socialize.media.UMVideo). Nothing is
 * shared (see ShareAction), so address and thumbnail are not kept.
 */
package com.umeng.socialize.media;

public class UMVideo {

    public UMVideo(String url) {
    }

    public void setThumb(UMImage thumb) {
    }
}
