// Small stand-in for the Epson ePOS2 SDK (com.epson.epos2), written for running this app here.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
