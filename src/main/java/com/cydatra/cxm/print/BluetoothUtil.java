/*
 * Manages one Bluetooth printer connection through the PrinterInstance SDK and is shared via
 * getInstance. connect2BlueToothdevice resolves a MAC to mDevice, then starts a ConnectThread at
 * once if the device is bonded, or starts pairing if it is not. boundDeviceReceiver follows
 * bond-state broadcasts for mDevice: it starts the thread on BOND_BONDED and reports failure on
 * BOND_NONE. ConnectThread retries opening the connection and posts the result to the main thread
 * through mHandler, which is also handed to the SDK and whose messages update isConnected.
 * isRequestConnecting admits one request at a time, and stopDiscoveryConnect ends the retries
 * early.
 */
package com.cydatra.cxm.print;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;

import com.printer.sdk.PrinterInstance;
import com.cydatra.cxm.bean.print.PrinterInfo;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.common.SessionData;
import com.cydatra.cxm.util.LogUtil;
import com.cydatra.cxm.util.ToastUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

/**
 * 基于连接打印机PrinterInstance处理蓝牙操作（连接、断开、获取打印机信息，等）
 */
public class BluetoothUtil {

    private static final String TAG = BluetoothUtil.class.getSimpleName();

    /**
     * tryCount starts at 1 and the loop runs while it is at most 10, so there are 10
     * openConnection attempts, each followed by a 500 ms sleep: about 5 s of waiting before
     * failure is reported.
     */
    private static final int MAX_TRY_COUNT = 10;
    private static BluetoothUtil instance;
    private Context mContext;
    private BluetoothDevice mDevice;
    /**
     * Allows one pending request at a time. It is cleared when the connect thread ends, when the
     * device lookup fails, when pairing cannot start and on a bond failure.
     */
    private volatile boolean isRequestConnecting = false;
    /**
     * Written by ConnectThread from openConnection, by mHandler messages and by disConnect;
     * volatile because these run on the connect thread and on the main thread.
     */
    private volatile boolean isConnected = false;
    private PrinterInstance myPrinter;
    /**
     * Set true when a ConnectThread starts; stopDiscoveryConnect clears it so the retry loop exits
     * after its current attempt.
     */
    private volatile boolean connectDeviceRunning = false;

    /**
     * This constant and the next are compared with the bond-failure reason extra in
     * boundDeviceReceiver to choose the error message.
     */
    private static final int BOND_FAIL_REASON_PWD_INVALIDATE = 1;

    private static final int BOND_FAIL_REASON_INPUT_CANCEL = 9;

    /**
     * Holds the caller's listener only on the pairing path, since bonded devices hand the listener
     * straight to ConnectThread; it is cleared after a failure result or by stopDiscoveryConnect.
     */
    private PrinterManage.DeviceConnectionListener listener;

    /**
     * Overwritten by every connect request that finds the device, and used in the success
     * messages.
     */
    private String devicesName = "未知设备";

    public BluetoothUtil() {
        mContext = CommonApplication.getInstance();
        // 注册Receiver来获取蓝牙设备相关的结果
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // boundDeviceReceiver is a field initializer, which Java runs before this constructor
        // body, so it is already set here; it stays registered until release().
        CommonApplication.getInstance().registerReceiver(boundDeviceReceiver, intent);
    }

    public PrinterInstance getPrinter() {
        return myPrinter;
    }

    public static BluetoothUtil getInstance() {
        if (instance == null) {
            instance = new BluetoothUtil();
        }
        return instance;
    }

    /**********************************主要方法************************************************************/

