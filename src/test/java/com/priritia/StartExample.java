/*
 * Saves the login screen and the teacher's main screen as PNG files. start() captures
 * LoginActivity, then logs the teacher in, gives asynchronous loading time to settle, and captures
 * MainActivity. screenshot() lays the window's decor view out at a fixed 480x800 and draws it into
 * a bitmap. NATIVE graphics mode is what makes that drawing produce real pixels.
 */
package com.priritia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.priritia.ui.LoginActivity;
import com.priritia.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the test run): the Bmob stand-in server with its start data, the
 * launcher screen, then the start data's teacher logged in on the tab screen; each screen is saved
 * as a PNG under target/screens. Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        screenshot(Robolectric.buildActivity(LoginActivity.class).setup().get(), "login");
        MainActivity main = login(TEACHER).get();
        // Waits until the main screen is live before giving it time to load.
        waitFor(() -> false == main.isFinishing());
        // Fifty rounds of one waitFor pass and 20 ms of sleep give roughly one second for
        // background work to land before the capture.
        for (int i = 0; i < 50; i++) {
            waitFor(() -> true);
            Thread.sleep(20);
        }
        screenshot(main, "main");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the 480x800 size whatever the layout asks for, and layout must
        // follow measure before draw works.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        // Creates target/screens if it is absent, and prints the absolute path so the file can be
        // found.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
