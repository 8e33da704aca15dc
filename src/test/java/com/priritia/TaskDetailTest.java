/*
 * Tests the buttons on a TaskActivity card that open a task's uploads and its PDFs. The grade
 * button, for a teacher, opens TaskContentActivity for a task status. The requirements and
 * contents buttons open TaskDetailActivity, which fetches a PDF and shows a "page/pages" counter.
 * open() builds the detail screen from an intent and waits for that counter; a null page means the
 * caller expects an error toast instead. The downloaded PDF is cached under the cache directory,
 * named by the MD5 of its URL, so a second open reads the cache.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.priritia.ui.TaskActivity;
import com.priritia.ui.TaskContentActivity;
import com.priritia.ui.TaskDetailActivity;
import com.priritia.util.MD5;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Job 14's TaskContentActivity (a task's uploads) and TaskDetailActivity (the task's PDFs). */
public class TaskDetailTest extends TaskTestBase {

    @Test
    public void teacherSeesStudentsUploadsInTaskContents() {
        // Prepares the photo that the grid below must show as its single item.
        givePhoto("tstat00002");
        TaskActivity task = openTasks(TEACHER);
        card(task, "小红妈妈").findViewById(R.id.iv_grade).performClick();
        Intent intent = waitForStarted(task);
        assertEquals("tstat00002", intent.getStringExtra("taskStatusId"));
        TaskContentActivity contents = Robolectric.buildActivity(TaskContentActivity.class, intent).setup().get();
        GridView photos = contents.findViewById(R.id.gv_photos);
        View noVideos = contents.findViewById(R.id.tv_hint_no_videos);
        // Waits for both the photo adapter and the no-videos hint, which are filled separately;
        // this status has one photo and no video.
        waitFor(() -> photos.getAdapter() != null && noVideos.getVisibility() == View.VISIBLE);
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals("家长的任务照片", ((TextView) contents.findViewById(R.id.tv_photo_hint)).getText().toString());
    }

    @Test
    public void studentTaskPdfIsDownloadedOnceAndCachedByUrlAndMissingOneRefused() throws Exception {
        TaskActivity task = openTasks(STUDENT);
        card(task, "小明妈妈").findViewById(R.id.iv_repuirements).performClick();
        Intent intent = waitForStarted(task);
        TaskDetailActivity detail = open(intent, "1/3");
        assertEquals("我爱我家", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // The cache file is named by the MD5 of the full file URL, so it can be located without
        // the activity's help.
        File cached = new File(detail.getCacheDir(), MD5.getMD5(server.url() + "/files/guide-c.pdf"));
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // Overwriting the cached bytes shows that the next open reads the cache instead of
        // downloading again: it fails with a read-error toast.
        Files.write(cached.toPath(), "broken".getBytes());
        open(intent, null);
        waitForToast("读取文件出错，请重试!");

        // A tasks row with no PDF field makes the detail screen report that no file address was
        // found.
        String noFiles = ServerData.create(server, "tasks", "{\"taskname\":\"还没有文件\",\"level\":\"2\"}");
        open(new Intent().putExtra("taskContentId", noFiles).putExtra("taskName", "还没有文件"), null);
        waitForToast("未能获取到相应文件地址，请重试或检查您的网络连接!");
    }

    @Test
    public void teacherOpensTaskPdfOrTeachingNotesAndBadFileIsRefused() throws Exception {
        TaskActivity task = openTasks(TEACHER);
        card(task, "小明妈妈").findViewById(R.id.iv_contents).performClick();
        Intent taskPdf = waitForStarted(task);
        // The contents button sets showTaskContent=YES, which selects the task's 3-page PDF. The
        // notes intent below lacks it and opens the 2-page teaching notes instead.
        assertEquals("YES", taskPdf.getStringExtra("showTaskContent"));
        open(taskPdf, "1/3");
        // NotesListActivity's intent (NotesTest): the task without "showTaskContent".
        Intent notes = new Intent().putExtra("taskContentId", "task000003").putExtra("taskName", "我爱我家");
        open(notes, "1/2");

        // HTML bytes uploaded under a .pdf name and set as task000003's teaching notes. The new
        // URL means a new cache name, so the bad file is downloaded and then refused.
        JsonObject bad = ServerData.file(server, "bad.pdf", "<html>not found</html>".getBytes());
        ServerData.send(server, "PUT", "/1/classes/tasks/task000003", "{\"teachingNotePdfFile\":" + bad + "}");
        open(notes, null);
        waitForToast("读取文件出错，请重试!");
    }

    @Test
    public void otherUserTypeGetsNoPdf() {
        TaskActivity task = openTasks(ADMIN);
        card(task, "小明妈妈").findViewById(R.id.iv_contents).performClick();
        // The admin's user type gets no PDF and no page counter, only a toast.
        open(waitForStarted(task), null);
        waitForToast("您的用户类型信息错误，请重试或尝试修复");
    }

    /** Starts the detail screen and, unless page is null, waits for its "page/pages" counter. */
    private TaskDetailActivity open(Intent intent, String page) {
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        // Skipping the counter wait leaves error cases to the caller's waitForToast.
        if (page != null) {
            TextView counter = detail.findViewById(R.id.text_page);
            waitFor(() -> page.equals(counter.getText().toString()));
        }
        return detail;
    }
}
