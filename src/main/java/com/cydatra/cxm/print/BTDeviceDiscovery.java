/*
 * Discovers nearby Bluetooth devices for printer selection and reports each one to an
 * OnDeviceSelectedListener. The constructor registers a DeviceReceiver, so broadcasts can arrive
 * before start(). start() turns the adapter on if needed and begins classic discovery while
 * recording bonded MACs. Found devices pass through findDevice, which keeps one deviceList entry
 * per MAC: a new MAC is added and sent, and a repeated one only has a non-empty new name applied
 * and reported as a name-and-MAC copy. Each finished discovery round is restarted until
 * discoveryTryCount reaches its limit, and stop() unregisters the receiver and ends scanning.
 */
package com.cydatra.cxm.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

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

public class BTDeviceDiscovery implements BluetoothAdapter.LeScanCallback {
	
	private static final String TAG = BTDeviceDiscovery.class.getSimpleName();
	
	/**
	 * Caps the retry rounds: each ACTION_DISCOVERY_FINISHED seen while the counter is below 100
	 * starts another discovery, so up to 100 restarts follow the first round.
	 */
	private static final int DISCOVERY_MAX_TRYCOUNT = 100;
	
	/**
	 * endDiscovery jumps this straight to the limit, so the receiver stops restarting discovery.
	 */
	private int discoveryTryCount = 0;
	
	/**
	 * Counts devices added through the deviceMapping branch of findDevice; discovery ends when it
	 * equals deviceMapping's size.
	 */
	private int findDeviceCount = 0;
	
	private DeviceReceiver receiver;
	
	/**
	 * Every device reported so far, one entry per MAC, and never cleared, so later sightings
	 * update an entry rather than add a duplicate.
	 */
	private List<PrinterInfo> deviceList;
	
	private Map<String,PrinterInfo> deviceMapping;
	
	private Map<String,BluetoothDevice> bondMapping;
	
	/**
	 * MACs of bonded devices, added on every discoveryDevice call and never cleared; findDevice
	 * reads it to set the pair flag.
	 */
	private Set<String> bondList;
	
	private OnDeviceSelectedListener listener;
	
	/**
	 * Registration happens here rather than in start(), so the caller must call stop() to
	 * unregister even when start() is never called.
	 */
	public BTDeviceDiscovery(OnDeviceSelectedListener listener){
		LogUtil.d(TAG, "BTDeviceDiscovery.");
		this.listener = listener;
		deviceList = new ArrayList<PrinterInfo>();
		deviceMapping = new HashMap<String,PrinterInfo>();
		registerReceiver();
	}
	
