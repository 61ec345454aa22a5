/*
 * Describes a crop region for the CROP native filter and serializes it as four native-order ints:
 * left, top, right, bottom.
 */
package com.draratro.scalar.graphics.imagefilter;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CropImageFilter extends ImageFilter {
    private Rect mSrcRect = null;

    protected String getFilterId() {
        return "CROP";
    }

    public Rect getSrcRect() {
        return this.mSrcRect;
    }

    protected ByteBuffer serializeParam() {
        // A crop with no rectangle fails at execute time, because execute calls serializeParam and
        // this exception propagates out of it.
        if (this.mSrcRect == null) {
            throw new IllegalArgumentException("SrcRect must be specified.");
        }
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.nativeOrder());
        buffer.putInt(this.mSrcRect.left);
        buffer.putInt(this.mSrcRect.top);
        buffer.putInt(this.mSrcRect.right);
        buffer.putInt(this.mSrcRect.bottom);
        return buffer;
    }

    public void setSrcRect(int left, int top, int right, int bottom) {
        this.mSrcRect = new Rect(left, top, right, bottom);
    }

    /**
     * Stores the caller's Rect itself, so later changes to it show up in the next execute.
     */
    public void setSrcRect(Rect srcRect) {
        this.mSrcRect = srcRect;
    }
}
