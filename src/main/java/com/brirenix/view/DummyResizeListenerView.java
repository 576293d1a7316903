package com.brirenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Invisible view laid out to fill the window's free height. Its height shrinks when the soft
 * keyboard opens and grows back when it closes; each change is reported to the callback.
 */
public class DummyResizeListenerView extends View {

	public interface Callback {
		void OnSizeChanged(int oldH, int newH);
	}

	private Callback callback;

	public DummyResizeListenerView(Context context) {
		super(context);
	}

	public DummyResizeListenerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DummyResizeListenerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(Callback callback) {
		this.callback = callback;
	}

	/**
	 * The first layout reports an old height of 0.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (callback != null) {
			callback.OnSizeChanged(oldh, h);
		}
	}
}
