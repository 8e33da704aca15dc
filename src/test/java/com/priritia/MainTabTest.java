/*
 * Drives the tab screen after a login. Each radio button must show its tab's activity. The add
 * menu must list the items each user type may use, and each item must start its screen. A student
 * records a video that becomes a video news post on the server, which a classmate can then
 * favourite. The video test chains screens by hand: the recorder is built from the intent the tab
 * screen started, and its result is fed back to the tab screen with receiveResult.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.priritia.thirdparty.recorder.MediaRecorderActivity;
import com.priritia.ui.ArchiveActivity;
import com.priritia.ui.MainActivity;
import com.priritia.ui.NewsActivity;
import com.priritia.ui.NotesViewerActivity;
import com.priritia.ui.PostNewsActivity;
import com.priritia.ui.PreferencesActivity;
import com.priritia.ui.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 5: the tab screen, its add menu per user type, and the student's video news post. */
public class MainTabTest extends AppTestBase {

    @Test
    public void fourTabsShowTheirScreens() {
        MainActivity main = login(STUDENT).get();
        // The three arrays line up by index: a button, the tab tag it shows and the activity class
        // that tag must hold.
        int[] buttons = {R.id.radio_button2, R.id.radio_button3, R.id.radio_button4, R.id.radio_button1};
        String[] tags = {"task", "archive", "preferences", "news"};
        Class<?>[] screens = {TaskActivity.class, ArchiveActivity.class, PreferencesActivity.class, NewsActivity.class};
        for (int i = 0; i < 4; i++) {
            main.findViewById(buttons[i]).performClick();
            Activity child = main.getLocalActivityManager().getActivity(tags[i]);
            assertSame(screens[i], child.getClass());
            // The tab host's current view must be that activity's own decor view, proving the
            // button switched the visible tab and did not only create it.
            assertSame(child.getWindow().getDecorView(), main.getTabHost().getCurrentView());
        }
    }

    @Test
    public void addMenuPerUserType() {
        // Each row names a user followed by that user's menu texts in order; the admin, for
        // example, gets two items.
        String[][] menus = {{STUDENT, "发布动态", "拍摄视频"}, {TEACHER, "发布动态", "查看教案", "发布任务"}, {ADMIN, "发布动态", "查看教案"}};
        for (String[] menu : menus) {
            MainActivity main = login(menu[0]).get();
            for (int i = 1; i < menu.length; i++) {
                // The menu is opened anew for every item, because clicking an item starts a
                // screen.
                ListView list = openAddMenu(main);
                assertEquals(menu.length - 1, list.getCount());
                View row = list.getAdapter().getView(i - 1, null, list);
                assertEquals(menu[i], ((TextView) row.findViewById(R.id.text_view)).getText().toString());
                list.performItemClick(row, i - 1, i - 1);
                Intent started = waitForStarted(main);
                // The first item always posts news. A later item opens the recorder for the
                // student and the notes viewer for the others. For example, the teacher's third
                // item opens NotesViewerActivity with post true, while the admin's second item
                // opens it with post false.
                Class<?> expected = i == 1 ? PostNewsActivity.class
                        : menu[0].equals(STUDENT) ? MediaRecorderActivity.class : NotesViewerActivity.class;
                assertEquals(expected.getName(), started.getComponent().getClassName());
                // Only the third item, which only the teacher has, sets post.
                assertEquals(i == 3, started.getBooleanExtra("post", false));
            }
        }
    }

    @Test
    public void studentPostsVideoNews() throws Exception {
        MainActivity main = login(STUDENT).get();
        ListView list = openAddMenu(main);
        // Position 1 is the student's second item, which starts the recorder.
        list.performItemClick(null, 1, 1);
        Intent toRecorder = waitForStarted(main);
        MediaRecorderActivity recorder = Robolectric.buildActivity(MediaRecorderActivity.class, toRecorder).setup().get();
        // The recorder hands the recording itself to the system camera, through a capture intent
        // that names the output file.
        Intent capture = waitForStarted(recorder);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File video = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A few bytes are written so the output file exists and has content, as a camera would
        // leave it.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // Registers a frame at time 1 for that path, so a thumbnail taken through
        // MediaMetadataRetriever gets a 64 by 48 bitmap.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Delivering RESULT_OK for the capture makes the recorder finish with its own result,
        // which is then passed on unchanged to the tab screen.
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(recorder.isFinishing());
        shadowOf((Activity) main).receiveResult(toRecorder, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        waitFor(() -> "发消息成功".equals(ShadowToast.getTextOfLatestToast()));
        // The post is found by its cellType. It must belong to the student, point to an mp4 and
        // list a jpg thumbnail.
        JsonObject cell = ServerData.row(server, "newscells051901", "cellType", "video");
        assertEquals(STUDENT, cell.get("userName").getAsString());
        assertTrue(cell.get("videoUrl").getAsString().endsWith(".mp4"));
        assertTrue(cell.get("imageListArray").getAsJsonArray().get(0).getAsString().endsWith(".jpg"));
        JsonObject unit = ServerData.row(server, "userDataTable", "objectId", "unit000001");
        // The new post must sit in the unit's newsCells relation, and its imageList must hold
        // exactly one imagesTable row carrying both files.
        assertTrue(unit.getAsJsonObject("newsCells").getAsJsonArray("objects").contains(cell.get("objectId")));
        JsonArray imageList = cell.getAsJsonObject("imageList").getAsJsonArray("objects");
        assertEquals(1, imageList.size());
        JsonObject row = ServerData.row(server, "imagesTable", "objectId", imageList.get(0).getAsString());
        assertTrue(row.has("videoFile") && row.has("imageFile"));
        // The poster's own _User row comes to mention the media row's id as well.
        waitFor(() -> ServerData.row(server, "_User", "username", STUDENT).toString().contains(row.get("objectId").toString()));

        // A classmate favourites the video post from the feed: the row joins that user's collection.
        ListView feed = ((NewsActivity) openTab(login(STUDENT2).get(), "news")).findViewById(R.id.lv_newses);
        waitFor(() -> feed.getCount() == 2);
        feed.getAdapter().getView(0, null, feed).findViewById(R.id.favorite_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ends once the classmate's _User row also mentions the media row's id.
        waitFor(() -> ServerData.row(server, "_User", "username", STUDENT2).toString().contains(row.get("objectId").toString()));
    }
}
