/*
 * Builds the fixtures that the SSDP and Web API tests share, in two steps that must run in order:
 * first a description file is written, then the camera is started on it. start sets a JVM-wide
 * system property, so every later SSDP request in the same process goes to the most recently
 * started camera until another start replaces it.
 */
package com.draratro.scalar.lib.ddclient.ssdp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceDiscover;
import com.draratro.stubs.NetworkCamera;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Writes the description of a camera that offers the given Web API services, starts the
 * networked-camera stand-in on a description with the SSDP address setting pointed at it, and
 * puts Robolectric's Wi-Fi on loopback, where WebApiDdClient finds its interface.
 */
public final class TestCamera {
    public static final String FRIENDLY_NAME = "Test Camera";
    public static final String MODEL_NAME = "TC-1";
    public static final String ICON_URL = "/icon48.png";

    private TestCamera() {
    }

    /**
     * A new file under target/.
     */
    public static File writeDescription(String udn, String... webApiServices) throws IOException {
        // Needs a target directory under the working directory; createTempFile throws IOException
        // if it does not exist.
        File file = File.createTempFile("description", ".xml", new File("target"));
        StringBuilder services = new StringBuilder();
        for (String service : webApiServices) {
            // Every service gets the same action list URL and an empty AccessType element, so only
            // the service type tells them apart.
            services.append("<X_ScalarWebAPI_Service><X_ScalarWebAPI_ServiceType>").append(service)
                    .append("</X_ScalarWebAPI_ServiceType><X_ScalarWebAPI_ActionList_URL>http://127.0.0.1/api")
                    .append("</X_ScalarWebAPI_ActionList_URL><X_ScalarWebAPI_AccessType/></X_ScalarWebAPI_Service>\n");
        }
        // The UPnP serviceList holds only SSDP_WEBAPI_SERVICE, separate from the Web API list; the
        // icon's width of 48 and its URL are what SsdpClientTest expects back.
        String description = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<device>\n"
                + "<deviceType>" + SsdpClient.SSDP_BASIC_DEVICE + "</deviceType>\n"
                + "<friendlyName>" + FRIENDLY_NAME + "</friendlyName>\n<modelName>" + MODEL_NAME + "</modelName>\n"
                + "<UDN>" + udn + "</UDN>\n"
                + "<serviceList><service><serviceType>" + SsdpClient.SSDP_WEBAPI_SERVICE
                + "</serviceType></service></serviceList>\n"
                + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height>"
                + "<depth>24</depth><url>" + ICON_URL + "</url></icon></iconList>\n"
                + "<X_ScalarWebAPI_DeviceInfo><X_ScalarWebAPI_Version>1.0</X_ScalarWebAPI_Version>\n"
                + "<X_ScalarWebAPI_ServiceList>\n" + services + "</X_ScalarWebAPI_ServiceList>\n"
                + "</X_ScalarWebAPI_DeviceInfo>\n</device>\n</root>\n";
        Files.write(file.toPath(), description.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static NetworkCamera start(File description) throws Exception {
        NetworkCamera camera = new NetworkCamera(description, 0, 0);
        camera.start();
        // host:port form that DeviceDiscover splits at its last colon.
        System.setProperty(DeviceDiscover.SSDP_ADDRESS_PROPERTY, "127.0.0.1:" + camera.getSsdpPort());
        return camera;
    }

    public static void connectWifiToLoopback() throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        wifiManager.setWifiEnabled(true);
        // Robolectric's WifiManager returns this WifiInfo from getConnectionInfo, so its address
        // reads as loopback; Wi-Fi is enabled as well.
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }
}
