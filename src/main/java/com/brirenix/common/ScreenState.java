/*
 * Int codes for on-screen and off-screen state, starting at 1.
 */
package com.brirenix.common;

public class ScreenState {
	public static final int State_Onscreen = 1;
	public static final int State_Offscreen = 2;
}
