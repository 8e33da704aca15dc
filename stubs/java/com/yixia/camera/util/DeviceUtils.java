// Stand-in for the VCamera SDK's device helper (not served by any registry): only isZte.
package com.yixia.camera.util;

import android.os.Build;

public class DeviceUtils {

	/**
	 * True when the device's maker is ZTE.
	 */
	public static boolean isZte() {
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("zte");
	}
}
