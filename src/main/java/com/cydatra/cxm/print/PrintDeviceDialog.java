/*
 * Shows a dialog that scans for nearby classic and low-energy Bluetooth devices and lists them
 * against the printers passed in, with the default one checked. show turns Bluetooth on and starts
 * both scans. Results arrive through onLeScan and the DeviceReceiver broadcast handler, and both
 * feed findDevice, which merges them into deviceList, the same list the adapter draws from. Each
 * finished classic scan is restarted until discoveryTryCount reaches its cap, and endDiscovery
 * forces that cap once every configured printer is found or the dialog closes. Tapping a
 * selectable row hands it to the listener, and dismiss must run to unregister the receiver
 * registered in the constructor.
 */
package com.cydatra.cxm.print;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydatra.cxm.bean.print.PrinterInfo;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.print.util.PrinterUtils;
import com.cydatra.cxm.util.LogUtil;
import com.cydatra.cxm.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 打印页扫描周边设备弹出对话框
 */
public class PrintDeviceDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener,
        BluetoothAdapter.LeScanCallback {
    private static final String TAG = PrintDeviceDialog.class.getSimpleName();
    /**
     * Shared with DeviceListAdapter by reference, so adding to it or renaming entries and then
     * calling notifyDataSetChanged is what updates the list on screen.
     */
    private List<PrinterInfo> deviceList; //扫描到的设备列表.
    private OnDeviceSelectedListener listener;
    private DeviceListAdapter deviceListAdapter;
    /**
     * Keyed by MAC: a found device whose MAC is here is treated as a configured printer and counts
     * towards ending the scan early.
     */
    private Map<String, PrinterInfo> deviceMapping; //设置的打印机.
    /**
     * bondList and bondMapping are created on the first discoveryDevice call and refilled on every
     * later one; findDevice and getView read them, so they rely on a scan having been started
     * first.
     */
    private Set<String> bondList; //已配对设备.
    private Map<String, BluetoothDevice> bondMapping;
    /**
     * Caps how many times a finished classic scan is restarted; endDiscovery sets the counter
     * straight to this value so no further restart happens.
     */
    private static final int DISCOVERY_MAX_TRYCOUNT = 3;
    private int discoveryTryCount = 0; //搜索尝试次数.
    /**
     * Counts distinct configured printers found, since a configured MAC is only counted the first
     * time it is added to deviceList.
     */
    private int findDeviceCount = 0;
    private DeviceReceiver receiver;

    public PrintDeviceDialog(Activity activity, List<PrinterInfo> printers, OnDeviceSelectedListener listener) {
        super(activity);
        this.listener = listener;
        deviceList = new ArrayList<PrinterInfo>();
        deviceMapping = new HashMap<String, PrinterInfo>();

        // If several printers are flagged default, the last one in the list wins.
        String defaultSelectedMac = "";
        for (PrinterInfo printer : printers) {
            deviceMapping.put(printer.getMac(), printer);
            if (printer.isDefault()) {
                defaultSelectedMac = printer.getMac();
            }
        }

        setContentView(R.layout.dialog_printer_selected);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the dialog to the window width reported by the application object.
        lp.width = CommonApplication.getInstance().getWindowWidth();
        window.setAttributes(lp);

        ListView lsb_devices = findViewById(R.id.lsb_devices);
        deviceListAdapter = new DeviceListAdapter(deviceList, defaultSelectedMac);
        lsb_devices.setAdapter(deviceListAdapter);
        lsb_devices.setOnItemClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.img_refresh).setOnClickListener(this);

        //注册蓝牙搜索服务
        // 注册广播监听器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiver = new DeviceReceiver();
        // Registered here rather than in show, so it stays live for the dialog's whole life until
        // dismiss unregisters it.
        getContext().registerReceiver(receiver, filter);
    }

    private synchronized void endDiscovery() {
        // Pushing the counter to the cap means any later DISCOVERY_FINISHED broadcast no longer
        // restarts the scan.
        discoveryTryCount = DISCOVERY_MAX_TRYCOUNT;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.stopLeScan(this);
        adapter.cancelDiscovery();
    }

    @Override
    public void dismiss() {
        // The null check and reset keep a second dismiss from unregistering twice, which would
        // throw.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        endDiscovery();
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        // enable returns at once, so if the adapter is not yet on, the STATE_ON broadcast later
        // starts discovery again.
        openBluetooth();
        discoveryDevice();
        LogUtil.d(TAG, "Show device list.");
    }

    private void openBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    private void discoveryDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        LogUtil.d(TAG, "discoveryDevice startDiscovery, isDiscoverying: " + bluetoothAdapter.isDiscovering());
        //搜索经典蓝牙设备.
        bluetoothAdapter.startDiscovery();
        //搜索低功耗设备.
        bluetoothAdapter.startLeScan(this);
        // The collections are created once and never cleared, so bonded devices from earlier scans
        // stay in them; re-adding the same address only overwrites its set and map entry.
        if (bondList == null) {
            bondList = new HashSet<String>();
            bondMapping = new HashMap<String, BluetoothDevice>();
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                LogUtil.d(TAG, "discoveryDevice bond device: " + device.getName() + ", mac: "
                        + device.getAddress());
                bondList.add(device.getAddress());
                bondMapping.put(device.getAddress(), device);
            }
        }
    }

    //搜索低功耗设备回调.
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // LE results carry no separate name, so the empty name makes findDevice fall back to the
        // device's cached name.
        findDevice("", device);
    }

    /**
     * Merges one scan hit into deviceList by MAC, so the same device seen by both scans or
     * repeatedly appears once, and a repeat only refreshes the name when a non-empty one is given.
     * Configured printers are marked paired from bondList; other devices are added in arrival
     * order.
     */
    private void findDevice(String newName, BluetoothDevice device) {
        String mac = device.getAddress();
        LogUtil.d(TAG, "findDevice name: " + newName + ", cache.name: " + device.getName() + ", mac: " + device.getAddress()
                + ", type: " + device.getType()
        );

        // 未带名称时使用设备缓存的名称.
        if (TextUtils.isEmpty(newName)) {
            newName = device.getName();
        }

        //根据配置被选中设备.
        if (deviceMapping.containsKey(mac)) {
            PrinterInfo printerInfo = new PrinterInfo();
            PrinterInfo storePrinter = deviceMapping.get(mac);
            boolean exist = false;
            for (PrinterInfo printer : deviceList) {
                if (printer.getMac().equals(storePrinter.getMac())) {
                    if (!TextUtils.isEmpty(newName)) {
                        printer.setName(newName);
                        deviceListAdapter.notifyDataSetChanged();
                    }
                    exist = true;
                    break;
                }
            }
            if (exist) {
                return;
            }
            if (!TextUtils.isEmpty(newName)) {
                printerInfo.setName(newName);
            } else {
                // Falls back to the name stored with the configured printer when neither the scan
                // nor the device cache supplies one.
                printerInfo.setName(storePrinter.getName());
            }
            printerInfo.setMac(mac);
            printerInfo.setPair(bondList.contains(printerInfo.getMac()));
            deviceList.add(printerInfo);
            findDeviceCount++;
            // Example: with two configured printers, the second distinct one found makes
            // findDeviceCount 2, equal to the map size, and both scans stop; a configured MAC seen
            // again returned early above and is not recounted.
            if (deviceMapping.size() == findDeviceCount) {
                endDiscovery();
            }
            deviceListAdapter.notifyDataSetChanged();
        }
        //搜索到新蓝牙设备最后排序.
        else {
            PrinterInfo printerInfo = new PrinterInfo();
            printerInfo.setMac(mac);
            printerInfo.setName(newName);

            Iterator<PrinterInfo> iterator = deviceList.iterator();
            boolean exist = false;
            while (iterator.hasNext()) {
                PrinterInfo itrPrinter = iterator.next();
                if (itrPrinter.getMac().equals(printerInfo.getMac())) {
                    if (!TextUtils.isEmpty(newName)) {
                        itrPrinter.setName(newName);
                        // An existing entry's pin is only re-guessed from the new name when it
                        // already has one, which holds for entries that matched the MAC prefix
                        // below.
                        if (!TextUtils.isEmpty(itrPrinter.getPin())) {
                            itrPrinter.setPin(PrinterUtils.getInstance().guessPin(printerInfo.getName()));
                        }
                        deviceListAdapter.notifyDataSetChanged();
                    }
                    exist = true;
                    break;
                }
            }
            if (exist) {
                return;
            }
            // Devices whose MAC starts with this prefix get a pin guessed from their name; all
            // others are marked with device type -1, which hides their checkbox and makes taps on
            // them do nothing.
            if (printerInfo.getMac().startsWith("00:1B:35")) {
                printerInfo.setPin(PrinterUtils.getInstance().guessPin(printerInfo.getName()));
            } else {
                printerInfo.setDeviceType(-1);
            }
            deviceList.add(printerInfo);
            deviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PrinterInfo printer = deviceList.get(position);
        // Rows with a negative device type are shown but ignored; the dialog does not dismiss
        // itself after a selection.
        if (printer.getDeviceType() < 0) {
            return;
        }
        listener.onDeviceSelected(printer);
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_cancel == v.getId()) {
            dismiss();
        } else if (R.id.img_refresh == v.getId()) {
            refreshSearch();
        }
    }

    /**
     * Also refreshes the bonded-device sets, but discoveryTryCount is not reset, so once the cap
     * is reached a refresh runs one classic scan cycle with no automatic restarts.
     */
    private void refreshSearch() {
        openBluetooth();
        discoveryDevice();
    }

    /**
     * 设备选择回调接口
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(PrinterInfo device);
    }

    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<PrinterInfo> printerList;
        private String defaultSelectedMac;

        /**
         * printerList is the dialog's own deviceList, not a copy, so the count follows the
         * dialog's additions.
         */
        DeviceListAdapter(List<PrinterInfo> list, String defaultSelectedMac) {
            this.inflater = LayoutInflater.from(getContext());
            this.printerList = list;
            this.defaultSelectedMac = defaultSelectedMac;
        }

        @Override
        public int getCount() {
            return printerList.size();
        }

        @Override
        public Object getItem(int position) {
            return printerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_device_printer, null);
                holder.tv_printer_name = convertView.findViewById(R.id.tv_printer_name);
                holder.chk_printer_checked = convertView.findViewById(R.id.chk_printer_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PrinterInfo printer = deviceList.get(position);
            // A nameless row borrows the name of the bonded device with the same MAC and writes it
            // back into the PrinterInfo, so later redraws already have it; either way the row
            // shows the name, a paired or unpaired tag and the MAC.
            if (TextUtils.isEmpty(printer.getName())) {
                if (bondList.contains(printer.getMac())) {
                    BluetoothDevice bondedDevice = bondMapping.get(printer.getMac());
                    if (bondedDevice != null) {
                        printer.setName(bondedDevice.getName());
                    }
                }
                holder.tv_printer_name.setText(printer.getName() + (printer.isPair() ? "(已配对)" : "(未配对)") + "  "
                        + printer.getMac());
            } else {
                holder.tv_printer_name.setText(printer.getName() + (printer.isPair() ? "(已配对)" : "(未配对)") + "  "
                        + printer.getMac());
            }
            //解决搜索到非fitfer设备.
            if (printer.getDeviceType() < 0) {
                holder.chk_printer_checked.setVisibility(View.INVISIBLE);
            } else {
                holder.chk_printer_checked.setVisibility(View.VISIBLE);
                holder.chk_printer_checked.setChecked(printer.getMac().equals(defaultSelectedMac));
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView tv_printer_name;
            public CheckBox chk_printer_checked;
        }
    }

    /**
     * 用于接收蓝牙设备搜索动作广播
     */
    class DeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action: " + action);
            // 收到的广播类型
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 发现设备
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                LogUtil.d(TAG, "Found a device, name: " + name);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    findDevice(name, device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //搜索周期结束，未达最大次数则重新搜索.
                LogUtil.d(TAG, "Discovery finish.");
                // Traced: the first finish with count 0 restarts and makes it 1; Math.round(3 *
                // 0.4) is 1, so the restart hint shows from this first retry on; after the third
                // restart the count is 3 and later finishes stop restarting.
                if (discoveryTryCount < DISCOVERY_MAX_TRYCOUNT) {
                    LogUtil.d(TAG, "Discovery try agein, discoveryTryCount: " + discoveryTryCount);
                    discoveryDevice();
                    discoveryTryCount++;
                    if (discoveryTryCount >= Math.round(DISCOVERY_MAX_TRYCOUNT * 0.4)) {
                        ToastUtil.showLong(CommonApplication.getInstance(), "如果未发现打印机请重启下!");
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // bluetoothAdapter.STATE_OFF 手机蓝牙关闭
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Only STATE_ON is handled, restarting the scans once Bluetooth has come up, for
                // example after openBluetooth enabled it.
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        //重新开搜索线程
                        discoveryDevice();
                        break;
                }
            }
        }
    }
}
