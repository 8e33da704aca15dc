package com.priritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priritia.ui.TaskActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The task tab as the tab screen opens it, and what the task tests share. */
public abstract class TaskTestBase extends AppTestBase {

    /** Logs in and opens the task tab. */
    protected TaskActivity openTasks(String phone) {
        return (TaskActivity) openTab(login(phone).get(), "task");
    }

    /** The pager's card of the student with that alias, once loaded. */
    protected View card(TaskActivity task, String alias) {
        ViewGroup pager = task.findViewById(R.id.view_pager);
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView tv = pager.getChildAt(i).findViewById(R.id.tv_alias);
                if (alias.equals(tv.getText().toString())) {
                    found[0] = pager.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Start data: a photo row in the task row's parentPhotoUpload, as a student's upload leaves it. */
    protected void givePhoto(String taskStatusId) {
        String photo = ServerData.create(server, "imagesTable", "{\"type\":\"photo\",\"imageFile\":"
                + ServerData.file(server, "a.jpg", new byte[] {1, 2, 3}) + "}");
        ServerData.relate(server, "taskstatus051901", taskStatusId, "parentPhotoUpload", "imagesTable", photo);
    }
}
