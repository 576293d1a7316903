/*
 * Callback that receives the DiaryTextView that became selected.
 */
package com.brirenix.diary.listener;

import com.brirenix.diary.view.DiaryTextView;

public interface OnDiaryTextSelectListener {
	public void onDiaryTextSelect(DiaryTextView selectView);
}
