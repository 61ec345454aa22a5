/*
 * Discovers devices over SSDP and turns their description XML into DeviceInfo records. search
 * starts a fresh DeviceDiscover on the configured network interface and polls every 50 ms until
 * the shared mIsCanceled flag is set or the total timeout passes. Matches reach an SsdpHandler as
 * SsdpResponse objects carrying the IP address and description URL. searchWebApiDevice and
 * receiveSsdpResponse are entry points built on search, and createDeviceInfo fetches a description
 * URL over HTTP and parses it. One instance is shared through getInstance, and search is
 * synchronized, so searches on it run one at a time.
 */
package com.draratro.scalar.lib.ddclient.ssdp;

import com.draratro.scalar.lib.ddclient.DeviceInfo;
import com.draratro.scalar.lib.ddclient.WebApiServiceInfo;
import com.draratro.scalar.lib.ddclient.http.HttpClient;
import com.draratro.scalar.lib.ddclient.http.HttpException;
import com.draratro.scalar.lib.ddclient.util.DevLog;
import com.draratro.scalar.lib.ddclient.util.TagItem;
import com.draratro.scalar.lib.ddclient.util.XMLParser;
import com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceDiscover;
import com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceUpdateInfo;

/** 
 * SSDPクライアンライブラリ。 <br>
 */
public class SsdpClient {
    private static final String TAG = SsdpClient.class.getSimpleName();

    public static final String SSDP_ADDRESS = "239.255.255.250"; //$NON-NLS-1$
    public static final int SSDP_PORT = 1900;

    // M-Search パケット送信時からパケット受信完了までの1つのM-Searchのタイムアウト
    public static final int SSDP_SINGLE_SEARCH_TIMEOUT = 500;
    /**
     * Used by receiveSsdpResponse as the total wait of each attempt.
     */
    static final int SSDP_TOTAL_TIMEOUT = 5000;
    static final int WOL_TOTAL_TIMEOUT = 10000;
    /**
     * Number of search attempts in receiveSsdpResponse, so a device that never answers costs about
     * 2 × 5000 ms.
     */
    static final int WOL_SEARCH_TRY = 2;

    // M-Searchコマンド送信からUPnPデバイスからのレスポンスを待つまでの待ち時間
    static final int SSDP_SEARCH_WEBAPI_TIMEOUT = 5000;
    static final int SSDP_SEARCH_UUID_TIMEOUT = 2000;
    static final int SSDP_GET_ADDRESS_TIMEOUT = 5000; // M-Search の結果からアドレス情報を抽出するものをタイムアウト
    public static final int DEVICE_DESCRIPTION_TIMEOUT = 10000;

    public static final int PACKET_BUFF_SIZE = 1024;

    static final String SSDP_WEBAPI_SERVICE = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    static final String SSDP_BASIC_DEVICE = "urn:schemas-upnp-org:device:Basic:1";
    static final boolean SSDP_CFW_MODULE = true; // CFWによる疑似M-Search用フラグ

    /**
     * Created lazily by getInstance and then reused by every caller.
     */
    private static SsdpClient mInstance;
    public static final int RETURN_TYPE_SUCCESS = 0;
    public static final int RETURN_TYPE_CANCEL = 1;
    HttpClient mHttpClient = new HttpClient();
    /**
     * Static, so each getInstance call changes the interface used by later searches on the shared
     * instance.
     */
    static String mNetIf;
    String mIpAddress;
    DeviceInfo mDeviceInfo;
    /**
     * Volatile because cancel() is not synchronized and the discovery callback also writes it,
     * while search holds the instance lock and polls the flag in its loop.
     */
    volatile boolean mIsCanceled = false;
    /**
     * Written by the handler that receiveSsdpResponse passes to search, and read after each
     * attempt.
     */
    volatile boolean mIsReceiveResponse;

    private SsdpClient(String netif) {
        mNetIf = netif;
    }

    /**
     * インスタンスを生成する。 <br> 本クラスのメソッドを実行する場合は、必ず本メソッドを実行してインスタンスを取得すること。
     * @return インスタンス
     */
    public static synchronized SsdpClient getInstance(String netif) {
        // Only the first call constructs the instance; the netif of later calls still reaches
        // mNetIf through the assignment below.
        if (mInstance == null) {
            mInstance = new SsdpClient(netif);
        }

        mNetIf = netif;
        return mInstance;
    }

