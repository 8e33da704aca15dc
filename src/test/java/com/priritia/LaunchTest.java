package com.priritia;

import static org.junit.Assert.assertNotNull;

import com.priritia.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsLoginFields() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.sign_in_button));
        assertNotNull(login.findViewById(R.id.qrcode_scanner_image));
    }
}
