package com.draratro.scalar.lib.ddclient.ssdp;

/**
 * SSDP関連の処理結果を受け取るハンドラ。 <br>
 */
public interface SsdpHandler {

    /**
     * デバイス検索時のコールバック。 <br> 本コールバック内でtrueを返すと、デバイス検索が終了する。
     * @param ssdpClient SSDPクライアントライブラリ
     * @param response 検索結果
     * @param arg2 引数で渡した任意のオブジェクト
     * @return true：デバイス検索を終了する、false：デバイス検索を終了しない
     */
    boolean onFindDevice(SsdpClient ssdpClient, SsdpResponse response, Object arg2);
}
