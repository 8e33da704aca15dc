package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the UnionPay payment SDK entry point (com.unionpay.UPPayAssistEx), which no
 * registry serves. Only the members that UnionPayUtil calls. No payment plugin is ever installed
 * here, so startPay answers -1; startPayByJAR opens the given pay activity with the order.
 */
public class UPPayAssistEx {

	/**
	 * Extras of the intent that startPayByJAR sends to the pay activity.
	 */
	public static final String EXTRA_TN = "tn";
	public static final String EXTRA_MODE = "mode";

	/**
	 * Request code of the pay activity; its result carries the "pay_result" extra.
	 */
	public static final int REQUEST_CODE = 10;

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
	 * Starts payActivity for the transaction number tn in the given server mode.
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra(EXTRA_TN, tn);
		intent.putExtra(EXTRA_MODE, mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