    /**
     * 连接到蓝牙设备
     *
     * @param macAddress 蓝牙设备的mac地址
     * @param listener Callback
     */
    public void connect2BlueToothdevice(String macAddress, PrinterManage.DeviceConnectionListener listener) {
        LogUtil.d(TAG, "connect2BlueToothdevice macAddress: " + macAddress);
        // A second call while one is pending gets RESULT_REQUESTING at once and changes no state,
        // so the earlier request keeps mDevice and listener.
        if (isRequestConnecting) {
            listener.onConnectResul(PrinterManage.DeviceConnectionListener.RESULT_REQUESTING, "正在连接设备中,请稍候");
            return;
        }

        isRequestConnecting = true;
        try {
            // getRemoteDevice throws for a malformed address, and the catch turns that into
            // RESULT_FAIL and frees the request slot.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        } catch (Exception e) {
            LogUtil.e(TAG, "getRemoteDevice fail.", e);
            isRequestConnecting = false;
            listener.onConnectResul(PrinterManage.DeviceConnectionListener.RESULT_FAIL, e.getMessage());
            return;
        }

        if (mDevice == null) {
            LogUtil.w(TAG, "The device \"" + macAddress + "\" not found.");
            isRequestConnecting = false;
            listener.onConnectResul(PrinterManage.DeviceConnectionListener.RESULT_FAIL, "未发现设备,请确认设备已开启.");
            return;
        }

        // The name falls back in this order: the device's own name, then the name stored in
        // SessionData for this MAC, then an empty string, so messages don't print null.
        devicesName = mDevice.getName();
        if (TextUtils.isEmpty(devicesName)) {
            PrinterInfo info = SessionData.getInstance().getBtPrinter(mDevice.getAddress());
            if (info != null) {
                devicesName = info.getName();
            }
        }
        if (TextUtils.isEmpty(devicesName)) {
            devicesName = "";
        }

        LogUtil.d(TAG, "Begin connect to device " + devicesName + "(" + macAddress + ").");
        if (BluetoothDevice.BOND_BONDED == mDevice.getBondState()) { // 如果已经配对，直接连接打印机
            connect2device(listener);
        } else {
            LogUtil.d(TAG, "The device " + devicesName + "(" + macAddress + ") not bond.");
            // Stored before pairing because the bond result arrives later in boundDeviceReceiver,
            // which needs the listener to report it.
            this.listener = listener;
            pairDevice();
        }
    }

    /**
     * 蓝牙设备配对
     */
    private void pairDevice() {
        LogUtil.d(TAG, "pairDevice begin.");

        boolean success = false;
        try {
            // createBond is called through reflection. When it starts, the outcome arrives later as
            // bond-state broadcasts.
            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
            success = (Boolean) createBondMethod.invoke(mDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "createBond is success?: " + success);
        // No broadcast follows a pairing that did not start, so the request ends here.
        if (!success && listener != null) {
            isRequestConnecting = false;
            listener.onConnectResul(PrinterManage.DeviceConnectionListener.RESULT_FAIL, "配对失败,请重试!");
            // Clearing the listener keeps a later stopDiscoveryConnect from reporting a second
            // result.
            listener = null;
        }
    }

    /**
     * 根据Mac获取设备状态
     *
     * @param macAddress Bluetooth device Mac
     * @return Device bond status. true is bond, false not bond.
     */
    public boolean isBond(String macAddress) {
        // Asks the adapter for the bond state directly; a malformed MAC or a missing adapter ends
        // in the catch and gives false.
        try {
            return BluetoothDevice.BOND_BONDED == BluetoothAdapter
                    .getDefaultAdapter().getRemoteDevice(macAddress)
                    .getBondState();
        } catch (Exception e) {
            LogUtil.w(TAG, "Get status fail", e);
        }
        return false;
    }

    /**
     * 连接到蓝牙设备
     */
    private void connect2device(PrinterManage.DeviceConnectionListener listener) {
        // Each call starts a new thread, so the blocking retries and sleeps stay off the caller's
        // thread; the listener is null when the bond receiver calls this after the field was
        // cleared.
        new ConnectThread(listener).start();
    }

    /**
     * 线程连接蓝牙设备
     */
    private class ConnectThread extends Thread {

        private PrinterManage.DeviceConnectionListener listener;

        public ConnectThread(PrinterManage.DeviceConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Reset first, so a connection left over from earlier cannot end the loop before any
            // attempt is made.
            isConnected = false;
            LogUtil.d(TAG, "ConnectThread openConnection start." + isConnected);
            connectDeviceRunning = true;

            int tryCount = 1;
            // 尝试10次连接,每次间隔0.5s
            while (!isConnected && tryCount <= MAX_TRY_COUNT && connectDeviceRunning) {
                // Besides a successful openConnection, the loop also ends when mHandler receives
                // what 101, which sets isConnected, or when stopDiscoveryConnect clears
                // connectDeviceRunning.
                tryCount++;
                resetDeviceConnect();

                LogUtil.d(TAG, "Try openConnection " + tryCount + " --> " + isConnected);
                SystemClock.sleep(500);
            }

            // The slot is freed before the result is posted, so the listener can start a new
            // request from its callback.
            isRequestConnecting = false;
            // With no listener, the outcome is kept only in isConnected.
            if (listener == null) {
                LogUtil.d(TAG, "End ConnectThread #1");
                return;
            }
            // Posted to the main looper so the callback runs on the UI thread; isConnected is read
            // when the runnable runs, not when it is posted.
            mHandler.post(() -> {
                listener.onConnectResul(isConnected ? PrinterManage.DeviceConnectionListener.RESULT_SUCCESS : PrinterManage.DeviceConnectionListener.RESULT_FAIL,
                        isConnected ? "连接打印机\"" + devicesName + "\"成功" : "尝试连接失败,请重启打印机再试.");
            });
            LogUtil.d(TAG, "End ConnectThread #2 listener： " + listener);
        }

        private void resetDeviceConnect() {
            // Each attempt closes the previous printer before replacing it, so myPrinter holds
            // only the newest PrinterInstance.
            try {
                if (myPrinter != null) {
                    myPrinter.closeConnection();
                }
            } catch (Exception e) {
                LogUtil.w(TAG, "openConnection fail", e);
            }

            try {
                // 获取printer对象
                myPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler);
                // 打开连接
                isConnected = myPrinter.openConnection();
            } catch (Exception e) {
                // Any exception leaves isConnected unchanged and the loop simply tries again.
                LogUtil.w(TAG, "openConnection fail", e);
            }
        }
    }

