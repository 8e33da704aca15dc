/*
 * Checks what the application sets up when it starts. The video cache folder must exist, and the
 * launcher intent must open the login screen with its fields. The default uncaught exception
 * handler must start the login screen before it exits. Robolectric creates the application before
 * each test, so both tests rely on what its start-up installed.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.priritia.ui.LoginActivity;
import com.yixia.camera.VCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.Permission;

/** Job 1: the start sets the video cache path and shows the launcher screen; a crash starts it again. */
public class LaunchTest extends AppTestBase {

    @Test
    public void startSetsVideoCachePathAndShowsLoginFields() {
        String path = VCamera.getVideoCachePath();
        // The path must end in the RLTVideo folder and must already exist as a directory.
        assertTrue(path, path.endsWith("/RLTVideo/") && new File(path).isDirectory());
        // Resolving the package's launch intent proves that LoginActivity is the launcher screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.priritia");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.sign_in_button));
        assertNotNull(login.findViewById(R.id.qrcode_scanner_image));
    }

    @Test
    public void uncaughtExceptionStartsLoginBeforeExit() {
        // The current manager is kept so that the finally block can put it back even when an
        // assertion fails.
        SecurityManager host = System.getSecurityManager();
        // The handler's exit is refused, so the test JVM stays and sees what the handler did first.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps the rest of the JVM working while this manager
            // is installed.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler is called directly on the test thread, so everything it does before
            // exiting has happened by the time the catch runs.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            fail("no exit");
        } catch (SecurityException exit) {
            // The handler must try to exit with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(host);
        }
        // The restart is started from the application context, so it is read from the
        // application's shadow and not from an activity.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
    }
}
