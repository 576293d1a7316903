/*
 * Callback interface that receives an integer time value through OnProcess.
 */
package com.brirenix.media2;

public interface ProcessCallback{
	public void OnProcess(int time);
}