    /**
     * 断开当前打印机连接
     */
    public void disConnect() {
        LogUtil.d(TAG, "disConnect, isConnected: " + isConnected);
        // Only closes the link and clears isConnected; myPrinter is kept, and the next
        // ConnectThread attempt closes it again before replacing it.
        if (myPrinter != null) {
            myPrinter.closeConnection();
        }
        isConnected = false;
    }

    /**
     * 检测当前连接的设备的打印状态
     *
     * @return Return printer status code.
     */
    public int getPrintStatus() {
        LogUtil.d(TAG, "getPrintStatus begin, isConnected: " + isConnected);
        // UN_CONNECT is returned when no printer exists yet, and also when getCurrentStatus
        // throws.
        int status = PrinterManage.DeviceConnectStatus.UN_CONNECT;

        if (myPrinter == null) {
            return status;
        }

        try {
            // 获取打印机当前状态
            status = myPrinter.getCurrentStatus();
        } catch (Exception e) {
            LogUtil.e(TAG, "getCurrentStatus fail.", e);
        }
        LogUtil.d(TAG, "getPrintStatus: " + status);

        // The switch only logs; the status code from the printer is returned unchanged.
        switch (status) {
            case PrinterManage.DeviceConnectStatus.CAP_OPEN:
                LogUtil.w(TAG, "Printer cap open.");
                break;
            case PrinterManage.DeviceConnectStatus.OUT_PAPER:
                LogUtil.w(TAG, "Printer out of paper.");
                break;
            case PrinterManage.DeviceConnectStatus.TIP_OUT_PAGER:
                LogUtil.w(TAG, "Printer tip out of pager.");
                break;
            case PrinterManage.DeviceConnectStatus.SUCCESS:
                LogUtil.d(TAG, "Printer is ok.");
                break;
            default:
                LogUtil.w(TAG, "Printer else error.");
                break;
        }
        return status;
    }

