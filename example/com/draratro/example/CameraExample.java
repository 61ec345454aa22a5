/*
 * Walks one shot through the camera library. A shutter event yields RawData, a develop filter
 * turns it into an OptimizedImage, a crop filter cuts a region out of that, and the sequence
 * stores the result. Each filter consumes the previous stage's output, so the steps must run in
 * this order. The filters and the sequence are released at the end.
 */
package com.draratro.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draratro.scalar.graphics.OptimizedImage;
import com.draratro.scalar.graphics.imagefilter.CropImageFilter;
import com.draratro.scalar.hardware.CameraEx;
import com.draratro.scalar.hardware.CameraSequence;
import com.draratro.stubs.camera.ShadowCameraSequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Example, not a test: what an app does with the camera library, run under Robolectric against
 * the camera stand-in in stubs/. It prints the sizes that came back.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void shootDevelopCropAndStore() {
        CameraSequence sequence = CameraSequence.open(new CameraEx());
        final List<CameraSequence.RawData> shots = new ArrayList<>();
        // The callback only collects RawData; all the work happens later on the test thread.
        sequence.setShutterSequenceCallback(new CameraSequence.ShutterSequenceCallback() {
            @Override
            public void onShutterSequence(CameraSequence.RawData rawData, CameraSequence camera) {
                shots.add(rawData);
            }
        });

        // The stand-in's shutter: a shot of 6000 x 4000 pixels, delivered on the main looper.
        sequence.testCommand(ShadowCameraSequence.TEST_COMMAND_SHUTTER, 6000, 4000, null);
        // Shutter delivery is posted to the main looper; without this idle, shots stays empty and
        // shots.get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RawData received: " + shots.size());

        CameraSequence.DefaultDevelopFilter develop = new CameraSequence.DefaultDevelopFilter();
        // Passing true makes the filter free the RawData after execute (CameraSequenceTest checks
        // this), so the shot cannot be reused.
        develop.setSource(shots.get(0), true);
        develop.execute();
        OptimizedImage developed = develop.getOutput();
        System.out.println("developed: " + developed.getWidth() + " x " + developed.getHeight());

        CropImageFilter crop = new CropImageFilter();
        // The crop rectangle runs from (1000, 500) to (5000, 3500), giving 5000 - 1000 = 4000 by
        // 3500 - 500 = 3000 pixels out of the 6000 x 4000 image.
        crop.setSrcRect(1000, 500, 5000, 3500);
        crop.setSource(developed, true);
        crop.execute();
        OptimizedImage cropped = crop.getOutput();
        System.out.println("cropped: " + cropped.getWidth() + " x " + cropped.getHeight());

        // With true, the sequence frees what it stores (CameraSequenceTest checks this for raw
        // data); the next line reports that through isValid.
        sequence.storeImage(cropped, true);
        System.out.println("stored; image still held: " + cropped.isValid());

        develop.release();
        crop.release();
        sequence.release();
    }
}
