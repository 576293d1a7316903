/*
 * Enumerates the display stages a photo can be in.
 */
package com.brirenix.common;

public enum PhotoShowState {
	PREPARE, SHOWING, UNSHOW
}
