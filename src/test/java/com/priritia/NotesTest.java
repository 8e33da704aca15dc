/*
 * Drives the add menu's notes screens against the test server, from MainActivity down to the task
 * a note belongs to. viewer() picks an add menu entry and builds the NotesViewerActivity it
 * starts: position 1 browses notes and position 2 posts tasks. open() clicks a level button and
 * returns the NotesListActivity intent it starts, and notesList() builds that activity and waits
 * for its list. In browsing mode an item opens TaskDetailActivity. In post mode it asks for a
 * class, writes one taskstatus051901 row per student and pushes a notice to each. The post flag
 * must pass from the viewer's intent to the list's intent unchanged.
 */
package com.priritia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.priritia.ui.MainActivity;
import com.priritia.ui.NotesListActivity;
import com.priritia.ui.NotesViewerActivity;
import com.priritia.ui.TaskDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 15 and 16: teaching notes by level from the add menu, and a teacher posting a task to the class. */
public class NotesTest extends AppTestBase {

    @Test
    public void teacherOpensTaskOfOwnGradeLevel() {
        NotesViewerActivity levels = viewer(login(TEACHER).get(), 1);
        // The browsing entry carries no post flag, so an item click opens the task rather than
        // posting it.
        assertFalse(levels.getIntent().getBooleanExtra("post", false));
        ListView list = notesList(open(levels, R.id.level2_button));
        // Level 2 holds two notes in this order, so list position 1 below is the second one.
        assertEquals(List.of("春天的花", "我爱我家"), names(list));
        // Position and id are both 1 and pick the second name, whose task id the detail intent
        // carries as task000003.
        list.performItemClick(null, 1, 1);
        // The list's context is the NotesListActivity that notesList() built, so the started
        // intent is read from that activity.
        Intent detail = waitForStarted((NotesListActivity) list.getContext());
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the task id and name as a pair; TaskDetailTest builds the
        // same pair by hand.
        assertEquals("task000003", detail.getStringExtra("taskContentId"));
        assertEquals("我爱我家", detail.getStringExtra("taskName"));
    }

