/*
 * Selects the SUPER_RESOLUTION native filter, which takes no parameters, so execute sends null.
 */
package com.draratro.scalar.graphics.imagefilter;

import java.nio.ByteBuffer;

public class SuperResolutionImageFilter extends ImageFilter {
    protected String getFilterId() {
        return "SUPER_RESOLUTION";
    }

    protected ByteBuffer serializeParam() {
        return null;
    }
}
