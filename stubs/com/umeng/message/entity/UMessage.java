/*
 * Stand-in for Umeng push's message entity (com.umeng.message.entity.UMessage): the fields the
 * app reads.
 */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {

    public String title;
    public String text;
    public String ticker;
    public String custom;
    public Map<String, String> extra;
}
