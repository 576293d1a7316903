/*
 * Minimal contract giving a count and a view per position, with no parent or recycled view passed.
 */
package com.brirenix.adapter;

import android.view.View;

public interface CommonAdapter {
	public int getCount();
	public View getView(int position);
}
