/*
 * Drives the news feed and the screens it opens against the test server. The cell helper writes
 * posts into newscells051901 and links them into unit000001's newsCells relation. A logged-in
 * user's news tab is then opened, and its rows are built through the adapter and read by view id
 * or, where a view has no id, by position. Screens started from the feed are built from their
 * captured intents, and their results are handed back with receiveResult so the feed's reload path
 * runs. Assertions check both the views and the server rows and pushes that each action leaves.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.priritia.adapter.ImageAdapter;
import com.priritia.thirdparty.slideview.SlideView;
import com.priritia.ui.AlbumDetailPhotoActivity;
import com.priritia.ui.CameraActivity;
import com.priritia.ui.CommentActivity;
import com.priritia.ui.MainActivity;
import com.priritia.ui.MessageActivity;
import com.priritia.ui.NewsActivity;
import com.priritia.ui.OnlineVideoPlayer;
import com.priritia.ui.PostNewsActivity;
import com.priritia.util.AvatarCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The news tab (NewsActivity), posting (PostNewsActivity), comments and the photo and video screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest extends AppTestBase {

    // ---- the feed (job 6)

    @Test
    public void feedListsClassPostsNewestFirst() {
        // A user with no class, whose post must still show but with an empty class label.
        ServerData.send(server, "POST", "/1/users", "{\"username\":\"13800000099\",\"password\":\"1\"}");
        cell("13800000099", "无班级", "新来的", "");
        // Only reached through the teacher post's imageList relation below.
        String img = ServerData.create(server, "imagesTable", "{\"type\":\"photo\"}");
        // Two likes and two image URLs, so this row reads a like count of two and shows a two-cell
        // grid.
        String old = cell(TEACHER, "王老师", "春游", ",\"likes\":[\"a\",\"b\"],\"imageListArray\":[\"u1\",\"u2\"]");
        ServerData.relate(server, "newscells051901", old, "comments", "commentsTable",
                ServerData.create(server, "commentsTable", "{\"commentUserName\":\"x\"}"));
        ServerData.relate(server, "newscells051901", old, "imageList", "imagesTable", img);
        // Dropped from the feed because isDeleted is true.
        cell(STUDENT2, "小红妈妈", "删掉的", ",\"isDeleted\":true");
        // Created but never linked into the unit's newsCells, so it must not appear either.
        ServerData.create(server, "newscells051901", "{\"contentText\":\"别的园\",\"cellType\":\"regular\"}");
        cell(STUDENT2, "小红妈妈", "视频", ",\"cellType\":\"video\",\"videoUrl\":\"v.mp4\",\"imageListArray\":[\"t.jpg\"]");
        // The avatar URL set on user000003 is what AvatarCache must end up holding for STUDENT2,
        // the video poster.
        ServerData.send(server, "PUT", "/1/users/user000003", "{\"avatarUrl\":\"" + server.url() + "/files/a.png\"}");

        NewsActivity news = newsTab(login(STUDENT).get());
        ListView feed = feed(news);
        // Four rows newest first: the video, the teacher's post, the classless user's post and the
        // welcome post; the deleted and unlinked posts drop out.
        waitFor(() -> feed.getCount() == 4);
        assertEquals("视频", text(row(feed, 0), R.id.txt_news_item_content));
        // A video cell's single imageListArray entry becomes the grid's thumbnail.
        assertEquals("t.jpg", images(row(feed, 0)).getItem(0).get("thumbUrl"));
        waitFor(() -> (server.url() + "/files/a.png").equals(AvatarCache.get(STUDENT2)));
        View teacher = row(feed, 1);
        assertEquals("王老师", text(teacher, R.id.txt_news_item_uname));
        assertEquals("赞 (2)", text(teacher, R.id.like_btn));
        assertEquals(2, images(teacher).getCount());
        // The class label has no id of its own and is the first child of the time view's parent.
        TextView cls = (TextView) ((ViewGroup) teacher.findViewById(R.id.txt_news_item_time).getParent()).getChildAt(0);
        // The class name and the comment count arrive by separate lookups after the row is bound,
        // so both are polled.
        waitFor(() -> "中三班".equals(cls.getText().toString()) && commentButton(teacher).getText().toString().equals("评论 (1)"));
        TextView noClass = (TextView) ((ViewGroup) row(feed, 2).findViewById(R.id.txt_news_item_time).getParent()).getChildAt(0);
        // Writing a marker first shows that the classless lookup actively clears the label, rather
        // than the label simply starting empty.
        noClass.setText("?");
        waitFor(() -> noClass.getText().length() == 0);
        // The welcome post's time is shown to the minute.
        assertEquals("2016-09-01 08:00", text(row(feed, 3), R.id.txt_news_item_time));

        news.findViewById(R.id.msg_btn).performClick();
        assertEquals(MessageActivity.class.getName(), waitForStarted(news).getComponent().getClassName());
    }

    // ---- posting text (job 7)

    @Test
    public void postedTextShowsAtTopOfFeedForTeacherAndStudent() {
        // First the teacher posts, and must pick a class before anything is saved.
        ActivityController<MainActivity> main = login(TEACHER);
        ListView feed = feed(newsTab(main.get()));
        PostNewsActivity post = openPost(main);
        ((EditText) post.findViewById(R.id.editText)).setText("明天春游");
        post.findViewById(R.id.button_submit).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists the teacher's classes; until one is picked, only the welcome post
        // exists on the server.
        assertEquals("中三", shadowOf(chooser).getItems()[0]);
        assertEquals(1, server.rows("newscells051901").size());
        shadowOf(chooser).clickOnItem(0);
        waitFor(post::isFinishing);
        JsonObject cell = ServerData.row(server, "newscells051901", "contentText", "明天春游");
        assertEquals(TEACHER, cell.get("userName").getAsString());
        assertTrue(unitNews().contains(cell.get("objectId").getAsString()));
        // The other class member gets a push naming the poster.
        waitFor(() -> server.pushes(STUDENT2).size() == 1);
        assertEquals("[{\"alert\":\"王老师 发布了一条新鲜事，去看看吧!\"}]", server.pushes(STUDENT2).toString());
        // Resuming the main screen paused in openPost reloads the feed, putting the new post above
        // the welcome post.
        main.resume();
        waitFor(() -> feed.getCount() == 2 && text(row(feed, 0), R.id.txt_news_item_content).equals("明天春游"));

        // Then a student posts, and no class chooser is clicked.
        main = login(STUDENT);
        ListView feed2 = feed(newsTab(main.get()));
        post = openPost(main);
        ((EditText) post.findViewById(R.id.editText)).setText("谢谢老师");
        post.findViewById(R.id.button_submit).performClick();
        String pushed = "{\"alert\":\"小明妈妈发布了一条新鲜事，去看看吧!\"}";
        // Both the other parent and the teacher are pushed, but the poster is not.
        waitFor(() -> server.pushes(STUDENT2).contains(pushed) && server.pushes(TEACHER).contains(pushed));
        assertFalse(server.pushes(STUDENT).contains(pushed));
        main.resume();
        // Three rows now: the student's post, the teacher's post and the welcome post.
        waitFor(() -> feed2.getCount() == 3 && text(row(feed2, 0), R.id.txt_news_item_content).equals("谢谢老师"));
        assertEquals("小明妈妈", text(row(feed2, 0), R.id.txt_news_item_uname));
    }

    @Test
    public void emptyPostIsRefused() {
        PostNewsActivity post = openPost(login(TEACHER));
        // Captured first, so that no new dialog appearing can be asserted with assertSame.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        post.findViewById(R.id.button_submit).performClick();
        assertEquals("亲，说点什么呗～", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(post.isFinishing());
        // Only the welcome post remains on the server.
        assertEquals(1, server.rows("newscells051901").size());
    }

    // ---- posting photos (job 8)

    @Test
    public void postPhotosFromAlbumAtLowAndCameraAtHighQuality() throws Exception {
        ActivityController<MainActivity> main = login(STUDENT);
        PostNewsActivity post = openPost(main);
        // jpeg writes an image file, which the album result hands back as a file URI.
        File picked = jpeg(new File(post.getCacheDir(), "picked.jpg"));
        post.findViewById(R.id.button_album).performClick();
        shadowOf(post).receiveResult(waitForStarted(post), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) post.findViewById(R.id.editText)).setText("相册");
        post.findViewById(R.id.button_submit).performClick();
        // Cancelling the quality choice must hide the progress indicator and leave the screen
        // open, with the picked photo still attached for the retry below.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back key on the quality choice
        waitFor(() -> !progressShowing());
        assertFalse(post.isFinishing());
        // The positive button is the low-quality choice the test name refers to.
        postWithQuality(post, "相册", DialogInterface.BUTTON_POSITIVE);

        // The feed reloads, then a second post screen is opened for the camera route.
        main.resume();
        post = openPost(main);
        // The camera route is run with external storage reported mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        post.findViewById(R.id.button_camera).performClick();
        Intent cameraIntent = waitForStarted(post);
        // The post screen starts CameraActivity, which in turn starts a capture intent carrying
        // the output file URI.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        Intent capture = waitForStarted(camera);
        // Writes a JPEG at the capture intent's EXTRA_OUTPUT path before its result comes back.
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // CameraActivity's own result is forwarded to the post screen as its activity result.
        shadowOf(post).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // The negative button is the high-quality choice.
        postWithQuality(post, "拍照", DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Submits text with the attached photo, presses the given quality button, waits for the screen
     * to finish, then follows the post's imageList relation to its single imagesTable row, which
     * must belong to user000002.
     */
    private void postWithQuality(PostNewsActivity post, String text, int button) throws Exception {
        ((EditText) post.findViewById(R.id.editText)).setText(text);
        post.findViewById(R.id.button_submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        waitFor(post::isFinishing);
        JsonObject cell = ServerData.row(server, "newscells051901", "contentText", text);
        String image = cell.getAsJsonObject("imageList").getAsJsonArray("objects").get(0).getAsString();
        JsonObject row = ServerData.row(server, "imagesTable", "objectId", image);
        assertEquals("user000002", row.get("userObjectId").getAsString());
        String url = cell.getAsJsonArray("imageListArray").get(0).getAsString();
        // The uploaded file's URL is stored both in the image row and in the post's
        // imageListArray.
        assertEquals(url, row.getAsJsonObject("imageFile").get("url").getAsString());
        // A JPEG starts with the byte 0xFF, so reading it back shows the uploaded bytes are
        // served.
        assertEquals(0xFF, new URL(url).openStream().read());
        assertTrue(unitNews().contains(cell.get("objectId").getAsString()));
        // The image id reaches the user's row after the screen has finished, so it is polled.
        waitFor(() -> ServerData.row(server, "_User", "objectId", "user000002").toString().contains(image));
    }

    // ---- like, favourite, delete (job 10)

    @Test
    public void likeFavouriteAndDeleteFromFeed() {
        String img = ServerData.create(server, "imagesTable", "{\"type\":\"photo\"}");
        String withImage = cell(TEACHER, "王老师", "照片", ",\"imageListArray\":[\"u1\"]");
        ServerData.relate(server, "newscells051901", withImage, "imageList", "imagesTable", img);
        String own = cell(STUDENT, "小明妈妈", "我的", "");
        ListView feed = feed(newsTab(login(STUDENT).get()));
        // Three rows: the student's own post on top, the teacher's photo post, then the welcome
        // post.
        waitFor(() -> feed.getCount() == 3);

        View photo = row(feed, 1);
        TextView like = (TextView) photo.findViewById(R.id.like_btn);
        like.performClick();
        waitFor(() -> like.getText().toString().equals("赞 (1)"));
        int toasts = ShadowToast.shownToastCount();
        // A second like is refused with a toast; the count and the likes array stay at one entry,
        // the student's alias.
        like.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("赞 (1)", like.getText().toString());
        assertEquals("[\"小明妈妈\"]", ServerData.row(server, "newscells051901", "objectId", withImage).get("likes").toString());

        // Favouriting asks for confirmation, then adds the post's image id to the user's row.
        photo.findViewById(R.id.favorite_btn).performClick();
        okDialog();
        waitFor(() -> ServerData.row(server, "_User", "objectId", "user000002").toString().contains(img));

        // Deleting the own post marks it isDeleted on the server instead of removing the row, and
        // the feed drops it.
        row(feed, 0).findViewById(R.id.iv_close).performClick();
        okDialog();
        waitFor(() -> feed.getCount() == 2);
        assertTrue(ServerData.row(server, "newscells051901", "objectId", own).get("isDeleted").getAsBoolean());
        assertEquals("照片", text(row(feed, 0), R.id.txt_news_item_content));
    }

    @Test
    public void deleteOnlyOwnOrByTeacherAndFavouriteNeedsImages() {
        cell(STUDENT2, "小红妈妈", "别人的", "");
        cell(STUDENT, "小明妈妈", "我的", "");
        ListView feed = feed(newsTab(login(STUDENT).get()));
        waitFor(() -> feed.getCount() == 3);
        // Rows are the own post, the other parent's post and the welcome post; a student sees the
        // delete cross only on their own.
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.iv_close).getVisibility());
        assertEquals(View.GONE, row(feed, 1).findViewById(R.id.iv_close).getVisibility());
        assertEquals(View.GONE, row(feed, 2).findViewById(R.id.iv_close).getVisibility());
        // A post with no images refuses, after confirmation, to be favourited, with a toast.
        row(feed, 1).findViewById(R.id.favorite_btn).performClick();
        okDialog();
        waitFor(() -> "没有可收藏的图片或视频".equals(ShadowToast.getTextOfLatestToast()));

        ListView teacherFeed = feed(newsTab(login(TEACHER).get()));
        waitFor(() -> teacherFeed.getCount() == 3);
        // The teacher sees the delete cross on another parent's post too.
        assertEquals(View.VISIBLE, row(teacherFeed, 1).findViewById(R.id.iv_close).getVisibility());
    }

    // ---- comments (job 11)

    @Test
    public void commentReplyAndDeleteOwnComment() {
        String news = cell(TEACHER, "王老师", "春游", "");
        // One existing comment by STUDENT2 gives the reply below a target.
        ServerData.relate(server, "newscells051901", news, "comments", "commentsTable", ServerData.create(server, "commentsTable",
                "{\"commentContent\":\"好\",\"commentUserName\":\"" + STUDENT2 + "\",\"commentUserAlias\":\"小红妈妈\"}"));
        NewsActivity tab = newsTab(login(STUDENT).get());
        ListView feed = feed(tab);
        waitFor(() -> feed.getCount() == 2);
        row(feed, 0).findViewById(R.id.ll_news).performClick();
        Intent open = waitForStarted(tab);
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
        ListView comments = (ListView) screen.findViewById(R.id.lv_comments);
        // Comments load asynchronously, and the one existing comment is expected.
        waitFor(() -> comments.getAdapter() != null && comments.getCount() == 1);

        EditText box = (EditText) screen.findViewById(R.id.et_comment_content);
        box.setText("谢谢老师");
        send(screen, 2);
        // The comment adds a message row beside the one already on the server, and pushes only the
        // post's author.
        waitFor(() -> server.rows("messages").size() == 2 && server.pushes(TEACHER).size() == 1);
        assertEquals("[{\"alert\":\"小明妈妈回复我:谢谢老师\"}]", server.pushes(TEACHER).toString());
        JsonObject msg = ServerData.row(server, "messages", "messageContent", "谢谢老师");
        assertEquals(TEACHER, msg.get("targetUserId").getAsString());
        assertEquals(news, msg.get("messageEventObjectId").getAsString());

        // Newest comes first, so position 1 is STUDENT2's comment; tapping it fills the box with a
        // reply prefix naming that user.
        comments.performItemClick(null, 1, 0);
        assertEquals("回复小红妈妈：", box.getText().toString());
        box.append("收到");
        send(screen, 3);
        // A reply pushes only the replied-to user, with the full text including the prefix, and
        // its message row targets that user.
        waitFor(() -> server.rows("messages").size() == 3 && server.pushes(STUDENT2).size() == 1);
        assertEquals("[{\"alert\":\"回复小红妈妈：收到\"}]", server.pushes(STUDENT2).toString());
        assertEquals(STUDENT2, ServerData.row(server, "messages", "messageContent", "回复小红妈妈：收到").get("targetUserId").getAsString());

        // Row 2, STUDENT2's comment, shows no delete cross to this student.
        assertEquals(View.GONE, comments.getAdapter().getView(2, null, comments).findViewById(R.id.iv_close).getVisibility());
        // Row 1 is confirmed too before row 0's delete comes back: its bound position is then stale.
        View second = comments.getAdapter().getView(1, null, comments);
        comments.getAdapter().getView(0, null, comments).findViewById(R.id.iv_close).performClick();
        okDialog();
        waitFor(() -> comments.getCount() == 2);
        // This view was bound while its comment sat at position 1, and its delete must still
        // remove that comment, leaving only STUDENT2's.
        second.findViewById(R.id.iv_close).performClick();
        okDialog();
        waitFor(() -> comments.getCount() == 1);
        assertEquals("好", text(comments.getAdapter().getView(0, null, comments), R.id.tv_comment_item_content));
        assertEquals(1, server.rows("commentsTable").size());

        // Going back sets the comment screen's result, which is delivered to the tab by hand
        // below.
        screen.findViewById(R.id.btn_back).performClick();
        boolean[] reloaded = {false};
        // Registered after the back click and before the result is delivered, so it flags the
        // reload that this result triggers.
        feed.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        shadowOf(tab).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> reloaded[0]);
        TextView count = commentButton(row(feed, 0));
        // The feed row's count reflects the one comment left.
        waitFor(() -> count.getText().toString().equals("评论 (1)"));
    }

    /** Sends the comment box and waits for the reloaded list of count comments. */
    private void send(CommentActivity screen, int count) {
        ListView comments = (ListView) screen.findViewById(R.id.lv_comments);
        screen.findViewById(R.id.btn_comment).performClick();
        waitFor(() -> comments.getAdapter() != null && comments.getCount() == count);
    }

    @Test
    public void commentOnOwnPostPushesNobodyAndEmptyCommentIsRefused() {
        cell(STUDENT, "小明妈妈", "我的", "");
        NewsActivity tab = newsTab(login(STUDENT).get());
        // The own post plus the welcome post.
        waitFor(() -> feed(tab).getCount() == 2);
        commentButton(row(feed(tab), 0)).performClick();
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, waitForStarted(tab)).setup().get();
        // An empty comment is refused with a toast and nothing is saved.
        screen.findViewById(R.id.btn_comment).performClick();
        assertEquals("亲，说点什么呗～", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.rows("commentsTable").size());
        ((EditText) screen.findViewById(R.id.et_comment_content)).setText("自己的");
        send(screen, 1);
        // Commenting on one's own post pushes nobody and adds no message row; the single row is
        // the one already on the server.
        assertTrue(server.pushes(STUDENT).isEmpty());
        assertEquals(1, server.rows("messages").size());
    }

    @Test
    public void deletePostFromCommentScreenDropsFeedRow() {
        String own = cell(STUDENT, "小明妈妈", "我的", "");
        NewsActivity tab = newsTab(login(STUDENT).get());
        ListView feed = feed(tab);
        waitFor(() -> feed.getCount() == 2);
        row(feed, 0).findViewById(R.id.ll_news).performClick();
        Intent open = waitForStarted(tab);
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, open).setup().get();
        // The comment screen's own delete cross removes the post after confirmation and finishes
        // the screen.
        screen.findViewById(R.id.iv_close).performClick();
        okDialog();
        waitFor(screen::isFinishing);
        assertTrue(ServerData.row(server, "newscells051901", "objectId", own).get("isDeleted").getAsBoolean());
        // Delivering its result drops the row from the feed at once, before any wait, leaving only
        // the welcome post.
        shadowOf(tab).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(1, feed.getCount());
        assertEquals("欢迎来到中三班！", text(row(feed, 0), R.id.txt_news_item_content));
    }

    // ---- photo carousel and video player (job 12)

    @Test
    public void gridOpensPhotoCarouselAndVideoPlayer() {
        cell(TEACHER, "王老师", "照片", ",\"imageListArray\":[\"u1\",\"u2\"]");
        cell(STUDENT2, "小红妈妈", "视频", ",\"cellType\":\"video\",\"videoUrl\":\"" + server.url() + "/files/v.mp4\",\"imageListArray\":[\"t.jpg\"]");
        NewsActivity tab = newsTab(login(STUDENT).get());
        ListView feed = feed(tab);
        // The video post, the photo post, then the welcome post.
        waitFor(() -> feed.getCount() == 3);

        ((GridView) row(feed, 1).findViewById(R.id.gv_images)).performItemClick(null, 1, 0);
        // Tapping the second photo, at position 1, opens the carousel at that same index.
        AlbumDetailPhotoActivity album = Robolectric.buildActivity(AlbumDetailPhotoActivity.class, waitForStarted(tab)).setup().get();
        assertEquals("照片浏览", text(album.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(1, ((SlideView) album.findViewById(R.id.slide_view)).getCurrentItem());

        ((GridView) row(feed, 0).findViewById(R.id.gv_images)).performItemClick(null, 0, 0);
        // A video cell's grid tap opens the player on the post's videoUrl.
        OnlineVideoPlayer player = Robolectric.buildActivity(OnlineVideoPlayer.class, waitForStarted(tab)).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.VideoView);
        assertEquals(server.url() + "/files/v.mp4", shadowOf(video).getVideoURIString());
        // Progress shows while the stream loads, and the error listener dismisses it.
        assertTrue(progressShowing());
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); // the stream fails to load
        assertFalse(progressShowing());
    }

    // ---- helpers

    private NewsActivity newsTab(MainActivity main) {
        return (NewsActivity) openTab(main, "news");
    }

    /** Add button, first menu entry ("发布动态"), then the post screen it opens, its text box focused. */
    private PostNewsActivity openPost(ActivityController<MainActivity> main) {
        // The first entry of the add menu starts the post screen, whose intent is then built into
        // the activity.
        openAddMenu(main.get()).performItemClick(null, 0, 0);
        Intent intent = waitForStarted(main.get());
        // Pausing main here is what lets the tests' later resume calls run the feed reload.
        main.pause();
        PostNewsActivity post = Robolectric.buildActivity(PostNewsActivity.class, intent).setup().get();
        shadowOf(post).setCurrentFocus(post.findViewById(R.id.editText));
        return post;
    }

    private static ListView feed(NewsActivity news) {
        return (ListView) news.findViewById(R.id.lv_newses);
    }

    private static View row(ListView list, int position) {
        // Passing no convertView builds and binds a fresh row on each call, so a held view stays
        // tied to the position it was built for.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** NewsAdapter gives the comment count its own request id, so it is found by place. */
    private static TextView commentButton(View row) {
        return (TextView) ((ViewGroup) row.findViewById(R.id.favorite_btn).getParent()).getChildAt(1);
    }

    private static ImageAdapter images(View row) {
        return (ImageAdapter) ((GridView) row.findViewById(R.id.gv_images)).getAdapter();
    }

    private static void okDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<String> unitNews() {
        List<String> ids = new ArrayList<>();
        // The unit's newsCells relation, read back as the list of linked post ids.
        ServerData.row(server, "userDataTable", "objectId", "unit000001").getAsJsonObject("newsCells").getAsJsonArray("objects")
                .forEach(id -> ids.add(id.getAsString()));
        return ids;
    }

    /** A post in the unit's newsCells; more holds extra JSON members, each led by a comma. */
    private String cell(String user, String alias, String text, String more) {
        // cellType regular is added unless more sets one; values are concatenated unescaped, so
        // they must not hold quotes.
        String id = ServerData.create(server, "newscells051901", "{\"userName\":\"" + user + "\",\"alias\":\"" + alias
                + "\",\"contentText\":\"" + text + "\"" + (more.contains("cellType") ? "" : ",\"cellType\":\"regular\"") + more + "}");
        // Linking into unit000001's newsCells is what makes the post show in the feed.
        ServerData.relate(server, "userDataTable", "unit000001", "newsCells", "newscells051901", id);
        return id;
    }
}
