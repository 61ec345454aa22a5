package com.draratro.scalar.hardware;

/**
 * A buffer that native code hands over with a preview-plugin result. Only native code creates
 * it; the contents stay on the device until read.
 */
public class DeviceBuffer {
    static {
        System.loadLibrary("cameraex_jni");
    }

    private DeviceBuffer() {
    }

    public native int getSize();

    /**
     * Copies the buffer's bytes into data, up to data's length.
     */
    public native void read(byte[] data);

    public native void release();
}
