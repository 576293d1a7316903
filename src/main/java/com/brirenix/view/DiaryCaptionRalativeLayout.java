/*
 * A RelativeLayout that consumes every touch and reports it to a TouchChangeCallback: each move
 * passes the change since the previous event, and a release at exactly the press position is
 * reported as a click. With no callback set, touches are still consumed.
 */
package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brirenix.diary.view.DiaryTextView;

public class DiaryCaptionRalativeLayout extends RelativeLayout{
	
	private int startX, startY, lastX, lastY;
	
	public interface TouchChangeCallback{
		
		void callback(int dx, int dy);
		
		void onclick();
	}
	
	private TouchChangeCallback touchChangeCallback;
	
	public void setTouchChangeCallback(TouchChangeCallback touchChangeCallback) {
		this.touchChangeCallback = touchChangeCallback;
	}
	public DiaryTextView contentTextView;


	public DiaryCaptionRalativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DiaryCaptionRalativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DiaryCaptionRalativeLayout(Context context) {
		super(context);
		init();
	}
	
	
	private void init(){
		setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Raw screen coordinates stay fixed if the callback moves this layout, so the
				// deltas do not feed back on themselves.
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
		        switch (action) {
		        case MotionEvent.ACTION_DOWN:  
		        	lastX = x;
		        	lastY = y;
		        	startX = x;
		        	startY = y;
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	int dx = x - lastX;
		        	int dy= y - lastY;
		        	if(touchChangeCallback != null){
		        		touchChangeCallback.callback(dx, dy);
		        	}
		        	lastX = x;
		        	lastY = y;
		            break;
		        case MotionEvent.ACTION_UP:
		        	// Exact equality, so a drag that ends back on its starting pixel also counts
		        	// as a click.
		        	if(x == startX && y == startY){
		        		if(touchChangeCallback != null){
		        			touchChangeCallback.onclick();
		        		}
		        	}
		            break;
				}
				// Returning true for ACTION_DOWN is what makes the gesture's later move and up
				// events arrive here.
				return true;
			}
		});
	}

}
