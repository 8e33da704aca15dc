// Stand-in for the VCamera video recording SDK (not served by any registry): keeps the video cache path and creates that folder on initialize, as the SDK does.
package com.yixia.camera;

import android.content.Context;

import java.io.File;

public class VCamera {

	private static String sVideoCachePath;

	public static void setVideoCachePath(String path) {
		sVideoCachePath = path;
	}

	public static String getVideoCachePath() {
		return sVideoCachePath;
	}

	/**
	 * The stand-in writes no log, so the debug switch changes nothing.
	 */
	public static void setDebugMode(boolean debugMode) {
	}

	/**
	 * Creates the video cache folder set before (with its parents) when it does not exist yet.
	 */
	public static void initialize(Context context) {
		new File(sVideoCachePath).mkdirs();
	}
}
