package com.yixia.camera.util;

import android.os.Build;

/**
 * Stand-in for the VCamera SDK's device helper (com.yixia.camera.util.DeviceUtils), a device SDK
 * that no registry serves. Only isZte, which RLTApplication calls.
 */
public class DeviceUtils {

	/**
	 * True when the device's maker is ZTE.
	 */
	public static boolean isZte() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("zte");
	}
}
