/*
 * Holds permission name strings for the flashlight and for push, as constants.
 */
package com.priritia;

/**
 * 权限
 *
 */
public final class Manifest {
	public static final class permission {
		/**开启闪光灯权限*/
		public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
		/**Bmob推送权限*/
		public static final String push = "cn.bmob.permission.push";
	}
}
