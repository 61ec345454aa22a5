package com.draratro.scalar.lib.ddclient.ssdp;

import com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceDiscover;
import com.draratro.stubs.NetworkCamera;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the description of a camera that offers the given Web API services, and starts the
 * networked-camera stand-in on it with the SSDP address setting pointed at it.
 */
public final class TestCamera {
    public static final String FRIENDLY_NAME = "Test Camera";
    public static final String MODEL_NAME = "TC-1";
    public static final String ICON_URL = "/icon48.png";

    private TestCamera() {
    }

    public static File writeDescription(File file, String udn, String... webApiServices) throws IOException {
        StringBuilder services = new StringBuilder();
        for (String service : webApiServices) {
            services.append("<X_ScalarWebAPI_Service><X_ScalarWebAPI_ServiceType>").append(service)
                    .append("</X_ScalarWebAPI_ServiceType><X_ScalarWebAPI_ActionList_URL>http://127.0.0.1/api")
                    .append("</X_ScalarWebAPI_ActionList_URL><X_ScalarWebAPI_AccessType/></X_ScalarWebAPI_Service>\n");
        }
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

    public static NetworkCamera start(String udn, String... webApiServices) throws Exception {
        File file = File.createTempFile("description", ".xml");
        file.deleteOnExit();
        NetworkCamera camera = new NetworkCamera(writeDescription(file, udn, webApiServices), 0, 0);
        camera.start();
        System.setProperty(DeviceDiscover.SSDP_ADDRESS_PROPERTY, "127.0.0.1:" + camera.getSsdpPort());
        return camera;
    }
}
