/*
 * Plain mutable holder for one Bluetooth printer's name, MAC, PIN, pairing flag, device type and
 * default flag; nothing is checked, so any field may be null or unset.
 */
package com.cydatra.cxm.bean.print;

/**
 * A Bluetooth printer: a saved one or one found by discovery. deviceType -1 marks a device that is
 * not a known printer.
 */
public class PrinterInfo {
    private String name;
    /**
     * SessionData.getBtPrinter matches on this string with equals, so its case must agree with the
     * MAC being looked up.
     */
    private String mac;
    /**
     * In the pairing test this saved PIN is what the hint toast shows while bonding.
     */
    private String pin;
    private boolean pair;
    private int deviceType;
    /**
     * SessionData.getDefaultBtPrinter returns the first saved printer with this set; nothing here
     * stops several from being set.
     */
    private boolean isDefault;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isPair() {
        return pair;
    }

    public void setPair(boolean pair) {
        this.pair = pair;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return "PrinterInfo{name=" + name + ", mac=" + mac + ", pin=" + pin + ", pair=" + pair
                + ", deviceType=" + deviceType + ", default=" + isDefault + "}";
    }
}
