package com.draratro.scalar.hardware;

/**
 * A preview-plugin processor. Native setup sets mNativeProcessor; 0 means no processor is held.
 */
public class DSP {
    int mNativeProcessor = 0;

    private native void nativePrepareForExecution(int processor);

    private native void nativeSetup();

    static {
        System.loadLibrary("cameraex_jni");
    }

    public DSP() {
        nativeSetup();
    }

    public void prepareForExecution() {
        nativePrepareForExecution(this.mNativeProcessor);
    }
}
