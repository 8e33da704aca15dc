/*
 * Builds a classmate's feed post with one photo and one video directly on the server. It then has
 * the logged-in student favourite that post from the feed. Finally it checks that the archive tab
 * opens the current month's album showing both items, while the following month shows its empty
 * hints. All server rows are created and linked before the login, so the feed finds them when it
 * loads.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.priritia.ui.ArchiveActivity;
import com.priritia.ui.MainActivity;
import com.priritia.ui.NewsActivity;
import com.priritia.ui.PhotoAlbumActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Job 17: photos and videos favourited from the feed show in their month of the archive. */
public class ArchiveTest extends AppTestBase {

    @Test
    public void favouritedPhotoAndVideoShowInTheirMonth() {
        // a classmate's post in the feed holding a photo and a video
        JsonObject photo = file("photo.jpg");
        // Two imagesTable rows: a photo with its imageFile, and a video whose imageFile is a
        // thumbnail beside its videoFile.
        String image = ServerData.create(server, "imagesTable", "{\"type\":\"image\",\"imageFile\":" + photo + "}");
        String clip = ServerData.create(server, "imagesTable",
                "{\"type\":\"video\",\"imageFile\":" + file("thumb.jpg") + ",\"videoFile\":" + file("video.mp4") + "}");
        String news = ServerData.create(server, "newscells051901", "{\"contentText\":\"看看我们的画\",\"userName\":\""
                + STUDENT2 + "\",\"alias\":\"小红妈妈\",\"cellType\":\"regular\",\"imageListArray\":[\""
                + photo.get("url").getAsString() + "\"]}");
        // Both media rows join the post's imageList relation, and the post joins the unit's
        // newsCells, linking it into the unit's feed.
        ServerData.relate(server, "newscells051901", news, "imageList", "imagesTable", image);
        ServerData.relate(server, "newscells051901", news, "imageList", "imagesTable", clip);
        ServerData.relate(server, "userDataTable", "unit000001", "newsCells", "newscells051901", news);

        MainActivity main = login(STUDENT).get();
        NewsActivity feed = (NewsActivity) openTab(main, "news");
        ListView newses = feed.findViewById(R.id.lv_newses);
        // Once loaded the feed holds two posts, and the new one is expected at position 0.
        waitFor(() -> newses.getAdapter().getCount() == 2);
        newses.getAdapter().getView(0, null, newses).findViewById(R.id.favorite_btn).performClick();
        // Favouriting asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ends only when the student's _User row mentions the ids of both media rows, so both
        // joined the collection.
        waitFor(() -> {
            String user = ServerData.row(server, "_User", "username", STUDENT).toString();
            return user.contains(image) && user.contains(clip);
        });

        ArchiveActivity archive = (ArchiveActivity) openTab(main, "archive");
        ListView months = archive.findViewById(R.id.archiveListView);
        assertEquals(12, months.getAdapter().getCount());
        // Calendar.MONTH counts from 0, so in March it is 2 and month is 3. The list position is
        // then 2, and the extra carries the text "3".
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        months.performItemClick(null, month - 1, month - 1);
        Intent intent = waitForStarted(archive);
        assertEquals(String.valueOf(month), intent.getStringExtra("monthIndex"));

        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        GridView photos = album.findViewById(R.id.gv_photos), videos = album.findViewById(R.id.gv_videos);
        // The album fills its grids after its server queries answer, so the adapters stay null
        // until then.
        waitFor(() -> photos.getAdapter() != null && videos.getAdapter() != null);
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(1, videos.getAdapter().getCount());
        assertEquals(View.GONE, album.findViewById(R.id.tv_hint_no_photos).getVisibility());

        // another month holds nothing and says so
        PhotoAlbumActivity other = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent(intent).putExtra("monthIndex", String.valueOf(month % 12 + 1))).setup().get();
        waitFor(() -> other.findViewById(R.id.tv_hint_no_videos).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, other.findViewById(R.id.tv_hint_no_photos).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.gv_photos).getVisibility());
    }

    /** Uploads a small file and returns its {"__type":"File"} value. */
    private JsonObject file(String name) {
        // Three bytes are enough, since only the stored file's url is used, not its content.
        return ServerData.file(server, name, new byte[] {1, 2, 3});
    }
}
