package com.draratro.stubs.camera;

import com.draratro.scalar.hardware.CameraSequence;
import com.draratro.scalar.hardware.DeviceBuffer;
import com.draratro.scalar.hardware.DeviceMemory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the camera hardware: the native side of CameraSequence. It keeps the modes and
 * options it is given and delivers events through CameraSequence.postEventFromNative.
 *
 * The device's own events are set off with testCommand(command, arg1, arg2, obj), which returns
 * the number of events it delivered as an Integer:
 * - TEST_COMMAND_SHUTTER (1): the shutter is pressed for a shot of arg1 x arg2 pixels. Unless the
 *   release lock is set, each of EXPOSURE_COUNT exposures (default 1) delivers a RawData while a
 *   shutter-sequence callback is enabled.
 * - TEST_COMMAND_PREVIEW_FRAME (2): the preview plugin analyses a frame into a result of arg1 and
 *   arg2 as two native-order ints. With a plugin set, the result becomes the latest one and, while
 *   the plugin callback is enabled, is delivered in a DeviceBuffer; a one-shot callback is
 *   disabled after it.
 * - TEST_COMMAND_FAULT (3): a fault with error arg1 and detail arg2.
 */
@Implements(CameraSequence.class)
public class ShadowCameraSequence {
    public static final int TEST_COMMAND_SHUTTER = 1;
    public static final int TEST_COMMAND_PREVIEW_FRAME = 2;
    public static final int TEST_COMMAND_FAULT = 3;

    private static final int CAMERA_SEQ_MSG_RAWDATA = 1;
    private static final int CAMERA_SEQ_MSG_PREVIEW_PLUGIN = 2;
    private static final int CAMERA_SEQ_MSG_DEBUG_ERROR = 4;

    @RealObject
    private CameraSequence mRealSequence;
    private Object mWeakThis;
    private boolean mShutterCallbackEnabled = false;
    private Map<String, Object> mShutterOptions = new HashMap<>();
    private int mPreviewPlugin = 0;
    private boolean mPluginCallbackEnabled = false;
    private boolean mPluginCallbackOneShot = false;
    private byte[] mPluginResult = null;
    private Map<String, Object> mPreviewOptions = null;
    private boolean mReleaseLock = false;
    private final List<DeviceMemory> mStoredImages = new ArrayList<>();
    private final List<DeviceBuffer> mPluginBuffers = new ArrayList<>();

    /**
     * The options that came with the latest shutter-sequence callback mode: an int or boolean
     * option as an Integer, a string option as a String.
     */
    public Map<String, Object> getShutterOptions() {
        return mShutterOptions;
    }

    public List<DeviceMemory> getStoredImages() {
        return mStoredImages;
    }

    /**
     * Every buffer that the preview plugin delivered, in order.
     */
    public List<DeviceBuffer> getPluginBuffers() {
        return mPluginBuffers;
    }

    @Implementation
    protected void nativeSetup(Object weakThis, Object cameraEx) {
        mWeakThis = weakThis;
        ReflectionHelpers.setField(mRealSequence, "mNativeContext", CameraDevice.newHandle());
    }

    @Implementation
    protected void nativeRelease() {
        mShutterCallbackEnabled = false;
        mPluginCallbackEnabled = false;
        mPreviewPlugin = 0;
        mPreviewOptions = null;
        ReflectionHelpers.setField(mRealSequence, "mNativeContext", 0);
    }

    @Implementation
    protected void nativeSetShutterSequenceCallbackMode(boolean enabled, String[] keys, int[] vals, String[] valStrs) {
        mShutterCallbackEnabled = enabled;
        mShutterOptions = toMap(keys, vals, valStrs);
    }

    @Implementation
    protected void nativeSetPreviewPlugin(int processor) {
        mPreviewPlugin = processor;
    }

    @Implementation
    protected void nativeSetPreviewPluginCallbackMode(boolean enabled, boolean oneShot) {
        mPluginCallbackEnabled = enabled;
        mPluginCallbackOneShot = oneShot;
    }

    @Implementation
    protected byte[] nativeGetPreviewPluginResult() {
        return mPluginResult;
    }

    @Implementation
    protected void nativeStartPreviewSequence(String[] keys, int[] vals) {
        mPreviewOptions = toMap(keys, vals, null);
    }

