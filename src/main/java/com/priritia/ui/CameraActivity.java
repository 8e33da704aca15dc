/*
 * Takes one photo with the system camera, saves it as a new JPEG named by timestamp in the
 * external DCIM folder, and returns its details to the caller. onCreate first runs _initialize,
 * which checks that external storage is mounted and sets mImagePath to the DCIM directory. Only
 * after that does _startCamera append the file name, so the two must run in this order. If storage
 * is missing, a toast is shown and the activity finishes without a result. On RESULT_OK the file's
 * path, URI, size and name go back as result extras.
 */
package com.priritia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {
	/**
	 * Static, so it outlives this instance. _initialize resets it to the bare directory before
	 * _startCamera appends a name, so names from earlier launches never pile up in it.
	 */
	private static String mImagePath;
	private File mPicFile;
	private Uri mFileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            _initialize();
        }
        catch(Exception e)
        {
            // Without storage there is nowhere to put the picture, so no camera is started.
            Toast.makeText(this, "未检测到存储卡，无法拍照", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        _startCamera();
	}

	private void _initialize() throws Exception
	{
		if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			throw new
			Exception("EXCEPTION_SDCARD_NOTFOUND");
		}
		File dir	=new File(Environment.getExternalStorageDirectory()
							 + "/"
							 + Environment.DIRECTORY_DCIM
							 + "/");
		// Creates the DCIM folder and any missing parent folders; the result of mkdirs is not
		// checked.
		if(!dir.exists())dir.mkdirs();

		mImagePath	=dir.getAbsolutePath()+"/";
	}

	private void _startCamera()
	{
        //build the image file path
		SimpleDateFormat df	=new SimpleDateFormat("yyyy-MM-dd HHmmss");
		// Joins the directory with a timestamp of the form year-month-day, a space, then hours,
		// minutes and seconds, plus ".jpg". The field keeps this full file path afterwards.
		mImagePath=mImagePath
				  +df.format(new Date())
				  +".jpg";

    	mPicFile=new File(mImagePath);
        //start the image capture Intent
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	mFileUri = Uri.fromFile(mPicFile);

    	intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 0);
    	// EXTRA_OUTPUT tells the camera app to write the full-size image to this file instead of
    	// returning a thumbnail in the result Intent.
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);

    	startActivityForResult(intent,1);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only resultCode is examined, since 1 is the only request code used. Any code other than
		// OK or CANCELED leaves the activity open.
		switch(resultCode)
		{
		case RESULT_OK:
			Intent intent	=new Intent();
			intent.putExtra("path",
							mPicFile.getAbsolutePath());
			intent.putExtra("uri",mFileUri.toString());
			// The size is the file length in bytes, read after the camera has written the file,
			// and is stored as a long extra.
			intent.putExtra("size",mPicFile.length());
			intent.putExtra("name",mPicFile.getName());
			setResult(RESULT_OK,intent);
			finish();
			break;
		case RESULT_CANCELED:
			finish();
			break;
		}
	}
}
