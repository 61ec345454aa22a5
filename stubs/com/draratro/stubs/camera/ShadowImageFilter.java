package com.draratro.stubs.camera;

import com.draratro.scalar.graphics.imagefilter.ImageFilter;
import com.draratro.scalar.hardware.DeviceMemory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the camera hardware: the native side of ImageFilter and of the develop filters.
 * Each source gives one new image: CROP the rect's size, SCALE the destination size, ROTATE
 * swaps width and height at 90 and 270 degrees, every other filter keeps the source's size
 * (a RawData's size for a develop filter). Sources whose release flag is set are freed.
 */
@Implements(ImageFilter.class)
public class ShadowImageFilter {
    private static final Set<String> FILTER_IDS = new HashSet<>(Arrays.asList("CROP", "SCALE", "ROTATE",
            "MINIATURE", "SOFT_FOCUS", "CONTRAST_PLUS", "FACE_NR", "RED_EYE", "SUPER_RESOLUTION",
            "DEFAULT_DEVELOP", "ART_EFFECT_DEVELOP", "HDR_DEVELOP", "RICHTONE_MONOCHROME_DEVELOP",
            "RAWIMG_ADDITION_NR_DEVELOP", "RAWRAW_ADDITION_NR_DEVELOP"));

    @RealObject
    private ImageFilter mRealFilter;
    private String mFilterId;

    @Implementation
    protected void nativeSetup(String filterId) {
        mFilterId = filterId;
        ReflectionHelpers.setField(mRealFilter, "mNativeFilter", CameraDevice.newHandle());
    }

    @Implementation
    protected boolean nativeIsSupported(String filterId) {
        return FILTER_IDS.contains(filterId);
    }

    @Implementation
    protected void nativeRelease(int filter) {
        ReflectionHelpers.setField(mRealFilter, "mNativeFilter", 0);
    }

    @Implementation
    protected DeviceMemory[] nativeExecute(DeviceMemory[] sources, boolean[] releaseFlags, byte[] param) {
        ByteBuffer params = param == null ? null : ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        DeviceMemory[] outputs = new DeviceMemory[sources.length];
        for (int i = 0; i < sources.length; i++) {
            int[] size = outputSize(CameraDevice.sizeOf(sources[i]), params);
            outputs[i] = CameraDevice.newImage(size[0], size[1]);
            if (releaseFlags[i]) {
                CameraDevice.free(sources[i]);
            }
        }
        return outputs;
    }

    private int[] outputSize(int[] size, ByteBuffer params) {
        switch (mFilterId) {
            case "CROP":
                return new int[] {params.getInt(8) - params.getInt(0), params.getInt(12) - params.getInt(4)};
            case "SCALE":
                return new int[] {params.getInt(0), params.getInt(4)};
            case "ROTATE":
                // Mode codes 2 and 4 are 90 and 270 degrees.
                int mode = params.getInt(0);
                if (mode == 2 || mode == 4) {
                    return new int[] {size[1], size[0]};
                }
                return size;
            default:
                return size;
        }
    }
}