    /**
     * 判断设备是否配对
     *
     * @param macAddress 设备的macAddress
     * @return boolean true for paired and false for not paired
     */
    public boolean isPair(String macAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false; // 手机不支持蓝牙功能
        }

        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            return false; // 没有已配对的设备
        }

        for (BluetoothDevice device : bondedDevices) {
            // An exact string match, so macAddress must use the same letter case that getAddress
            // returns.
            if (device.getAddress().equals(macAddress)) {
                return true; // 已配对
            }
        }

        return false; // 未配对
    }

    /**
     * 停止搜索并停止建连
     */
    public synchronized void stopDiscoveryConnect(String msg) {
        LogUtil.d(TAG, "stopDiscoveryConnect listener: " + listener + ", isConnected: " + isConnected);
        connectDeviceRunning = false;
        // Reports RESULT_STOP_DISCOVERY only while a pairing listener is still held, then clears
        // it so no second result follows.
        if (listener != null) {
            listener.onConnectResul(PrinterManage.DeviceConnectionListener.RESULT_STOP_DISCOVERY, msg);
            listener = null;
        }
    }

    /**
     * 销毁蓝牙打印操作连接
     */
    public void release() {
        // From here on no bond-state broadcast is handled, so a pairing that completes later no
        // longer starts ConnectThread.
        if (boundDeviceReceiver != null) {
            CommonApplication.getInstance().unregisterReceiver(boundDeviceReceiver);
        }
    }

    /**
     * 用于配对和连接
     */
    private BroadcastReceiver boundDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                // Bond changes for every device arrive here; only those for the device of the
                // current request are handled.
                if (mDevice == null) {
                    return;
                }

                if (!mDevice.equals(device)) {
                    LogUtil.w(TAG, "ACTION_BOND_STATE_CHANGED device " + device.getAddress() + ": Not mapping device.");
                    return;
                }

                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        LogUtil.d(TAG, "bounding......");

                        // While bonding runs, a toast shows the pin stored in SessionData for this
                        // MAC, naming 1234 as the default when the stored pin differs.
                        PrinterInfo info = SessionData.getInstance().getBtPrinter(device.getAddress());
                        if (info != null) {
                            if ("1234".equals(info.getPin())) {
                                ToastUtil.showLong(mContext, "设备pin码\"1234\"");
                            } else {
                                ToastUtil.showLong(mContext, "设备pin码\"" + info.getPin() + "\" 默认\"1234\"");
                            }
                        }

                        break;
                    case BluetoothDevice.BOND_BONDED:
                        LogUtil.d(TAG, "bound success");
                        // Bonding finished, so the connection starts with the listener saved in
                        // connect2BlueToothdevice.
                        connect2device(listener);
                        break;

                    case BluetoothDevice.BOND_NONE:
                        Log.i("BT", "执行顺序----4");
                        // A missing reason extra gives -1, which falls through to the generic
                        // retry message.
                        int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
                        LogUtil.d(TAG, "bound none, reason: " + reason);

                        String errMsg = "配对失败,请重试!";
                        if (BOND_FAIL_REASON_PWD_INVALIDATE == reason) {
                            errMsg = "密码输入错误，请重试"; // 密码无效
                        } else if (BOND_FAIL_REASON_INPUT_CANCEL == reason) {
                            errMsg = "请输入设备密码"; // 用户取消PIN输入
                        }

                        // The listener is cleared after its one result, so stopDiscoveryConnect only
                        // stops the request.
                        isRequestConnecting = false;
                        if (listener != null) {
                            listener.onConnectResul(PrinterManage.DeviceConnectionListener.RESULT_FAIL, errMsg);
                            listener = null;
                        }
                        LogUtil.d(TAG, "用户取消pin码输入");
                        // The listener is already null here, so this call only clears
                        // connectDeviceRunning.
                        stopDiscoveryConnect("");
                        break;
                }
            }
        }
    };

    /**
     * Diagnostic only: logs bonded devices and input devices, and swallows exceptions so the
     * caller continues.
     */
    public void getInputList() {
        try {
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            LogUtil.d(TAG, "getInputList: " + pairedDevices.size());
            for (BluetoothDevice device : pairedDevices) {
                LogUtil.d(TAG, "name: " + device.getName() + ", address: " + device.getAddress() + ", type: " + device.getType() + ", major: " + device.getBluetoothClass().getMajorDeviceClass());
            }
            
            int[] inputDevices = InputDevice.getDeviceIds();
            LogUtil.d(TAG, "inputDevices:  " + Arrays.toString(inputDevices));
            for (int i : inputDevices) {
                InputDevice input = InputDevice.getDevice(i);
                LogUtil.d(TAG, "Input: " + input.getName() + ", id: " + input.getId() + ", getKeyboardType: " + input.getKeyboardType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main-looper handler passed to PrinterInstance.getPrinterInstance; its messages keep
     * isConnected current while the connect thread polls it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        @SuppressLint("ShowToast")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 101 marks the link open and shows a success toast; 102 and 103 clear it;
                // 104 clears it and shows a toast that no printer was found, asking for a device
                // restart.
                case 101:
                    isConnected = true;
                    ToastUtil.showLong(mContext, "连接打印机" + devicesName + "成功");
                    break;
                case 102:
                    isConnected = false;
                    break;
                case 103:
                    isConnected = false;
                    break;
                case 104:
                    isConnected = false;
                    ToastUtil.showLong(mContext, "没找到打打印机,请重启下设备");
                    break;
            }
        }
    };
}
