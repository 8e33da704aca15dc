/*
 * Every job test extends this base. Before each test a BmobServer starts with its start data, and
 * the bmob.host and pay.host system properties are pointed at its url; after each test it is
 * stopped. Tests drive screens through login, openTab and openAddMenu. They keep pace with the
 * app's background work through waitFor, which pumps the main looper until a condition holds.
 * waitForStarted consumes started intents one at a time, so calls on the same activity must follow
 * the order in which that activity starts screens.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.priritia.ui.LoginActivity;
import com.priritia.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import bmobstub.BmobServer;

/**
 * The host's part for the jobs' tests: the Bmob stand-in server with its start data on a free
 * 127.0.0.1 port, the settings pointing the app at it, and a login through the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxActivityAuthority.class, RealTabHostShadows.RealTabActivity.class,
        RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class})
public abstract class AppTestBase {
    /** Start data: the admin, the teacher and the two students, all with PASSWORD. */
    protected static final String ADMIN = "13800000000", TEACHER = "13800000001",
            STUDENT = "13800000002", STUDENT2 = "13800000003", PASSWORD = "123456";

    // A fresh server for each test, so rows one test creates never reach the next one.
    protected BmobServer server;

    @Before
    public void startServer() throws Exception {
        // Both properties are set before any screen is built, so every screen of the test already
        // finds the server's url.
        server = BmobServer.start().loadStartData();
        System.setProperty("bmob.host", server.url());
        System.setProperty("pay.host", server.url());
    }

    @After
    public void stopServer() {
        // Runs even when the test failed, so no server outlives its test.
        server.stop();
    }

    /** Runs the main looper until the condition holds: the stand-ins work off it and call back on it. */
    protected void waitFor(BooleanSupplier condition) {
        // A budget of 15 seconds; fail throws, so the loop ends either by return or by that
        // assertion error.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check lets callbacks already queued run first, so a condition that
            // is already true returns after one pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives the server and worker threads time to answer between
                // looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that the given one started last, waited for. */
    protected Intent waitForStarted(Activity from) {
        // peek only looks, and getNext then removes the intent, so a second call on the same
        // activity waits for the screen started after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Logs in on the launcher screen as the user does and starts the tab screen it opens. */
    protected ActivityController<MainActivity> login(String phone) {
        // setup() takes the screen through create, start and resume, so its views and listeners
        // exist before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent main = waitForStarted(login);
        // Fails unless the login went on to the tab screen.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The started intent is passed on so the tab screen sees whatever extras the login put
        // into it.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Shows a tab of the tab screen and gives its activity, whose getParent() is the tab screen. */
    protected Activity openTab(MainActivity main, String tag) {
        main.getTabHost().setCurrentTabByTag(tag);
        Activity child = main.getLocalActivityManager().getActivity(tag);
        // Set on the shadow so that getParent() on the tab's activity returns the tab screen, for
        // code that reaches the tab screen through it.
        shadowOf(child).setParent(main);
        return child;
    }

    /** Clicks the tab screen's add button and gives the list of the menu it shows, the newest one. */
    protected ListView openAddMenu(MainActivity main) {
        main.findViewById(R.id.add_button).performClick();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The newest menu is the content frame's last child, so repeated opens in one test pick
        // the menu just shown.
        return content.getChildAt(content.getChildCount() - 1).findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
    }

    /** Whether a progress dialog that a screen showed is still up. */
    protected static boolean progressShowing() {
        // Looks through every dialog shown so far, not only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Writes a small JPEG picture to file, its folder made, and gives the file. */
    protected static File jpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        // 300 by 200 pixels in one colour, compressed at quality 90, gives a real JPEG that
        // decodes.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
