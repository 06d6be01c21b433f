/*
 * Declares the contract for printer handling: fetching the default printer, connecting to it and
 * closing it, reading its status, and starting or stopping a device scan, with results reported
 * through the two listener interfaces. Result and status codes are plain int constants, and the
 * IntDef annotations let lint flag values outside each listener's set.
 */
package com.cydatra.cxm.print;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 打印机扫描管理器
 */
public interface PrinterManage {
    String ACTION_DEVICE_FOUND = "com.cydatra.cxm.caixm.base.deivce.found";
    String BUNDLE_DEVICE_NAME = "device_name";

    // 设备连接监听类
    interface DeviceConnectionListener {
        // 连接成功
        int RESULT_SUCCESS = 0;
        // 正在获取连接
        int RESULT_REQUESTING = 1;
        // 停止连接
        int RESULT_STOP_DISCOVERY = 2;
        // 连接失败
        int RESULT_FAIL = 3;

        void onConnectResul(@DeviceConnectionResult int resultCode, String errorMessage);

        /**
         * Source retention only: the annotation serves lint checks and is absent from compiled
         * code.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                DeviceConnectionListener.RESULT_SUCCESS,
                DeviceConnectionListener.RESULT_REQUESTING,
                DeviceConnectionListener.RESULT_STOP_DISCOVERY,
                DeviceConnectionListener.RESULT_FAIL
        })
        @interface DeviceConnectionResult {

        }
    }

    // 设备扫描监听类
    interface DeviceDiscoveryListener {
        // 扫描成功
        int RESULT_SUCCESS = 0;
        // 扫描失败
        int RESULT_FAIL = 3;

        /**
         * Reuses the connection callback's method name, and RESULT_FAIL has the same value 3 as
         * the connection listener's failure code.
         */
        void onConnectResul(@DeviceDiscoveryResult int resultCode, String errorMessage);

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                DeviceDiscoveryListener.RESULT_SUCCESS,
                DeviceDiscoveryListener.RESULT_FAIL
        })
        @interface DeviceDiscoveryResult {
        }
    }

    /**
     * Problem states are negative and success is zero, so a sign check separates failure from
     * success.
     */
    interface DeviceConnectStatus {
        // 连接无效
        int UN_CONNECT = -1;
        // 缺纸
        int OUT_PAPER = -2;
        // 提示缺纸
        int TIP_OUT_PAGER = -3;
        int CAP_OPEN = -4;
        // 连接成功
        int SUCCESS = 0;
    }

    MyPrinter getDefaultPrinter();

    /**
     * 连接操作方法
     * force (为true时忽略已连接状态，强制连接)
     */
    void connect(boolean force, @NonNull DeviceConnectionListener connectionListener);

    /**
     * 连接关闭
     */
    void close();

    int getStatus(boolean query);

    /**
     * 停止扫描设备
     */
    void stopDiscovery();

    /**
     * 扫描设备操作
     */
    void startDiscovery(@NonNull DeviceDiscoveryListener deviceDiscoveryListener);


}
