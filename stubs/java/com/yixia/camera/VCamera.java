package com.yixia.camera;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the VCamera video recording SDK entry point (com.yixia.camera.VCamera), a device
 * SDK that no registry serves. Only the members the project calls: it keeps the video cache path
 * and creates that folder on initialize.
 */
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
		if (sVideoCachePath != null) {
			new File(sVideoCachePath).mkdirs();
		}
	}
}
