/*
 * Implements PrinterManage with no behaviour: the discovery, connection and close calls return at
 * once, getDefaultPrinter gives null and getStatus gives -1.
 */
package com.cydatra.cxm.print;

public class BTPrinterManage implements PrinterManage {

    @Override
    public void startDiscovery(DeviceDiscoveryListener listener) {

    }

    @Override
    public void stopDiscovery() {

    }

    @Override
    public void connect(boolean showToast, DeviceConnectionListener listener) {

    }

    @Override
    public MyPrinter getDefaultPrinter() {
        return null;
    }

    @Override
    public int getStatus(boolean printerReset) {
        return -1;
    }

    @Override
    public void close() {

    }
}
