// Stand-in for the UnionPay payment screen (not served by any registry): shows the transaction number and finishes at once, unpaid ("pay_result" = "fail").
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText("订单号：" + getIntent().getStringExtra("tn"));
		setContentView(textView);

		Intent data = new Intent();
		data.putExtra("pay_result", "fail");
		setResult(RESULT_OK, data);
		finish();
	}
}
