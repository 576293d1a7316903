/*
 * Enumerates three touch interaction states for handlers to switch on.
 */
package com.brirenix.common;

public enum TouchState {
    IDLE, MOVING, DOWN   
}
