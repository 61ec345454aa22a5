package com.draratro.scalar.lib.devicediscover.ssdpclient;

/**
 * What DeviceDiscover tells its listener about a device: its UDN and its friendly name.
 */
public class DeviceUpdateInfo {
    public String DeviceName = "";
    public String DeviceId = "";
}
