/*
 * Sets the output size for the SCALE native filter and serializes it as two native-order ints,
 * width then height.
 */
package com.draratro.scalar.graphics.imagefilter;

import android.graphics.Point;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScaleImageFilter extends ImageFilter {

    private Point mDestSize = null;

    public Point getDestSize() {
        return this.mDestSize;
    }

    protected String getFilterId() {
        return "SCALE";
    }

    protected ByteBuffer serializeParam() {
        // With no size set, execute throws from here instead of returning false.
        if (this.mDestSize == null) {
            throw new IllegalArgumentException("DestSize must be specified.");
        }
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.nativeOrder());
        buffer.putInt(this.mDestSize.x);
        buffer.putInt(this.mDestSize.y);
        return buffer;
    }

    /**
     * Zero or negative sizes are not checked here.
     */
    public void setDestSize(int dstW, int dstH) {
        this.mDestSize = new Point(dstW, dstH);
    }
}
