/*
 * Holds what is known about one discovered device: base URL, model and friendly names, UDN, IP
 * address, Web API version, icon list and the Web API services it offers. Fields start as empty
 * strings and empty lists, so getters return empty values rather than null until set. Services are
 * found by exact service type, and getWebApiListURL turns a type into that service's action list
 * URL.
 */
package com.draratro.scalar.lib.ddclient;

import java.util.ArrayList;

public class DeviceInfo implements Cloneable {
    String mBaseUrl = "";
    String mModelName = "";
    String mFriendlyName = "";
    String mUdn = "";
    String mIpAddress = "";
    String mWebApiVersion = "";
    ArrayList<IconInfo> mIconInfoList = new ArrayList<IconInfo>();
    ArrayList<WebApiServiceInfo> mWebApiServiceInfoList = new ArrayList<WebApiServiceInfo>();

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getUdn() {
        return mUdn;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public ArrayList<IconInfo> getIconInfoList() {
        return mIconInfoList;
    }

    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void setUdn(String udn) {
        mUdn = udn;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    /**
     * Stores the caller's list object itself, so later changes the caller makes to it show up
     * here.
     */
    public void setIconInfoList(ArrayList<IconInfo> list) {
        this.mIconInfoList = list;
    }

    public String getWebApiVersion() {
        return mWebApiVersion;
    }

    public void setWebApiVersion(String webApiVersion) {
        this.mWebApiVersion = webApiVersion;
    }

    public ArrayList<WebApiServiceInfo> getServiceInfo() {
        return mWebApiServiceInfoList;
    }

    public void setWebApiServiceInfo(
            ArrayList<WebApiServiceInfo> serviceInfoList) {
        this.mWebApiServiceInfoList = serviceInfoList;
    }

    public void addWebApiServiceInfo(WebApiServiceInfo serviceInfo) {
        this.mWebApiServiceInfoList.add(serviceInfo);
    }

    /**
     * Scans services in list order and returns the first whose type equals serviceType exactly
     * (case-sensitive), so a later duplicate is never returned; gives null when none match.
     */
    public WebApiServiceInfo getWebApiServiceInfo(String serviceType) {
        for (WebApiServiceInfo s : mWebApiServiceInfoList) {
            if (s.getServiceType().equals(serviceType)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns null when the device lacks the service, otherwise the stored action list URL
     * unchanged.
     */
    public String getWebApiListURL(String serviceType) {
        WebApiServiceInfo service = getWebApiServiceInfo(serviceType);
        if (service == null) {
            return null;
        }
        return service.getActionListUrl();

    }

    /**
     * super.clone makes a shallow copy: the copy shares both ArrayList objects with the original,
     * so adding a service or icon through either object changes both.
     */
    @Override
    public DeviceInfo clone() {
        DeviceInfo o = null;
        try {
            o = (DeviceInfo) super.clone();
        } catch (CloneNotSupportedException ce) {
            // Cannot be thrown
        }
        return o;
    }

}
