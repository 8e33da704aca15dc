/*
 * Invisible relay activity. onCreate picks a time-named .mp4 path in VCamera's video cache and
 * hands it to the system camera through EXTRA_OUTPUT. onActivityResult then passes that path back
 * to the caller and finishes. mVideoFile is the only state carried between the two callbacks.
 */
package com.priritia.thirdparty.recorder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.yixia.camera.VCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录制视频：用系统录像界面录到VCamera的视频缓存目录，成功返回RESULT_OK和"path"，取消返回RESULT_CANCELED
 */
public class MediaRecorderActivity extends Activity {
	private File mVideoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File dir = new File(VCamera.getVideoCachePath());
		if (!dir.exists()) dir.mkdirs();

		// The pattern yyyy-MM-dd HHmmss gives one file name per second, so two recordings started
		// in the same second would get the same name.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HHmmss");
		mVideoFile = new File(dir, df.format(new Date()) + ".mp4");

		// EXTRA_OUTPUT让录像界面直接写入mVideoFile，返回后从该文件取结果
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mVideoFile));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK returns a path; the request code is not checked because only one request
		// is ever started.
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("path", mVideoFile.getAbsolutePath());
			setResult(RESULT_OK, intent);
		}
		// finish runs for every result, so a cancelled capture leaves the default RESULT_CANCELED
		// with no data Intent.
		finish();
	}
}
