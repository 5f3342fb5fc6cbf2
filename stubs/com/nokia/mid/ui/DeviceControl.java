package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's own DeviceControl (Nokia UI API), which no registry serves.
 * There are no lights or vibra here: each call writes one line to standard output.
 */
public class DeviceControl {
	public static void setLights(int light, int level) {
		System.out.println("DeviceControl: lights " + light + " set to " + level + "%");
	}

	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl: vibra at " + frequency + "% for " + duration + " ms");
	}

	public static void stopVibra() {
		System.out.println("DeviceControl: vibra stopped");
	}
}
