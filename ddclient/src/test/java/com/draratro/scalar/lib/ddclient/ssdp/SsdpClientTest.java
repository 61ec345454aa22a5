/*
 * Tests SsdpClient against the loopback camera that TestCamera starts, with SSDP requests sent to
 * it. It covers whether a given UDN answers, how a UUID search and a service search differ in when
 * they end, building DeviceInfo from a description URL and rejecting unusable ones, and the text
 * helpers for requests, reply fields and IPv4 addresses.
 */
package com.draratro.scalar.lib.ddclient.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draratro.scalar.lib.ddclient.DeviceInfo;
import com.draratro.stubs.NetworkCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SsdpClientTest {
    private static final String UDN = "uuid:00000000-0000-1010-8000-0123456789ab";
    private NetworkCamera mCamera;
    private final SsdpClient mClient = SsdpClient.getInstance(null);

    @Before
    public void startCamera() throws Exception {
        mCamera = TestCamera.start(TestCamera.writeDescription(UDN, "camera", "guide"));
    }

    @After
    public void stopCamera() {
        mCamera.stop();
    }

    @Test
    public void receiveSsdpResponseTellsWhetherTheDeviceAnswers() {
        assertTrue(mClient.receiveSsdpResponse(UDN));
        // A UDN that differs from the camera's gets no reply, so the result is false.
        assertFalse(mClient.receiveSsdpResponse("uuid:00000000-0000-1010-8000-000000000000"));
    }

    @Test
    public void uuidSearchEndsAtTheMatchAndServiceSearchRunsToTheTimeout() {
        List<SsdpResponse> responses = new ArrayList<>();
        SsdpHandler handler = (ssdp, response, tag) -> responses.add(response);
        long start = System.currentTimeMillis();
        // A search by the device's own UDN returns RETURN_TYPE_CANCEL once the match arrives; the
        // elapsed check under 5000 ms shows it ended early with a single response.
        assertEquals(SsdpClient.RETURN_TYPE_CANCEL, mClient.search(UDN, 2000, 5000, handler, null));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(1, responses.size());
        // The UUID search response carries no icons, unlike the service search below.
        assertTrue(responses.get(0).getIconList().isEmpty());

        // The service search returns RETURN_TYPE_SUCCESS after running its full time and adds the
        // camera's response, with its location, sender address and parsed icon.
        assertEquals(SsdpClient.RETURN_TYPE_SUCCESS,
                mClient.search(SsdpClient.SSDP_WEBAPI_SERVICE, 2000, 1500, handler, null));
        assertEquals(2, responses.size());
        SsdpResponse response = responses.get(1);
        assertEquals(mCamera.getLocation(), response.getLocation());
        assertEquals("127.0.0.1", response.getIpAddress());
        assertEquals(TestCamera.ICON_URL, response.getIconList().get(0).getUrl());
        // "48" from the description comes back as a boxed Integer.
        assertEquals(Integer.valueOf(48), response.getIconList().get(0).getWidth());
    }

    @Test
    public void createDeviceInfoReadsTheDescription() throws Exception {
        DeviceInfo info = mClient.createDeviceInfo(mCamera.getLocation(), "127.0.0.1");
        assertEquals(TestCamera.FRIENDLY_NAME, info.getFriendlyName());
        assertEquals(TestCamera.MODEL_NAME, info.getModelName());
        assertEquals(UDN, info.getUdn());
        assertEquals("1.0", info.getWebApiVersion());
        assertEquals("127.0.0.1", info.getIpAddress());
        // The base URL is the location cut before its last slash.
        assertEquals(mCamera.getLocation().substring(0, mCamera.getLocation().lastIndexOf('/')), info.getBaseUrl());
        // Only the two X_ScalarWebAPI services count, in description order; the UPnP serviceList
        // entry is not among them.
        assertEquals(2, info.getServiceInfo().size());
        assertEquals("guide", info.getServiceInfo().get(1).getServiceType());

        // An empty URL, a URL that serves nothing and a document without a device element all give
        // null rather than throwing.
        assertNull(mClient.createDeviceInfo("", "127.0.0.1"));
        assertNull(mClient.createDeviceInfo(mCamera.getLocation() + ".missing", "127.0.0.1"));
        File notDescription = File.createTempFile("other", ".xml");
        notDescription.deleteOnExit();
        // Has a UDN but no root/device structure, so it still gives null.
        Files.write(notDescription.toPath(), ("<html><UDN>" + UDN + "</UDN></html>").getBytes(StandardCharsets.UTF_8));
        NetworkCamera other = new NetworkCamera(notDescription, 0, 0);
        other.start();
        try {
            assertNull(mClient.createDeviceInfo(other.getLocation(), "127.0.0.1"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void ssdpTextRules() {
        // A timeout of 2999 gives MX 2, so the partial second is dropped rather than rounded up.
        assertEquals("M-SEARCH * HTTP/1.1\r\nHOST: " + SsdpClient.SSDP_ADDRESS + ":" + SsdpClient.SSDP_PORT
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                + "ST: " + UDN + "\r\n\r\n", SsdpClient.createSsdpRequest(UDN, 2999).toString());
        assertEquals("abc", SsdpClient.getDDString("HTTP/1.1 200 OK\r\nST: abc\r\nUSN: x\r\n", "ST: "));
        // A field without a trailing CRLF, or one that is absent, gives "".
        assertEquals("", SsdpClient.getDDString("ST: abc", "ST: "));
        assertEquals("", SsdpClient.getDDString("USN: x\r\n", "ST: "));
        // Signed bytes are read as unsigned: -64 becomes 192, -88 becomes 168 and -1 becomes 255;
        // null gives "".
        assertEquals("192.168.0.255", SsdpClient.createIpAddressString(new byte[] {-64, -88, 0, -1}));
        assertEquals("", SsdpClient.createIpAddressString(null));
    }
}
