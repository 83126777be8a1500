// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulated phone
// has no vibrator, so a request to vibrate does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int freq, long duration) {
	}
}
