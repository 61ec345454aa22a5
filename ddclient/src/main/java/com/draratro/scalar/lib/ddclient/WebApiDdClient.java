/*
 * Finds devices on the local Wi-Fi network that offer a requested set of Web API services. The
 * constructor finds the network interface that holds the current Wi-Fi IPv4 address and passes its
 * name to the shared SsdpClient. searchDevices runs an SSDP search on a new thread, builds a
 * DeviceInfo from each response and reports only devices that list every requested service type.
 * SearchStart is sent first from that thread, then SearchFinished or SearchCanceled when the
 * search call returns. The cancel methods pass cancellation to the SSDP and HTTP clients.
 */
package com.draratro.scalar.lib.ddclient;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draratro.scalar.lib.ddclient.http.HttpClient;
import com.draratro.scalar.lib.ddclient.ssdp.SsdpClient;
import com.draratro.scalar.lib.ddclient.ssdp.SsdpHandler;
import com.draratro.scalar.lib.ddclient.ssdp.SsdpResponse;
import com.draratro.scalar.lib.ddclient.util.DevLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WebApiDdClient {

    public interface SearchNotify {
        public void onNotifySearchStatus(SearchStatus status);

        public void onFindDevice(DeviceInfo deviceInfo);
    }

    public interface ApiListNotify {
        public void onNotifyApiListStatus(SearchStatus searchStatus);

        public void onFindApi(ArrayList<WebApiAction> result);
    }

    public enum SearchStatus {
        SearchStart,
        SearchFinished,
        SearchCanceled,
        SearchError,
    }

    private WifiManager mWifiMgr = null;

    static final int API_LIST_TIMEOUT = 10000;

    /**
     * The tag is SsdpClient's simple name, so this class's log lines appear under that name.
     */
    static final String TAG = SsdpClient.class.getSimpleName();

    SsdpClient mSsdp;

    SsdpResponse mResponse;

    private SsdpClient mSsdpClient;
    private HttpClient mHttpClient;

    /**
     * mWifiMgr must be set before getNetworkInterface runs, since it reads it; a null interface
     * name is passed on when Wi-Fi is off, has no address or the lookup fails.
     */
    public WebApiDdClient(Context context) {
        Object service = context.getSystemService(Context.WIFI_SERVICE);
        if (service != null && service instanceof WifiManager) {
            mWifiMgr = (WifiManager) service;
        }
        mSsdpClient = SsdpClient.getInstance(getNetworkInterface());
        mHttpClient = new HttpClient();
    }

    /**
     * Returns at once; all work and callbacks for this search start on the new thread, and
     * timeoutMsec is passed straight to the SSDP search.
     */
    public void searchDevices(final String[] webApiService, final SearchNotify notify, final int timeoutMsec) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                notify.onNotifySearchStatus(SearchStatus.SearchStart);
                int ret = mSsdpClient.searchWebApiDevice(new SsdpHandler() {
                    @Override
                    public boolean onFindDevice(SsdpClient ssdp, SsdpResponse response, Object tag) {
                        DeviceInfo deviceInfo = ssdp.createDeviceInfo(response.getLocation(),
                                response.getIpAddress());
                        if (deviceInfo == null) {
                            DevLog.e(TAG, "deviceInfo is null");
                            return false;
                        }

                        deviceInfo.setIconInfoList(response.getIconList());

                        DevLog.d(TAG, "Device found: " + deviceInfo.getModelName()
                                + "    UDN: " + deviceInfo.getUdn());

                        // A device matches only if every name in webApiService is among its
                        // service types; the loop stops at the first missing name. An empty
                        // webApiService array leaves hit false, so no device is reported.
                        boolean hit = false;
                        for (String searchName : webApiService) {
                            // Check service
                            hit = false;
                            for (WebApiServiceInfo s : deviceInfo.getServiceInfo()) {
                                if (s.getServiceType().equals(searchName)) {
                                    hit = true;
                                    break;
                                }
                            }

                            DevLog.d(TAG, "Check ScalarWebAPI service: " + searchName + " -> " + hit);

                            if (hit == false) {
                                break;
                            }
                        }

                        if (hit == true) {
                            notify.onFindDevice(deviceInfo);
                        }

                        return false;
                    }
                }, null, timeoutMsec);
                // SearchError is never sent here; any non-success result, whether a failure or a
                // cancel, reaches the caller as SearchCanceled.
                if (ret == SsdpClient.RETURN_TYPE_SUCCESS) {
                    notify.onNotifySearchStatus(SearchStatus.SearchFinished);
                } else {
                    // 0 以外ならエラーが起きていると考える
                    notify.onNotifySearchStatus(SearchStatus.SearchCanceled);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns false only when no SSDP client exists; it does not wait for the search thread to
     * finish.
     */
    public boolean cancelSearchDevices() {
        if (mSsdpClient == null) {
            return false;
        }
        mSsdpClient.cancel();
        return true;
    }

    /**
     * Sets the HTTP client's cancel flag, which its read loop checks between chunks.
     */
    public boolean cancelSearchApi() {
        if (mHttpClient == null) {
            return false;
        }
        mHttpClient.cancel();
        return true;
    }

    private String getNetworkInterface(){
        if (mWifiMgr == null || !mWifiMgr.isWifiEnabled()) {
            return null;
        }

        WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        if (ip == 0) {
            return null;
        }

        String ipStr = String.valueOf(((ip >> 0) & 0xff)) + "."
                + String.valueOf(((ip >> 8) & 0xff)) + "."
                + String.valueOf(((ip >> 16) & 0xff)) + "."
                + String.valueOf(((ip >> 24) & 0xff));
        NetworkInterface netinf;
        try {
            // getByName on a dotted numeric literal parses it without a DNS lookup; the result is
            // the display name of the interface holding that address.
            netinf = NetworkInterface.getByInetAddress(InetAddress.getByName(ipStr));
            if (netinf == null) {
                return null;
            }
            return netinf.getDisplayName();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }
}
