/*
 * Serves as the base for native image filters. Each subclass supplies a filter id and its own
 * parameter bytes. This class collects source images with per-source release flags, hands them to
 * native code in execute, and keeps the returned images as outputs. The constructor passes the
 * subclass's filter id to native code, so getFilterId must work before subclass fields are
 * initialized. Sources and release flags are kept in two parallel Vectors that every add, set and
 * clear updates together.
 */
package com.draratro.scalar.graphics.imagefilter;

import android.util.Log;

import com.draratro.scalar.graphics.OptimizedImage;
import com.draratro.scalar.hardware.DeviceMemory;

import java.nio.ByteBuffer;
import java.util.Vector;

public abstract class ImageFilter {
    /**
     * This is the scale for angles in serialized parameters, so 1.5 degrees becomes 1500000.
     */
    protected static final int SERIALIZE_PARAM_DEGREE_FACTOR = 1000000;
    protected static final int SERIALIZE_PARAM_FALSE = 0;
    protected static final int SERIALIZE_PARAM_TRUE = 1;
    private static final String TAG = "ImageFilter";
    /**
     * Zero means there is no native filter; execute refuses to run and finalize skips release
     * while it is zero.
     */
    private int mNativeFilter = 0;
    protected Vector<DeviceMemory> mOutputs = new Vector<>();
    protected Vector<Boolean> mReleaseFlags = new Vector<>();
    protected Vector<DeviceMemory> mSources = new Vector<>();

    private native DeviceMemory[] nativeExecute(DeviceMemory[] sources, boolean[] releaseFlags, byte[] param);

    private native boolean nativeIsSupported(String filterId);

    private native void nativeRelease(int nativeFilter);

    private native void nativeSetup(String filterId);

    static {
        System.loadLibrary("cameraex_jni");
    }

    public ImageFilter() {
        nativeSetup(getFilterId());
    }

    public void addSource(OptimizedImage image) {
        addSource(image, false);
    }

    public void addSource(OptimizedImage image, boolean release) {
        if (image == null || !image.isValid()) {
            throw new IllegalArgumentException("The specified image is invalid.");
        }
        this.mSources.add(image);
        this.mReleaseFlags.add(Boolean.valueOf(release));
    }

    public void clearSources() {
        this.mSources.clear();
        this.mReleaseFlags.clear();
    }

    /**
     * Returns false without throwing when the filter is gone, a source is null or invalid, or
     * native code yields no outputs; earlier outputs are kept in those cases. Parameter checks in
     * subclasses can still throw from serializeParam.
     */
    public boolean execute() {
        if (this.mNativeFilter == 0) {
            Log.e(TAG, "released already.");
            return false;
        }
        DeviceMemory[] sources = new DeviceMemory[this.mSources.size()];
        for (int i = 0; i < this.mSources.size(); i++) {
            // Null entries appear when setSource grew the Vectors past the last set index. For
            // example, setSource(2, img, false) on an empty filter leaves slots 0 and 1 null.
            if (this.mSources.get(i) == null || !this.mSources.get(i).isValid()) {
                Log.e(TAG, "The specified source is invalid.");
                return false;
            }
            sources[i] = this.mSources.get(i);
        }
        boolean[] releaseFlags = new boolean[this.mReleaseFlags.size()];
        for (int i = 0; i < this.mReleaseFlags.size(); i++) {
            releaseFlags[i] = this.mReleaseFlags.get(i).booleanValue();
        }
        ByteBuffer param = serializeParam();
        byte[] paramBytes = null;
        if (param != null) {
            // array() returns the whole backing array, so each subclass allocates exactly its
            // parameter size; null means the filter takes no parameters.
            paramBytes = param.array();
        }
        DeviceMemory[] outputs = nativeExecute(sources, releaseFlags, paramBytes);
        if (outputs == null) {
            return false;
        }
        this.mOutputs.clear();
        for (int i = 0; i < outputs.length; i++) {
            this.mOutputs.add(outputs[i]);
        }
        return true;
    }

    protected void finalize() throws Throwable {
        try {
            if (this.mNativeFilter != 0) {
                Log.w(TAG, "finalize(): release() has not been called yet.");
                release();
            }
        } finally {
            super.finalize();
        }
    }

    protected abstract String getFilterId();

    public int getNumberOfOutputs() {
        return this.mOutputs.size();
    }

    public int getNumberOfSources() {
        return this.mSources.size();
    }

    /**
     * Returns null when there are no outputs, instead of throwing like getOutput(int).
     */
    public OptimizedImage getOutput() {
        if (this.mOutputs.size() == 0) {
            return null;
        }
        return getOutput(0);
    }

    /**
     * Each output is cast to OptimizedImage, so any other DeviceMemory type here would throw
     * ClassCastException.
     */
    public OptimizedImage getOutput(int index) {
        if (index < this.mOutputs.size()) {
            return (OptimizedImage) this.mOutputs.get(index);
        }
        throw new IllegalArgumentException("The specified output doesn't exists.");
    }

    public boolean isSupported() {
        return nativeIsSupported(getFilterId());
    }

    public final void release() {
        nativeRelease(this.mNativeFilter);
    }

    protected abstract ByteBuffer serializeParam();

    public void setSource(int index, OptimizedImage source, boolean release) {
        if (source == null || !source.isValid()) {
            throw new IllegalArgumentException("The specified image is invalid.");
        }
        // Grows both Vectors together, padding with nulls, so an index past the end can be set; a
        // lower index only overwrites its slot.
        if (this.mSources.size() <= index) {
            this.mSources.setSize(index + 1);
            this.mReleaseFlags.setSize(index + 1);
        }
        this.mSources.set(index, source);
        this.mReleaseFlags.set(index, Boolean.valueOf(release));
    }

    public void setSource(OptimizedImage source) {
        setSource(source, false);
    }

    public void setSource(OptimizedImage source, boolean release) {
        setSource(0, source, release);
    }
}
