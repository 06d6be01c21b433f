/*
 * Shows a dialog listing nearby Bluetooth devices and hands the one the user taps to an
 * OnDeviceSelectedListener. Printers passed in are keyed by MAC in deviceMapping. show() turns
 * Bluetooth on and runs both classic discovery and an LE scan, and results from either reach
 * findDevice through DeviceReceiver or onLeScan. findDevice adds or updates entries in deviceList,
 * which DeviceListAdapter shows directly. Discovery is restarted a limited number of times, and it
 * stops early once every saved printer has appeared. The receiver is registered in the constructor
 * and removed in dismiss().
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrinterSetDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener, BluetoothAdapter.LeScanCallback {
    private static final String TAG = PrinterSetDialog.class.getSimpleName();

    private OnDeviceSelectedListener listener;
    /**
     * Saved printers from the constructor, keyed by MAC. A MAC found here takes the saved-printer
     * branch of findDevice and counts toward stopping discovery.
     */
    private Map<String, PrinterInfo> deviceMapping;
    /**
     * The same list object backs the adapter, so a list position is also the clicked item's index
     * in onItemClick.
     */
    private List<PrinterInfo> deviceList;
    private DeviceListAdapter deviceListAdapter;
    private DeviceReceiver receiver;
    private Set<String> bondList;
    private Map<String, BluetoothDevice> bondMapping;
    /**
     * Counts saved printers added to deviceList. It rises only on a first add, so repeated scan
     * hits for one MAC count once.
     */
    private int findDeviceCount = 0;
    /**
     * Counts automatic restarts after ACTION_DISCOVERY_FINISHED. endDiscovery sets it to the
     * maximum to block further restarts.
     */
    private int discoveryTryCount = 0;

    private final static int DISCOVERY_MAX_TRYCOUNT = 3;

    public PrinterSetDialog(Activity context, List<PrinterInfo> printerInfos, OnDeviceSelectedListener listener) {
        super(context);
        this.listener = listener;
        deviceList = new ArrayList<>();
        deviceMapping = new HashMap<>();

        // Stays empty when no saved printer is default, so no checkbox gets checked. If several
        // are default, the last one in the list wins.
        String defaultPrinterMac = "";
        for (PrinterInfo printerInfo : printerInfos) {
            // A repeated MAC overwrites the earlier entry, so deviceMapping.size() counts distinct
            // MACs.
            deviceMapping.put(printerInfo.getMac(), printerInfo);
            if (printerInfo.isDefault()) defaultPrinterMac = printerInfo.getMac();
        }

        setContentView(R.layout.dialog_printer_selected);
        // 更新宽度
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Sets the dialog to the full width reported by the application instead of the theme's
        // default dialog width.
        lp.width = CommonApplication.getInstance().getWindowWidth();
        window.setAttributes(lp);

        ListView lsbDevices = findViewById(R.id.lsb_devices);
        deviceListAdapter = new DeviceListAdapter(deviceList, defaultPrinterMac);
        lsbDevices.setAdapter(deviceListAdapter);
        lsbDevices.setOnItemClickListener(this);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.img_refresh).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiver = new DeviceReceiver();
        // Registered on the application object, so it must be unregistered explicitly. dismiss()
        // does that.
        CommonApplication.getInstance().registerReceiver(receiver, filter);

    }

    @Override
    public void dismiss() {
        // The null guard lets dismiss() run more than once without unregistering the same receiver
        // twice.
        if (receiver != null) {
            CommonApplication.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
        endDiscovery();
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        // enable() returns before the adapter is on, so the first discovery may not start. The
        // ACTION_STATE_CHANGED handler calls discoveryDevice again when STATE_ON arrives.
        openBluetooth();
        discoveryDevice();
        LogUtil.d(TAG, "Show device list.");
    }

    private void openBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    private void discoveryDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LogUtil.d(TAG, "discoveryDevice startDiscovery, isDiscoverying: " + adapter.isDiscovering());
        // Classic and LE scans run together. A device seen by both reaches findDevice twice, and
        // the MAC check there keeps a single entry.
        adapter.startDiscovery();
        adapter.startLeScan(this);

        // The bonded set and map are created once and only added to across refreshes, never
        // cleared.
        if (this.bondList == null) {
            this.bondList = new HashSet<>();
            this.bondMapping = new HashMap<>();
        }
        // The bonded set sets each saved printer's pair flag in findDevice. getView also uses it
        // to fill in names that are missing.
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice item : bondedDevices) {
                LogUtil.d(TAG, "discoveryDevice bond device: " + item.getName() + ", mac: " + item.getAddress());
                this.bondList.add(item.getAddress());
                this.bondMapping.put(item.getAddress(), item);
            }
        }

    }

    private synchronized void endDiscovery() {
        // 固定请求超时次数，不再循环请求
        this.discoveryTryCount = DISCOVERY_MAX_TRYCOUNT;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.stopLeScan(this);
        adapter.cancelDiscovery();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // LE results pass an empty name, so findDevice falls back to the name the device has
        // cached.
        findDevice("", device);
    }

    private void findDevice(String name, BluetoothDevice device) {
        String mac = device.getAddress();
        if (TextUtils.isEmpty(name)) name = device.getName();

        // Saved printer: the entry shown is a new PrinterInfo built from the scan data, not the
        // saved object.
        if (deviceMapping.containsKey(mac)) {
            PrinterInfo printerInfo = new PrinterInfo();
            PrinterInfo savedInfo = deviceMapping.get(mac);

            boolean match = false;
            // If this MAC is already listed, only its name is refreshed, and only when the scan
            // gave a non-empty name.
            for (PrinterInfo item : deviceList) {
                if (item.getMac().equals(savedInfo.getMac())) {
                    match = true;
                    if (!TextUtils.isEmpty(name)) {
                        item.setName(name);
                        deviceListAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
            if (match) return;

            // When neither the scan nor the device cache has a name, the saved printer's name is
            // shown.
            if (!TextUtils.isEmpty(name)) printerInfo.setName(name);
            else printerInfo.setName(savedInfo.getName());
            printerInfo.setMac(mac);
            printerInfo.setPair(bondList.contains(printerInfo.getMac()));
            deviceList.add(printerInfo);

            // Example: two saved printers. The first is added and the count becomes 1. The second
            // is added, the count becomes 2, it equals the map size, and scanning stops. With no
            // saved printers the count never rises, so scanning runs until its retries are used
            // up.
            findDeviceCount++;
            if (deviceMapping.size() == findDeviceCount) endDiscovery();

            deviceListAdapter.notifyDataSetChanged();
            return;
        }

        // Device not among the saved printers. Its pair flag is never set here.
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.setMac(mac);
        printerInfo.setName(name);

        boolean match = false;
        for (PrinterInfo item : deviceList) {
            if (item.getMac().equals(printerInfo.getMac())) {
                match = true;
                if (!TextUtils.isEmpty(name)) {
                    item.setName(name);
                    // Only entries that already have a PIN, which are those given one below, get a
                    // new PIN guessed from the new name.
                    if (!TextUtils.isEmpty(item.getPin()))
                        item.setPin(PrinterUtils.getInstance().guessPin(printerInfo.getName()));
                    deviceListAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
        if (match) return;

        // Devices whose MAC has this prefix get a PIN guessed from the digits in their name. All
        // others get deviceType -1, which hides their checkbox and makes taps on them do nothing.
        if (printerInfo.getMac().startsWith("00:1B:35"))
            printerInfo.setPin(PrinterUtils.getInstance().guessPin(printerInfo.getName()));
        else printerInfo.setDeviceType(-1);

        deviceList.add(printerInfo);

        deviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PrinterInfo printerInfo = deviceList.get(position);
        // The dialog does not close on a valid selection. Closing is left to the listener.
        if (printerInfo.getDeviceType() < 0) return;
        listener.onDeviceSelected(printerInfo);
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_cancel == v.getId()) {
            dismiss();
        } else if (R.id.img_refresh == v.getId()) {
            refreshSearch();
        }
    }

    private void refreshSearch() {
        openBluetooth();
        discoveryDevice();
    }

    class DeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action: " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                LogUtil.d(TAG, "Found a device, name: " + name);
                // The name extra may be null. findDevice then uses the device's cached name.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    findDevice(name, device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.d(TAG, "Discovery finish.");
                // With a maximum of 3, discovery restarts at most three times after the first
                // pass. Math.round(3 * 0.4) rounds 1.2 to 1, and the count is already at least 1
                // after its increment, so the toast appears on every restart.
                if (discoveryTryCount < DISCOVERY_MAX_TRYCOUNT) {
                    LogUtil.d(TAG, "Discovery try agein, discoveryTryCount: " + discoveryTryCount);
                    discoveryDevice();
                    discoveryTryCount++;

                    // 重试次数达到一定值仍未发现打印机，则显示Toast
                    if (discoveryTryCount >= Math.round(DISCOVERY_MAX_TRYCOUNT * 0.4)) {
                        ToastUtil.showLong(CommonApplication.getInstance(), "如果未发现打印机请重启下!");
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Restarts discovery once enable() from openBluetooth has taken effect. The
                // missing-extra default of STATE_OFF does nothing.
                if (BluetoothAdapter.STATE_ON == state) {
                    discoveryDevice();
                }
            }
        }

    }

    /**
     * 打印机列表适配器
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<PrinterInfo> printerList;
        /**
         * MAC whose row shows a checked box. An empty value leaves every box unchecked.
         */
        private String defaultSelectedMac;

        DeviceListAdapter(List<PrinterInfo> list, String defaultSelectedMac) {
            inflater = LayoutInflater.from(PrinterSetDialog.this.getContext());
            printerList = list;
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
            View v;
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                v = inflater.inflate(R.layout.item_device_printer, null);
                mHolder.tv_printer_name = v.findViewById(R.id.tv_printer_name);
                mHolder.chk_printer_checked = v.findViewById(R.id.chk_printer_checked);
                v.setTag(mHolder);
            } else {
                v = convertView;
                mHolder = (ViewHolder) v.getTag();
            }
            // Reads deviceList, which is the same list held in printerList.
            PrinterInfo item = deviceList.get(position);

            // For a nameless entry that is bonded, the name is taken from the bonded device and
            // stored back into the item, so later redraws show it.
            if (TextUtils.isEmpty(item.getName())) {

                if (bondList.contains(item.getMac())) {

                    BluetoothDevice bondDevice = bondMapping.get(item.getMac());
                    if (bondDevice != null) {
                        item.setName(bondDevice.getName());
                        mHolder.tv_printer_name.setText(item.getName() + (item.isPair() ? "(已配对)" : "(未配对)") + "  " + item.getMac());
                    } else {
                        mHolder.tv_printer_name.setText(item.getName() + (item.isPair() ? "(已配对)" : "(未配对)") + "  " + item.getMac());
                    }
                } else {
                    mHolder.tv_printer_name.setText(item.getName() + (item.isPair() ? "(已配对)" : "(未配对)") + "  " + item.getMac());
                }

            } else {
                mHolder.tv_printer_name.setText(item.getName() + (item.isPair() ? "(已配对)" : "(未配对)") + "  " + item.getMac());
            }

            // deviceType below zero marks the non-selectable devices from findDevice. INVISIBLE
            // keeps the row layout unchanged.
            if (item.getDeviceType() < 0)
                mHolder.chk_printer_checked.setVisibility(View.INVISIBLE);
            else {
                mHolder.chk_printer_checked.setVisibility(View.VISIBLE);
                mHolder.chk_printer_checked.setChecked(item.getMac().equals(defaultSelectedMac));
            }
            return v;
        }

        private class ViewHolder {
            public TextView tv_printer_name;
            public CheckBox chk_printer_checked;
        }
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(PrinterInfo item);
    }
}
