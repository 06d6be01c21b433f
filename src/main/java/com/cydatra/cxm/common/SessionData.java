/*
 * Process-wide holder of the saved Bluetooth printer list. setBtPrinters replaces the whole list,
 * and both lookups scan it in order and return the first match.
 */
package com.cydatra.cxm.common;

import com.cydatra.cxm.bean.print.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Data kept for the running session: the saved Bluetooth printers.
 */
public class SessionData {

    private static SessionData instance;

    /**
     * Starts empty and is never null, because setBtPrinters swaps null for a new empty list; the
     * list given is stored as is, not copied.
     */
    private List<PrinterInfo> btPrinters = new ArrayList<>();

    public static SessionData getInstance() {
        if (instance == null) {
            synchronized (SessionData.class) {
                if (instance == null) {
                    instance = new SessionData();
                }
            }
        }
        return instance;
    }

    public void setBtPrinters(List<PrinterInfo> btPrinters) {
        this.btPrinters = btPrinters == null ? new ArrayList<>() : btPrinters;
    }

    /**
     * The saved printer with this MAC, or null.
     */
    public PrinterInfo getBtPrinter(String mac) {
        for (PrinterInfo printer : btPrinters) {
            // Entries with a null MAC are skipped, and a null mac argument matches nothing.
            if (printer.getMac() != null && printer.getMac().equals(mac)) {
                return printer;
            }
        }
        return null;
    }

    /**
     * The saved printer marked default, or null.
     */
    public PrinterInfo getDefaultBtPrinter() {
        for (PrinterInfo printer : btPrinters) {
            // When several entries are marked default, the earliest in the list wins.
            if (printer.isDefault()) {
                return printer;
            }
        }
        return null;
    }
}
