/*
 * Tests a student's task cards: the score dialog, photo uploads from the album and the camera, a
 * recorded video, score refresh, and cancelled or failed picks. The card's upload button opens a
 * menu whose items are camera (0), album (1) and video (2). Each item starts an activity, and the
 * test feeds that activity's result back into TaskActivity with receiveResult. Photos then pass a
 * quality dialog whose positive button means low quality and negative means high. A finished
 * upload adds a row to imagesTable and links it from task status tstat00001. A photo is also
 * linked from the student's myCollection, and the teacher gets a push. NATIVE graphics mode lets
 * images decode with their real sizes.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.priritia.thirdparty.recorder.MediaRecorderActivity;
import com.priritia.ui.CameraActivity;
import com.priritia.ui.ImageConfirmActivity;
import com.priritia.ui.TaskActivity;
import com.yixia.camera.VCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

/** Job 13: the student's tasks; issue 9's ImageConfirmActivity and MediaRecorderActivity through it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskStudentTest extends TaskTestBase {

    @Test
    public void studentSeesOwnGradedTaskAndRefreshes() {
        TaskActivity task = openTasks(STUDENT);
        View card = card(task, "小明妈妈");
        TextView page = task.findViewById(R.id.text_page);
        // This student has a single task, so the counter reads 1/1 both before and after refresh.
        assertEquals("1/1", page.getText().toString());
        assertEquals("我爱我家", ((TextView) card.findViewById(R.id.tv_task_name)).getText().toString());
        card.findViewById(R.id.iv_grade).performClick();
        // The dialog joins the score text and points, then a blank line, then the teacher's
        // comment, using CRLF breaks.
        assertEquals("做得非常好，继续保持呐，4分\r\n\r\n老师评语：\r\n画得真好！", message(dialog()));
        // The right button refreshes the list in place; the page counter must stay unchanged.
        task.findViewById(R.id.btn_right).performClick();
        waitForToast("刷新成功");
        assertEquals("1/1", page.getText().toString());
    }

    @Test
    public void studentUploadsAlbumPhotoThenDeletesIt() throws Exception {
        TaskActivity task = openTasks(STUDENT);
        View card = card(task, "小明妈妈");
        Intent confirm = pickFromAlbum(task, card, jpeg(new File(task.getCacheDir(), "a.jpg")));
        ImageConfirmActivity ic = Robolectric.buildActivity(ImageConfirmActivity.class, confirm).setup().get();
        // The confirm screen shows the picked image at its own size: 300 px wide for the file
        // jpeg() writes.
        assertEquals(300, ((ImageView) ic.findViewById(R.id.iv_image)).getDrawable().getIntrinsicWidth());
        ic.findViewById(R.id.btn_upload).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ic).getResultCode());
        // Confirming returns RESULT_OK and echoes the path extra back unchanged.
        assertEquals(confirm.getStringExtra("path"), shadowOf(ic).getResultIntent().getStringExtra("path"));
        // The confirm intent is replayed as the request, so TaskActivity treats the result as the
        // answer to it.
        shadowOf(task).receiveResult(confirm, Activity.RESULT_OK, shadowOf(ic).getResultIntent());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 低画质
        waitForToast("上传成功");
        JsonObject photo = server.rows("imagesTable").get(0);
        assertEquals("photo", photo.get("type").getAsString());
        // The new row's objectId appears both in the status's parentPhotoUpload relation and in
        // the student's myCollection.
        assertEquals("[\"" + photo.get("objectId").getAsString() + "\"]", uploads("parentPhotoUpload"));
        assertEquals("[\"" + photo.get("objectId").getAsString() + "\"]",
                ServerData.row(server, "_User", "username", STUDENT).getAsJsonObject("myCollection").get("objects").toString());
        waitFor(() -> server.pushes(TEACHER).size() == 1);
        // The push payload is a JSON object with only an alert text naming the parent and the
        // task.
        assertEquals("{\"alert\":\"小明妈妈已经做了任务(我爱我家)，去看看吧!\"}", server.pushes(TEACHER).get(0));
        View close = card.findViewById(R.id.iv_close);
        // After an upload the card shows its close button and one slide.
        waitFor(() -> close.getVisibility() == View.VISIBLE && slides(card) == 1);

        close.performClick();
        // Confirming deletion empties the relation and hides the close button again.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        assertEquals("[]", uploads("parentPhotoUpload"));
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void studentUploadsCameraPhotoAndRecordedVideo() throws Exception {
        // External storage is marked mounted before the camera path, which saves its shot to a
        // file Uri.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        TaskActivity task = openTasks(STUDENT);
        View card = card(task, "小明妈妈");
        card.findViewById(R.id.iv_upload).performClick();
        shadowOf(dialog()).clickOnItem(0); // 拍照
        // TaskActivity starts CameraActivity, which in turn starts a capture intent carrying
        // EXTRA_OUTPUT.
        Intent camera = waitForStarted(task);
        CameraActivity ca = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        Intent shot = waitForStarted(ca);
        // Writes a JPEG at the EXTRA_OUTPUT path, as a camera app would, before reporting success.
        jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(ca).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // CameraActivity's result code and intent are passed on unchanged.
        shadowOf(task).receiveResult(camera, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 高画质
        waitForToast("上传成功");

        card.findViewById(R.id.iv_upload).performClick();
        shadowOf(dialog()).clickOnItem(2); // 视频
        Intent recorder = waitForStarted(task);
        MediaRecorderActivity mr = Robolectric.buildActivity(MediaRecorderActivity.class, recorder).setup().get();
        Intent capture = waitForStarted(mr);
        // The recorder hands capture to the system video action, with its output inside VCamera's
        // cache path.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        String video = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(video.startsWith(VCamera.getVideoCachePath()));
        // Writes a few bytes so the video file exists and is not empty.
        Files.write(new File(video).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Registers a frame for this path so MediaMetadataRetriever can return a thumbnail under
        // Robolectric.
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(mr).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(mr).getResultCode());
        // The recorder returns the captured file's path as the path extra.
        assertEquals(video, shadowOf(mr).getResultIntent().getStringExtra("path"));
        shadowOf(task).receiveResult(recorder, Activity.RESULT_OK, shadowOf(mr).getResultIntent());
        // The video becomes the second imagesTable row and the card's second slide.
        waitFor(() -> server.rows("imagesTable").size() == 2 && slides(card) == 2);
        JsonObject clip = server.rows("imagesTable").get(1);
        assertEquals("video", clip.get("type").getAsString());
        assertTrue(clip.getAsJsonObject("videoFile").get("filename").getAsString().endsWith(".mp4"));
        assertEquals("[\"" + clip.get("objectId").getAsString() + "\"]", uploads("parentVideoUpload"));
        // Each upload sends the teacher one push, so two in total.
        waitFor(() -> server.pushes(TEACHER).size() == 2);
    }

    @Test
    public void studentFetchesLatestScore() {
        TaskActivity task = openTasks(STUDENT2);
        View grade = card(task, "小红妈妈").findViewById(R.id.iv_grade);
        grade.performClick();
        // With no score stored yet, the first click only shows a toast.
        waitForToast("老师还未打分哦");
        // Stores score and comment on the server. The next click fetches them and swaps the icon
        // to grade5; the click after that shows the dialog.
        ServerData.send(server, "PUT", "/1/classes/taskstatus051901/tstat00002",
                "{\"scorePoints\":5,\"teacherTextUpload\":\"很有创意\"}");
        grade.performClick();
        waitFor(() -> shadowOf(((ImageView) grade).getDrawable()).getCreatedFromResId() == R.drawable.grade5);
        grade.performClick();
        assertEquals("完美的作品！5分\r\n\r\n老师评语：\r\n很有创意", message(dialog()));
    }

    @Test
    public void cancelledPicksAndUnreadableImageUploadNothing() throws Exception {
        TaskActivity task = openTasks(STUDENT);
        View card = card(task, "小明妈妈");
        Intent confirm = pickFromAlbum(task, card, jpeg(new File(task.getCacheDir(), "a.jpg")));
        ImageConfirmActivity ic = Robolectric.buildActivity(ImageConfirmActivity.class, confirm).setup().get();
        ic.findViewById(R.id.btn_cancel).performClick();
        // A cancelled confirm screen returns RESULT_CANCELED and is not fed back, so nothing is
        // uploaded.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ic).getResultCode());

        card.findViewById(R.id.iv_upload).performClick();
        shadowOf(dialog()).clickOnItem(2);
        MediaRecorderActivity mr = Robolectric.buildActivity(MediaRecorderActivity.class, waitForStarted(task)).setup().get();
        // A cancelled capture with null data makes the recorder finish itself with
        // RESULT_CANCELED.
        shadowOf(mr).receiveResult(waitForStarted(mr), Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mr).getResultCode());
        assertTrue(mr.isFinishing());

        // A .jpg name holding text passes the pick and the confirm screen but cannot be
        // compressed.
        File text = new File(task.getCacheDir(), "note.jpg");
        Files.write(text.toPath(), "not an image".getBytes());
        Intent bad = pickFromAlbum(task, card, text);
        ic = Robolectric.buildActivity(ImageConfirmActivity.class, bad).setup().get();
        ic.findViewById(R.id.btn_upload).performClick();
        shadowOf(task).receiveResult(bad, Activity.RESULT_OK, shadowOf(ic).getResultIntent());
        // Backing out of the quality dialog must still close the progress indicator without
        // uploading.
        dialog().cancel(); // back key on the quality choice
        waitFor(() -> !progressShowing());
        shadowOf(task).receiveResult(bad, Activity.RESULT_OK, shadowOf(ic).getResultIntent());
        // Choosing low quality runs compression, which fails with a toast. The progress indicator
        // closes and imagesTable stays empty.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("压缩文件出错，请重试!");
        assertFalse(progressShowing());
        assertEquals(0, server.rows("imagesTable").size());
    }

    /** Upload menu -> 相册 -> the picked file's Uri back: the ImageConfirmActivity intent started. */
    private Intent pickFromAlbum(TaskActivity task, View card, File image) {
        card.findViewById(R.id.iv_upload).performClick();
        // Item 1 is the album. TaskActivity starts a chooser, and the file Uri returned to it
        // leads to the confirm screen.
        shadowOf(dialog()).clickOnItem(1);
        Intent chooser = waitForStarted(task);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(task).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent confirm = waitForStarted(task);
        assertEquals(ImageConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // Uri.fromFile keeps the file path, so the path extra must equal it.
        assertEquals(image.getPath(), confirm.getStringExtra("path"));
        return confirm;
    }

    private String uploads(String relation) {
        // The relation's objects array as JSON text: "[]" when empty, or a quoted id list such as
        // ["abc"].
        return ServerData.row(server, "taskstatus051901", "objectId", "tstat00001").getAsJsonObject(relation).get("objects").toString();
    }

    private static int slides(View card) {
        ViewPager slide = card.findViewById(R.id.silde_pager);
        // 0 until the slide pager has an adapter, so a wait on this count cannot throw.
        return slide.getAdapter() == null ? 0 : slide.getAdapter().getCount();
    }
}
