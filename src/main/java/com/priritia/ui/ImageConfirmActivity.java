/*
 * Preview-and-confirm screen. It decodes the image at the incoming "path" extra into the ImageView
 * and returns that same string unchanged when upload is pressed. Back and cancel only finish,
 * which leaves the caller with RESULT_CANCELED, so the caller acts only on RESULT_OK.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priritia.R;

/**
 * 确认相册中选取的图片：上传则把路径原样返回（RESULT_OK，"path"），取消返回RESULT_CANCELED
 */
public class ImageConfirmActivity extends Activity {
	private TextView tv_title;
	private Button btn_back;
	private Button btn_upload;
	private Button btn_cancel;
	private ImageView iv_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_confirm);

		// Declared final so the upload listener can capture it; the same string is decoded for
		// display and returned without change.
		final String path = getIntent().getStringExtra("path");

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("确认图片");

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		iv_image = (ImageView) findViewById(R.id.iv_image);
		// Decodes the whole file at full size on the UI thread, with no sampling options.
		iv_image.setImageBitmap(BitmapFactory.decodeFile(path));

		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("path", path);
				// RESULT_OK is set before finish so the caller receives it together with the path.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
