/*
 * Tests the Me tab after a login and the screens it opens: profile texts and avatar, score and
 * rank, version, class changes by invitation code and by QR code, alias and avatar changes, and
 * logging out. Each test starts through me(), which logs in, shows the preferences tab and keeps
 * the tab screen in main. Screens the tab starts are built from the intents it started, and their
 * results are fed back with receiveResult. settings() also keeps its intent in settingsIntent, so
 * a test must call it before it delivers the settings screen's result. NATIVE graphics make
 * bitmaps real, so cropping and avatar decoding give actual pixel sizes.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;

import com.priritia.ui.DecoderActivity;
import com.priritia.ui.ImageCropActivity;
import com.priritia.ui.LoginActivity;
import com.priritia.ui.MainActivity;
import com.priritia.ui.PreferencesActivity;
import com.priritia.ui.ScoreRankActivity;
import com.priritia.ui.UserSettingActivity;
import com.priritia.ui.VersionActivity;
import com.priritia.util.AliasCache;
import com.priritia.util.AvatarCache;
import com.priritia.util.GlobalParam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 18-23: the Me tab (PreferencesActivity) of the tab screen after a login, and the screens it
 * opens. NATIVE graphics: photos are cropped and avatars decoded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabTest extends AppTestBase {

    /**
     * Set by me() in each test, so a test can check whether the tab screen itself finished.
     */
    private MainActivity main;

    /**
     * Runs after every test, even those that change nothing. It puts back the alias the start data
     * gives and clears the avatar.
     */
    @After
    public void forgetChangedCaches() {
        // the caches live as long as the process: a changed alias or avatar must not reach later tests
        AliasCache.set(STUDENT, "小明妈妈");
        AvatarCache.set(STUDENT, null);
    }

    @Test
    public void showsAliasAvatarKindergartenAndClass() throws Exception {
        // A real JPEG is uploaded, because the avatar must decode into a bitmap whose width is
        // checked.
        byte[] photo = Files.readAllBytes(jpeg(File.createTempFile("avatar", ".jpg")).toPath());
        String url = ServerData.file(server, "a.jpg", photo).get("url").getAsString();
        // The avatar url is written directly on the user row before the login, so the Me tab has
        // it on first show.
        ServerData.send(server, "PUT", "/1/users/user000002", "{\"avatarUrl\":\"" + url + "\"}");
        PreferencesActivity me = me(STUDENT);
        assertEquals("小明妈妈", text(me, R.id.text_preferences_alias));
        assertEquals("阳光幼儿园", text(me, R.id.tv_kindergarten));
        assertEquals("中三班", text(me, R.id.tv_class_info));
        // Passes only once the uploaded picture is shown.
        waitForAvatar(me);
    }

    @Test
    public void studentSeesOwnScore() {
        PreferencesActivity me = me(STUDENT);
        // For a student, row 0 fills the total score on the Me tab itself, after the server
        // answers.
        clickRow(me, 0);
        TextView score = me.getWindow().getDecorView().findViewById(R.id.user_total_score);
        // 4 is the student's score in the start data.
        waitFor(() -> "4".equals(score.getText().toString()));
    }

    @Test
    public void teacherSeesClassRankedByTaskScores() {
        // 小红妈妈 5 points, 小明妈妈 4 and a deleted task of 3 that does not count
        ServerData.send(server, "PUT", "/1/classes/taskstatus051901/tstat00002", "{\"scorePoints\":5}");
        String id = ServerData.create(server, "taskstatus051901",
                "{\"taskUser\":\"" + STUDENT + "\",\"scorePoints\":3,\"isDeleted\":true}");
        ServerData.relate(server, "userDataTable", "unit000001", "taskStatus", "taskstatus051901", id);
        PreferencesActivity me = me(TEACHER);
        clickRow(me, 0);
        // For a teacher, row 0 opens ScoreRankActivity instead.
        ScoreRankActivity rank = Robolectric.buildActivity(ScoreRankActivity.class, waitForStarted(me)).setup().get();
        ListView list = rank.findViewById(R.id.list_rank);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's name arrives after the row is made, so the test waits per row until the
            // name is not empty.
            waitFor(() -> !((TextView) row.findViewById(R.id.txt_user_name)).getText().toString().isEmpty());
            rows.add(((TextView) row.findViewById(R.id.txt_user_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt_score)).getText());
        }
        // Rows must come highest score first, each name followed by its score with the points
        // suffix.
        assertEquals("[小红妈妈 5分, 小明妈妈 4分]", rows.toString());
    }

    @Test
    public void versionRowShowsVersionName() {
        PreferencesActivity me = me(STUDENT);
        clickRow(me, 1);
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class, waitForStarted(me)).setup().get();
        assertEquals("当前版本：1.0", text(version, R.id.text_view));
    }

    @Test
    public void teacherGetsInvitationCodeForOwnClass() throws Exception {
        PreferencesActivity me = me(TEACHER);
        // The kindergarten row asks first; the positive answer requests a code, which then shows
        // in a message.
        me.findViewById(R.id.rl_kindergarten).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("邀请码为"));
        // Every non-digit is removed, leaving only the code's digits.
        String code = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().replaceAll("\\D", "");
        // The server's getInvitationSerialCode function turns the code back into its register
        // data. That data must name the teacher's class 2_3, the unit and the student user type.
        JSONObject registerCode = new JSONObject(ServerData.send(server, "POST", "/1/functions/getInvitationSerialCode",
                "{\"invitationID\":\"" + code + "\"}").get("result").getAsString());
        assertEquals("2_3", registerCode.getString("class"));
        assertEquals("unit000001", registerCode.getString("userDataObjectId"));
        assertEquals("s", registerCode.getString("userType"));
    }

    @Test
    public void teacherChangesClassByQrCodeOfTuoClass() {
        // Gives the kindergarten a second class to move to, stored under classID 20161 plus the
        // name.
        addClass("托一");
        PreferencesActivity me = me(TEACHER);
        me.findViewById(R.id.rl_class_info).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent scan = waitForStarted(me);
        // The decoder screen is built from the scan intent, and its read callback is then called
        // directly with the scanned text.
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, scan).setup().get();
        String qr = "{\"type\":\"register\",\"userType\":\"t\",\"userDataTable\":\"unit000001\",\"class\":\"0_1\",\"VIP\":\"YES\"}";
        // The QR payload is register JSON encoded in Base64; its class 0_1 must lead to the class
        // added above.
        decoder.onQRCodeRead(Base64.encodeToString(qr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), null);
        assertEquals(903, shadowOf(decoder).getResultCode());
        // The decoder's result reaches the Me tab together with the scan intent and the code the
        // decoder set.
        shadowOf(me).receiveResult(scan, 903, shadowOf(decoder).getResultIntent());
        waitFor(() -> "修改班级信息成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The teacher's currentClassID becomes the added class's id, 20161 followed by its name.
        assertEquals("20161托一", ServerData.row(server, "_User", "username", TEACHER).get("currentClassID").getAsString());
        // The negative button of the success dialog leads back to the login screen.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(LoginActivity.class.getName(), waitForStarted(me).getComponent().getClassName());
    }

    @Test
    public void studentChangesClassByInvitationCode() {
        addClass("大一");
        // Asks the server for a class 3_1 code as the teacher would, keeping only its digits.
        String code = ServerData.send(server, "POST", "/1/functions/getInvitationCode", "{\"requestUserName\":\"" + TEACHER
                + "\",\"registerCode\":{\"type\":\"register\",\"userType\":\"s\",\"class\":\"3_1\",\"userDataObjectId\":\"unit000001\"}}")
                .get("result").getAsString().replaceAll("\\D", "");
        PreferencesActivity me = me(STUDENT);
        // A wrong code is tried first, and its failure title must show before the real code is
        // entered through the same dialogs.
        enterInvitationCode(me, "123");
        waitFor(() -> "获取新班级信息失败!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        enterInvitationCode(me, code);
        waitFor(() -> "修改班级信息成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("20161大一", ServerData.row(server, "_User", "username", STUDENT).get("currentClassID").getAsString());
    }

    @Test
    public void aliasChangeRefusesEmptyAndShowsOnMeTab() {
        PreferencesActivity me = me(STUDENT);
        UserSettingActivity settings = settings(me);
        // A blank alias must be refused with a toast.
        changeAlias(settings, " ");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        changeAlias(settings, "小明爸爸");
        // The new alias must reach the Me tab, the server's user row and GlobalParam.alias.
        waitFor(() -> "小明爸爸".equals(text(me, R.id.text_preferences_alias)));
        assertEquals("小明爸爸", ServerData.row(server, "_User", "username", STUDENT).get("alias").getAsString());
        assertEquals("小明爸爸", GlobalParam.alias);
    }

    @Test
    public void avatarChangeUploadsCroppedPhotoAndShowsOnMeTab() throws Exception {
        // Registers MediaStoreProvider under the media store authority, so the crop can save its
        // picture and read it back.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        PreferencesActivity me = me(STUDENT);
        UserSettingActivity settings = settings(me);
        // Row 0 of the settings list starts a picker. Its result carries the photo's file uri,
        // after which settings starts the crop screen.
        clickRow(settings.findViewById(R.id.list_user_setting), 0);
        File photo = jpeg(File.createTempFile("photo", ".jpg"));
        shadowOf(settings).receiveResult(waitForStarted(settings), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropIntent = waitForStarted(settings);
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        // The crop screen is never attached to a window, so it is measured and laid out by hand
        // before its done button is clicked.
        layout(crop);
        crop.findViewById(R.id.crop_done_button).performClick();
        // 101 is the result code the crop screen sets; it is handed to settings together with the
        // crop intent.
        assertEquals(101, shadowOf(crop).getResultCode());
        shadowOf(settings).receiveResult(cropIntent, 101, shadowOf(crop).getResultIntent());
        waitFor(() -> AvatarCache.get(STUDENT) != null);
        // The cached avatar must be the url stored on the server.
        assertEquals(ServerData.row(server, "_User", "username", STUDENT).get("avatarUrl").getAsString(), AvatarCache.get(STUDENT));
        waitForAvatar(me);
    }

    @Test
    public void logOutReturnsToLogin() {
        PreferencesActivity me = me(STUDENT);
        UserSettingActivity settings = settings(me);
        // Row 2 logs out: settings finishes and the current user is cleared.
        clickRow(settings.findViewById(R.id.list_user_setting), 2);
        assertTrue(settings.isFinishing());
        assertNull(BmobUser.getCurrentUser(settings));
        // Uses the settingsIntent that settings() kept, so the result answers the request the Me
        // tab made.
        shadowOf(me).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Handling that result finishes the tab screen and starts the login screen.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), waitForStarted(me).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    private Intent settingsIntent;

    /**
     * Logs in, clicks the Me button, then shows the preferences tab and sets its parent through
     * openTab.
     */
    private PreferencesActivity me(String phone) {
        main = login(phone).get();
        main.findViewById(R.id.radio_button4).performClick();
        return (PreferencesActivity) openTab(main, "preferences");
    }

    private UserSettingActivity settings(PreferencesActivity me) {
        me.findViewById(R.id.user_setting_entry).performClick();
        // Kept so that logOutReturnsToLogin can return the settings result against this intent.
        settingsIntent = waitForStarted(me);
        return Robolectric.buildActivity(UserSettingActivity.class, settingsIntent).setup().get();
    }

    private void changeAlias(UserSettingActivity settings, String alias) {
        // Row 1 of the settings list opens the alias dialog, whose view is the text field.
        clickRow(settings.findViewById(R.id.list_user_setting), 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(alias);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private void enterInvitationCode(PreferencesActivity me, String code) {
        // The class row asks how to change the class. The negative answer chooses an invitation
        // code, which opens a second dialog with a text field.
        me.findViewById(R.id.rl_class_info).performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks a button of the latest dialog; its listener runs from the main looper. */
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // A condition that always holds makes waitFor idle the main looper exactly once.
        waitFor(() -> true);
    }

    private static void clickRow(PreferencesActivity me, int position) {
        clickRow((ListView) me.findViewById(R.id.list_preferences), position);
    }

    private static void clickRow(ListView list, int position) {
        // No row view is passed; the list's item click listener gets only the position and the id.
        list.performItemClick(null, position, position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForAvatar(PreferencesActivity me) {
        ImageView avatar = me.findViewById(R.id.image_preferences_avatar);
        // Picasso hands its results over in batches 200ms apart on Robolectric's clock
        waitFor(() -> {
            // Each pass moves Robolectric's clock on by 250ms, more than one 200ms batch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Ends only when a bitmap 180 pixels wide is shown.
            return avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 180;
        });
    }

    /** A second class of the kindergarten, named className, to move to. */
    private void addClass(String className) {
        // The new class gets the same unit object id and kindergarten name that the start data
        // gives.
        ServerData.create(server, "classInfoTable", "{\"classID\":\"20161" + className + "\",\"className\":\"" + className + "\",\"year\":\"2016\","
                + "\"semester\":\"1\",\"unitName\":\"阳光幼儿园\",\"kintergardenObjectId\":\"unit000001\"}");
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs give the crop view a real size; without them its size would be
        // zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The device's media store as MediaStore.Images.Media.insertImage and a _data query use it: one file a row. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * One temp file per inserted row; a row's id is its index in this list plus 1.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                files.add(File.createTempFile("media", ".jpg"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The id is the list size after adding, so the first insert gives id 1, which maps
            // back to files.get(0).
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to its file; an id that was never inserted throws
            // IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Answers any query on a row with only its _data column holding the file path,
            // whatever the projection asks for.
            cursor.addRow(new Object[] {files.get((int) ContentUris.parseId(uri) - 1).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are accepted and counted as one row, but nothing is stored.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as a JPEG.
            return "image/jpeg";
        }
    }
}
