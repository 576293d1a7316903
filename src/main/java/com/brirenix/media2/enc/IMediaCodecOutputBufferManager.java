/*
 * Lets an encoded unit return its codec output buffer by index.
 */
package com.brirenix.media2.enc;

public interface IMediaCodecOutputBufferManager
{
	public void releaseBuffer(int bufIdx);
}
