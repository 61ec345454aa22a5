package com.draratro.stubs.camera;

import com.draratro.scalar.hardware.DSP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera hardware: sets up a preview-plugin processor on the device.
 */
@Implements(DSP.class)
public class ShadowDSP {
    @RealObject
    private DSP mRealDsp;

    @Implementation
    protected void nativeSetup() {
        ReflectionHelpers.setField(mRealDsp, "mNativeProcessor", CameraDevice.newHandle());
    }

    /**
     * The stand-in's processors are ready as soon as they are set up.
     */
    @Implementation
    protected void nativePrepareForExecution(int processor) {
    }
}
