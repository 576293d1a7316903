/*
 * Stand-in for the modified PhotoView's tap listener (uk.co.senab.photoview.OnPhotoViewClickListener),
 * which the served PhotoView 1.2.4 lacks.
 */
package uk.co.senab.photoview;

public interface OnPhotoViewClickListener {

    void onclick();
}
