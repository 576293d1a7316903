/*
 * Turns raw touches on a wrapped view into click and long-click callbacks, and keeps single taps
 * apart from double taps. The constructor makes the view clickable and installs a touch listener
 * that feeds a GestureDetector. onTouchEvent sends events into the same detector for callers that
 * receive touches themselves. A single tap reaches the click listener late, through a Handler
 * runnable. The shared field lastSingleTapTimemillis stays nonzero while that runnable is pending,
 * so further taps do not queue a second one.
 */
package com.brirenix.view;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 适用于VideoView
 */
public class BaByVideoScanViewAttacher {
	/**
	 * Zero means no click is pending. onSingleTapUp sets it to the tap time, and it is cleared
	 * when the delayed runnable runs or a double tap cancels it; only zero versus nonzero is ever
	 * tested.
	 */
	private long lastSingleTapTimemillis = 0;
	private View view;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	private GestureDetector gestureDetector;
	/**
	 * Created with no Looper argument, so it binds to the thread that builds this object, and the
	 * delayed click runs there.
	 */
	private Handler handler = new Handler();
	private Runnable singleTapHandler = new Runnable() {
		@Override
		public void run() {
			lastSingleTapTimemillis = 0;
			if(onClickListener != null) onClickListener.onClick(view);
		}
	};
	
	
	public BaByVideoScanViewAttacher(View videoView) {
		view = videoView;
		view.setClickable(true);
		init();
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}
	
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		onLongClickListener = listener;
	}
	
	public View.OnLongClickListener getOnLongClickListener() {
		return onLongClickListener;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	
	private void init() {
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener(){
			public boolean onDoubleTap(MotionEvent e) {
				handler.removeCallbacks(singleTapHandler);
				// Clearing the marker lets the next tap start a fresh pending click.
				lastSingleTapTimemillis = 0;
				return super.onDoubleTap(e);
			};
			
			public boolean onDown(MotionEvent e) {
				return super.onDown(e);
			};
			
			@Override
			public void onLongPress(MotionEvent e) {
				// The return value of onLongClick is ignored here.
				if(onLongClickListener != null) onLongClickListener.onLongClick(view);
				super.onLongPress(e);
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				long currentSingleTapTimemillis = System.currentTimeMillis();
				// While a click is pending, further single taps neither reset the timer nor queue
				// another runnable, so at most one click waits at a time.
				if(lastSingleTapTimemillis == 0) {
					// A single tap is held back for the double-tap timeout so onDoubleTap can cancel it. A double tap
					// therefore never reaches onClickListener.
					handler.postDelayed(singleTapHandler, ViewConfiguration.getDoubleTapTimeout());
					lastSingleTapTimemillis = currentSingleTapTimemillis;
				}
				return super.onSingleTapUp(e);
			};
		});
		
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
}
