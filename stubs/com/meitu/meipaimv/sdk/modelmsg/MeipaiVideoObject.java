/*
 * Stand-in for the Meipai share SDK's video object (com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject).
 */
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiVideoObject {

    public String videoPath;
}
