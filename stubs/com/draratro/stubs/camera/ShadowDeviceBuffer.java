package com.draratro.stubs.camera;

import com.draratro.scalar.hardware.DeviceBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the camera hardware: device memory behind a DeviceBuffer, empty once released.
 */
@Implements(DeviceBuffer.class)
public class ShadowDeviceBuffer {
    private byte[] mData = new byte[0];

    void setData(byte[] data) {
        mData = data.clone();
    }

    @Implementation
    protected int getSize() {
        return mData.length;
    }

    @Implementation
    protected void read(byte[] data) {
        System.arraycopy(mData, 0, data, 0, Math.min(data.length, mData.length));
    }

    @Implementation
    protected void release() {
        mData = new byte[0];
    }
}
