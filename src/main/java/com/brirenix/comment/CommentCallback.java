package com.brirenix.comment;

/**
 * Opens the comment input for a timeline entry (replyId and author null for a new comment) and
 * reports or hides it.
 */
public interface CommentCallback {

	void callback(Long timelineId, Long replyId, Integer author);

	boolean isShow();

	void hideComments();
}
