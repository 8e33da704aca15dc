// Stand-in for the UnionPay payment SDK (not served by any registry): no payment plugin is installed, so startPay answers -1; startPayByJAR opens the pay activity.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {

	/**
	 * Pays through the installed plugin. There is none: always -1.
	 */
	public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		return -1;
	}

	/**
	 * Would offer to install the plugin; there is nothing to install here.
	 */
	public static void installUPPayPlugin(Context context) {
	}

	/**
	 * Starts payActivity for the transaction number tn in the given server mode; its result carries
	 * the "pay_result" extra.
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", tn);
		activity.startActivityForResult(intent, 10);
	}
}
