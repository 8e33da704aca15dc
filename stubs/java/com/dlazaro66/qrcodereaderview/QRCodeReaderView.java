package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the QR code camera view of the QRCodeReaderView library 1.x
 * (com.dlazaro66.qrcodereaderview.QRCodeReaderView); the registries serve only 2.x, which lacks
 * this API. Only the members DecoderActivity calls. There is no camera: while the preview runs,
 * the host hands it what a frame decoded to with deliverDecodedText, and the view tells its
 * listener as the real view does for a camera frame.
 */
public class QRCodeReaderView extends View {

	public interface OnQRCodeReadListener {

		void onQRCodeRead(String text, PointF[] points);

		void cameraNotFound();

		void QRCodeNotFoundOnCamImage();
	}

	/**
	 * The camera preview switch; frames are decoded only while it is on.
	 */
	public static class CameraManager {

		private boolean mPreviewing;

		public void startPreview() {
			mPreviewing = true;
		}

		public void stopPreview() {
			mPreviewing = false;
		}
	}

	private OnQRCodeReadListener mOnQRCodeReadListener;
	private final CameraManager mCameraManager = new CameraManager();

	public QRCodeReaderView(Context context) {
		super(context);
	}

	public QRCodeReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnQRCodeReadListener(OnQRCodeReadListener onQRCodeReadListener) {
		mOnQRCodeReadListener = onQRCodeReadListener;
	}

	public CameraManager getCameraManager() {
		return mCameraManager;
	}

	/**
	 * Host hook (tests, start example): one camera frame decoded to text, or to nothing when text
	 * is null. Ignored while the preview is stopped or no listener is set.
	 */
	public void deliverDecodedText(String text) {
		if (!mCameraManager.mPreviewing || mOnQRCodeReadListener == null) {
			return;
		}
		if (text == null) {
			mOnQRCodeReadListener.QRCodeNotFoundOnCamImage();
		} else {
			mOnQRCodeReadListener.onQRCodeRead(text, new PointF[0]);
		}
	}
}
