/*
 * Drives CameraSequence through the shadow's test commands. Each test opens a sequence on one
 * CameraEx, sends shutter, preview-frame or fault events, idles the main looper so the posted
 * callbacks run, and releases the sequence afterwards. Callback state such as the shutter callback
 * with its options, the release lock, the preview plugin and the one-shot callback decides how
 * many events are delivered. ShadowCameraSequence exposes what reached the native side: stored
 * images, shutter options and plugin buffers.
 */
package com.draratro.scalar.hardware;

import static com.draratro.stubs.camera.ShadowCameraSequence.TEST_COMMAND_FAULT;
import static com.draratro.stubs.camera.ShadowCameraSequence.TEST_COMMAND_PREVIEW_FRAME;
import static com.draratro.stubs.camera.ShadowCameraSequence.TEST_COMMAND_SHUTTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draratro.scalar.graphics.OptimizedImage;
import com.draratro.scalar.graphics.imagefilter.ImageFilter;
import com.draratro.stubs.camera.ShadowCameraSequence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraSequenceTest {
    private final CameraEx mCameraEx = new CameraEx();
    private final List<CameraSequence.RawData> mShots = new ArrayList<>();
    /**
     * Opened fresh before each test and released after it, including in the test that releases it
     * itself.
     */
    private CameraSequence mSequence;

    @Before
    public void open() {
        mSequence = CameraSequence.open(mCameraEx);
    }

    @After
    public void release() {
        mSequence.release();
    }

    /**
     * Returns the number of deliveries that testCommand reports, then idles the main looper so the
     * callbacks posted for them have run before the caller checks the results.
     */
    private Object command(int command, int arg1, int arg2) {
        Object delivered = mSequence.testCommand(command, arg1, arg2, null);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    /**
     * Builds the native-order bytes that serializeParam and detailData are compared against; for
     * example, ints(2, 1) is 8 bytes.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    @Test
    public void eachDevelopFilterTurnsAShotIntoAnImage() {
        mSequence.setShutterSequenceCallback((rawData, camera) -> mShots.add(rawData));
        // The six develop filters; each gets its own shot in the loop below.
        ImageFilter[] filters = {new CameraSequence.DefaultDevelopFilter(), new CameraSequence.ArtEffectDevelopFilter(),
                new CameraSequence.HDRDevelopFilter(), new CameraSequence.RichtoneMonochromeDevelopFilter(),
                new CameraSequence.RawImgAdditionNRDevelopFilter(), new CameraSequence.RawRawAdditionNRDevelopFilter()};
        for (ImageFilter filter : filters) {
            mShots.clear();
            // One shutter with no exposure-count option delivers exactly one RawData of the
            // commanded size.
            assertEquals(1, command(TEST_COMMAND_SHUTTER, 4000, 3000));
            CameraSequence.RawData rawData = mShots.get(0);
            ((CameraSequence.BaseDevelopFilter) filter).setSource(rawData, true);
            assertTrue(filter.isSupported());
            assertTrue(filter.execute());
            OptimizedImage image = filter.getOutput();
            assertEquals(4000, image.getWidth());
            assertEquals(3000, image.getHeight());
            assertFalse(rawData.isValid());
            assertThrows(IllegalArgumentException.class, () -> ((CameraSequence.BaseDevelopFilter) filter).addSource(rawData));
            filter.release();
        }
    }

    @Test
    public void developParametersAreSerializedInTheirLayouts() {
        CameraSequence.ArtEffectDevelopFilter artEffect = new CameraSequence.ArtEffectDevelopFilter();
        artEffect.setEffectLevel(CameraSequence.ArtEffectDevelopFilter.EFFECT_LEVEL_2);
        artEffect.setProtectMode(true);
        // Effect level 2, then protect mode true as 1.
        assertArrayEquals(ints(2, 1), artEffect.serializeParam().array());
        CameraSequence.DefaultDevelopFilter defaultDevelop = new CameraSequence.DefaultDevelopFilter();
        defaultDevelop.setRawFileStoreEnabled(true);
        assertArrayEquals(ints(1), defaultDevelop.serializeParam().array());
        CameraSequence.RawRawAdditionNRDevelopFilter rawRaw = new CameraSequence.RawRawAdditionNRDevelopFilter();
        rawRaw.setLastFlag(true);
        assertArrayEquals(ints(1), rawRaw.serializeParam().array());
        // An HDR filter with nothing set serializes a single 0.
        assertArrayEquals(ints(0), new CameraSequence.HDRDevelopFilter().serializeParam().array());
    }

    @Test
    public void openAndReleaseDropLaterEvents() {
        assertSame(mCameraEx, mSequence.getCameraEx());
        mSequence.setShutterSequenceCallback((rawData, camera) -> mShots.add(rawData));
        // After release, getCameraEx returns null and callbacks set earlier receive nothing.
        mSequence.release();
        assertNull(mSequence.getCameraEx());
        command(TEST_COMMAND_SHUTTER, 10, 10);
        assertTrue(mShots.isEmpty());
    }

    @Test
    public void shutterSequenceCallbackTakesOptionsAndCanBeReplaced() {
        List<CameraSequence.RawData> replaced = new ArrayList<>();
        // This callback is replaced by the next call and never fires.
        mSequence.setShutterSequenceCallback((rawData, camera) -> replaced.add(rawData));
        CameraSequence.Options options = new CameraSequence.Options();
        options.setOption(CameraSequence.Options.EXPOSURE_COUNT, 3);
        options.setOption(CameraSequence.Options.INTERIM_PRE_REVIEW_ENABLED, true);
        options.setOption(CameraSequence.Options.AUTO_RELEASE_LOCK_ENABLED, false);
        options.setOption(CameraSequence.Options.MEMORY_MAP_FILE, "map.bin");
        mSequence.setShutterSequenceCallback((rawData, camera) -> {
            assertSame(mSequence, camera);
            mShots.add(rawData);
        }, options);

        // Options reach native code as parallel arrays: ints, booleans as 1 or 0, strings.
        Map<String, Object> expected = new HashMap<>();
        expected.put(CameraSequence.Options.EXPOSURE_COUNT, 3);
        expected.put(CameraSequence.Options.INTERIM_PRE_REVIEW_ENABLED, 1);
        expected.put(CameraSequence.Options.AUTO_RELEASE_LOCK_ENABLED, 0);
        expected.put(CameraSequence.Options.MEMORY_MAP_FILE, "map.bin");
        ShadowCameraSequence device = Shadow.extract(mSequence);
        assertEquals(expected, device.getShutterOptions());

        // EXPOSURE_COUNT 3 turns one shutter into three deliveries, all to the newer callback.
        assertEquals(3, command(TEST_COMMAND_SHUTTER, 10, 10));
        assertEquals(3, mShots.size());
        assertTrue(replaced.isEmpty());

        // Clearing the callback also clears the options held on the native side, and the shutter
        // delivers nothing.
        mSequence.setShutterSequenceCallback(null);
        assertEquals(0, command(TEST_COMMAND_SHUTTER, 10, 10));
        assertTrue(device.getShutterOptions().isEmpty());
    }

    @Test
    public void releaseLockHoldsTheShutter() {
        mSequence.setShutterSequenceCallback((rawData, camera) -> mShots.add(rawData));
        // While the release lock is held, the shutter delivers 0 shots; releasing it lets the next
        // one through.
        mSequence.setReleaseLock(true);
        assertEquals(0, command(TEST_COMMAND_SHUTTER, 10, 10));
        mSequence.setReleaseLock(false);
        assertEquals(1, command(TEST_COMMAND_SHUTTER, 10, 10));
        assertEquals(1, mShots.size());
    }

    @Test
    public void storeImageKeepsValidImagesAndFreesFlaggedOnes() {
        mSequence.setShutterSequenceCallback((rawData, camera) -> mShots.add(rawData));
        command(TEST_COMMAND_SHUTTER, 10, 10);
        CameraSequence.RawData rawData = mShots.get(0);
        CameraSequence.DefaultDevelopFilter filter = new CameraSequence.DefaultDevelopFilter();
        filter.setSource(rawData);
        filter.execute();
        OptimizedImage image = filter.getOutput();

        // The false flag keeps the image valid after storing; the true flag frees the RawData.
        // Both are recorded as stored.
        mSequence.storeImage(image, false);
        mSequence.storeImage(rawData, true);
        ShadowCameraSequence device = Shadow.extract(mSequence);
        assertEquals(2, device.getStoredImages().size());
        assertTrue(image.isValid());
        assertFalse(rawData.isValid());
        // A freed image, or null, is rejected; the cast picks the OptimizedImage overload.
        assertThrows(IllegalArgumentException.class, () -> mSequence.storeImage(rawData, false));
        assertThrows(IllegalArgumentException.class, () -> mSequence.storeImage((OptimizedImage) null, false));
    }

    @Test
    public void previewSequenceGivesFramesWhileItRuns() {
        CameraSequence.Options options = new CameraSequence.Options();
        options.setOption(CameraSequence.Options.PREVIEW_FRAME_WIDTH, 320);
        options.setOption(CameraSequence.Options.PREVIEW_FRAME_HEIGHT, 240);
        // PREVIEW_FRAME_MAX_NUM caps each fetch, so asking for 5 frames gives 2.
        options.setOption(CameraSequence.Options.PREVIEW_FRAME_MAX_NUM, 2);
        mSequence.startPreviewSequence(options);
        assertEquals(2, mSequence.getPreviewSequenceFrames(5).length);
        assertEquals(320, ((OptimizedImage) mSequence.getPreviewSequenceFrames(1)[0]).getWidth());
        // Frame info carries width, height and max count as native-order ints: 320, 240, 2.
        assertArrayEquals(ints(320, 240, 2), mSequence.getPreviewSequenceFrameInfo().detailData);

        CameraSequence.Options update = new CameraSequence.Options();
        update.setOption(CameraSequence.Options.PREVIEW_FRAME_MAX_NUM, 4);
        // An update changes only the keys it sets; the cap rises to 4 while the frame size stays.
        mSequence.updatePreviewSequence(update);
        assertEquals(4, mSequence.getPreviewSequenceFrames(5).length);

        // Once stopped, both frame calls return null rather than empty results.
        mSequence.stopPreviewSequence();
        assertNull(mSequence.getPreviewSequenceFrames(1));
        assertNull(mSequence.getPreviewSequenceFrameInfo());
    }

    @Test
    public void previewPluginNotifiesOnceAndKeepsTheLatestResult() {
        List<byte[]> results = new ArrayList<>();
        CameraSequence.PreviewPluginCallback second = (result, camera) -> results.add(result.analyzedData);
        assertNull(mSequence.getPreviewPluginResult());
        mSequence.setPreviewPlugin(new DSP());
        // The one-shot callback is cleared before it runs, so one it registers from inside stays.
        mSequence.setOneShotPreviewPluginCallback((result, camera) -> {
            results.add(result.analyzedData);
            mSequence.setOneShotPreviewPluginCallback(second);
        });

        // Frame (7, 9) goes to the first one-shot callback, which installs second; frame (8, 9)
        // goes to second; frame (6, 9) finds no callback, delivers 0, yet still becomes the latest
        // result.
        assertEquals(1, command(TEST_COMMAND_PREVIEW_FRAME, 7, 9));
        assertEquals(1, command(TEST_COMMAND_PREVIEW_FRAME, 8, 9));
        assertEquals(0, command(TEST_COMMAND_PREVIEW_FRAME, 6, 9));
        assertEquals(2, results.size());
        assertArrayEquals(ints(7, 9), results.get(0));
        assertArrayEquals(ints(8, 9), results.get(1));
        assertArrayEquals(ints(6, 9), mSequence.getPreviewPluginResult().analyzedData);

        // A result still pending when its callback is cleared is dropped, and its buffer released.
        mSequence.setOneShotPreviewPluginCallback((result, camera) -> results.add(result.analyzedData));
        // No idle here, so the delivery is still queued when the callback is cleared on the next
        // line.
        assertEquals(1, mSequence.testCommand(TEST_COMMAND_PREVIEW_FRAME, 5, 9, null));
        mSequence.setOneShotPreviewPluginCallback(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        // The dropped result's buffer reads size 0, showing it was released.
        assertEquals(0, ((ShadowCameraSequence) Shadow.extract(mSequence)).getPluginBuffers().get(2).getSize());

        mSequence.setOneShotPreviewPluginCallback((result, camera) -> results.add(result.analyzedData));
        mSequence.setPreviewPlugin(null);
        // With no plugin set, a registered one-shot callback receives nothing.
        assertEquals(0, command(TEST_COMMAND_PREVIEW_FRAME, 1, 1));

        DSP invalid = new DSP();
        // A DSP whose processor handle is 0 is refused when set.
        invalid.mNativeProcessor = 0;
        assertThrows(IllegalArgumentException.class, () -> mSequence.setPreviewPlugin(invalid));
    }

    @Test
    public void debugCallbackGetsFaults() {
        int[] fault = new int[2];
        mSequence.setDebugCallback((error, detail, sequence) -> {
            fault[0] = error;
            fault[1] = detail;
        });
        // The fault reaches the debug callback with its error code and detail value unchanged.
        assertEquals(1, command(TEST_COMMAND_FAULT, CameraSequence.DebugCallback.DEBUG_ERROR_PREVIEW_FATAL, 42));
        assertArrayEquals(new int[] {CameraSequence.DebugCallback.DEBUG_ERROR_PREVIEW_FATAL, 42}, fault);
    }
}
