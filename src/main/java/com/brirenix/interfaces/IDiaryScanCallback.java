/*
 * Callbacks that report a diary deletion by id and supply the hosting BaseActivity.
 */
package com.brirenix.interfaces;

import com.brirenix.BaseActivity;

public interface IDiaryScanCallback {
    public void onDiaryDelete(long diaryId);
    public BaseActivity getDiaryBaseActivity();
}
