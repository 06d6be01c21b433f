/*
 * Holds one printer's SDK instance, fixed when built with the one-argument constructor since there
 * is no setter for it, plus a Bluetooth printer record and a display name, both settable at any
 * time.
 */
package com.cydatra.cxm.print;

import com.printer.sdk.PrinterInstance;
import com.cydatra.cxm.bean.print.PrinterInfo;

public class MyPrinter {
    private PrinterInstance printer;
    private PrinterInfo btPrinter;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MyPrinter() {
    }

    public MyPrinter(PrinterInstance printer) {
        this.printer = printer;
    }

    public PrinterInstance getPrinter() {
        return printer;
    }

    public PrinterInfo getBtPrinter() {
        return btPrinter;
    }

    public void setBtPrinter(PrinterInfo btPrinter) {
        this.btPrinter = btPrinter;
    }
}
