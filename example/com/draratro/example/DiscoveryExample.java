/*
 * Runs a live SSDP search through WebApiDdClient and prints each DeviceInfo with its services. If
 * no SSDP address property is set, the test first starts a NetworkCamera on a written description;
 * if the property is set, it searches the address given there. The SearchNotify callback releases
 * a latch on the first status other than SearchStart. The test thread waits on that latch, then
 * stops the camera only if it started one.
 */
package com.draratro.example;

import com.draratro.scalar.lib.ddclient.DeviceInfo;
import com.draratro.scalar.lib.ddclient.WebApiDdClient;
import com.draratro.scalar.lib.ddclient.WebApiServiceInfo;
import com.draratro.scalar.lib.ddclient.ssdp.TestCamera;
import com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceDiscover;
import com.draratro.stubs.NetworkCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example, not a test: what an app does with the discovery library, run under Robolectric. With
 * the SSDP address setting (-Dcom.draratro.scalar.ssdp.address=127.0.0.1:PORT) it searches the
 * networked-camera stand-in already running there; without it, it starts one on a description it
 * writes. It prints each device found and the final search status.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryExample {

    @Test
    public void searchCameras() throws Exception {
        NetworkCamera camera = null;
        // Without the property, the client has no target, so the test supplies its own responder.
        if (System.getProperty(DeviceDiscover.SSDP_ADDRESS_PROPERTY) == null) {
            File description = TestCamera.writeDescription("uuid:00000000-0000-1010-8000-0123456789ab",
                    "camera", "guide");
            camera = TestCamera.start(description);
            System.out.println("networked-camera stand-in started on " + description);
        }
        TestCamera.connectWifiToLoopback();

        // A count of one: the first final status ends the wait.
        final CountDownLatch done = new CountDownLatch(1);
        WebApiDdClient client = new WebApiDdClient(RuntimeEnvironment.getApplication());
        client.searchDevices(new String[] {"camera"}, new WebApiDdClient.SearchNotify() {
            @Override
            public void onNotifySearchStatus(WebApiDdClient.SearchStatus status) {
                System.out.println("search status: " + status);
                // SearchStart only opens the search; any other status, whether success, failure or
                // timeout, counts as the end.
                if (status != WebApiDdClient.SearchStatus.SearchStart) {
                    done.countDown();
                }
            }

            @Override
            public void onFindDevice(DeviceInfo deviceInfo) {
                System.out.println("found: " + deviceInfo.getFriendlyName() + " (" + deviceInfo.getModelName()
                        + ") " + deviceInfo.getUdn() + " at " + deviceInfo.getBaseUrl());
                for (WebApiServiceInfo service : deviceInfo.getServiceInfo()) {
                    System.out.println("  service: " + service.getServiceType() + " " + service.getActionListUrl());
                }
            }
        }, 3000);
        // Waits at most 10 seconds; the await result is not checked, so a search that never
        // finishes still lets the test reach cleanup.
        done.await(10, TimeUnit.SECONDS);
        // Only a camera this test started is stopped; one already running at the property's
        // address is left alone.
        if (camera != null) {
            camera.stop();
        }
    }
}
