/*
 * Checks the message centre against the test server from the base class. Message rows are written
 * straight into the server's messages table, and the feed's message button is pressed. Each
 * started intent is then built into its activity by hand, so the list, the stored last-message
 * time and the screens its rows open can be inspected. The second test sends the push broadcast to
 * the application and checks the toast and notification it leaves.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.priritia.bean.messages;
import com.priritia.ui.CommentActivity;
import com.priritia.ui.MessageActivity;
import com.priritia.ui.NewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.push.PushConstants;

/** Jobs 24 and 25: the message centre from the feed's title bar, and a push broadcast. */
public class MessageTest extends AppTestBase {

    @Test
    public void messagesToMeNewestFirstOpenTheirPostOrADialog() {
        message("comment", TEACHER, STUDENT, "王老师评论了您关注的动态");
        // Addressed to STUDENT2, so it must never reach STUDENT's list.
        message("pm", TEACHER, STUDENT2, "给小红妈妈的私信");
        String newest = message("pm", TEACHER, STUDENT, "明天记得带水杯");

        NewsActivity feed = (NewsActivity) openTab(login(STUDENT).get(), "news");
        feed.findViewById(R.id.msg_btn).performClick();
        Intent intent = waitForStarted(feed);
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lv_messages);
        // The adapter is set only once the asynchronous message query returns.
        waitFor(() -> list.getAdapter() != null);
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            contents.add(((messages) list.getAdapter().getItem(i)).getMessageContent());
        }
        // Newest first: the last private message, the comment notice, then the welcome notice
        // already on the server, giving three rows.
        assertEquals(List.of("明天记得带水杯", "王老师评论了您关注的动态", "欢迎使用！新学期的任务和动态都会在这里通知您。"), contents);
        // Opening the list stores the newest message's createdAt under a key built from the user's
        // objectId.
        assertEquals(ServerData.row(server, "messages", "objectId", newest).get("createdAt").getAsString(), activity.getSharedPreferences("Message", Context.MODE_PRIVATE)
                .getString("user000002-LastMsgTime", null));

        // The comment notice opens its post from messageEventObjectId instead of a dialog, and
        // gives the student no delete right there.
        list.performItemClick(null, 1, 1);
        Intent post = waitForStarted(activity);
        assertEquals(CommentActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("news000001", post.getStringExtra("objectId"));
        assertEquals("欢迎来到中三班！", post.getStringExtra("contentText"));
        assertFalse(post.getBooleanExtra("canDelete", true));

        // Private messages and the system notice open a dialog, and a private message's title
        // names its sender.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("私信：来自" + TEACHER, shadowOf(dialog).getTitle().toString());
        assertEquals("明天记得带水杯", shadowOf(dialog).getMessage().toString());
        list.performItemClick(null, 2, 2);
        assertEquals("系统通知", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pushBroadcastShowsToastAndNotificationOpeningMessages() {
        Context app = RuntimeEnvironment.getApplication();
        String alert = "王老师给您布置了任务(春天的花),去看看吧!";
        app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE)
                .putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, "{\"alert\":\"" + alert + "\"}"));
        // The receiver runs on the main looper, which must be idled before its toast and
        // notification exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alert, ShadowToast.getTextOfLatestToast());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(alert, shadowOf(shown.get(0)).getContentText().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
    }

    /** A message row as CommentActivity and the server's pushes leave them; returns its objectId. */
    private String message(String type, String from, String to, String content) {
        // The JSON is concatenated without escaping, so arguments must not hold quotes or
        // backslashes; every row points at post news000001.
        return ServerData.create(server, "messages", "{\"messageType\":\"" + type + "\",\"sourceUserId\":\"" + from
                + "\",\"targetUserId\":\"" + to + "\",\"messageEventObjectId\":\"news000001\",\"messageContent\":\""
                + content + "\"}");
    }
}