    /**
     * Changes only the options it is given, and only while a sequence runs.
     */
    @Implementation
    protected void nativeUpdatePreviewSequence(String[] keys, int[] vals) {
        if (mPreviewOptions != null) {
            mPreviewOptions.putAll(toMap(keys, vals, null));
        }
    }

    @Implementation
    protected void nativeStopPreviewSequence() {
        mPreviewOptions = null;
    }

    /**
     * Up to PREVIEW_FRAME_MAX_NUM frames of PREVIEW_FRAME_WIDTH x PREVIEW_FRAME_HEIGHT; null while
     * no sequence runs.
     */
    @Implementation
    protected DeviceMemory[] nativeGetPreviewSequenceFrames(int count) {
        if (mPreviewOptions == null) {
            return null;
        }
        DeviceMemory[] frames = new DeviceMemory[Math.max(0, Math.min(count, previewOption("PREVIEW_FRAME_MAX_NUM", 1)))];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = CameraDevice.newImage(previewOption("PREVIEW_FRAME_WIDTH", 640),
                    previewOption("PREVIEW_FRAME_HEIGHT", 480));
        }
        return frames;
    }

    /**
     * Width, height and maximum frame count as native-order ints; null while no sequence runs.
     */
    @Implementation
    protected byte[] nativeGetPreviewSequenceFrameInfo() {
        if (mPreviewOptions == null) {
            return null;
        }
        return ints(previewOption("PREVIEW_FRAME_WIDTH", 640), previewOption("PREVIEW_FRAME_HEIGHT", 480),
                previewOption("PREVIEW_FRAME_MAX_NUM", 1));
    }

    @Implementation
    protected void nativeStoreImage(DeviceMemory image, boolean flag) {
        mStoredImages.add(image);
        if (flag) {
            CameraDevice.free(image);
        }
    }

    @Implementation
    protected void nativeSetReleaseLock(boolean flag) {
        mReleaseLock = flag;
    }

    @Implementation
    protected Object nativeTestCommand(int command, int arg1, int arg2, Object obj) {
        int delivered = 0;
        switch (command) {
            case TEST_COMMAND_SHUTTER:
                if (mReleaseLock || !mShutterCallbackEnabled) {
                    break;
                }
                Object count = mShutterOptions.get("EXPOSURE_COUNT");
                for (int i = 0; i < (count == null ? 1 : (Integer) count); i++) {
                    post(CAMERA_SEQ_MSG_RAWDATA, 0, 0, CameraDevice.newRawData(arg1, arg2));
                    delivered++;
                }
                break;
            case TEST_COMMAND_PREVIEW_FRAME:
                if (mPreviewPlugin == 0) {
                    break;
                }
                mPluginResult = ints(arg1, arg2);
                if (mPluginCallbackEnabled) {
                    DeviceBuffer buffer = ReflectionHelpers.callConstructor(DeviceBuffer.class);
                    ((ShadowDeviceBuffer) Shadow.extract(buffer)).setData(mPluginResult);
                    mPluginBuffers.add(buffer);
                    post(CAMERA_SEQ_MSG_PREVIEW_PLUGIN, 0, 0, buffer);
                    delivered++;
                    mPluginCallbackEnabled = !mPluginCallbackOneShot;
                }
                break;
            case TEST_COMMAND_FAULT:
                post(CAMERA_SEQ_MSG_DEBUG_ERROR, arg1, arg2, null);
                delivered++;
                break;
            default:
                break;
        }
        return delivered;
    }

    private void post(int what, int arg1, int arg2, Object obj) {
        ReflectionHelpers.callStaticMethod(CameraSequence.class, "postEventFromNative",
                ClassParameter.from(Object.class, mWeakThis),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, obj));
    }

    private int previewOption(String key, int defaultValue) {
        Object value = mPreviewOptions.get(key);
        return value == null ? defaultValue : (Integer) value;
    }

    private static Map<String, Object> toMap(String[] keys, int[] vals, String[] valStrs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; keys != null && i < keys.length; i++) {
            map.put(keys[i], valStrs != null && valStrs[i] != null ? valStrs[i] : (Object) vals[i]);
        }
        return map;
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