    @Test
    public void otherGradeAsksAndNoClassInfoRefuses() {
        NotesViewerActivity levels = viewer(login(TEACHER).get(), 1);
        // Level 3 is outside the teacher's grade, so the click shows a confirm dialog instead of
        // starting the list; this is why open() is not used here.
        levels.findViewById(R.id.level3_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号不属于当前年级，是否继续查看？", shadowOf(ask).getMessage().toString());
        // Nothing starts until the dialog's positive button is pressed.
        assertNull(shadowOf(levels).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent list = waitForStarted(levels);
        // The level travels to the list as a string extra, not an int.
        assertEquals("3", list.getStringExtra("level"));
        assertEquals(List.of("数字游戏"), names(notesList(list)));

        // Empties currentClassInfo on row user000009 through the REST route before the next login.
        // After that login, the level click shows a toast and starts nothing.
        ServerData.send(server, "PUT", "/1/users/user000009", "{\"currentClassInfo\":\"\"}");
        levels = viewer(login(ADMIN).get(), 1);
        levels.findViewById(R.id.level2_button).performClick();
        // This refusal is a toast, not a dialog, and no intent is recorded.
        assertEquals("未能获取到您的班级信息，请重试或尝试修复班级信息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(levels).getNextStartedActivity());
    }

    @Test
    public void teacherPostsTaskToClass() {
        // postViewer() uses the post entry, and open() checks that the list intent still carries
        // post=true.
        ListView list = notesList(open(postViewer(), R.id.level2_button));
        // Position 0 at level 2 is the first note, task000002.
        list.performItemClick(null, 0, 0);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists the teacher's classes followed by a cancel item; with one class, item
        // 0 posts to it.
        assertArrayEquals(new CharSequence[] {"中三", "取消"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(0);
        // Success is reported as a dialog message, so waitForMessage polls the latest dialog
        // rather than toasts.
        waitForMessage("已经成功向当前班级发布任务");
        List<String> users = new ArrayList<>();
        // Collects taskUser from every row for task000002 in server order. The assertion then
        // requires exactly the two students, one row each, with no row for the teacher or admin.
        for (JsonObject row : server.rows("taskstatus051901")) {
            if (row.get("taskContentObjectId").getAsString().equals("task000002")) {
                assertEquals("春天的花", row.get("taskName").getAsString());
                users.add(row.get("taskUser").getAsString());
            }
        }
        assertEquals(List.of(STUDENT, STUDENT2), users);
        // Pushes arrive after the rows are written, so the test polls until each student has
        // exactly one.
        waitFor(() -> server.pushes(STUDENT).size() == 1 && server.pushes(STUDENT2).size() == 1);
        assertTrue(server.pushes(STUDENT).get(0).contains("王老师给您布置了任务(春天的花),去看看吧!"));
        assertTrue(server.pushes(TEACHER).isEmpty());
        assertTrue(server.pushes(ADMIN).isEmpty());
    }

    @Test
    public void postedTaskAsksAgainAndOtherGradeIsRefused() {
        NotesViewerActivity levels = postViewer();
        ListView list = notesList(open(levels, R.id.level2_button));
        // Task000003 already has rows in the table. Choosing the class therefore brings a second
        // dialog whose title asks whether to post again.
        list.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "已经存在，是否继续发布任务？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        // Declining writes nothing, so the table keeps its two existing rows.
        assertEquals(2, server.rows("taskstatus051901").size());

        list.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "已经存在，是否继续发布任务？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Confirming posts again and adds one row per student: 2 + 2 = 4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMessage("已经成功向当前班级发布任务");
        assertEquals(4, server.rows("taskstatus051901").size());

        // Level 1 is another grade, so its confirm dialog is accepted before the list starts.
        levels.findViewById(R.id.level1_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list = notesList(waitForStarted(levels));
        // In post mode an item of a foreign grade is refused with a message dialog, and the row
        // count stays at 4.
        list.performItemClick(null, 0, 0);
        assertEquals("您的账号不能发布当前年级的任务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(4, server.rows("taskstatus051901").size());
    }

    /** The teacher's add menu entry "post a task". */
    private NotesViewerActivity postViewer() {
        // Position 2 is the post entry, whose intent must carry post=true.
        NotesViewerActivity levels = viewer(login(TEACHER).get(), 2);
        assertTrue(levels.getIntent().getBooleanExtra("post", false));
        return levels;
    }

    /** Clicks a level button that opens its list at once. */
    private Intent open(NotesViewerActivity levels, int levelButton) {
        levels.findViewById(levelButton).performClick();
        Intent list = waitForStarted(levels);
        // The defaults differ on purpose. For a browsing viewer (false), a list intent that lacks
        // the extra reads true and fails the check. For a posting viewer (true), the list must
        // carry true or fall back to it.
        assertEquals(levels.getIntent().getBooleanExtra("post", false), list.getBooleanExtra("post", true));
        return list;
    }

    /** Clicks the add menu's entry at position and starts the NotesViewerActivity it opens. */
    private NotesViewerActivity viewer(MainActivity main, int position) {
        // Position doubles as the row id in the click.
        openAddMenu(main).performItemClick(null, position, position);
        Intent intent = waitForStarted(main);
        assertEquals(NotesViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started intents, so the intent is replayed into a freshly built
        // activity.
        return Robolectric.buildActivity(NotesViewerActivity.class, intent).setup().get();
    }

    private ListView notesList(Intent intent) {
        assertEquals(NotesListActivity.class.getName(), intent.getComponent().getClassName());
        NotesListActivity activity = Robolectric.buildActivity(NotesListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_notes);
        // Polls until the ListView has an adapter; names() and item clicks both read through it.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to String, so the list's adapter must hold plain names; order follows
            // adapter positions.
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private void waitForMessage(String message) {
        // String.valueOf turns a missing message into "null", so the comparison keeps polling
        // instead of throwing.
        waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
