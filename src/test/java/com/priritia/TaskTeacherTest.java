package com.priritia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.priritia.thirdparty.pager.VerticalViewPager;
import com.priritia.ui.TaskActivity;

import org.junit.Test;

import java.util.Arrays;

/** Job 14: the teacher's tasks - student picker, soft delete, grading. */
public class TaskTeacherTest extends TaskTestBase {

    @Test
    public void teacherPicksStudentFromCounts() {
        TaskActivity task = openTasks(TEACHER);
        card(task, "小红妈妈");
        card(task, "小明妈妈");
        TextView title = task.findViewById(R.id.tv_title), page = task.findViewById(R.id.text_page);
        assertEquals("1/2", page.getText().toString());
        title.performClick();
        CharSequence[] items = shadowOf(dialog()).getItems();
        Arrays.sort(items);
        assertArrayEquals(new String[] {"[1] 小明妈妈", "[1] 小红妈妈"}, items);
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("[1] 小明妈妈"));
        assertEquals("小任务(小明妈妈)▼", title.getText().toString());
        waitFor(() -> "1/1".equals(page.getText().toString()));
        card(task, "小明妈妈");
        title.performClick();
        assertArrayEquals(new String[] {"[2] (所有学生)", "[1] 小红妈妈"}, shadowOf(dialog()).getItems());
    }

    @Test
    public void teacherGradesUploadedTaskOnceAndStudentIsPushed() {
        TaskActivity task = openTasks(TEACHER);
        View grade = card(task, "小红妈妈").findViewById(R.id.iv_upload);
        grade.performClick();
        waitFor(() -> dialog() != null && "当前用户还没有提交任何任务内容哦".equals(message(dialog())));

        givePhoto("tstat00002");
        grade.performClick();
        waitFor(() -> "为任务打分（1-5分）：".equals(shadowOf(dialog()).getTitle().toString()));
        shadowOf(dialog()).clickOnItem(4);
        AlertDialog comment = dialog();
        ((EditText) shadowOf(comment).getView()).setText("很有创意");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("打好分啦");
        JsonObject row = ServerData.row(server, "taskstatus051901", "objectId", "tstat00002");
        assertEquals(5, row.get("scorePoints").getAsInt());
        assertEquals("很有创意", row.get("teacherTextUpload").getAsString());
        waitFor(() -> server.pushes(STUDENT2).size() == 1);
        assertEquals("{\"alert\":\"老师已经对您的任务(我爱我家)打分啦\"}", server.pushes(STUDENT2).get(0));

        grade.performClick();
        assertEquals("已打分，无法重复打分。", message(dialog()));
        card(task, "小红妈妈").findViewById(R.id.iv_repuirements).performClick();
        assertEquals("很有创意", message(dialog()));
    }

    @Test
    public void teacherSoftDeletesTaskOfShownPage() {
        // Four newer tasks put 小红妈妈's on the fifth page, past pages whose views the pager reuses.
        for (int i = 0; i < 4; i++) {
            ServerData.relate(server, "userDataTable", "unit000001", "taskStatus", "taskstatus051901",
                    ServerData.create(server, "taskstatus051901", "{\"taskName\":\"我爱我家\",\"taskUser\":\"" + STUDENT
                            + "\",\"alias\":\"小明妈妈\",\"taskContentObjectId\":\"task000003\"}"));
        }
        TaskActivity task = openTasks(TEACHER);
        VerticalViewPager pager = task.findViewById(R.id.view_pager);
        TextView page = task.findViewById(R.id.text_page);
        waitFor(() -> "1/6".equals(page.getText().toString()));
        for (int i = 1; i <= 4; i++) {
            pager.setCurrentItem(i, false);
        }
        card(task, "小红妈妈").findViewById(R.id.iv_delete_task).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        for (JsonObject row : server.rows("taskstatus051901")) {
            assertEquals(row.get("objectId").getAsString().equals("tstat00002"), row.has("isDeleted") && row.get("isDeleted").getAsBoolean());
        }
        assertEquals("5/5", page.getText().toString());
        card(task, "小明妈妈");
        task.findViewById(R.id.tv_title).performClick();
        assertTrue(Arrays.asList(shadowOf(dialog()).getItems()).contains("[0] 小红妈妈"));
        task.findViewById(R.id.btn_right).performClick();
        waitForToast("刷新成功");
        assertEquals("1/5", page.getText().toString());
    }
}
