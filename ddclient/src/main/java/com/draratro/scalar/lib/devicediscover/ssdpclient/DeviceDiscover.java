package com.draratro.scalar.lib.devicediscover.ssdpclient;

import com.draratro.scalar.lib.ddclient.http.HttpClient;
import com.draratro.scalar.lib.ddclient.http.HttpException;
import com.draratro.scalar.lib.ddclient.ssdp.SsdpClient;
import com.draratro.scalar.lib.ddclient.util.DevLog;
import com.draratro.scalar.lib.ddclient.util.TagItem;
import com.draratro.scalar.lib.ddclient.util.XMLParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends SSDP M-SEARCH requests for one search target until Stop, reads the unicast replies,
 * fetches each new device's description from its LOCATION and tells the listener once per
 * device.
 */
public class DeviceDiscover {
    private static final String TAG = DeviceDiscover.class.getSimpleName();

    /**
     * System property naming the host:port that requests go to instead of the SSDP group, for
     * example "127.0.0.1:1900".
     */
    public static final String SSDP_ADDRESS_PROPERTY = "com.draratro.scalar.ssdp.address";

    private static final int EVENT_DEVICE_FOUND = 1;

    public interface OnNotifyDeviceStatusListener {
        public void OnNotifyDeviceStatus(int event, DeviceUpdateInfo updateInfo);
    }

    private String mNetIf;
    private String mSearchTarget;
    private OnNotifyDeviceStatusListener mListener;
    private MulticastSocket mSocket;
    private Thread mThread;
    private volatile boolean mIsRunning = false;

    /**
     * Devices found so far, by UDN.
     */
    private Map<String, DeviceInfo> mDevices = new HashMap<String, DeviceInfo>();

    /**
     * @param netIf name of the interface to send from; null for the default one
     */
    public DeviceDiscover(String netIf, String searchTarget) {
        mNetIf = netIf;
        mSearchTarget = searchTarget;
    }

    /**
     * Opens the socket on the address of the interface named netIf. On failure it is logged and
     * Start finds nothing.
     */
    public void Initialize() {
        try {
            NetworkInterface netIf = null;
            InetAddress localAddress = null;
            if (mNetIf != null) {
                netIf = NetworkInterface.getByName(mNetIf);
            }
            if (netIf != null) {
                for (InetAddress address : Collections.list(netIf.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        localAddress = address;
                    }
                }
            }
            mSocket = new MulticastSocket(new InetSocketAddress(localAddress, 0));
            if (netIf != null) {
                mSocket.setNetworkInterface(netIf);
            }
            // Each request waits this long for replies before it is sent again.
            mSocket.setSoTimeout(SsdpClient.SSDP_SINGLE_SEARCH_TIMEOUT);
        } catch (IOException e) {
            DevLog.e(TAG, "Initialize failed: " + e.getMessage());
        }
    }

    public void SetDeviceStatusCallback(OnNotifyDeviceStatusListener listener) {
        mListener = listener;
    }

    public void Start() {
        if (mSocket == null) {
            return;
        }
        mIsRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                discover();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Returns after the discovery thread has ended.
     */
    public void Stop() {
        mIsRunning = false;
        if (mThread == null) {
            return;
        }
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
    }

    public void Finalize() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * Null for a device that has not been found.
     */
    public DeviceInfo GetDeviceInfo(String deviceId) {
        return mDevices.get(deviceId);
    }

    /**
     * The group address and port, or the host:port that SSDP_ADDRESS_PROPERTY gives.
     */
    static InetSocketAddress getSsdpAddress() {
        String setting = System.getProperty(SSDP_ADDRESS_PROPERTY);
        if (setting == null) {
            return new InetSocketAddress(SsdpClient.SSDP_ADDRESS, SsdpClient.SSDP_PORT);
        }
        int colon = setting.lastIndexOf(':');
        return new InetSocketAddress(setting.substring(0, colon),
                Integer.parseInt(setting.substring(colon + 1)));
    }

    private void discover() {
        byte[] request = SsdpClient.createSsdpRequest(mSearchTarget, SsdpClient.SSDP_SINGLE_SEARCH_TIMEOUT)
                .toString().getBytes();
        byte[] buffer = new byte[SsdpClient.PACKET_BUFF_SIZE];
        InetSocketAddress ssdpAddress = getSsdpAddress();
        DevLog.d(TAG, "M-SEARCH to " + ssdpAddress + " ST: " + mSearchTarget);
        while (mIsRunning) {
            try {
                mSocket.send(new DatagramPacket(request, request.length, ssdpAddress));
                // Replies are read until none arrives for the socket's timeout.
                while (mIsRunning) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    mSocket.receive(packet);
                    onReply(new String(packet.getData(), 0, packet.getLength()), packet.getAddress());
                }
            } catch (SocketTimeoutException e) {
                // Send the request again.
            } catch (IOException e) {
                DevLog.e(TAG, "M-SEARCH failed: " + e.getMessage());
                break;
            }
        }
    }

    private void onReply(String reply, InetAddress address) {
        // The USN starts with the device's UDN, followed by "::" and the target when they differ.
        String udn = SsdpClient.getDDString(reply, "USN: ");
        if (udn.contains("::")) {
            udn = udn.substring(0, udn.indexOf("::"));
        }
        if (mDevices.containsKey(udn)) {
            return;
        }
        String location = SsdpClient.getDDString(reply, "LOCATION: ");
        TagItem deviceTag;
        try {
            deviceTag = XMLParser.parseXML(new HttpClient().httpGet(location, SsdpClient.DEVICE_DESCRIPTION_TIMEOUT))
                    .getChild("device");
        } catch (HttpException e) {
            DevLog.e(TAG, "description not read: " + location);
            return;
        }
        if (deviceTag == TagItem.NULL_TAG) {
            DevLog.e(TAG, "not a device description: " + location);
            return;
        }

        DeviceInfo info = new DeviceInfo();
        info.IpAddress = SsdpClient.createIpAddressString(address.getAddress());
        info.DeviceDescriptionURL = location;
        List<TagItem> services = deviceTag.getChild("serviceList").getChildList("service");
        info.Service = new ServiceInfo[services.size()];
        for (int i = 0; i < services.size(); i++) {
            info.Service[i] = new ServiceInfo();
            info.Service[i].ServiceType = services.get(i).getChild("serviceType").getBody();
        }
        List<TagItem> icons = deviceTag.getChild("iconList").getChildList("icon");
        info.IconList = new IconInfo[icons.size()];
        for (int i = 0; i < icons.size(); i++) {
            TagItem iconTag = icons.get(i);
            info.IconList[i] = new IconInfo();
            info.IconList[i].URL = iconTag.getChild("url").getBody();
            info.IconList[i].Mimetype = iconTag.getChild("mimetype").getBody();
            info.IconList[i].Width = iconTag.getChild("width").getBody(0);
            info.IconList[i].Height = iconTag.getChild("height").getBody(0);
            info.IconList[i].Depth = iconTag.getChild("depth").getBody(0);
        }
        mDevices.put(udn, info);

        DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
        updateInfo.DeviceId = udn;
        updateInfo.DeviceName = deviceTag.getChild("friendlyName").getBody();
        if (mListener != null) {
            mListener.OnNotifyDeviceStatus(EVENT_DEVICE_FOUND, updateInfo);
        }
    }
}
