package com.draratro.scalar.hardware;

/**
 * Memory held on the camera device. Native code hands it over with a non-zero mNativeMemory and
 * clears that field when it frees the memory, so isValid() is false afterwards.
 */
public class DeviceMemory {
    private int mNativeMemory = 0;

    protected DeviceMemory(int nativeMemory) {
        this.mNativeMemory = nativeMemory;
    }

    public boolean isValid() {
        return this.mNativeMemory != 0;
    }
}
