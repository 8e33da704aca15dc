package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.priritia.ui.LoginActivity;
import com.yixia.camera.VCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Job 1: the start sets the video cache path and shows the launcher screen. */
public class LaunchTest extends AppTestBase {

    @Test
    public void startSetsVideoCachePathAndShowsLoginFields() {
        String path = VCamera.getVideoCachePath();
        assertTrue(path, path.endsWith("/RLTVideo/") && new File(path).isDirectory());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.priritia");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.sign_in_button));
        assertNotNull(login.findViewById(R.id.qrcode_scanner_image));
    }
}
