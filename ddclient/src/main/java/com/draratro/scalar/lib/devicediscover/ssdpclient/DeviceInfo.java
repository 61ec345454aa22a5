package com.draratro.scalar.lib.devicediscover.ssdpclient;

/**
 * A device that answered an M-SEARCH, with what its description lists. The arrays are empty,
 * never null.
 */
public class DeviceInfo {
    public String IpAddress = "";
    public String DeviceDescriptionURL = "";
    public ServiceInfo[] Service = new ServiceInfo[0];
    public IconInfo[] IconList = new IconInfo[0];
}
