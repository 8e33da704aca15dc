/*
 * Signs up a new account from details carried in the launching intent, adds it to a class on the
 * server, and reports the outcome to the caller. onCreate reads the userType, userDataTable and
 * className extras and wires the button to register(). register() checks the three text fields and
 * signs the user up, and only after that succeeds does joinClass() call the cloud endpoint
 * joinNewUnitClass. The progress dialog opened in register() is passed along and dismissed on
 * every terminal path. Every path ends in finishWithResult, which always uses result code 1001, so
 * the caller must read the result extra to tell success from failure.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.SaveListener;

import com.priritia.R;
import com.priritia.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面：由扫描注册二维码进入，用户类型、幼儿园和班级来自二维码
 */
public class RegisterActivity extends Activity {

    private EditText mPhoneNumber;
    private EditText mAlias;
    private EditText mPassword;

    /**
     * Read once in onCreate and sent to the server unchanged; each is null when the launching
     * intent lacks that extra.
     */
    private String userType;
    private String userDataTable;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        Intent intent = getIntent();
        userType = intent.getStringExtra("userType");
        userDataTable = intent.getStringExtra("userDataTable");
        className = intent.getStringExtra("className");

        mPhoneNumber = (EditText) findViewById(R.id.register_phone_number);
        mAlias = (EditText) findViewById(R.id.register_alias);
        mPassword = (EditText) findViewById(R.id.register_password);

        Button start = (Button) findViewById(R.id.register_start_button);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * The phone number doubles as the username. When any field is empty, the method returns early
     * with a toast and makes no network call; whitespace-only input counts as filled, because
     * TextUtils.isEmpty checks only for null or zero length.
     */
    private void register() {
        final String phoneNumber = mPhoneNumber.getText().toString();
        String alias = mAlias.getText().toString();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(alias) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "手机号码、昵称和密码都不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog proDialog = ProgressDialog.show(this, "正在注册", "请稍等");
        User user = new User();
        user.setUsername(phoneNumber);
        user.setPassword(password);
        user.setAlias(alias);
        user.setUserType(userType);
        user.setUserDataObjectId(userDataTable);
        // The class join needs the account to exist, so joinClass starts only from onSuccess, and
        // the dialog stays open across both calls.
        user.signUp(this, new SaveListener() {
            @Override
            public void onSuccess() {
                joinClass(phoneNumber, proDialog);
            }

            @Override
            public void onFailure(int code, String msg) {
                proDialog.dismiss();
                Toast.makeText(RegisterActivity.this, String.format("注册失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
                // A failed sign-up still closes the screen, with result "fail" and no phone
                // number.
                finishWithResult("fail", null);
            }
        });
    }

    //新用户加入二维码中的幼儿园班级
    private void joinClass(final String phoneNumber, final ProgressDialog proDialog) {
        // The username, unit and class sent here are the phone number just registered and the
        // values read from the intent in onCreate.
        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        try {
            // JSONObject.put declares JSONException; the catch below still dismisses the dialog
            // and finishes, so the dialog is not left open.
            JSONObject params = new JSONObject()
                .put("username", phoneNumber)
                .put("unitID", userDataTable)
                .put("classInfo", className);
            ace.callEndpoint(this, "joinNewUnitClass", params, new CloudCodeListener() {
                @Override
                public void onSuccess(Object object) {
                    proDialog.dismiss();
                    // Only the exact reply "success" counts, and any other reply finishes with
                    // "fail" even though sign-up has already succeeded.
                    if (((String) object).equals("success")) {
                        finishWithResult("success", phoneNumber);
                    } else {
                        finishWithResult("fail", null);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    proDialog.dismiss();
                    finishWithResult("fail", null);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            proDialog.dismiss();
            finishWithResult("fail", null);
        }
    }

    /**
     * phoneNumber is null except on success, and finish() runs right after setResult so the caller
     * receives this intent.
     */
    private void finishWithResult(String result, String phoneNumber) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("phoneNumber", phoneNumber);
        setResult(1001, intent);
        finish();
    }
}
