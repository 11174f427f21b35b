/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * The backlight belongs to the device, which the emulator does not have, so this does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Ignores both arguments, unlike Nokia's, which sets that light's level.
     */
    public static void setLights(int light, int level) {
    }
}
