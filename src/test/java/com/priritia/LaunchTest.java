package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.priritia.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsLoginFields() {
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
