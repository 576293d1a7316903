/*
 * Names the four corner positions; their values match the tags that the animations switch on.
 */
package com.brirenix.pathmenu;

public final class ViewPosition {

    public static final int  POSITION_LEFT_BOTTOM = 0;

    public static final int POSITION_LEFT_TOP = 1;

    public static final int POSITION_RIGHT_TOP = 2;

    public static final int POSITION_RIGHT_BOTTOM = 3;

}
