/*
 * Declares TranscodeConstant, a class with no members.
 */
package com.brirenix.media2.transcode;

public class TranscodeConstant
{
}
