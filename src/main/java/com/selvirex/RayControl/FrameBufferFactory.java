/*
 * Factory used by ObjectPool. create builds a FrameBuffer sized to the current screen, and recycle
 * frees that buffer's bitmap and sets it to null, leaving the buffer unusable.
 */
package com.selvirex.RayControl;

/**
 * Factory to create and recycle FrameBuffers.
 */
public final class FrameBufferFactory implements PoolFactory {


    @Override
    public final Object create() {
        return new FrameBuffer();
    }


    @Override
    public final void recycle (Object buffer) {

        FrameBuffer frameBuffer = (FrameBuffer)buffer;
        frameBuffer.bitmap.recycle();
        frameBuffer.bitmap = null;
    }
}
