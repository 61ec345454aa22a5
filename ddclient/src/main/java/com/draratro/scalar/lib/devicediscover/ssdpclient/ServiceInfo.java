package com.draratro.scalar.lib.devicediscover.ssdpclient;

/**
 * One service of a device's description serviceList.
 */
public class ServiceInfo {
    public String ServiceType = "";
}