	/**
	 * End discovery bluetooth devices. 
	 */
	private synchronized void endDiscovery(){
		LogUtil.d(TAG, "endDiscovery.");
		// Raising the counter first matters because cancelDiscovery leads to an
		// ACTION_DISCOVERY_FINISHED broadcast, which would otherwise start a new round.
		discoveryTryCount = DISCOVERY_MAX_TRYCOUNT;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.stopLeScan(this);
		mBluetoothAdapter.cancelDiscovery();
	}
	
	
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		receiver = new DeviceReceiver();
		CommonApplication.getInstance().registerReceiver(receiver, filter);
	}

	/************************ public function *********************************/
	
	/**
	 * stop discovery
	 */
	public void stop(){
		LogUtil.d(TAG, "stop.");
		// The null guard makes a second stop() skip unregisterReceiver, which throws for a
		// receiver that is already removed; endDiscovery still runs on every call.
		if(receiver != null){
			CommonApplication.getInstance().unregisterReceiver(receiver);
			receiver = null;
		}
		endDiscovery();
	}
	
	/**
	 * start discovery
	 */
	public void start(){
		LogUtil.d(TAG, "start.");
		openBluetooth();
		discoveryDevice();
		LogUtil.d(TAG, "Show device list.");
	}
	
	/************************ private function *********************************/
	
	private void openBluetooth() {
		LogUtil.d(TAG, "openBluetooth.");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only requests the switch and returns before the adapter is on; the STATE_ON
		// broadcast later calls discoveryDevice again, because startDiscovery cannot begin while
		// the adapter is off.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
	}
	
	/**
	 * Discovery bluetooth devices
	 */
	private void discoveryDevice() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		LogUtil.d(TAG, "discoveryDevice startDiscovery, isDiscoverying: " + mBluetoothAdapter.isDiscovering());
		
		// The bonded set and map are created on the first call only, so bonded MACs from every
		// round accumulate; re-adding a MAC changes nothing, because the set ignores duplicates
		// and the map overwrites.
		mBluetoothAdapter.startDiscovery();
		if(bondList == null){
			bondList = new HashSet<String>();
			bondMapping = new HashMap<String,BluetoothDevice>();
		}
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if(devices != null){
			for (BluetoothDevice d : devices) {
				LogUtil.d(TAG, "discoveryDevice bond device: " + d.getName() + ", mac: " + d.getAddress());
				bondList.add(d.getAddress());
				bondMapping.put(d.getAddress(), d);
			}
		}
	}


	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		LogUtil.d(TAG, "onLeScan.");
		// LE results carry no separate name, so passing an empty string makes findDevice fall back
		// to device.getName().
		findDevice("", device);
	}

	/**
	 * find device add into device list
	 */
	private void findDevice(String name, BluetoothDevice device) {
		String mac = device.getAddress();
		
		// The broadcast's EXTRA_NAME wins; device.getName() is used only when that name is null or
		// empty.
		if(TextUtils.isEmpty(name)){
			name = device.getName();
		}
		
		// For a MAC in deviceMapping, an existing deviceList entry is reused; otherwise a new
		// entry is added, named from the new name or the stored one.
		if(deviceMapping.containsKey(mac)){
			boolean isUpdated = false;
			PrinterInfo info = new PrinterInfo();
			PrinterInfo printerInfo = deviceMapping.get(mac);
			for (PrinterInfo pi : deviceList) {
				if(!pi.getMac().equals(printerInfo.getMac())){
					continue;
				}
				if(!TextUtils.isEmpty(name)){
					pi.setName(name);
					updateDeviceName(name, pi.getMac());
				}
				isUpdated = true;
				break;
			}
			if(isUpdated){
				return;
			}
			if(!TextUtils.isEmpty(name)){
				info.setName(name);
			} else{
				info.setName(printerInfo.getName());
			}
			info.setMac(mac);
			// The pair flag comes from the bonded MACs that discoveryDevice gathered.
			info.setPair(bondList.contains(info.getMac()));
			deviceList.add(info);
			findDeviceCount++;
			// Discovery stops once one device has been added per mapping entry; with 3 entries,
			// the third addition calls endDiscovery before that device is sent.
			if(deviceMapping.size() == findDeviceCount){
				endDiscovery();
			}
			sendDeviceMsg(info);

		} else{
			PrinterInfo info = new PrinterInfo();
			info.setMac(mac);
			info.setName(name);
			boolean isUpdated = false;
			// A MAC already listed is not added again: a non-empty name replaces the old one and
			// is reported via updateDeviceName, and a pin that is already set is guessed again
			// from the new name.
			for (PrinterInfo pi : deviceList) {
				if(!pi.getMac().equals(info.getMac())){
					continue;
				}
				if(!TextUtils.isEmpty(name)){
					pi.setName(name);
					if(!TextUtils.isEmpty(pi.getPin())){
						pi.setPin(PrinterUtils.getInstance().guessPin(info.getName()));
					}
					updateDeviceName(name, pi.getMac());
				}
				isUpdated = true;
				break;
			}
			if(isUpdated){
				return;
			}
			
			// Only MACs with the 00:1B:35 prefix get a pin guessed from their name; all other MACs
			// get device type -1.
			if(info.getMac().startsWith("00:1B:35")){
				info.setPin(PrinterUtils.getInstance().guessPin(info.getName()));
			} else{
				info.setDeviceType(-1);
			}
			
			deviceList.add(info);
			sendDeviceMsg(info);
		}
	}
	
	private void refreshSearch(){
		openBluetooth();
		discoveryDevice();
	}
	
	/**
	 * update device name after get name.
	 * @param name Device name
	 * @param mac Device mac
	 */
	private void updateDeviceName(String name, String mac){
		LogUtil.d(TAG, "updateDeviceName name: " + name + ", mac: " + mac);
		// The listener receives a new PrinterInfo holding only the name and MAC, not the
		// deviceList entry, so the entry's other fields, such as pin and pair flag, are not passed
		// on.
		PrinterInfo info = new PrinterInfo();
		info.setName(name);
		info.setMac(mac);
		listener.onDeviceSelected(info);
	}
	
	/**
	 * Send device to listener.
	 * @param info Printer info
	 */
	private void sendDeviceMsg(PrinterInfo info) {
		LogUtil.d(TAG, "sendDeviceMsg name: " + info.getName() + ", mac: " + info.getMac());
		listener.onDeviceSelected(info);
	}
	
	/**
	 * BroadcastReceiver for Bluetooth device discovery
	 */
	class DeviceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent it) {
			String action = it.getAction();
			LogUtil.d(TAG, "onReceive action: " + action);
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				String name = it.getStringExtra(BluetoothDevice.EXTRA_NAME);
				LogUtil.d(TAG, "Found a device, name: " + name);
				
				BluetoothDevice device = it.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(device != null){
					findDevice(name, device);
				}
				
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				LogUtil.d(TAG, "Discovery finish.");
				
				// 未达到最大次数时再次发现
				if(discoveryTryCount < DISCOVERY_MAX_TRYCOUNT){
					LogUtil.d(TAG, "Discovery try agein, discoveryTryCount: " + discoveryTryCount);
					discoveryDevice();
					discoveryTryCount ++ ;
					
					// Math.round(100 * 0.4) is 40, so the restart that brings the counter to 40,
					// and every later one up to 100, shows a toast asking for a restart if no
					// printer is found.
					if(discoveryTryCount >= Math.round(DISCOVERY_MAX_TRYCOUNT * 0.4)){
						ToastUtil.showLong(CommonApplication.getInstance(), "如果未发现打印机请重启下!");
					}
				}

			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// With STATE_OFF as the default, a missing extra never triggers discovery; only
				// the switch to STATE_ON restarts it, which covers the enable() request from
				// openBluetooth.
				int state = it.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (BluetoothAdapter.STATE_ON == state) {
					discoveryDevice();
				}
			}
		}
	}


	/*****************************public interface*****************************/
	public interface OnDeviceSelectedListener {
		/**
		 * Called for each newly listed device and again for each name update, so one MAC can be
		 * delivered several times.
		 */
		void onDeviceSelected(PrinterInfo info);
	}
}
