/*
 * Carries one device found by SsdpClient.search to an SsdpHandler. The search callback sets the IP
 * address and description URL, and for service-type matches also copies the device's icons through
 * setIconList. Readers then take the values back through the getters.
 */
package com.draratro.scalar.lib.ddclient.ssdp;

import com.draratro.scalar.lib.ddclient.IconInfo;

import java.util.ArrayList;

/**
 * SSDPクライアントのレスポンス。 <br>
 */
public class SsdpResponse {

    /**
     * Starts empty and only grows, so calling setIconList twice adds the icons twice. getIconList
     * returns this list itself, not a copy.
     */
    ArrayList<IconInfo> mIconInfoList = new ArrayList<IconInfo>();
    String mIpAddress;

    String mLocation;

    /**
     * @return IPアドレス
     */
    public String getIpAddress() {
        return mIpAddress;
    }

    /**
     * @return Description.xmlのURL
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * IPアドレスをセットする。
     * @param ipAddress
     */
    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    /**
     * description xml のURLをセットする。
     * @param location
     */
    public void setLocation(String location) {
        mLocation = location;
    }
    
    /**
     * Copies each discovery-library icon field by field into a ddclient IconInfo and appends it. A
     * null array throws NullPointerException when its length is read.
     */
    public void setIconList(com.draratro.scalar.lib.devicediscover.ssdpclient.IconInfo[] iconList) {
        
        int iSize = iconList.length;
        for(int i=0; i < iSize; i++) {
            IconInfo iconInfo = new IconInfo();
            iconInfo.setUrl(iconList[i].URL);
            iconInfo.setMimetype(iconList[i].Mimetype);
            iconInfo.setDepth(iconList[i].Depth);
            iconInfo.setHeight(iconList[i].Height);
            iconInfo.setWidth(iconList[i].Width);
            mIconInfoList.add(iconInfo);
        }
    }
    
    public ArrayList<IconInfo> getIconList() {
        return mIconInfoList;
    }
}
