/*
 * Wraps a native camera capture sequence. Public methods pass settings and options to JNI calls,
 * and the native side reports back through postEventFromNative, which queues messages on an
 * EventHandler that calls the registered shutter, preview-plugin and debug callbacks. Options are
 * flattened into parallel key/value arrays before each native call. The nested develop filters
 * describe processing steps by an ID string and a native-order parameter buffer, and take RawData
 * sources. release() frees the native side and detaches the handler, and finalize calls it as a
 * fallback while mNativeContext is nonzero.
 */
package com.draratro.scalar.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.draratro.scalar.graphics.OptimizedImage;
import com.draratro.scalar.graphics.imagefilter.ImageFilter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CameraSequence {
    /**
     * Codes that native code posts as Message.what. EventHandler handles only these three; any
     * other value, such as 3, is logged as an unknown message type.
     */
    private static final int CAMERA_SEQ_MSG_DEBUG_ERROR = 4;
    private static final int CAMERA_SEQ_MSG_PREVIEW_PLUGIN = 2;
    private static final int CAMERA_SEQ_MSG_RAWDATA = 1;
    private static final String TAG = "CameraSequence";
    private CameraEx mCamEx;
    private DebugCallback mDebugCallback;
    private EventHandler mEventHandler;
    /**
     * No line in this class assigns this field; finalize reads a nonzero value as a native context
     * that has not been released.
     */
    private int mNativeContext;
    private PreviewPluginCallback mPreviewPluginCallback;
    /**
     * Only setOneShotPreviewPluginCallback assigns this, always to true; the handler then clears
     * the plugin callback after its first delivery.
     */
    private boolean mPreviewPluginOneShot;
    private ShutterSequenceCallback mShutterSeqCallback;
    
    static {
        System.loadLibrary("cameraex_jni");
    }
    
    /**
     * Package-private; apps go through open(). A null cameraEx is only logged and is still handed
     * to nativeSetup.
     */
    CameraSequence(CameraEx cameraEx) {
        if (cameraEx == null) Log.w(TAG, "cameraEx is null.");
        this.mCamEx = cameraEx;
        // Callbacks run on the looper of the constructing thread if it has one, otherwise on the
        // main looper; if neither exists, mEventHandler stays null and every native event is
        // dropped.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.mEventHandler = new EventHandler(this, looper);
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                this.mEventHandler = new EventHandler(this, mainLooper);
            }
        }
        // Native code gets a weak reference rather than this object, so pending events cannot keep
        // the sequence alive; postEventFromNative unwraps it again.
        nativeSetup(new WeakReference<>(this), mCamEx);
    }
    
    private native byte[] nativeGetPreviewPluginResult();
    
    private native byte[] nativeGetPreviewSequenceFrameInfo();
    
    private native DeviceMemory[] nativeGetPreviewSequenceFrames(int count);
    
    private native void nativeRelease();
    
    private native void nativeSetPreviewPlugin(int processor);
    
    private native void nativeSetPreviewPluginCallbackMode(boolean enabled, boolean oneShot);
    
    private native void nativeSetReleaseLock(boolean flag);
    
    private native void nativeSetShutterSequenceCallbackMode(boolean enabled, String[] keys, int[] vals, String[] valStrs);
    
    private native void nativeSetup(Object weakThis, Object cameraEx);
    
    private native void nativeStartPreviewSequence(String[] keys, int[] vals);
    
    private native void nativeStopPreviewSequence();
    
    private native void nativeStoreImage(DeviceMemory image, boolean flag);
    
    private native Object nativeTestCommand(int command, int arg1, int arg2, Object obj);
    
    private native void nativeUpdatePreviewSequence(String[] keys, int[] vals);
    
    public static final CameraSequence open(CameraEx cameraEx) {
        return new CameraSequence(cameraEx);
    }
    
    /**
     * Entry point for native events. It may run on any thread, so it only queues a Message; the
     * callbacks then run on the handler's looper thread.
     */
    private static void postEventFromNative(Object weakRef, int what, int arg1, int arg2, Object obj) {
        CameraSequence sequence = (CameraSequence)((WeakReference<?>)weakRef).get();
        // Events are dropped silently once the sequence has been garbage collected or release()
        // has nulled the handler.
        if (sequence == null || sequence.mEventHandler == null) return;
        Message message = sequence.mEventHandler.obtainMessage(what, arg1, arg2, obj);
        sequence.mEventHandler.sendMessage(message);
    }
    
    /**
     * Fallback cleanup: if the native context is still set, it warns and calls release() before
     * the superclass finalizer, which runs even if release() throws.
     */
    protected void finalize() throws Throwable {
        try {
            if (this.mNativeContext != 0) {
                Log.w(TAG, "finalize(): release() has not been called yet.");
                release();
            }
        } finally {
            super.finalize();
        }
    }
    
    public final CameraEx getCameraEx() {
        return this.mCamEx;
    }
    
    /**
     * Polls the latest plugin output synchronously; a null array from native yields null instead
     * of an empty result. The callback path in EventHandler builds the same type from a
     * DeviceBuffer.
     */
    public final PreviewPluginResult getPreviewPluginResult() {
        byte[] result = nativeGetPreviewPluginResult();
        if (result == null) return null;
        PreviewPluginResult pluginResult = new PreviewPluginResult();
        pluginResult.analyzedData = result;
        return pluginResult;
        
    }
    
    public final PreviewSequenceFrameInfo getPreviewSequenceFrameInfo() {
        byte[] result = nativeGetPreviewSequenceFrameInfo();
        if (result == null) return null;
        PreviewSequenceFrameInfo frameInfo = new PreviewSequenceFrameInfo();
        frameInfo.detailData = result;
        return frameInfo;
    }
    
    /**
     * count goes to native unchanged; this method does no range checking.
     */
    public final DeviceMemory[] getPreviewSequenceFrames(int count) {
        return nativeGetPreviewSequenceFrames(count);
    }
    
    /**
     * Clearing the handler makes postEventFromNative discard any later native events, so no
     * callback fires after release.
     */
    public final void release() {
        nativeRelease();
        this.mCamEx = null;
        this.mEventHandler = null;
    }
    
    public final void setDebugCallback(DebugCallback callback) {
        this.mDebugCallback = callback;
    }
    
    /**
     * Replaces any earlier plugin callback. Passing null turns native notification off, but the
     * one-shot flag is still set to true.
     */
    public final void setOneShotPreviewPluginCallback(PreviewPluginCallback callback) {
        this.mPreviewPluginCallback = callback;
        this.mPreviewPluginOneShot = true;
        nativeSetPreviewPluginCallbackMode(callback != null, true);
    }
    
    /**
     * A null dsp detaches the plugin by sending processor 0. That is also why a dsp whose
     * mNativeProcessor is 0 is rejected rather than forwarded.
     */
    public final void setPreviewPlugin(DSP dsp) {
        if (dsp == null) {
            nativeSetPreviewPlugin(0);
            return;
        }
        if(dsp.mNativeProcessor == 0) {
            throw new IllegalArgumentException("The specified dsp is invalid.");
        } else {
            // The dsp is prepared before its processor handle is given to native code, so the
            // plugin is ready before preview frames reach it.
            dsp.prepareForExecution();
            nativeSetPreviewPlugin(dsp.mNativeProcessor);
        }
        
    }
    
    public final void setReleaseLock(boolean flag) {
        nativeSetReleaseLock(flag);
    }
    
    public final void setShutterSequenceCallback(ShutterSequenceCallback shutterSequenceCallback) {
        setShutterSequenceCallback(shutterSequenceCallback, null);
    }
    
    /**
     * Null options leave all three arrays null. Passing a null callback disables the native mode
     * with whatever option lists were built.
     */
    public final void setShutterSequenceCallback(ShutterSequenceCallback shutterSequenceCallback, Options options) {
        Options.PrimitiveLists lists = new Options.PrimitiveLists();
        if (options != null) {
            options.toPrimitiveLists(lists);
        }
        // when a callback is already set, it is disabled before the new one is registered
        if (this.mShutterSeqCallback != null && shutterSequenceCallback != null)
            nativeSetShutterSequenceCallbackMode(false, null, null, null);
        mShutterSeqCallback = shutterSequenceCallback;
        // The native mode is on exactly when a callback is registered, so clearing it here also
        // stops native RAW delivery.
        nativeSetShutterSequenceCallbackMode(mShutterSeqCallback != null, lists.keys, lists.vals, lists.valStrs);
    }
    
    /**
     * Null or empty options send null key and value arrays to native.
     */
    public final void startPreviewSequence(Options options) {
        Options.PrimitiveLists lists = new Options.PrimitiveLists();
        if (options != null) {
            options.toPrimitiveLists(lists);
        }
        // Only keys and vals go to native here. A String option keeps its key but arrives with
        // value 0, because its text sits only in valStrs.
        nativeStartPreviewSequence(lists.keys, lists.vals);
    }
    
    public final void stopPreviewSequence() {
        nativeStopPreviewSequence();
    }
    
    /**
     * OptimizedImage is passed where nativeStoreImage expects a DeviceMemory. Null or invalid
     * images throw without logging, unlike the RawData overload.
     */
    public final void storeImage(OptimizedImage image, boolean flag) {
        if (image != null && image.isValid()) {
            nativeStoreImage(image, flag);
            return;
        }
        throw new IllegalArgumentException("The specified image is invalid.");
    }
    
    public final void storeImage(RawData data, boolean flag) {
        if (data != null && data.isValid()) {
            nativeStoreImage(data, flag);
            return;
        }
        Log.e(TAG, "The specified RawData is invalid.");
        throw new IllegalArgumentException("The specified RawData is invalid.");
    }
    
    public final Object testCommand(int command, int arg1, int arg2, Object obj) {
        return nativeTestCommand(command, arg1, arg2, obj);
    }
    
    public final void updatePreviewSequence(Options options) {
        Options.PrimitiveLists lists = new Options.PrimitiveLists();
        if (options != null) {
            options.toPrimitiveLists(lists);
        }
        nativeUpdatePreviewSequence(lists.keys, lists.vals);
    }
    
    /**
     * Inner class, so it reads the callbacks from the enclosing sequence at delivery time. mCamSeq
     * is the same instance and is what callbacks receive.
     */
    private class EventHandler extends Handler {
        private CameraSequence mCamSeq;
        
        public EventHandler(CameraSequence camSeq, Looper looper) {
            super(looper);
            this.mCamSeq = camSeq;
        }
        
        public void handleMessage(Message message) {
            switch (message.what) {
            default:
                Log.e(TAG, "Unknown message type " + message.what);
                break;
            case CAMERA_SEQ_MSG_RAWDATA:
                // Callbacks are read at delivery time, so a callback cleared after posting but
                // before handling is skipped; a preview plugin buffer is then released unread.
                if (CameraSequence.this.mShutterSeqCallback == null) break;
                CameraSequence.this.mShutterSeqCallback.onShutterSequence((CameraSequence.RawData)message.obj, mCamSeq);
                break;
            case CAMERA_SEQ_MSG_PREVIEW_PLUGIN:
                if (CameraSequence.this.mPreviewPluginCallback == null) {
                    ((DeviceBuffer)message.obj).release();
                    break;
                }
                // The buffer bytes are copied into a Java array sized by getSize() and the buffer
                // is released before the callback runs. The callback therefore owns a plain copy
                // and never touches device memory.
                CameraSequence.PreviewPluginResult result = new CameraSequence.PreviewPluginResult();
                DeviceBuffer buffer = (DeviceBuffer)message.obj;
                result.analyzedData = new byte[buffer.getSize()];
                buffer.read(result.analyzedData);
                buffer.release();
                // The callback is saved before the one-shot clear, so it still runs once. Because
                // the field is cleared first, a callback that registers itself again inside
                // onPreviewPluginNotify is not wiped out.
                CameraSequence.PreviewPluginCallback callback = CameraSequence.this.mPreviewPluginCallback;
                if (CameraSequence.this.mPreviewPluginOneShot) {
                    CameraSequence.this.mPreviewPluginCallback = null;
                }
                callback.onPreviewPluginNotify(result, mCamSeq);
                break;
            // arg1 carries the error code and arg2 the detail value, which map onto the
            // DebugCallback constants.
            case CAMERA_SEQ_MSG_DEBUG_ERROR:
                if (CameraSequence.this.mDebugCallback == null) break;
                CameraSequence.this.mDebugCallback.onDebugError(message.arg1, message.arg2, mCamSeq);
            }
        }
    }
    
    /**
     * The only filter here with two parameters; it starts at EFFECT_LEVEL_1 with protect mode off.
     */
    public static class ArtEffectDevelopFilter extends CameraSequence.BaseDevelopFilter {
        public static final int EFFECT_LEVEL_1 = 1;
        public static final int EFFECT_LEVEL_2 = 2;
        public static final int EFFECT_LEVEL_3 = 3;
        public static int EFFECT_LEVEL_UNKNOWN = 0;
        private int mEffectLevel;
        private boolean mProtectMode = false;
        
        public ArtEffectDevelopFilter() {
            this.mEffectLevel = EFFECT_LEVEL_1;
        }
        
        public int getEffectLevel() {
            return this.mEffectLevel;
        }
        
        protected String getFilterId() {
            return "ART_EFFECT_DEVELOP";
        }
        
        public boolean isProtectMode() {
            return this.mProtectMode;
        }
        
        /**
         * Two ints in native byte order, effect level first and then the protect flag. For
         * example, level 2 with protect on gives 8 bytes holding 2 and then SERIALIZE_PARAM_TRUE.
         */
        protected ByteBuffer serializeParam() {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(this.mEffectLevel);
            buffer.putInt(this.mProtectMode ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
            return buffer;
        }
        
        /**
         * Any int is stored as given; nothing limits it to the EFFECT_LEVEL constants.
         */
        public void setEffectLevel(int effectLevel) {
            this.mEffectLevel = effectLevel;
        }
        
        public void setProtectMode(boolean protectMode) {
            this.mProtectMode = protectMode;
        }
    }
    
    /**
     * Adds RawData source handling to ImageFilter. mSources and mReleaseFlags stay paired by
     * index, so every write updates both lists.
     */
    public static abstract class BaseDevelopFilter extends ImageFilter {
        public void addSource(CameraSequence.RawData data) {
            addSource(data, false);
        }
        
        /**
         * Appends at the end of both lists; null or invalid data throws before anything is added.
         */
        public void addSource(CameraSequence.RawData data, boolean releaseFlag) {
            if (data != null && data.isValid()) {
                mSources.add(data);
                mReleaseFlags.add(releaseFlag);
                return;
            }
            throw new IllegalArgumentException("The specified RawData is invalid.");
        }
        
        public void setSource(int index, CameraSequence.RawData source, boolean releaseFlag) {
            if (source != null && source.isValid()) {
                // An index past the end grows both lists to index + 1 first. For example, with one
                // source and index 3, both lists grow to size 4 before slot 3 is set, and slots 1
                // and 2 keep whatever setSize puts there.
                if (mSources.size() <= index) {
                    mSources.setSize(index + 1);
                    mReleaseFlags.setSize(index + 1);
                }
                mSources.set(index, source);
                mReleaseFlags.set(index, releaseFlag);
                return;
            }
            throw new IllegalArgumentException("The specified RawData is invalid.");
        }
        
        public void setSource(RawData source) {
            setSource(0, source, false);
        }
        
        public void setSource(RawData source, boolean releaseFlag) {
            setSource(0, source, releaseFlag);
        }
    }
    
    public interface DebugCallback {
        public static final int DEBUG_ERROR_PREVIEW_FATAL = 1;
        public static final int DEBUG_ERROR_UNKNOWN = 0;
        
        void onDebugError(int error, int detail, CameraSequence sequence);
    }
    
    public static class DefaultDevelopFilter extends BaseDevelopFilter {
        private boolean mRawFileStoreEnabled = false;
        
        protected String getFilterId() {
            return "DEFAULT_DEVELOP";
        }
        
        public boolean isRawFileStoreEnabled() {
            return this.mRawFileStoreEnabled;
        }
        
        protected ByteBuffer serializeParam() {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(this.mRawFileStoreEnabled ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
            return buffer;
        }
        
        public void setRawFileStoreEnabled(boolean rawFileStoreEnabled) {
            this.mRawFileStoreEnabled = rawFileStoreEnabled;
        }
    }
    
    public static class HDRDevelopFilter extends BaseDevelopFilter {
        private boolean mProtectMode = false;
        
        protected String getFilterId() {
            return "HDR_DEVELOP";
        }
        
        public boolean isProtectMode() {
            return this.mProtectMode;
        }
        
        protected ByteBuffer serializeParam() {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(this.mProtectMode ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
            return buffer;
        }
        
        public void setProtectMode(boolean protectMode) {
            this.mProtectMode = protectMode;
        }
    }
    
    /**
     * Typed option map that is turned into parallel arrays for JNI. Keys are free strings; the
     * constants list the names used by callers.
     */
    public static final class Options {
        public static final String AUTO_RELEASE_LOCK_ENABLED = "AUTO_RELEASE_LOCK_ENABLED";
        public static final String EXPOSURE_COUNT = "EXPOSURE_COUNT";
        public static final String INTERIM_PRE_REVIEW_ENABLED = "INTERIM_PRE_REVIEW_ENABLED";
        public static final String JPEG_COMPRESS_MAX_SIZE = "JPEG_COMPRESS_MAX_SIZE";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_1 = "JPEG_COMPRESS_QUALITY_PARAM_1";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_2 = "JPEG_COMPRESS_QUALITY_PARAM_2";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_3 = "JPEG_COMPRESS_QUALITY_PARAM_3";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_4 = "JPEG_COMPRESS_QUALITY_PARAM_4";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_5 = "JPEG_COMPRESS_QUALITY_PARAM_5";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_6 = "JPEG_COMPRESS_QUALITY_PARAM_6";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_7 = "JPEG_COMPRESS_QUALITY_PARAM_7";
        public static final String JPEG_COMPRESS_QUALITY_PARAM_8 = "JPEG_COMPRESS_QUALITY_PARAM_8";
        public static final String JPEG_COMPRESS_RATE_DENOM = "JPEG_COMPRESS_RATE_DENOM";
        public static final String MEMORY_MAP_FILE = "MEMORY_MAP_FILE";
        public static final String PREVIEW_DEBUG_NOTIFY_ENABLED = "PREVIEW_DEBUG_NOTIFY_ENABLED";
        public static final String PREVIEW_FRAME_FORMAT = "PREVIEW_FRAME_FORMAT";
        public static final String PREVIEW_FRAME_HEIGHT = "PREVIEW_FRAME_HEIGHT";
        public static final String PREVIEW_FRAME_INFO_VERSION = "PREVIEW_FRAME_INFO_VERSION";
        public static final String PREVIEW_FRAME_MAX_NUM = "PREVIEW_FRAME_MAX_NUM";
        public static final String PREVIEW_FRAME_RATE = "PREVIEW_FRAME_RATE";
        public static final String PREVIEW_FRAME_WIDTH = "PREVIEW_FRAME_WIDTH";
        public static final String PREVIEW_PLUGIN_NOTIFY_MASK = "PREVIEW_PLUGIN_NOTIFY_MASK";
        public static final String PREVIEW_PLUGIN_OUTPUT_ENABLED = "PREVIEW_PLUGIN_OUTPUT_ENABLED";
        public static final String RECORD_COUNT = "RECORD_COUNT";
        /**
         * Holds only Integer, String or Boolean values, since the setOption overloads store
         * nothing else. A repeated key replaces the earlier value and can change its type.
         */
        private HashMap<String, Object> mMap;
        
        public Options() {
            this.mMap = new HashMap<>();
        }
        
        /**
         * Fills three parallel arrays in HashMap iteration order, so position i of keys, vals and
         * valStrs all describe the same entry. An empty map leaves all three arrays null rather
         * than zero-length.
         */
        private PrimitiveLists toPrimitiveLists(PrimitiveLists lists) {
            if (lists == null) {
                lists = new PrimitiveLists();
            }
            if (this.mMap.size() > 0) {
                lists.keys = new String[this.mMap.size()];
                lists.vals = new int[this.mMap.size()];
                lists.valStrs = new String[this.mMap.size()];
                int i = 0;
                Iterator<Map.Entry<String, Object>> iterator = this.mMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    lists.keys[i] = entry.getKey();
                    if (entry.getValue() instanceof Integer) {
                        lists.vals[i] = (Integer)entry.getValue();
                    } else if (entry.getValue() instanceof Boolean) {
                        // Booleans become 1 or 0 in vals. For example,
                        // PREVIEW_DEBUG_NOTIFY_ENABLED set to true gives vals[i] = 1 with
                        // valStrs[i] left null.
                        if ((Boolean)entry.getValue()) {
                           lists.vals[i] = 1;
                        } else {
                            lists.vals[i] = 0;
                        }
                    } else if (entry.getValue() instanceof String) {
                        // String entries leave vals[i] at 0, and Integer or Boolean entries leave
                        // valStrs[i] null; native code has to tell them apart by key.
                        lists.valStrs[i] = (String)entry.getValue();
                    }
                    i +=1;
                }
            }
            return lists;
        }
        
        public void setOption(String key, int value) {
            this.mMap.put(key, value);
        }
        
        public void setOption(String key, String value) {
            this.mMap.put(key, value);
        }
        
        public void setOption(String key, boolean value) {
            this.mMap.put(key, Boolean.valueOf(value));
        }
        
        /**
         * Only a carrier for the flattened arrays. Its private constructor still works from
         * Options and CameraSequence, because Java allows access within the same top-level class.
         */
        private static class PrimitiveLists {
            public String[] keys;
            public String[] valStrs;
            public int[] vals;
            
            private PrimitiveLists() {
            }
        }
    }
    
    public interface PreviewPluginCallback {
        void onPreviewPluginNotify(PreviewPluginResult previewResult, CameraSequence camera);
    }
    
    /**
     * Raw plugin output bytes, passed through without parsing.
     */
    public static class PreviewPluginResult {
        public byte[] analyzedData;
    }
    
    public static class PreviewSequenceFrameInfo {
        public byte[] detailData;
    }
    
    /**
     * Code outside CameraSequence cannot construct it because the constructor is private. Apps
     * receive instances through ShutterSequenceCallback and can pass them back to storeImage or to
     * the develop filters.
     */
    public static class RawData extends DeviceMemory {
        private RawData(int handle) {
            super(handle);
        }
    }
    
    public static class RawImgAdditionNRDevelopFilter extends BaseDevelopFilter {
        private boolean mLastFlag = false;
        
        protected String getFilterId() {
            return "RAWIMG_ADDITION_NR_DEVELOP";
        }
        
        public boolean getLastFlag() {
            return this.mLastFlag;
        }
        
        /**
         * Serializes the last flag as a single native-order int, SERIALIZE_PARAM_TRUE or
         * SERIALIZE_PARAM_FALSE.
         */
        protected ByteBuffer serializeParam() {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(this.mLastFlag ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
            return buffer;
        }
        
        public void setLastFlag(boolean lastFlag) {
            mLastFlag = lastFlag;
        }
    }
    
    /**
     * Same layout as RawImgAdditionNRDevelopFilter and differs only in the filter ID that it
     * reports.
     */
    public static class RawRawAdditionNRDevelopFilter extends BaseDevelopFilter {
        private boolean mLastFlag = false;
        
        protected String getFilterId() {
            return "RAWRAW_ADDITION_NR_DEVELOP";
        }
        
        public boolean getLastFlag() {
            return mLastFlag;
        }
        
        protected ByteBuffer serializeParam() {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(this.mLastFlag ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
            return buffer;
        }
        
        public void setLastFlag(boolean lastFlag) {
            mLastFlag = lastFlag;
        }
    }
    
    /**
     * Serializes protect mode the same way as HDRDevelopFilter, as one native-order int under its
     * own filter ID.
     */
    public static class RichtoneMonochromeDevelopFilter extends BaseDevelopFilter {
        private boolean mProtectMode = false;
        
        protected String getFilterId() {
            return "RICHTONE_MONOCHROME_DEVELOP";
        }
        
        public boolean isProtectMode() {
            return mProtectMode;
        }
        
        protected ByteBuffer serializeParam() {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.nativeOrder());
            buffer.putInt(this.mProtectMode ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
            return buffer;
        }
        
        public void setProtectMode(boolean protectMode) {
            this.mProtectMode = protectMode;
        }
    }
    
    /**
     * Called on the handler's looper thread only while a callback is registered; the RawData comes
     * straight from the native message.
     */
    public interface ShutterSequenceCallback {
        void onShutterSequence(CameraSequence.RawData rawData, CameraSequence camera);
    }
}