    /**
     * SSDPクライアント処理をキャンセルする。
     */
    public void cancel() {
        mIsCanceled = true;
    }

    /**
     * WebAPIデバイスを検索する。 <br>　本メソッドはブロッキング処理のため、メインスレッドでの実行は避けるべきである。
     * @param handler 検索結果を受け取るハンドラ
     * @param obj ハンドラに渡す任意のオブジェクト
     * @param totalTimeout タイムアウト時間（msec）
     * @return SSDPクライアント処理結果<br> RETURN_TYPE_SUCCESS : 成功<br> RETURN_TYPE_CANCEL
     *         : cancel()によるキャンセル
     */
    public int searchWebApiDevice(SsdpHandler handler, Object obj, int totalTimeout) {
        // Matches for this service type arrive through the service-type branch of the search
        // callback, so every matching device is reported until the timeout or cancel().
        return search(SSDP_WEBAPI_SERVICE, SSDP_SEARCH_WEBAPI_TIMEOUT, totalTimeout, handler, obj);
    }

    /**
     * デバイス情報を生成する。
     * @param location Descrption.xmlのURL
     * @param ipAddress デバイスのIPアドレス
     * @return デバイス情報
     */
    public DeviceInfo createDeviceInfo(String location, String ipAddress) {
        DeviceInfo deviceInfo = null;
        String http_str = "";

        // マルチキャストでレスポンスが帰ってくる場合
        if (!"".equals(location)) { //$NON-NLS-1$

            try {
                // userdescriptionを取得
                http_str = mHttpClient.httpGet(location, DEVICE_DESCRIPTION_TIMEOUT);

                // 取得したユーザーディスクリプションをパースしてデバイス情報を作成する
                TagItem tagItem = XMLParser.parseXML(http_str);
                // The TagItem overload returns null when the root element is not "root" or has no
                // device child, and no IP is set in that case.
                deviceInfo = createDeviceInfo(tagItem);
                if (deviceInfo == null) {
                    return null;
                }
                deviceInfo.setIpAddress(ipAddress);
                
                // ベースURLが無い場合はLocationのホスト部分から生成する
                if ("".equals(deviceInfo.getBaseUrl())) { //$NON-NLS-1$
                    int bu_end = location.indexOf("/", "http://".length()); //$NON-NLS-1$
                    deviceInfo.setBaseUrl(location.substring(0, bu_end));
                }
                
            } catch (HttpException e) {
                return null;
            }
        }
        return deviceInfo;
    }

    /**
     * Builds an SSDP M-SEARCH request, with MX in whole seconds by integer division: a timeout of
     * 2000 gives "MX: 2" and 500 gives "MX: 0". The blank line at the end terminates the header
     * block.
     */
    public static StringBuilder createSsdpRequest(String searchTarget, int timeout) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("M-SEARCH * HTTP/1.1\r\n"); //$NON-NLS-1$
        strBuilder.append("HOST: "); //$NON-NLS-1$
        strBuilder.append(SSDP_ADDRESS);
        strBuilder.append(":"); //$NON-NLS-1$
        strBuilder.append(SSDP_PORT);
        strBuilder.append("\r\n"); //$NON-NLS-1$
        strBuilder.append("MAN: \"ssdp:discover\"\r\n"); //$NON-NLS-1$
        strBuilder.append("MX: ").append(timeout / 1000).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        strBuilder.append("ST: ").append(searchTarget).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        strBuilder.append("\r\n"); //$NON-NLS-1$

