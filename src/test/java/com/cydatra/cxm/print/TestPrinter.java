package com.cydatra.cxm.print;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A Bluetooth receipt printer as Robolectric gives one: a device on the adapter, and the printer's
 * end of the RFCOMM socket, where what the app sends is read and the printer's answers are fed.
 */
public class TestPrinter {

    public static final String MAC = "00:1B:35:0A:0B:0C";

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final PipedInputStream sink = new PipedInputStream(1 << 20);

    public TestPrinter(String name, boolean bonded) throws IOException {
        this(MAC, name, bonded);
    }

    public TestPrinter(String mac, String name, boolean bonded) throws IOException {
        adapter.enable();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        if (bonded) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> bondedDevices = new HashSet<>();
            bondedDevices.add(device);
            shadowOf(adapter).setBondedDevices(bondedDevices);
        }
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream(sink));
    }

    /**
     * Everything sent since the last call, as hex ("1b 40 ...").
     */
    public String sent() throws IOException {
        byte[] data = new byte[sink.available()];
        int n = data.length == 0 ? 0 : sink.read(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }

    /**
     * Android's broadcast that discovery found this device, with the name it gave.
     */
    public void found(String name) {
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, name));
    }

    /**
     * Android's broadcast of a new bond state, with the reason a pairing failed.
     */
    public void bondState(int state, int reason) {
        shadowOf(device).setBondState(state);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra("android.bluetooth.device.extra.REASON", reason));
    }

    /**
     * Sends a broadcast as Android would and lets the main thread handle it.
     */
    public static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Bytes the printer answers with.
     */
    public void answer(int... bytes) throws IOException {
        for (int b : bytes) {
            shadowOf(socket).getInputStreamFeeder().write(b);
        }
    }
}
