/*
 * Static lifecycle timestamps in milliseconds that T0Event reads to time the first session.
 */
package com.brirenix.analytics;

public class ActivityLifeTime {
	public static long onCreate = 0;
	public static long onResume = 0;
	public static long onPause = 0;
	public static long onDestroy = 0;
	
	public static long lastJudgeTime = 0l;

}
