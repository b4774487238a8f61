// Small stand-in for the Epson ePOS2 SDK (com.epson.epos2), written for running this app here.
package com.epson.epos2;

public class Epos2Exception extends Exception {

    public static final int ERR_PROCESSING = 5;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception status " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
