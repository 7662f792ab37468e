// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves:
// vibration is a device call, so this plain stand-in does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
