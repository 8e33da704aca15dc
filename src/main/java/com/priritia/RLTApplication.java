/*
 * Sets up process-wide state when the application starts. It keeps the application context in a
 * static field and installs itself as the default handler for uncaught exceptions. It then picks a
 * folder for recorded video, hands it to the video camera library before initializing that
 * library, and starts crash reporting. When a thread throws an uncaught exception, the handler
 * logs the message and stack trace, opens the login screen in a new task and ends the process.
 */
package com.priritia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.priritia.ui.LoginActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.yixia.camera.VCamera;
import com.yixia.camera.util.DeviceUtils;

import java.io.File;

public class RLTApplication extends Application implements Thread.UncaughtExceptionHandler{
	
	public static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Static, so other code can reach a Context without being passed one; it is set first
		// thing after super.onCreate().
		mContext = this;
		// From here on, uncaught exceptions on threads without a handler of their own reach
		// uncaughtException below.
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		String videoSavePath = null;
		File fileDir;
		/**
		 * 外部存储已挂载时使用DCIM目录，否则使用缓存目录
		 */
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		} else {
			fileDir = getCacheDir();
		}
		if (DeviceUtils.isZte()) {
			if (fileDir.exists()) {
				videoSavePath = fileDir + "/RLTVideo/";
			} else {
				// When DeviceUtils.isZte() is true and the chosen folder does not exist, the path
				// is retried under /sdcard-ext/; for example /sdcard/DCIM becomes
				// /sdcard-ext/DCIM/RLTVideo/.
				videoSavePath = fileDir.getPath().replace("/sdcard/", "/sdcard-ext/") + "/RLTVideo/";
			}
		} else {
			videoSavePath = fileDir + "/RLTVideo/";
		}
        // In every branch the path ends in /RLTVideo/ under the DCIM or cache folder.
        VCamera.setVideoCachePath(videoSavePath);

        VCamera.setDebugMode(false);

        VCamera.initialize(this);
        
        // 参数3--false时表示在开发阶段，适合开发过程的调试，发布产品时应改为true。bugly错误处理平台
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String msg = "";
        StackTraceElement[] stackArray = ex.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            // Adds one line per stack frame; the lines are logged after the exception message.
            msg = msg+element.toString() + "\n";
        }
        Log.e("UncaughtException", ex.getMessage() + "\n" + msg);
        /**
         * 错误处理
         */
        Intent mIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed because the start comes from the Application context rather than an
        // Activity; CLEAR_TOP removes any activities above an existing login screen.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
        // Ends the process right after asking for the login screen, so no state from the failure
        // is kept.
        System.exit(0);
	}
}
