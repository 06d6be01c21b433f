package com.printer.sdk;

/**
 * Stand-in for the vendor printer SDK's constants (com.printer.sdk), which no registry serves:
 * only the values this app uses.
 */
public class PrinterConstants {

    /**
     * Where an image goes on the paper; NONE keeps the alignment the printer already has.
     */
    public enum PAlign {
        START, CENTER, END, NONE
    }

    /**
     * Printer models by their print width in dots.
     */
    public enum PrinterType {
        T9(576);

        private final int width;

        PrinterType(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }
    }
}
