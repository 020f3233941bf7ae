package com.welletro.pocketcloudfull.json;

/**
 * One printer of the remote computer.
 */
public class JsonPrinter {
    private final String printerName;

    public JsonPrinter(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterName() {
        return printerName;
    }
}
