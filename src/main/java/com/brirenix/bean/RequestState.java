/*
 * The two states a request can be in: idle or in progress.
 */
package com.brirenix.bean;

public enum RequestState {
	IDLE, REQUESTING;
}
