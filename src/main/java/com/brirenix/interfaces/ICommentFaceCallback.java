/*
 * Callbacks for choosing a face by its key or deleting one.
 */
package com.brirenix.interfaces;

public interface ICommentFaceCallback {
    public void onFaceChoose(String key);
    public void onFaceDelete();
}
