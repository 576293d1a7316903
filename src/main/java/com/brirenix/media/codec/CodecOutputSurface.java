package com.brirenix.media.codec;

import com.brirenix.media2.dec.OutputRgbSurface;

import java.nio.ByteBuffer;

/**
 * OutputRgbSurface with a single RGBA buffer: saveFrame() reads each drawn frame into it and
 * getRgbaBuffer() returns it.
 */
public class CodecOutputSurface extends OutputRgbSurface {

    public CodecOutputSurface(int width, int height) {
        super(width, height);
        dequeueWritableOutBufferSlot();
    }

    public ByteBuffer getRgbaBuffer() {
        return getCurOutputBuffer().byteBuffer;
    }
}
