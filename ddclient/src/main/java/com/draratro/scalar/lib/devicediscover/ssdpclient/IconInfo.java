package com.draratro.scalar.lib.devicediscover.ssdpclient;

/**
 * One icon of a device's description iconList.
 */
public class IconInfo {
    public String URL = "";
    public String Mimetype = "";
    public int Width = 0;
    public int Height = 0;
    public int Depth = 0;
}
