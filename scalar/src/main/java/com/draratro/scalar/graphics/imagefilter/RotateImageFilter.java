/*
 * Configures the ROTATE native filter with either a fixed right-angle step or a free angle in
 * degrees, plus a trim mode. The two setRotation overloads share state. The double overload
 * switches the mode to UNKNOWN, which makes getRotation return the free angle and serializeParam
 * send mode code 0.
 */
package com.draratro.scalar.graphics.imagefilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RotateImageFilter extends ImageFilter {
    public static final int TRIM_MODE_CIRCUMSCRIBED_RECT = 1;
    public static final int TRIM_MODE_INSCRIBED_RECT = 3;
    public static final int TRIM_MODE_SAME_SIZE = 2;
    public static int TRIM_MODE_UNKNOWN = 0;

    private ROTATION_DEGREE mRotationMode = ROTATION_DEGREE.DEGREE_0;
    private double mRotationInDouble = 0;
    private int mTrimMode = TRIM_MODE_SAME_SIZE;

    public enum ROTATION_DEGREE {
        UNKNOWN,
        DEGREE_0,
        DEGREE_90,
        DEGREE_180,
        DEGREE_270;
    }

    protected String getFilterId() {
        return "ROTATE";
    }

    public double getRotation() {
        // Any right-angle mode takes precedence over the stored free angle; only UNKNOWN returns
        // it.
        switch (mRotationMode) {
            case DEGREE_0:
                return 0;
            case DEGREE_90:
                return 90;
            case DEGREE_180:
                return 180;
            case DEGREE_270:
                return 270;
        }
        return mRotationInDouble;
    }

    public int getTrimMode() {
        return this.mTrimMode;
    }

    protected ByteBuffer serializeParam() {
        int modeCode = 0;
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.nativeOrder());
        // UNKNOWN has no case here, so it keeps modeCode 0.
        switch (mRotationMode) {
            case DEGREE_0:
                modeCode = 1;
                break;
            case DEGREE_90:
                modeCode = 2;
                break;
            case DEGREE_180:
                modeCode = 3;
                break;
            case DEGREE_270:
                modeCode = 4;
                break;
        }
        // The free angle is written even when a right-angle mode is set. For example,
        // setRotation(12.5) followed by setRotation(DEGREE_90) sends 2, 12500000, then the trim
        // mode. Angles above about 2147 degrees saturate at Integer.MAX_VALUE in the cast.
        buffer.putInt(modeCode);
        // Free rotation angle is passed as millionths of a degree
        buffer.putInt((int) (mRotationInDouble * SERIALIZE_PARAM_DEGREE_FACTOR));
        buffer.putInt(this.mTrimMode);
        return buffer;
    }

    public void setRotation(double degrees) {
        this.mRotationInDouble = degrees;
        mRotationMode = ROTATION_DEGREE.UNKNOWN;
    }

    public void setRotation(ROTATION_DEGREE rotationDegree) {
        this.mRotationMode = rotationDegree;
    }

    public void setTrimMode(int trimMode) {
        this.mTrimMode = trimMode;
    }
}
