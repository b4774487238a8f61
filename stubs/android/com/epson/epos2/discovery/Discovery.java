// Small stand-in for the Epson ePOS2 SDK (com.epson.epos2), written for running this app here.
// No device is searched: start() reports the printers named in the system property
// "epos2.printers", written as "Name=Target,Name=Target" (e.g. "TM-T82=TCP:127.0.0.1"), to the
// listener on the main thread, after start() has returned.
package com.epson.epos2.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

public class Discovery {

    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NAME = 0;

    public static final String PRINTERS_PROPERTY = "epos2.printers";

    private static Handler handler;

    public static synchronized void start(Context context, FilterOption filterOption, DiscoveryListener listener)
            throws Epos2Exception {
        stop();
        handler = new Handler(Looper.getMainLooper());
        String printers = System.getProperty(PRINTERS_PROPERTY, "");
        for (String entry : printers.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int equals = entry.indexOf('=');
            String name = equals < 0 ? entry : entry.substring(0, equals).trim();
            String target = equals < 0 ? entry : entry.substring(equals + 1).trim();
            DeviceInfo deviceInfo = new DeviceInfo(name, target);
            handler.post(() -> listener.onDiscovery(deviceInfo));
        }
    }

    public static synchronized void stop() throws Epos2Exception {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
