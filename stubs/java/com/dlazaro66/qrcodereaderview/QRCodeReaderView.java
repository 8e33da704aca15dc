// Stand-in for the QR code camera view of QRCodeReaderView 1.x (the registries serve only 2.x, which lacks this API): there is no camera, so no frame is ever decoded.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

	public interface OnQRCodeReadListener {

		void onQRCodeRead(String text, PointF[] points);

		void cameraNotFound();

		void QRCodeNotFoundOnCamImage();
	}

	public static class CameraManager {

		public void startPreview() {
		}

		public void stopPreview() {
		}
	}

	private final CameraManager mCameraManager = new CameraManager();

	public QRCodeReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnQRCodeReadListener(OnQRCodeReadListener onQRCodeReadListener) {
	}

	public CameraManager getCameraManager() {
		return mCameraManager;
	}
}
