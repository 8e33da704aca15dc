package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.unionpay.UPPayAssistEx;

/**
 * Stand-in for the UnionPay payment screen (com.unionpay.uppay.PayActivity), which no registry
 * serves. It shows the order's transaction number and finishes at once, unpaid: its result holds
 * the extra "pay_result" = "fail". Only a test that sets testPays to true makes it answer
 * "success"; nothing in the app sets it.
 */
public class PayActivity extends Activity {

	/**
	 * Test hook: set by a test's own code only. False (the default) means unpaid.
	 */
	public static boolean testPays = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tn = getIntent().getStringExtra(UPPayAssistEx.EXTRA_TN);
		TextView textView = new TextView(this);
		textView.setText("订单号：" + tn);
		setContentView(textView);

		Intent data = new Intent();
		data.putExtra("pay_result", testPays ? "success" : "fail");
		setResult(RESULT_OK, data);
		finish();
	}
}
