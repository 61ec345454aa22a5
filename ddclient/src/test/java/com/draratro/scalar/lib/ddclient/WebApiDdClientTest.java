/*
 * Runs WebApiDdClient searches against a camera served on loopback, with Robolectric's Wi-Fi
 * connected to loopback. It checks the order of status and device callbacks, filtering by required
 * Web API services, and cancelling from inside a device callback. Each search records every
 * callback into one list and waits on a latch that the first non-start status releases, so
 * assertions run only after the search has reported its end. The last test checks DeviceInfo
 * lookups by service type and the lists that a clone shares.
 */
package com.draratro.scalar.lib.ddclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratro.scalar.lib.ddclient.ssdp.TestCamera;
import com.draratro.stubs.NetworkCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebApiDdClientTest {
    /**
     * Written into the description and expected back from getUdn.
     */
    private static final String UDN = "uuid:00000000-0000-1010-8000-0123456789ab";
    private NetworkCamera mCamera;
    private WebApiDdClient mClient;
    /**
     * Holds SearchStatus values and DeviceInfo objects in arrival order, so tests can assert both
     * the count and the position of each event.
     */
    private final List<Object> mEvents = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test method, so one latch of count 1 serves exactly one
     * search.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);

    /** Records the statuses and devices in order; a device may cancel the search. */
    private WebApiDdClient.SearchNotify notify(final boolean cancelOnDevice) {
        return new WebApiDdClient.SearchNotify() {
            @Override
            public void onNotifySearchStatus(WebApiDdClient.SearchStatus status) {
                mEvents.add(status);
                // Any status other than SearchStart counts as the end, so SearchFinished and
                // SearchCanceled both release the waiting test.
                if (status != WebApiDdClient.SearchStatus.SearchStart) {
                    mDone.countDown();
                }
            }

            @Override
            public void onFindDevice(DeviceInfo deviceInfo) {
                mEvents.add(deviceInfo);
                if (cancelOnDevice) {
                    // Cancelling from inside onFindDevice is what cancelDuringSearchEndsIt needs;
                    // the client must then report SearchCanceled, which ends the wait.
                    mClient.cancelSearchDevices();
                }
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // The description offers the Web API services camera and guide, in that order.
        mCamera = TestCamera.start(TestCamera.writeDescription(UDN, "camera", "guide"));
        TestCamera.connectWifiToLoopback();
        mClient = new WebApiDdClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopCamera() {
        mCamera.stop();
    }

    private void search(String[] services, boolean cancelOnDevice) throws InterruptedException {
        mClient.searchDevices(services, notify(cancelOnDevice), 1500);
        // If no end status arrives within 10 seconds, assertTrue fails the test instead of letting
        // it hang.
        assertTrue(mDone.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void searchReportsDevicesOfferingEveryService() throws Exception {
        // The required services are given in the opposite order to the description and still
        // match; exactly one device event sits between start and finish.
        search(new String[] {"guide", "camera"}, false);
        assertEquals(3, mEvents.size());
        assertEquals(WebApiDdClient.SearchStatus.SearchStart, mEvents.get(0));
        assertEquals(WebApiDdClient.SearchStatus.SearchFinished, mEvents.get(2));
        DeviceInfo device = (DeviceInfo) mEvents.get(1);
        assertEquals(TestCamera.MODEL_NAME, device.getModelName());
        assertEquals(TestCamera.FRIENDLY_NAME, device.getFriendlyName());
        assertEquals(UDN, device.getUdn());
        assertEquals("1.0", device.getWebApiVersion());
        assertEquals("127.0.0.1", device.getIpAddress());
        // The base URL is the location cut at its last slash, so the location must start with it
        // plus "/".
        assertTrue(mCamera.getLocation().startsWith(device.getBaseUrl() + "/"));
        // The service list keeps description order, so camera is first.
        assertEquals("camera", device.getServiceInfo().get(0).getServiceType());
        assertEquals(TestCamera.ICON_URL, device.getIconInfoList().get(0).getUrl());
    }

    @Test
    public void deviceLackingAServiceIsNotReported() throws Exception {
        // avContent is not in the description, so the device is filtered out and only start and
        // finish arrive.
        search(new String[] {"camera", "avContent"}, false);
        assertEquals(2, mEvents.size());
        assertEquals(WebApiDdClient.SearchStatus.SearchFinished, mEvents.get(1));
    }

    @Test
    public void cancelDuringSearchEndsIt() throws Exception {
        search(new String[] {"camera"}, true);
        // Only the last event is checked, because the number of events before the cancel takes
        // hold is not asserted.
        assertEquals(WebApiDdClient.SearchStatus.SearchCanceled, mEvents.get(mEvents.size() - 1));
        assertTrue(mClient.cancelSearchApi());
    }

    @Test
    public void deviceInfoFindsServicesAndSharesListsWithItsClone() {
        DeviceInfo info = new DeviceInfo();
        info.addWebApiServiceInfo(new WebApiServiceInfo("camera", "http://127.0.0.1/api/camera", ""));
        info.addWebApiServiceInfo(new WebApiServiceInfo("guide", "", ""));
        assertEquals("camera", info.getWebApiServiceInfo("camera").getServiceType());
        // Lookup is case-sensitive, so "Camera" finds nothing.
        assertNull(info.getWebApiServiceInfo("Camera"));
        assertEquals("http://127.0.0.1/api/camera", info.getWebApiListURL("camera"));
        // An empty action list URL comes back as "", while null is kept for a service the device
        // lacks.
        assertEquals("", info.getWebApiListURL("guide"));
        assertNull(info.getWebApiListURL("avContent"));

        DeviceInfo copy = info.clone();
        assertNotSame(info, copy);
        // The clone shares the icon list too: adding one icon through the copy takes the original
        // from 0 to 1.
        assertSame(info.getServiceInfo(), copy.getServiceInfo());
        copy.getIconInfoList().add(new IconInfo());
        assertEquals(1, info.getIconInfoList().size());
    }
}
