/*
 * Manages the Bluetooth printer connection for JavaScript under the name btController: status and
 * bond checks, connect and disconnect, and device discovery. Results reach JavaScript in two ways:
 * callbacks on the older methods, and device events through BaseModule.sendEvent on the newer
 * ones, with each event payload packed into one string joined by '='. Connect and disconnect work
 * runs on ThreadUtil's executor and goes through BluetoothUtil, the same singleton btPrinter
 * prints through. A single BTDeviceDiscovery is kept in a field between discoveryDevices and
 * stopDiscoveryDevice.
 */
package com.cydatra.cxm.mobile.reactpackage.module;

import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.cydatra.cxm.bean.print.PrinterInfo;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.reactpackage.BaseModule;
import com.cydatra.cxm.print.BTDeviceDiscovery;
import com.cydatra.cxm.print.BluetoothUtil;
import com.cydatra.cxm.print.PrinterManage;
import com.cydatra.cxm.util.LogUtil;
import com.cydatra.cxm.util.ThreadUtil;

public class PrinterControllerNativeModule extends BaseModule {

    private static final String TAG = "PrinterControllerNativeModule";

    /**
     * Payload is a true or false flag, then '=', then a message.
     */
    public static final String EVENT_DEVICE_CONNECT_MSG_RESULT = "EventDeviceConnectResult";
    public static final String EVENT_FOUND_DEVICE_MAC = "EventFoundDeviceMac";
    /**
     * Payload is the MAC, then '=', then the device name.
     */
    public static final String EVENT_FOUND_DEVICE_NAME_AND_MAC = "EventFoundDeviceNameAndMac";
    /**
     * Created on first discoveryDevices and cleared by stopDiscoveryDevice, so a repeated
     * discoveryDevices without a stop calls start again on the same instance.
     */
    private BTDeviceDiscovery deviceDiscovery;

    public PrinterControllerNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void isDeviceOK(Callback callback) {
        boolean isOk = BluetoothUtil.getInstance().getPrintStatus() == PrinterManage.DeviceConnectStatus.SUCCESS;
        LogUtil.d(TAG, "isDeviceOK: " + isOk);
        // Unlike btPrinter's version of this check, a null callback here throws.
        callback.invoke(isOk);
    }

    @ReactMethod
    public void isBond(String mac, Callback callback) {
        boolean isBond = BluetoothUtil.getInstance().isBond(mac);
        LogUtil.d(TAG, "isBond: " + isBond);
        callback.invoke(isBond);
    }

    @ReactMethod
    public void connect2BlueToothdeviceOnMsgCallback(final String mac) {
        ThreadUtil.getInstance().execute(() -> BluetoothUtil.getInstance().connect2BlueToothdevice(mac, (resultCode, msg) -> {
            LogUtil.d(TAG, "resultCode: " + resultCode + ", msg: " + msg);
            if (resultCode == PrinterManage.DeviceConnectionListener.RESULT_SUCCESS) {
                sendEvent(EVENT_DEVICE_CONNECT_MSG_RESULT, "true=已连接");
            } else if (!TextUtils.isEmpty(msg)) {
                sendEvent(EVENT_DEVICE_CONNECT_MSG_RESULT, "false=" + msg);
            }
        }));
    }

    @Deprecated
    @ReactMethod
    public void connect2BlueToothdevice(String mac, Callback errorCallback, Callback successCallback) {
        ThreadUtil.getInstance().execute(() -> BluetoothUtil.getInstance().connect2BlueToothdevice(mac, (resultCode, msg) -> {
            LogUtil.d(TAG, "resultCode: " + resultCode + ", msg: " + msg);
            // An exception while invoking either callback, such as invoking a bridge callback a
            // second time, is logged, and rethrown only for debug-signed builds.
            try {
                if (resultCode == PrinterManage.DeviceConnectionListener.RESULT_SUCCESS) {
                    successCallback.invoke("已连接");
                } else {
                    errorCallback.invoke(msg);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "connect2BlueToothdevice call back fail.");
                if (CommonApplication.getInstance().isDebugSignature()) {
                    throw e;
                }
            }
        }));
    }

    @ReactMethod
    public void disconnect2BlueToothdevice(Callback callback) {
        ThreadUtil.getInstance().execute(() -> {
            BluetoothUtil.getInstance().disConnect();
            // Reports "true" as soon as disConnect returns, without checking its outcome.
            callback.invoke("true");
        });
    }

    @ReactMethod
    public void discoveryDevices() {
        LogUtil.d(TAG, "discoveryDevices begin.");
        if (null == deviceDiscovery) {
            // Every found printer sends a MAC event; printers with a name also send a name-and-MAC
            // event, so named devices produce two events.
            deviceDiscovery = new BTDeviceDiscovery((PrinterInfo printer) -> {
                LogUtil.d(TAG, "sendEvent printer: " + printer);
                sendEvent(EVENT_FOUND_DEVICE_MAC, printer.getMac());
                if (!TextUtils.isEmpty(printer.getName())) {
                    sendEvent(EVENT_FOUND_DEVICE_NAME_AND_MAC, printer.getMac() + "=" + printer.getName());
                }
            });
        }
        deviceDiscovery.start();
    }

    @ReactMethod
    public void stopDiscoveryDevice() {
        LogUtil.d(TAG, "stopDiscoveryDevice.");
        // Calling stop when no discovery is running does nothing.
        if (null != deviceDiscovery) {
            deviceDiscovery.stop();
            deviceDiscovery = null;
        }
    }

    @Override
    public String getName() {
        return "btController";
    }
}
