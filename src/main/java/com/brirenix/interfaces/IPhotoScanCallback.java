/*
 * Photo callbacks: delete a stored photo by id, delete an uploading one by path, and get the
 * BaseActivity.
 */
package com.brirenix.interfaces;

import com.brirenix.BaseActivity;

public interface IPhotoScanCallback {
    public void onDeletePhoto(final long photoId);
    public BaseActivity getBaseActivity();
    public void onDeleteUploadingPhoto(String photoPath);
}
