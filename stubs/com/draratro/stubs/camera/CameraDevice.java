package com.draratro.stubs.camera;

import com.draratro.scalar.graphics.OptimizedImage;
import com.draratro.scalar.hardware.CameraSequence;
import com.draratro.scalar.hardware.DeviceMemory;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the camera hardware behind the native library cameraex_jni, shared by the shadows
 * in this package: it hands out native handles and device memory, remembers the size of each
 * RawData it shot, and frees memory by clearing its handle, as native code does.
 */
public final class CameraDevice {
    private static int sNextHandle = 1;
    private static final Map<Integer, int[]> sRawDataSizes = new HashMap<>();

    private CameraDevice() {
    }

    static synchronized int newHandle() {
        return sNextHandle++;
    }

    /**
     * An image of width x height pixels in YCbCr 4:2:0, so 0 x 0 gives an invalid image.
     */
    static OptimizedImage newImage(int width, int height) {
        return ReflectionHelpers.callConstructor(OptimizedImage.class,
                ClassParameter.from(int.class, width * height * 3 / 2),
                ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height));
    }

    static CameraSequence.RawData newRawData(int width, int height) {
        int handle = newHandle();
        synchronized (CameraDevice.class) {
            sRawDataSizes.put(handle, new int[] {width, height});
        }
        return ReflectionHelpers.callConstructor(CameraSequence.RawData.class,
                ClassParameter.from(int.class, handle));
    }

    /**
     * Width and height of an image, or of a RawData that this device shot.
     */
    static int[] sizeOf(DeviceMemory memory) {
        if (memory instanceof OptimizedImage) {
            OptimizedImage image = (OptimizedImage) memory;
            return new int[] {image.getWidth(), image.getHeight()};
        }
        synchronized (CameraDevice.class) {
            return sRawDataSizes.get((Integer) ReflectionHelpers.getField(memory, "mNativeMemory"));
        }
    }

    static void free(DeviceMemory memory) {
        ReflectionHelpers.setField(memory, "mNativeMemory", 0);
    }
}
