/*
 * Checks two utility classes against local servers. UnionPayUtil is given an activity and a
 * progress dialog and runs with an amount. On a normal answer it starts PayActivity with a
 * transaction number; with an empty answer it starts nothing. In both cases the dialog ends up
 * dismissed. The BmobClient tests check what create() leaves behind after an error reply, and that
 * repeated clients do not each add pool threads.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.priritia.util.BmobClient;
import com.priritia.util.UnionPayUtil;
import com.sun.net.httpserver.HttpServer;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.Set;

/** Jobs 26 and 27: UnionPayUtil's payment start, and BmobClient's error answer. */
public class PublicCallsTest extends AppTestBase {

    @Test
    public void unionPayStartsPayActivityWithTransactionNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = ProgressDialog.show(activity, "", "");
        new UnionPayUtil(activity, dialog).execute(100);
        Intent pay = waitForStarted(activity);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The tn extra must be 18 digits followed by the amount 100 given to execute. The
        // assertion message shows the actual tn if it does not match.
        assertTrue(pay.getStringExtra("tn"), pay.getStringExtra("tn").matches("\\d{18}100"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyPayAnswerStartsNoPayment() throws Exception {
        // Port 0 lets the system choose a free port, and a length of -1 sends the 200 reply with
        // no body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        try {
            // pay.host is set to this server's address, so the payment request receives the empty
            // reply.
            System.setProperty("pay.host", "http://127.0.0.1:" + empty.getAddress().getPort());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ProgressDialog dialog = ProgressDialog.show(activity, "", "");
            new UnionPayUtil(activity, dialog).execute(100);
            waitFor(() -> !dialog.isShowing());
            // The dialog closes even though the reply is empty, and no payment screen is started.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            empty.stop(0);
        }
    }

    @Test
    public void bmobClientErrorAnswerGivesEmptyIdAndMessage() throws Exception {
        JSONObject user = new JSONObject().put("username", TEACHER).put("password", PASSWORD);
        // TEACHER already exists as a user. create() therefore returns an empty id and keeps the
        // 400 status and the server's error text on the client.
        BmobClient client = new BmobClient("https://api.bmob.cn/1/users", user);
        assertEquals("", client.create());
        assertEquals(400, client.getStatusCode());
        assertEquals("username '13800000001' already taken.", client.getMsg());
    }

    @Test
    public void bmobClientsShareOnePool() throws Exception {
        // Snapshot of live threads taken before any client runs.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < 4; i++) {
            new BmobClient("https://api.bmob.cn/1/classes/messages", new JSONObject().put("messageType", "notify")).create();
        }
        // Counts only new threads named "pool-…", the naming of the JDK executors' default thread
        // factory. Four creates must add at most three such threads.
        long added = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).count();
        assertTrue(added + " new pool threads", added <= 3);
    }
}
