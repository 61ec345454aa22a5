/*
 * Runs each ImageFilter subclass on preview frames taken from a CameraSequence. Every check
 * follows the same order: set parameters, set sources, execute, then read the outputs. One test
 * covers how sources are validated and freed. Another reads serializeParam's ByteBuffer back as
 * native-order ints to check each filter's parameter layout.
 */
package com.draratro.scalar.graphics.imagefilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.draratro.scalar.graphics.OptimizedImage;
import com.draratro.scalar.hardware.CameraEx;
import com.draratro.scalar.hardware.CameraSequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    /** An image as an app gets one: a frame of a preview sequence. */
    static OptimizedImage image(int width, int height) {
        // A fresh sequence per call; the frame size comes from the options, so image(640, 480) is
        // a 640 x 480 frame.
        CameraSequence sequence = CameraSequence.open(new CameraEx());
        CameraSequence.Options options = new CameraSequence.Options();
        options.setOption(CameraSequence.Options.PREVIEW_FRAME_WIDTH, width);
        options.setOption(CameraSequence.Options.PREVIEW_FRAME_HEIGHT, height);
        sequence.startPreviewSequence(options);
        return (OptimizedImage) sequence.getPreviewSequenceFrames(1)[0];
    }

    /**
     * The source is always 640 x 480, so width and height are the sizes the given filter should
     * produce from it, with exactly one output.
     */
    private static void assertRun(ImageFilter filter, int width, int height) {
        assertTrue(filter.isSupported());
        filter.setSource(image(640, 480));
        assertTrue(filter.execute());
        assertEquals(1, filter.getNumberOfOutputs());
        assertEquals(width, filter.getOutput().getWidth());
        assertEquals(height, filter.getOutput().getHeight());
        assertTrue(filter.getOutput().isValid());
        filter.release();
    }

    private static int[] ints(ByteBuffer buffer) {
        // Re-wraps the backing array in native order from byte 0, so the serialized buffer's own
        // position and byte order don't affect what is read; for example, 12 bytes give 3 ints.
        ByteBuffer read = ByteBuffer.wrap(buffer.array()).order(ByteOrder.nativeOrder());
        int[] ints = new int[buffer.capacity() / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = read.getInt();
        }
        return ints;
    }

    @Test
    public void eachFilterExecutesOnItsSource() {
        CropImageFilter crop = new CropImageFilter();
        // Corners (10, 20) and (110, 70) give 110 - 10 = 100 by 70 - 20 = 50.
        crop.setSrcRect(10, 20, 110, 70);
        assertRun(crop, 100, 50);
        ScaleImageFilter scale = new ScaleImageFilter();
        scale.setDestSize(320, 240);
        assertRun(scale, 320, 240);
        RotateImageFilter rotate = new RotateImageFilter();
        // A 270-degree turn swaps the sides: 640 x 480 becomes 480 x 640.
        rotate.setRotation(RotateImageFilter.ROTATION_DEGREE.DEGREE_270);
        assertRun(rotate, 480, 640);
        MiniatureImageFilter miniature = new MiniatureImageFilter();
        miniature.setMiniatureArea(MiniatureImageFilter.MINIATURE_AREA_UPPER);
        // The effect filters that follow keep the source size.
        assertRun(miniature, 640, 480);
        SoftFocusImageFilter softFocus = new SoftFocusImageFilter();
        softFocus.setEffectLevel(SoftFocusImageFilter.EFFECT_LEVEL_3);
        assertRun(softFocus, 640, 480);
        ContrastPlusImageFilter contrastPlus = new ContrastPlusImageFilter();
        contrastPlus.setCompensationMode(ContrastPlusImageFilter.COMPENSATION_MODE_2);
        assertRun(contrastPlus, 640, 480);
        FaceNRImageFilter faceNR = new FaceNRImageFilter();
        faceNR.setFaceList(Arrays.asList(new Rect(1, 2, 3, 4)));
        assertRun(faceNR, 640, 480);
        assertRun(new RedEyeImageFilter(), 640, 480);
        assertRun(new SuperResolutionImageFilter(), 640, 480);
    }

    @Test
    public void releasedFilterDoesNotExecute() {
        ScaleImageFilter filter = new ScaleImageFilter();
        filter.setDestSize(10, 10);
        // A filter released after setSource neither runs nor keeps an output.
        filter.setSource(image(20, 20));
        filter.release();
        assertFalse(filter.execute());
        assertNull(filter.getOutput());
    }

    @Test
    public void sourcesAreCheckedAndReleasedAsFlagged() {
        RedEyeImageFilter filter = new RedEyeImageFilter();
        // A null source is rejected when added, not when the filter runs.
        assertThrows(IllegalArgumentException.class, () -> filter.addSource(null));
        OptimizedImage kept = image(20, 20);
        OptimizedImage released = image(30, 30);
        filter.addSource(kept);
        // Only the source added with true is freed by execute; kept stays valid.
        filter.addSource(released, true);
        assertTrue(filter.execute());
        // One output per source, in order, so output 1 comes from the 30 x 30 image; index 2 is
        // past the end and throws.
        assertEquals(2, filter.getNumberOfOutputs());
        assertEquals(30, filter.getOutput(1).getWidth());
        assertThrows(IllegalArgumentException.class, () -> filter.getOutput(2));
        assertTrue(kept.isValid());
        assertFalse(released.isValid());
        // An image that has already been freed cannot be set as a source again.
        assertThrows(IllegalArgumentException.class, () -> filter.setSource(released));

        // A gap left by setSource past the end fails execute and keeps the earlier outputs.
        filter.clearSources();
        // Setting index 2 on an empty list leaves slots 0 and 1 empty, so there are three sources
        // and execute fails; the two outputs from the previous run stay.
        filter.setSource(2, kept, false);
        assertEquals(3, filter.getNumberOfSources());
        assertFalse(filter.execute());
        assertEquals(2, filter.getNumberOfOutputs());
    }

    @Test
    public void missingParametersThrowFromExecute() {
        CropImageFilter crop = new CropImageFilter();
        crop.setSource(image(20, 20));
        // A missing crop rectangle or scale size goes unnoticed until execute.
        assertThrows(IllegalArgumentException.class, crop::execute);
        ScaleImageFilter scale = new ScaleImageFilter();
        scale.setSource(image(20, 20));
        assertThrows(IllegalArgumentException.class, scale::execute);
    }

    @Test
    public void parametersAreSerializedInTheirLayouts() {
        CropImageFilter crop = new CropImageFilter();
        Rect rect = new Rect(1, 2, 3, 4);
        // The filter reads this Rect when it serializes, so changing right afterwards makes the
        // second int 30.
        crop.setSrcRect(rect);
        rect.right = 30;
        assertArrayEquals(new int[] {1, 2, 30, 4}, ints(crop.serializeParam()));

        RotateImageFilter rotate = new RotateImageFilter();
        rotate.setRotation(12.5);
        rotate.setTrimMode(RotateImageFilter.TRIM_MODE_INSCRIBED_RECT);
        // The angle is stored as millionths of a degree, 12.5 × 1,000,000 = 12500000; first int 0
        // marks a free angle, and the inscribed-rect trim mode serializes as 3.
        assertArrayEquals(new int[] {0, 12500000, 3}, ints(rotate.serializeParam()));
        assertEquals(12.5, rotate.getRotation(), 0);
        rotate.setRotation(RotateImageFilter.ROTATION_DEGREE.DEGREE_90);
        // A fixed rotation changes only the first int, to 2, and leaves the old angle field at
        // 12500000, yet getRotation reports 90.
        assertArrayEquals(new int[] {2, 12500000, 3}, ints(rotate.serializeParam()));
        assertEquals(90, rotate.getRotation(), 0);

        ContrastPlusImageFilter contrastPlus = new ContrastPlusImageFilter();
        contrastPlus.setCompensationMode(ContrastPlusImageFilter.COMPENSATION_MODE_3);
        contrastPlus.setZoomValue(7);
        contrastPlus.setIsInDoor(true);
        // Layout: compensation mode 3, zoom 7, indoor true as 1.
        assertArrayEquals(new int[] {3, 7, 1}, ints(contrastPlus.serializeParam()));

        FaceNRImageFilter faceNR = new FaceNRImageFilter();
        // Defaults: ISO 0, NR_LEVEL_AUTO, zero faces.
        assertArrayEquals(new int[] {0, FaceNRImageFilter.NR_LEVEL_AUTO, 0}, ints(faceNR.serializeParam()));
        faceNR.setISOValue(800);
        faceNR.setFaceList(Arrays.asList(new Rect(1, 2, 3, 4), new Rect(5, 6, 7, 8)));
        // Once ISO 800 is set, the second int becomes 5. Then comes the face count 2, followed by
        // four ints per face: left, top, right, bottom.
        assertArrayEquals(new int[] {800, 5, 2, 1, 2, 3, 4, 5, 6, 7, 8}, ints(faceNR.serializeParam()));

        assertArrayEquals(new int[] {MiniatureImageFilter.MINIATURE_AREA_HCENCTER},
                ints(new MiniatureImageFilter().serializeParam()));
        assertArrayEquals(new int[] {SoftFocusImageFilter.EFFECT_LEVEL_1},
                ints(new SoftFocusImageFilter().serializeParam()));
        // A filter with no parameters serializes to null rather than an empty buffer.
        assertNull(new RedEyeImageFilter().serializeParam());
    }
}
