/*
 * Holds the width, height and format of an image whose pixel data lives in a DeviceMemory buffer;
 * all three are read-only once constructed.
 */
package com.draratro.scalar.graphics;

import com.draratro.scalar.hardware.DeviceMemory;

public class OptimizedImage extends DeviceMemory {
    private int mHeight = -1;
    private int mImageFormat = 0;
    private int mWidth = -1;

    /**
     * Format is always set to 0 here, and width and height replace their -1 defaults.
     */
    private OptimizedImage(int nBufferSize, int width, int height) {
        super(nBufferSize);
        this.mWidth = width;
        this.mHeight = height;
        this.mImageFormat = 0;
    }

    public final int getHeight() {
        return this.mHeight;
    }

    public final int getImageFormat() {
        return this.mImageFormat;
    }

    public final int getWidth() {
        return this.mWidth;
    }
}
