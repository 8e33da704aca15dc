/*
 * Plays the video given by the "url" extra in a VideoView with a media controller, and shows a
 * progress dialog until the stream is prepared or fails. Playback repeats: onPrepared turns
 * looping on, and the completion listener reloads the same URI and starts again.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.priritia.R;

public class OnlineVideoPlayer extends Activity {
	VideoView videoview;// 创建对象
	Uri videoURI = null;
	ProgressDialog proDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 去掉标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_online_video_player);

		videoview = (VideoView) findViewById(R.id.VideoView);
		// 获取到传过来的intent视频uri
		Intent intent = getIntent();
		String videoURL = intent.getStringExtra("url");
		// 进度条
		proDialog = ProgressDialog.show(
				OnlineVideoPlayer.this, "正在加载", "请稍等");
		// 视频播放错误捕捉
		try {
			MediaController mediacontroller = new MediaController(this);

			mediacontroller.setAnchorView(videoview);

			videoURI = Uri.parse(videoURL);

			videoview.setMediaController(mediacontroller);

			videoview.setVideoURI(videoURI);

			videoview.start();
			// 设置播放准备完毕监听
			videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starting here makes playback begin as soon as the stream is ready.
					mp.start();
					mp.setLooping(true); // 设置为true表示循环播放
					proDialog.dismiss();
				}
			});

			// A stream that cannot be loaded closes the dialog; the player then shows its error.
			videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					proDialog.dismiss();
					return false;
				}
			});

			// 监听视频播放完毕接口
			videoview
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// Setting the URI again makes the view reload the stream before it
							// starts once more.
							videoview.setVideoURI(videoURI);
							videoview.start();
						}
					});

		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
			// A setup failure closes the dialog here, so it does not stay over a player that never
			// loads.
			proDialog.dismiss();
		}
		videoview.requestFocus();// 初始聚焦
	}

	@Override
	protected void onDestroy() {
		// Dismissing here removes the dialog if the activity closes while the video is still
		// loading.
		proDialog.dismiss();
		super.onDestroy();
	}

}
