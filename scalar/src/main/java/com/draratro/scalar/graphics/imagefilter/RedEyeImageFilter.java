/*
 * Selects the RED_EYE native filter, which takes no parameters, so execute sends null.
 */
package com.draratro.scalar.graphics.imagefilter;

import java.nio.ByteBuffer;

public class RedEyeImageFilter extends ImageFilter {
    protected String getFilterId() {
        return "RED_EYE";
    }

    protected ByteBuffer serializeParam() {
        return null;
    }
}
