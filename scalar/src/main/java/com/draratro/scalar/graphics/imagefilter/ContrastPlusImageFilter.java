/*
 * Carries a compensation mode, zoom value and indoor flag for the CONTRAST_PLUS native filter, and
 * packs them into a 12-byte block when ImageFilter.execute asks for parameters.
 */
package com.draratro.scalar.graphics.imagefilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ContrastPlusImageFilter extends ImageFilter {
    public static final int COMPENSATION_MODE_1 = 1;
    public static final int COMPENSATION_MODE_2 = 2;
    public static final int COMPENSATION_MODE_3 = 3;
    public static final int COMPENSATION_MODE_UNKNOWN = -1;

    private int mCompMode = COMPENSATION_MODE_1;
    private boolean mIsInDoor = false;
    private int mZoomValue = 0;

    public int getCompensationMode() {
        return this.mCompMode;
    }

    protected String getFilterId() {
        return "CONTRAST_PLUS";
    }

    public int getZoomValue() {
        return this.mZoomValue;
    }

    public boolean isInDoor() {
        return this.mIsInDoor;
    }

    /**
     * The layout is three native-order ints: mode, zoom, then indoor as 1 or 0. For example, mode
     * 2, zoom 10 and indoor give 2, 10, 1. Reordering these puts changes the layout the native
     * filter receives.
     */
    protected ByteBuffer serializeParam() {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.nativeOrder());
        buffer.putInt(this.mCompMode);
        buffer.putInt(this.mZoomValue);
        // Boolean is passed to native code as 1/0
        buffer.putInt(this.mIsInDoor ? SERIALIZE_PARAM_TRUE : SERIALIZE_PARAM_FALSE);
        return buffer;
    }

    /**
     * There is no range check, so values outside the COMPENSATION_MODE constants are serialized as
     * given.
     */
    public void setCompensationMode(int compMode) {
        this.mCompMode = compMode;
    }

    public void setIsInDoor(boolean isInDoor) {
        this.mIsInDoor = isInDoor;
    }

    public void setZoomValue(int zoomValue) {
        this.mZoomValue = zoomValue;
    }
}
