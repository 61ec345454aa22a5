/*
 * Holds one miniature area code for the native MINIATURE filter. The base class calls getFilterId
 * while constructing, to set up the native filter. It calls serializeParam on each execute, so a
 * setMiniatureArea call takes effect on the next execute.
 */
package com.draratro.scalar.graphics.imagefilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MiniatureImageFilter extends ImageFilter {
    public static final int MINIATURE_AREA_HCENCTER = 1;
    public static final int MINIATURE_AREA_LEFT = 3;
    public static final int MINIATURE_AREA_LOWER = 6;
    public static final int MINIATURE_AREA_RIGHT = 4;
    public static final int MINIATURE_AREA_UPPER = 5;
    public static final int MINIATURE_AREA_VCENCTER = 2;

    /**
     * Defaults to MINIATURE_AREA_HCENCTER.
     */
    private int mMiniatureArea = MINIATURE_AREA_HCENCTER;

    protected String getFilterId() {
        return "MINIATURE";
    }

    public int getMiniatureArea() {
        return this.mMiniatureArea;
    }

    /**
     * Sends the selected area as one native-order int, 4 bytes. Any value is passed unchecked.
     */
    protected ByteBuffer serializeParam() {
        // Four bytes hold exactly one int, so the backing array that execute passes on is the
        // whole payload with no spare bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.nativeOrder());
        buffer.putInt(this.mMiniatureArea);
        return buffer;
    }

    public void setMiniatureArea(int miniatureArea) {
        this.mMiniatureArea = miniatureArea;
    }
}