        return strBuilder;
    }

    /**
     * Linear scan of the device's service types with exact string comparison, returning true on
     * the first match and false when none matches.
     */
    private boolean checkServiceType(com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceInfo pInfo, String st) {
        
        for (int i = 0; i < pInfo.Service.length; i++) {
            if (st.equals(pInfo.Service[i].ServiceType)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Blocks until a match cancels the search, cancel() is called, totalTimeOutMsec passes or the
     * thread is interrupted (its interrupt status is kept). Returns 1 (RETURN_TYPE_CANCEL) in the
     * first two cases and 0 otherwise, so finding a UUID also returns 1.
     */
    synchronized int search(String searchTarget, int ssdpTimeOutMsec, int totalTimeOutMsec, SsdpHandler handler, Object obj) {
        DevLog.d(TAG, "search() called, netIf: " + mNetIf); //$NON-NLS-1$
        // SSDP
        long startTimeMillis = System.currentTimeMillis();
        int isSuccess = RETURN_TYPE_SUCCESS;

        // for new DeviceDiscover Module.
        final DeviceDiscover deviceDiscover = new DeviceDiscover(mNetIf, searchTarget);

        deviceDiscover.Initialize();
        deviceDiscover.SetDeviceStatusCallback(new com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceDiscover.OnNotifyDeviceStatusListener() {

            @Override
            public void OnNotifyDeviceStatus(int event, DeviceUpdateInfo updateInfo) {
                DevLog.d(TAG, ">>" + updateInfo.DeviceName + " found"); //$NON-NLS-1$
                
                // UUID branch: the device id equals the search target. The flag check lets only
                // the first such report through, and setting the flag both ends the polling loop
                // and suppresses later service-branch reports.
                if (searchTarget.equals(updateInfo.DeviceId) && (mIsCanceled == false)) { // UUID検索
                    mIsCanceled = true;
                
                    // Find it!
                    com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceInfo info = deviceDiscover.GetDeviceInfo(updateInfo.DeviceId);

                    SsdpResponse response = new SsdpResponse();
                    response.setIpAddress(info.IpAddress);
                    response.setLocation(info.DeviceDescriptionURL);

                    if (handler != null) {
                        handler.onFindDevice(mInstance, response, obj);
                    }
                }
                
                else {
                
                    com.draratro.scalar.lib.devicediscover.ssdpclient.DeviceInfo info = deviceDiscover.GetDeviceInfo(updateInfo.DeviceId);

                    // Service branch, taken when the device id does not equal the target or the
                    // flag is already set. A device is reported when any of its services has
                    // exactly the searched type.
                    if (checkServiceType(info, searchTarget)) { // サービス検索
                        
                        // Once the search is cancelled or has matched a UUID, later service
                        // matches are dropped.
                        if (mIsCanceled == true) {
                            return;
                        }

                        SsdpResponse response = new SsdpResponse();
                        response.setIpAddress(info.IpAddress);
                        response.setLocation(info.DeviceDescriptionURL);
                        response.setIconList(info.IconList);

                        if (handler != null) {
                            handler.onFindDevice(mInstance, response, obj);
                        }
                    }
                }
            }
        });
        // The flag is reset just before Start, so a cancel() made before this point does not stop
        // this search, while a match or cancel() after Start does.
        mIsCanceled = false;
        deviceDiscover.Start();

        // Each pass checks the elapsed time before sleeping, so with a total of 5000 ms the loop
        // ends on the first check after 5000 ms, up to about 50 ms late.
        while (mIsCanceled == false) {
            // search timeout
            if (totalTimeOutMsec < (System.currentTimeMillis() - startTimeMillis)) {
                DevLog.d(TAG, "SSDP Total Timeout");//$NON-NLS-1$
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // The flag is read after the loop, so a cancel() or UUID match arriving during the final
        // sleep still yields RETURN_TYPE_CANCEL.
        if (mIsCanceled) {
            isSuccess = RETURN_TYPE_CANCEL;
        } else {
            isSuccess = RETURN_TYPE_SUCCESS;
        }
        
        // Each search creates, initializes, starts, stops and finalizes its own DeviceDiscover, so
        // no discovery state carries over between calls.
        deviceDiscover.Stop();
        DevLog.d(TAG, "DeviceDiscover: finalize");
        deviceDiscover.Finalize();
        DevLog.d(TAG, "DeviceDiscover: finish");
        
        return isSuccess;
    }

    /**
     * APP_UUIDを検索しSSDP M-Seacchへのレスポンスを受信しているかを確認する
     * @return true:M-Seacchへのレスポンスあり  false:M-Seacchへのレスポンスなし
     */
    public boolean receiveSsdpResponse(String APP_UUID) {
        
        // Cleared before the attempts so a response from an earlier call is not reported again.
        mIsReceiveResponse = false;
        // Check WakeOnLan.
        for (int i = 0; i < WOL_SEARCH_TRY; i++) {
            // 電源投入実行して指定秒処理を継続する
            DevLog.d(TAG, "M-Search Retry count: " + i);
            // The handler only records that the UUID answered; the target is matched against
            // device ids in the search callback, and this object is passed as the handler
            // argument.
            search(APP_UUID, SSDP_SEARCH_UUID_TIMEOUT, SSDP_TOTAL_TIMEOUT, new SsdpHandler() {

                @Override
                public boolean onFindDevice(SsdpClient ssdp, SsdpResponse response, Object arg2) {
                    mIsReceiveResponse = true;
                    return true;
                }
            }, this);
            // WOLに対するパケット受信あり
            if (mIsReceiveResponse == true) {
                DevLog.d(TAG, "power on");
                break;
            }
        }
        
        return mIsReceiveResponse;
    }
    
    public static String getDDString(String strIn, String target) {
        int label_pos = strIn.indexOf(target);
        if (label_pos == -1) {
            return ""; //$NON-NLS-1$
        }
        int dd_start = label_pos + target.length();
        int dd_end = strIn.indexOf("\r\n", dd_start); //$NON-NLS-1$

        if (dd_start == -1 || dd_end == -1) {
            return ""; //$NON-NLS-1$
        }
        
        return strIn.substring(dd_start, dd_end);
    }

    /**
     * Only the root name and the device child are checked. Other elements are read through
     * getChild without checks, so absent values come from whatever getChild and getBody yield for
     * missing tags.
     */
    DeviceInfo createDeviceInfo(TagItem rootTag) {
        if (!"root".equals(rootTag.getName())) { //$NON-NLS-1$
            return null;
        }

        // DeviceInfo
        TagItem deviceTag = rootTag.getChild("device"); //$NON-NLS-1$
        if (deviceTag == TagItem.NULL_TAG) {
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        TagItem friendlyNameTag = deviceTag.getChild("friendlyName"); //$NON-NLS-1$
        deviceInfo.setFriendlyName(friendlyNameTag.getBody());
        TagItem modelNameTag = deviceTag.getChild("modelName"); //$NON-NLS-1$
        deviceInfo.setModelName(modelNameTag.getBody());
        TagItem udnTag = deviceTag.getChild("UDN"); //$NON-NLS-1$
        deviceInfo.setUdn(udnTag.getBody());
        
        // Web API Version
        TagItem webAPIDeviceInfoTag = deviceTag.getChild("X_ScalarWebAPI_DeviceInfo"); //$NON-NLS-1$
        TagItem webAPIVersionTag = webAPIDeviceInfoTag.getChild("X_ScalarWebAPI_Version"); //$NON-NLS-1$
        deviceInfo.setWebApiVersion(webAPIVersionTag.getBody());

        // ServiceList
        TagItem webAPIServiceList = webAPIDeviceInfoTag.getChild("X_ScalarWebAPI_ServiceList"); //$NON-NLS-1$

        // Adds one WebApiServiceInfo per service element, in document order.
        for (TagItem serviceTag : webAPIServiceList.getChildList("X_ScalarWebAPI_Service")) { //$NON-NLS-1$
            TagItem serviceTypeTag = serviceTag.getChild("X_ScalarWebAPI_ServiceType"); //$NON-NLS-1$
            TagItem actionListURLTag = serviceTag.getChild("X_ScalarWebAPI_ActionList_URL"); //$NON-NLS-1$
            TagItem accessTypeTag = serviceTag.getChild("X_ScalarWebAPI_AccessType"); //$NON-NLS-1$
            deviceInfo.addWebApiServiceInfo(new WebApiServiceInfo(serviceTypeTag.getBody(), actionListURLTag.getBody(),
                    accessTypeTag.getBody()));

            DevLog.i(TAG, "ServiceInfo: " + serviceTypeTag.getBody() + "  "
                            + actionListURLTag.getBody() + "  "
                            + accessTypeTag.getBody());
        }

        return deviceInfo;
    }

    public static String createIpAddressString(byte[] addr) {
        if (addr == null) {
            return ""; //$NON-NLS-1$
        }

        boolean isFirst = true;
        StringBuilder ipAddress = new StringBuilder();
        for (byte b : addr) {
            if (isFirst) {
                isFirst = false;
            } else {
                ipAddress.append("."); //$NON-NLS-1$
            }
            // Masking makes the signed byte -64 print as 192 instead of a negative number.
            int i = b & 0xff;
            ipAddress.append(i);
        }

        return ipAddress.toString();
    }
}
