/*
 * Configures the FACE_NR native filter with an ISO value, a noise-reduction level and an optional
 * list of face rectangles. The parameter block has variable length and grows by 16 bytes per face.
 */
package com.draratro.scalar.graphics.imagefilter;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class FaceNRImageFilter extends ImageFilter {
    public static final int NR_LEVEL_AUTO = 5;
    public static final int NR_LEVEL_HIGH = 4;
    public static final int NR_LEVEL_LOW = 2;
    public static final int NR_LEVEL_MID = 3;
    public static final int NR_LEVEL_OFF = 1;

    private List<Rect> mFaceList = null;
    private int mISOValue = 0;
    private int mNRLevel = NR_LEVEL_AUTO;

    protected String getFilterId() {
        return "FACE_NR";
    }

    public int getISOValue() {
        return this.mISOValue;
    }

    public int getNRLevel() {
        return this.mNRLevel;
    }

    protected ByteBuffer serializeParam() {
        // A null list counts as zero faces, which gives a 12-byte block with count 0.
        int faceCount = 0;
        if (this.mFaceList != null) {
            faceCount = this.mFaceList.size();
        }
        // Header of three ints followed by four ints per face rectangle
        ByteBuffer buffer = ByteBuffer.allocate(12 + (faceCount * 16));
        buffer.order(ByteOrder.nativeOrder());
        // For example, two faces give 12 + 2*16 = 44 bytes: ISO, level, 2, then left, top, right,
        // bottom for each face.
        buffer.putInt(this.mISOValue);
        buffer.putInt(this.mNRLevel);
        buffer.putInt(faceCount);
        if (this.mFaceList != null) {
            // The list is read again here, so its size must not change after it was measured
            // above, or the buffer overflows.
            for (int i = 0; i < this.mFaceList.size(); i++) {
                buffer.putInt(this.mFaceList.get(i).left);
                buffer.putInt(this.mFaceList.get(i).top);
                buffer.putInt(this.mFaceList.get(i).right);
                buffer.putInt(this.mFaceList.get(i).bottom);
            }
        }
        return buffer;
    }

    /**
     * Keeps a reference to the caller's list, not a copy.
     */
    public void setFaceList(List<Rect> faceList) {
        this.mFaceList = faceList;
    }

    public void setISOValue(int ISOValue) {
        this.mISOValue = ISOValue;
    }

    public void setNRLevel(int nRLevel) {
        this.mNRLevel = nRLevel;
    }
}
