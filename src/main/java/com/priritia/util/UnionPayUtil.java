/*
 * An AsyncTask obtains a UnionPay transaction number from a payment server and then starts the
 * payment. execute must be given the amount as its first Integer; doInBackground POSTs it and
 * returns the response body, or an empty string on a non-2xx status or an IOException.
 * onPostExecute runs on the UI thread, always dismisses the supplied dialog, and starts the
 * payment only when a transaction number came back.
 */
package com.priritia.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UnionPayUtil extends AsyncTask<Integer, Void, String> {
	
	private Activity mActivity;

	private ProgressDialog mProgDlg;
	
	public UnionPayUtil(Activity activity, ProgressDialog progDlg) {
		this.mActivity = activity;
		mProgDlg = progDlg;
	}

	@Override
	protected String doInBackground(Integer... params) {
		// The host comes from the "pay.host" system property, with a fallback default; params[0]
		// is the amount, so calling execute() with no arguments throws here.
		String strUrl = System.getProperty("pay.host", "https://pay.example") + "/upacp_sdk_php/demo/gbk/Form_6_2_AppConsume.php?amount="
				+ params[0];
		HttpPost request = new HttpPost(strUrl);
		String strResult = "";
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// An error page is no transaction number.
			if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
 
		} catch (IOException  e) {
			e.printStackTrace();
			// A network failure ends the same way as an error status: an empty result, which
			// onPostExecute treats as "no transaction".
			strResult = "";
		}
 
		return strResult;
	}
	@Override
	protected void onPostExecute(final String result) {
		if (!result.isEmpty()) {
			// Newlines are removed so that a trailing line break in the response body does not
			// become part of the transaction number.
			String tn = result.replace("\n", "");
			String serverMode = "00";
			int ret = UPPayAssistEx.startPay(mActivity, null, null, tn, serverMode);
			// The dialog is dismissed once the payment has started, and again in the else branch,
			// so it never stays open.
			mProgDlg.dismiss();
			// Without the plugin the payment runs in the embedded activity; with it, the plugin has
			// started it.
			if (ret == -1) {
				UPPayAssistEx.installUPPayPlugin(mActivity);
				UPPayAssistEx.startPayByJAR(mActivity, PayActivity.class, null,
						null, tn, serverMode);
			}
		} else {
			mProgDlg.dismiss();
		}
	}
}
