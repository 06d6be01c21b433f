/*
 * Prints, rather than asserts, how each printer dialog lists devices when one saved default
 * printer exists and Android reports one new device. For each dialog it shows the dialog,
 * broadcasts the found device, renders the rows, clicks the first row and prints the printer the
 * callback received.
 */
package com.cydatra.cxm.print;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cydatra.cxm.bean.print.PrinterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * README: "Dialogs example". Opens each printer dialog with a saved printer, lets Android report a
 * found device, chooses its row and prints the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsExample {

    @Test
    public void chooseAPrinter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrinterInfo saved = new PrinterInfo();
        saved.setMac(TestPrinter.MAC);
        saved.setName("前台打印机");
        saved.setDefault(true);
        List<PrinterInfo> printers = Collections.singletonList(saved);
        // Shared by both dialogs: each show removes the choice it caused, so the next dialog's
        // choice is again at index 0.
        List<PrinterInfo> chosen = new ArrayList<>();
        show(new PrinterSetDialog(activity, printers, chosen::add), chosen);
        show(new PrintDeviceDialog(activity, printers, chosen::add), chosen);
    }

    private static void show(Dialog dialog, List<PrinterInfo> chosen) throws Exception {
        System.out.println(dialog.getClass().getSimpleName() + ": saved printer " + TestPrinter.MAC + " (default)");
        dialog.show();
        TestPrinter found = new TestPrinter("00:1B:35:12:34:56", "PT-210", false);
        found.found("PT-210");
        System.out.println("  Android found 00:1B:35:12:34:56 named PT-210");
        ListView list = dialog.findViewById(R.id.lsb_devices);
        // Child views exist only after populateItems, since no layout pass runs here.
        Shadows.shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.tv_printer_name)).getText());
        }
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Throws if the first row's click chose nothing, so the example fails instead of printing
        // a missing choice.
        PrinterInfo choice = chosen.remove(0);
        System.out.println("  chose " + choice.getName() + " " + choice.getMac() + ", PIN " + choice.getPin());
        // The dialog is closed before the second dialog is shown.
        dialog.dismiss();
    }
}
