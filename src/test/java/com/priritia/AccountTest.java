/*
 * Robolectric tests that drive the account screens through real clicks and activity results. They
 * cover login filling GlobalParam and the per-user caches, login refusing bad input, registration
 * from a scanned code through RegisterActivity and back to login, the error dialog for unusable
 * codes, and switching account from the preferences tab. Server state is set up and read back
 * through the ServerData helper and the server object. Asynchronous steps are awaited with waitFor
 * and waitForStarted rather than asserted at once.
 */
package com.priritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priritia.bean.User;
import com.priritia.ui.DecoderActivity;
import com.priritia.ui.LoginActivity;
import com.priritia.ui.MainActivity;
import com.priritia.ui.RegisterActivity;
import com.priritia.util.AliasCache;
import com.priritia.util.AvatarCache;
import com.priritia.util.GlobalParam;
import com.priritia.util.UserClassCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 2-4: login, registration by QR code, switch account (log out: MeTabTest). */
public class AccountTest extends AppTestBase {

    @Test
    public void loginFillsGlobalParamAndCaches() {
        // Stale entries are seeded first, so the test shows that login sets the alias to the
        // server's value, leaves no avatar and rewrites the class entry.
        AliasCache.set(TEACHER, "旧");
        AvatarCache.set(TEACHER, "旧");
        UserClassCache.set(TEACHER, "旧");
        // Sets the teacher's _class on the server before login; the asserts below expect 中三 back
        // in GlobalParam.user and in the class cache.
        ServerData.send(server, "PUT", "/1/users/user000001", "{\"_class\":[\"中三\"]}");
        MainActivity main = login(TEACHER).get();
        assertEquals(TEACHER, GlobalParam.userName);
        assertEquals("user000001", GlobalParam.userId);
        assertEquals("王老师", GlobalParam.alias);
        assertEquals("t", GlobalParam.userType);
        assertEquals("上海", GlobalParam.region);
        assertEquals("20161中三", GlobalParam.currentClassID);
        assertEquals("中三", GlobalParam.currentClassInfo);
        assertEquals("class00001", GlobalParam.classObjectID);
        assertEquals("unit000001", GlobalParam.userDataObjectId);
        assertEquals("阳光幼儿园", GlobalParam.unitName);
        // classmates keeps teachers and public posters in it; ScoreRankActivity relies on
        // GlobalParam.teachers and GlobalParam.publicPosters to filter them out.
        assertEquals(Arrays.asList(ADMIN, TEACHER, STUDENT, STUDENT2), GlobalParam.classmates);
        assertEquals(Arrays.asList(TEACHER), GlobalParam.teachers);
        assertEquals(Arrays.asList(ADMIN), GlobalParam.publicPosters);
        assertEquals(Arrays.asList("task000003"), GlobalParam.postedTaskObjectIds);
        assertEquals(TEACHER, GlobalParam.user.getUsername());
        assertEquals(Arrays.asList("中三"), ((User) GlobalParam.user).get_class());
        assertTrue(GlobalParam.screenWidth > 0 && GlobalParam.screenHeight > 0);
        assertEquals("王老师", AliasCache.get(TEACHER));
        assertNull(AvatarCache.get(TEACHER));
        TextView tv = new TextView(main);
        UserClassCache.loadClassInfo(main, tv, TEACHER);
        // The view is expected to show the cached class name followed by 班.
        assertEquals("中三班", tv.getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // Each click tests one field in turn: the phone number first, then the password, then the
        // server check.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        phone.setText(TEACHER);
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        password.setText("654321");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password gets as far as the server, so the test waits for the asynchronous
        // failure toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        // A failed login neither starts another screen nor closes the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerByQrCodeThenLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qrcode_scanner_image).performClick();
        Intent toDecoder = waitForStarted(login);
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, toDecoder).setup().get();
        // onQRCodeRead is given the Base64 of this JSON, and the test expects it to open
        // RegisterActivity with the values from the code.
        String code = "{\"type\":\"register\",\"userType\":\"s\",\"userDataTable\":\"unit000001\",\"class\":\"2_3\",\"VIP\":\"0\"}";
        decoder.onQRCodeRead(Base64.encodeToString(code.getBytes("UTF-8"), Base64.DEFAULT), new PointF[0]);
        Intent toRegister = waitForStarted(decoder);
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        // The decoder stays open so that it can receive RegisterActivity's result.
        assertFalse(decoder.isFinishing());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        register.findViewById(R.id.register_start_button).performClick();
        // The first click, with empty fields, only shows the toast.
        assertEquals("手机号码、昵称和密码都不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.register_phone_number)).setText("13900000009");
        ((EditText) register.findViewById(R.id.register_alias)).setText("小刚妈妈");
        ((EditText) register.findViewById(R.id.register_password)).setText(PASSWORD);
        register.findViewById(R.id.register_start_button).performClick();
        // Sign-up and the class join are asynchronous, and the activity finishing marks the end of
        // both.
        waitFor(register::isFinishing);
        assertEquals(1001, shadowOf(register).getResultCode());

        // Results are delivered by hand: the 1001 from RegisterActivity goes to the decoder, which
        // finishes with 901, and that result goes to the login screen, which shows the new phone
        // number.
        shadowOf(decoder).receiveResult(toRegister, 1001, shadowOf(register).getResultIntent());
        assertTrue(decoder.isFinishing());
        assertEquals(901, shadowOf(decoder).getResultCode());
        shadowOf(login).receiveResult(toDecoder, 901, shadowOf(decoder).getResultIntent());
        assertEquals("13900000009", ((EditText) login.findViewById(R.id.username)).getText().toString());

        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // Logging in as the new user shows that the account exists and that the class join took
        // effect, since the number is among the classmates.
        assertEquals(MainActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
        assertEquals("s", GlobalParam.userType);
        assertEquals("20161中三", GlobalParam.currentClassID);
        assertTrue(GlobalParam.classmates.contains("13900000009"));
        // Reads the stored row directly to confirm the alias was saved at sign-up.
        assertEquals("小刚妈妈", ServerData.row(server, "_User", "username", "13900000009").get("alias").getAsString());
    }

    @Test
    public void badOrNonRegisterQrCodeShowsDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DecoderActivity.class).putExtra("register", true);
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, intent).setup().get();
        // A well-formed code whose type is not register, plain text, and Base64 of text that is
        // not JSON must each give the same error dialog.
        String classCode = "{\"type\":\"modify\",\"userType\":\"s\",\"userDataTable\":\"unit000001\",\"class\":\"2_3\",\"VIP\":\"0\"}";
        for (String text : new String[] {Base64.encodeToString(classCode.getBytes("UTF-8"), Base64.DEFAULT), "不是二维码",
                Base64.encodeToString("hello".getBytes("UTF-8"), Base64.DEFAULT)}) {
            decoder.onQRCodeRead(text, new PointF[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("扫描的二维码解析有误，请点击确定后重试", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the dialog to close, so the next code is read with no dialog open.
            waitFor(() -> !dialog.isShowing());
        }
        // None of the three codes started an activity or closed the scanner.
        assertNull(shadowOf(decoder).getNextStartedActivity());
        assertFalse(decoder.isFinishing());
    }

    @Test
    public void switchAccountReturnsToLogin() {
        MainActivity main = login(TEACHER).get();
        Activity prefs = openTab(main, "preferences");
        ListView list = prefs.findViewById(R.id.list_preferences);
        // Clicks position 2 of the preferences list; the test expects this to close the main
        // screen and open the login screen.
        list.performItemClick(null, 2, 2);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), waitForStarted(prefs).getComponent().getClassName());
    }
}
