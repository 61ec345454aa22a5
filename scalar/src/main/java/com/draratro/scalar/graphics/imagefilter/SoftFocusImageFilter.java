/*
 * Carries one effect level for the native SOFT_FOCUS filter. The base class's execute reads the
 * level through serializeParam on every run, so the value set last before execute is the one sent.
 * getFilterId is called from the base constructor.
 */
package com.draratro.scalar.graphics.imagefilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoftFocusImageFilter extends ImageFilter {
    public static final int EFFECT_LEVEL_1 = 1;
    public static final int EFFECT_LEVEL_2 = 2;
    public static final int EFFECT_LEVEL_3 = 3;
    public static int EFFECT_LEVEL_UNKNOWN = 0;

    /**
     * Defaults to EFFECT_LEVEL_1.
     */
    private int mEffectLevel = EFFECT_LEVEL_1;

    public int getEffectLevel() {
        return this.mEffectLevel;
    }

    protected String getFilterId() {
        return "SOFT_FOCUS";
    }

    protected ByteBuffer serializeParam() {
        // Sends the effect level as one native-order int. Levels outside 1 to 3 pass unchecked.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // Native byte order, as in the other filters' buffers.
        buffer.order(ByteOrder.nativeOrder());
        buffer.putInt(this.mEffectLevel);
        return buffer;
    }

    public void setEffectLevel(int effectLevel) {
        this.mEffectLevel = effectLevel;
    }
}
