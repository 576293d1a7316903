/*
 * Stand-in for the Meipai share SDK's message (com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage).
 */
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiMessage {

    private MeipaiVideoObject mediaObject;

    public void setMediaObject(MeipaiVideoObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public MeipaiVideoObject getMediaObject() {
        return mediaObject;
    }
}
