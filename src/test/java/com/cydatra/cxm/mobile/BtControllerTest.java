/*
 * Robolectric tests that drive the btController bridge module, and BluetoothUtil under it, against
 * a simulated printer from TestPrinter. Each test builds a fresh JsSide and fetches the module by
 * its JS name. Results come back through collect callbacks, JS events or toasts, and Bluetooth
 * state changes are injected as broadcasts. The pairing tests fix the order of bond broadcasts and
 * the error codes: 1 for a request already pending, 2 for a stopped one and 3 for a failure.
 */
package com.cydatra.cxm.mobile;

import static com.cydatra.cxm.mobile.JsSide.await;
import static com.cydatra.cxm.mobile.JsSide.collect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.cydatra.cxm.bean.print.PrinterInfo;
import com.cydatra.cxm.common.SessionData;
import com.cydatra.cxm.mobile.reactpackage.module.PrinterControllerNativeModule;
import com.cydatra.cxm.print.BluetoothUtil;
import com.cydatra.cxm.print.TestPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * btController: device state, connecting (with pairing), disconnecting and discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class BtControllerTest {

    /**
     * Address of the simulated printer; the connect, pairing and discovery checks all compare
     * against it.
     */
    private static final String MAC = TestPrinter.MAC;

    private JsSide js;
    private PrinterControllerNativeModule controller;
    /**
     * Holds callback values in arrival order, so the assertions index into it by call order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        js = new JsSide(RuntimeEnvironment.getApplication());
        // Fetched by its JS name, so renaming the module breaks every test here.
        controller = js.module("btController");
    }

    @Test
    public void bondAndDeviceState() throws Exception {
        // The second argument makes the simulated printer already bonded; no connection is made.
        new TestPrinter("PRT-58", true);
        controller.isBond(MAC, collect(results));
        // A string that is not a MAC gives false rather than an error.
        controller.isBond("not a mac", collect(results));
        // False because nothing is connected, even though a bonded printer exists.
        controller.isDeviceOK(collect(results));
        assertEquals(Arrays.asList(true, false, false), results);
    }

    @Test
    public void connectBondedThenDisconnect() throws Exception {
        TestPrinter printer = new TestPrinter("PRT-58", true);
        // This variant reports through a JS event instead of callbacks; the payload joins the
        // success flag and the message with an equals sign.
        controller.connect2BlueToothdeviceOnMsgCallback(MAC);
        assertTrue(await(() -> js.events.contains("EventDeviceConnectResult:true=已连接")));
        assertEquals("连接打印机PRT-58成功", ShadowToast.getTextOfLatestToast());

        // The result is the string true, not a boolean, so the wait looks for the string.
        controller.disconnect2BlueToothdevice(collect(results));
        assertTrue(await(() -> results.contains("true")));
        // Queues the reply that makes isDeviceOK true on a connected printer in BtPrinterTest, so
        // the false here comes from the disconnect, not from the printer.
        printer.answer(0x12, 0x12);
        controller.isDeviceOK(collect(results));
        // Index 1, because index 0 holds the disconnect result.
        assertEquals(false, results.get(1));
    }

    /**
     * A device that is not bonded is paired first; the PIN hint shows while bonding, and the
     * connection goes on once Android says it is bonded.
     */
    @Test
    public void pairThenConnect() throws Exception {
        TestPrinter printer = new TestPrinter("PRT-58", false);
        // Lets the shadow's createBond succeed; without it the request fails at once with code 3,
        // as pairingFailures shows.
        shadowOf(printer.device).setCreatedBond(true);
        PrinterInfo saved = new PrinterInfo();
        saved.setMac(MAC);
        saved.setPin("0058");
        // The saved PIN for this MAC is the one the pairing hint shows.
        SessionData.getInstance().setBtPrinters(Collections.singletonList(saved));
        List<Object> failed = new ArrayList<>();
        controller.connect2BlueToothdevice(MAC, collect(failed), collect(results));
        // Waits until createBond has run; the connection itself still waits for a bonded
        // broadcast.
        assertTrue(await(() -> printer.device.getBondState() == BluetoothDevice.BOND_BONDED));

        // A BONDING broadcast with no reason, -1, brings up the hint with the saved PIN and the
        // default one.
        printer.bondState(BluetoothDevice.BOND_BONDING, -1);
        assertEquals("设备pin码\"0058\" 默认\"1234\"", ShadowToast.getTextOfLatestToast());
        // The connection goes on and reports success only after the BONDED broadcast.
        printer.bondState(BluetoothDevice.BOND_BONDED, -1);
        assertTrue(await(() -> results.contains("已连接")));
        // The failure callback must stay empty through the whole pairing.
        assertTrue(failed.isEmpty());
    }

    /**
     * Each pairing failure, a createBond that does not start, gives code 3 with its message once;
     * a request stopped while pairing gives code 2 and ends when that pairing fails.
     */
    @Test
    public void pairingFailures() throws Exception {
        // The printer starts unbonded, and createBond is left failing for the first request.
        TestPrinter printer = new TestPrinter("PRT-58", false);
        List<String> got = new ArrayList<>();
        BluetoothUtil bt = BluetoothUtil.getInstance();
        // createBond does not start, which gives the first code 3 line; that request ends there,
        // so the next one is not refused as pending.
        bt.connect2BlueToothdevice(MAC, (code, msg) -> got.add(code + " " + msg));
        shadowOf(printer.device).setCreatedBond(true);
        // Reasons 1, 9 and 5 give the second, third and fourth expected lines in that order; each
        // failure ends its request, so each next call is accepted.
        for (int reason : new int[]{1, 9, 5}) {
            bt.connect2BlueToothdevice(MAC, (code, msg) -> got.add(code + " " + msg));
            printer.bondState(BluetoothDevice.BOND_NONE, reason);
        }
        bt.connect2BlueToothdevice(MAC, (code, msg) -> got.add(code + " " + msg));
        // Stopping while pairing gives code 2 with the message passed in, and only once.
        bt.stopDiscoveryConnect("已停止");
        // This pairing failure ends the stopped request without adding a code 3 line.
        printer.bondState(BluetoothDevice.BOND_NONE, 5);
        // Adds no line; if the stopped request were still pending, this call would get code 1.
        bt.connect2BlueToothdevice(MAC, (code, msg) -> got.add(code + " " + msg));
        assertEquals(Arrays.asList("3 配对失败,请重试!", "3 密码输入错误，请重试", "3 请输入设备密码", "3 配对失败,请重试!", "2 已停止"), got);
    }

    @Test
    public void malformedMacAndPendingRequest() throws Exception {
        shadowOf(new TestPrinter("PRT-58", false).device).setCreatedBond(true);
        List<String> got = new ArrayList<>();
        BluetoothUtil bt = BluetoothUtil.getInstance();
        // A malformed address gives code 3 with the platform's own message and leaves nothing
        // pending, so the next call starts pairing.
        bt.connect2BlueToothdevice("00:1b:35", (code, msg) -> got.add(code + " " + msg));
        bt.connect2BlueToothdevice(MAC, (code, msg) -> got.add(code + " " + msg));
        // createBond succeeded but no bond broadcast came, so the previous request is still
        // pending and this one gets code 1.
        bt.connect2BlueToothdevice(MAC, (code, msg) -> got.add(code + " " + msg));
        assertEquals(Arrays.asList("3 00:1b:35 is not a valid Bluetooth address", "1 正在连接设备中,请稍候"), got);
    }

    /**
     * A found device is reported under the name its broadcast gave, even when the device itself
     * has none cached yet, and under its cached name when the broadcast gives none; each finished
     * round starts another, from the 40th with a hint.
     */
    @Test
    public void discovery() throws Exception {
        // A null name leaves the device with no cached name, so the first name seen must come from
        // the broadcast.
        TestPrinter printer = new TestPrinter(null, false);
        BluetoothAdapter adapter = printer.adapter;
        controller.discoveryDevices();
        assertTrue(adapter.isDiscovering());
        printer.found("PRT-58");
        // A found device gives two events: the bare MAC, then MAC=name.
        assertEquals(Arrays.asList("EventFoundDeviceMac:" + MAC, "EventFoundDeviceNameAndMac:" + MAC + "=PRT-58"), js.events);
        // A second device with its own address and a cached name.
        BluetoothDevice other = new TestPrinter("00:1B:35:0A:0B:0D", "PRT-80", false).device;
        // This broadcast has no name extra, so the cached name is used; the index is 3 because
        // this device's MAC event lands at index 2.
        TestPrinter.send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        assertEquals("EventFoundDeviceNameAndMac:00:1B:35:0A:0B:0D=PRT-80", js.events.get(3));

        // Each round cancels discovery and then sends finished, which must restart it.
        for (int round = 1; round <= 40; round++) {
            adapter.cancelDiscovery();
            // Checked before each send, so this proves rounds 1 to 39 show no hint.
            assertEquals(null, ShadowToast.getTextOfLatestToast());
            TestPrinter.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            assertTrue(adapter.isDiscovering());
        }
        // The hint comes with the 40th finished round.
        assertEquals("如果未发现打印机请重启下!", ShadowToast.getTextOfLatestToast());

        // Once discovery is stopped, a finished broadcast no longer restarts it.
        controller.stopDiscoveryDevice();
        assertFalse(adapter.isDiscovering());
        TestPrinter.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(adapter.isDiscovering());
    }
}
