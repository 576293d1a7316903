/*
 * Records objects under a name using a weak reference, the time of recording and the calling
 * frame, then logs which of them are still reachable. trackIt takes the caller from a fresh stack
 * trace and passes it to _addNewTrack. dump walks every name, drops entries whose object has been
 * collected and prints the rest along with heap size and screen size. Both paths lock on
 * trackData, so tracking and dumping from several threads do not interleave on the map or its
 * lists.
 */
package com.brirenix.bitmap.leakcheck;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brirenix.MyApplication;
import com.brirenix.log.LogUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LeakProfileImpl implements ILeakProfile, Application.ActivityLifecycleCallbacks {
	private static final String TAG = "LeakProfileImpl";
	/**
	 * Lazily created singleton. Because it is volatile, the double-checked creation in getInstance
	 * publishes a fully built instance.
	 */
	private static volatile LeakProfileImpl me = null;

	/**
	 * This shared formatter is only used inside the trackData lock in dump.
	 */
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static LeakProfileImpl getInstance() {
		if (me == null) {
			synchronized (LeakProfileImpl.class) {
				if (me == null) {
					me = new LeakProfileImpl();
				}
			}
		}
		return me;
	}

	/**
	 * Maps a track name to its entries in insertion order. Lists are created on first use and stay
	 * in the map even after dump has emptied them.
	 */
	private HashMap<String, List<TrackItem>> trackData = new HashMap<String, List<TrackItem>>();

	@Override
	public void dump() {
		synchronized (trackData) {
			Iterator<String> iterator = trackData.keySet().iterator();
			LogUtil.log(TAG, "------dump(begin>----");
			LogUtil.log(TAG, "......vm-heap-size : " + MyApplication.getInstance().getVMHeapSizeInM() + " M");
			LogUtil.log(TAG, "......screen-resolution : " + MyApplication.getScreenWidth() + "x" + MyApplication.getScreenHeight());
			while (iterator.hasNext()) {
				String kname = iterator.next();
				List<TrackItem> trackItems = trackData.get(kname);
				if (trackItems == null || trackItems.size() == 0) {
					continue;
				}
				boolean printedClassName = false;
				// Walks backwards so that removing index i does not shift entries not yet visited.
				// For example, with three entries where the last is collected, that entry is
				// removed and the next is printed as [1], its current position.
				for (int i = trackItems.size() - 1; i >= 0; i--) {
					TrackItem ti = trackItems.get(i);
					if (ti.objWRef.get() == null) {
						trackItems.remove(i);
						continue;
					}
					// The name header is printed once, and only when at least one live entry
					// exists, so a name whose objects are all gone prints nothing.
					if (!printedClassName) {
						LogUtil.log(TAG, "    .class<" + kname + ">:");
						printedClassName = true;
					}
					String time = sDateFormat.format(new Date(ti.time));
					LogUtil.log(TAG, "              [" + i + "]: .obj=" + ti.objWRef.get() + ", .track-time=" + time + ", .caller=" + ti.callerPositionStr);
				}
			}
			LogUtil.log(TAG, "------dump(end)----");
			LogUtil.log(TAG, ".");
		}
	}

	private void _addNewTrack(String name, Object obj, String callerPositionStr) {
		synchronized (trackData) {
			List<TrackItem> tiList = trackData.get(name);
			if (tiList == null) {
				tiList = new ArrayList<LeakProfileImpl.TrackItem>();
				trackData.put(name, tiList);
			}
			TrackItem ti = new TrackItem();
			ti.time = new Date().getTime();
			ti.callerPositionStr = callerPositionStr;
			// A weak reference means tracking never keeps the object alive. A cleared reference is
			// what dump treats as released.
			ti.objWRef = new WeakReference<Object>(obj);
			tiList.add(ti);
		}
	}

	@Override
	public void trackIt(String objName, Object obj) {
		// Index 0 of this trace is trackIt itself, so index 1 is the method that called trackIt,
		// and its toString gives class, method, file and line. If the trace is shorter, the caller
		// is recorded as an empty string.
		Throwable t = new Throwable("here");
		t.fillInStackTrace();
		StackTraceElement[] traceElements = t.getStackTrace();
		String callerLine = "";
		if (traceElements.length >= 2) {
			StackTraceElement ste = traceElements[1];
			callerLine = ste.toString();
		}
		_addNewTrack(objName, obj, callerLine);
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	/**
	 * One record per trackIt call. Its fields are set once in _addNewTrack.
	 */
	private static class TrackItem {
		public WeakReference<Object> objWRef;
		public long time;
		public String callerPositionStr;
	}

}
