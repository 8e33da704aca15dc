/*
 * Static logging helpers wrap android.util.Log and write under one fixed tag. Nearly every method
 * checks the compile-time constant IsDebug, which is false, so they write nothing; the
 * one-argument d(String) is the only call that always writes. Every printStackTrace overload
 * passes its exception to logException, so the exception type never changes what is logged. Apart
 * from logException, the tag arguments are accepted but ignored.
 */
package com.priritia.util;

import android.content.ActivityNotFoundException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class Logger {

	/**
	 * Every d, i and e call logs under this tag, whatever tag argument the caller passes.
	 */
	private static final String TAG = "[VCameraDemo]";
	/**
	 * Because this is a constant false, every guarded branch below is skipped.
	 */
	public static final boolean IsDebug = false;

	/**
	 * The parameter TAG shadows the field, so this is the only path that uses the caller's tag; a
	 * null exception logs nothing even when IsDebug is on.
	 */
	private static void logException(String TAG, Throwable ex) {
		if (IsDebug && (null != ex)) {
			Log.e(TAG, "Exception happens.--->" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Java picks the most specific overload for the argument's static type, but every overload
	 * delegates to logException, so output is identical for all of them.
	 */
	public static void printStackTrace(String TAG, Exception e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, IOException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, ClientProtocolException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, MalformedURLException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, IllegalArgumentException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, HttpException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, ActivityNotFoundException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, IndexOutOfBoundsException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, FileNotFoundException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, SQLiteException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, SQLiteFullException e) {
		logException(TAG, e);
	}

	public static void printStackTrace(String TAG, Throwable e) {
		logException(TAG, e);
	}
	

	public static void d(String tag, String msg) {
		if (IsDebug) {
			Log.d(TAG, msg);
		}
	}
	
	/**
	 * This method has no IsDebug check, so it writes in every build, unlike the other methods.
	 */
	public static void d(String msg) {
		Log.d(TAG, msg);
	}
	
	/**
	 * A null Throwable suppresses the message entirely, even when debugging is on; the same rule
	 * holds for the other three-argument methods and e(String, Throwable).
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (tr != null && IsDebug) {
			Log.d(TAG, msg, tr);
		}
	}
	
	public static void e(Throwable tr) {
		if (IsDebug && (tr != null)) {
			Log.e(TAG, tr.getMessage());
		}
	}

	public static void i(String msg) {
		if (IsDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (IsDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (tr != null && IsDebug) {
			Log.i(TAG, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (IsDebug) {
			Log.e(TAG, msg);
		}
	}
	
	public static void e(String msg) {
		if (IsDebug) {
			Log.e(TAG, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (tr != null && IsDebug) {
			Log.e(TAG, msg, tr);
		}
	}

	public static void e(String msg, Throwable tr) {
		if (tr != null && IsDebug) {
			Log.e(TAG, msg, tr);
		}
	}
}
