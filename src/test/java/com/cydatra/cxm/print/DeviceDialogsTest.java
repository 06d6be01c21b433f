/*
 * Runs one scenario against both printer-picking dialogs, which take a saved printer list and a
 * callback for the chosen printer. setUp saves one default printer at TestPrinter.MAC. The helper
 * then feeds the dialog devices through Android's found broadcast and through its LE scan
 * callback, renders the list rows and checks their text and check boxes, which clicks reach the
 * callback, and how discovery starts and stops.
 */
package com.cydatra.cxm.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydatra.cxm.bean.print.PrinterInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PrinterSetDialog and PrintDeviceDialog: found devices merged with the saved printers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {

    private Activity activity;
    private List<PrinterInfo> saved;
    /**
     * Receives each printer a dialog passes to its callback; JUnit makes a new instance per test,
     * so each test starts with it empty.
     */
    private final List<PrinterInfo> chosen = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterInfo kitchen = new PrinterInfo();
        kitchen.setMac(TestPrinter.MAC);
        kitchen.setName("厨房");
        kitchen.setDefault(true);
        saved = Collections.singletonList(kitchen);
    }

    @Test
    public void printerSetDialog() throws Exception {
        showsFoundDevices(new PrinterSetDialog(activity, saved, chosen::add));
    }

    @Test
    public void printDeviceDialog() throws Exception {
        showsFoundDevices(new PrintDeviceDialog(activity, saved, chosen::add));
    }

    /**
     * The saved printer is checked and paired; an unknown 00:1B:35 printer found by LE scan shows
     * its cached name and gets a PIN guessed from it; any other device shows but cannot be chosen.
     */
    private void showsFoundDevices(Dialog dialog) throws Exception {
        // Only the kitchen printer is bonded and shares the saved MAC; the other two have
        // addresses of their own.
        TestPrinter kitchen = new TestPrinter("PRT-58", true);
        TestPrinter phone = new TestPrinter("11:22:33:44:55:66", "Phone", false);
        TestPrinter counter = new TestPrinter("00:1B:35:00:00:07", "PT-7", false);
        dialog.show();
        assertTrue(kitchen.adapter.isDiscovering());

        kitchen.found("PRT-58");
        assertFalse("all saved printers found", kitchen.adapter.isDiscovering());
        phone.found("Phone");
        ((android.bluetooth.BluetoothAdapter.LeScanCallback) dialog).onLeScan(counter.device, -60, new byte[0]);

        ListView list = dialog.findViewById(R.id.lsb_devices);
        // The ListView makes no child views without a layout pass, so populateItems creates them
        // before the rows are read.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        assertRow(list, 0, "PRT-58(已配对)  " + TestPrinter.MAC, View.VISIBLE, true);
        assertRow(list, 1, "Phone(未配对)  11:22:33:44:55:66", View.INVISIBLE, false);
        assertRow(list, 2, "PT-7(未配对)  00:1B:35:00:00:07", View.VISIBLE, false);

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Row 1 cannot be chosen, so only row 2 reaches the callback; its PIN 0007 comes from the
        // digit 7 in the cached name PT-7, padded to four.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(1, chosen.size());
        assertEquals("0007", chosen.get(0).getPin());

        // Refresh starts discovery again, and the cancel button then stops it while closing the
        // dialog.
        dialog.findViewById(R.id.img_refresh).performClick();
        assertTrue(kitchen.adapter.isDiscovering());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(kitchen.adapter.isDiscovering());
    }

    /**
     * Row text is the name, the pairing state in brackets, two spaces and the MAC; the check box's
     * visibility and state are checked separately.
     */
    private static void assertRow(ListView list, int position, String text, int checkVisibility, boolean checked) {
        View row = list.getChildAt(position);
        assertEquals(text, ((TextView) row.findViewById(R.id.tv_printer_name)).getText().toString());
        CheckBox check = row.findViewById(R.id.chk_printer_checked);
        assertEquals(checkVisibility, check.getVisibility());
        assertEquals(checked, check.isChecked());
    }
}
