// Small stand-in for the Epson ePOS2 SDK (com.epson.epos2), written for running this app here.
package com.epson.epos2.discovery;

public class DeviceInfo {

    private final String deviceName;
    private final String target;

    DeviceInfo(String deviceName, String target) {
        this.deviceName = deviceName;
        this.target = target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTarget() {
        return target;
    }
}
