/*
 * Host operations that fragments call through mMainListener: address checks, BLE disconnect, data
 * writes, the loading indicator and CCT refresh.
 */
package com.valnera.app.smarttravel.fragment;

public interface MainListener {

    boolean isDev0102();

    boolean checkAddress(String address);

    void disconnectBle(String address);

    boolean writeData(byte[] bytes);

    boolean writeData(String address, byte[] bytes);

    void showLoading();

    void stopLoading();

    void showLoadingByTime(int time);

    void refreshCCT(float cct, int brightness);

}
