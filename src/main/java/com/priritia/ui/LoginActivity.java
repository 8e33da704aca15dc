/*
 * Launch screen that logs in with a phone number and password, then runs a chain of asynchronous
 * Bmob queries before opening MainActivity. After login succeeds, the user's fields are copied
 * into GlobalParam and three local caches. loadClassInfo finds the current class, loadClassMembers
 * reads three relations one after another, and loadUnitName fetches the unit name. loadUnitName is
 * the only path that starts MainActivity. Any query error ends the chain in loadFailed and leaves
 * the user on this screen.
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
import android.widget.ImageView;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;

import com.priritia.R;
import com.priritia.bean.User;
import com.priritia.bean.classInfoTable;
import com.priritia.bean.userDataTable;
import com.priritia.util.AliasCache;
import com.priritia.util.AvatarCache;
import com.priritia.util.GlobalParam;
import com.priritia.util.UserClassCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面（启动界面）：手机号和密码登录，扫描二维码注册
 */
public class LoginActivity extends Activity {

    private EditText mPhoneNumber;
    private EditText mPassword;
    /**
     * Opened in attemptLogin and kept across the whole chain; whichever step ends the chain,
     * success or error, dismisses it.
     */
    private ProgressDialog proDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 任何Bmob调用之前先初始化
        Bmob.initialize(this, GlobalParam.BMOB_KEY);
        setContentView(R.layout.activity_login);

        mPhoneNumber = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        Button signIn = (Button) findViewById(R.id.sign_in_button);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        //扫描注册二维码
        ImageView scanner = (ImageView) findViewById(R.id.qrcode_scanner_image);
        scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("register", true);
                intent.setClass(LoginActivity.this, DecoderActivity.class);
                // Request code 900 is matched in onActivityResult together with the scanner's
                // result code 901.
                startActivityForResult(intent, 900);
            }
        });
    }

    private void attemptLogin() {
        String phoneNumber = mPhoneNumber.getText().toString();
        String password = mPassword.getText().toString();
        // Both fields are checked before any network call; an empty one only shows a toast and
        // returns.
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        proDialog = ProgressDialog.show(this, "正在登录", "请稍等");
        User user = new User();
        user.setUsername(phoneNumber);
        user.setPassword(password);
        user.login(this, new SaveListener() {
            @Override
            public void onSuccess() {
                // Reads the user from Bmob's local session after login, which carries the custom
                // User columns, rather than using the object that was passed to login.
                User user = BmobUser.getCurrentUser(LoginActivity.this, User.class);
                GlobalParam.user = user;
                GlobalParam.userName = user.getUsername();
                GlobalParam.userId = user.getObjectId();
                GlobalParam.alias = user.getAlias();
                GlobalParam.userType = user.getUserType();
                GlobalParam.region = user.getRegion();
                GlobalParam.currentClassID = user.getCurrentClassID();
                GlobalParam.currentClassInfo = user.getCurrentClassInfo();
                GlobalParam.userDataObjectId = user.getUserDataObjectId();
                GlobalParam.postedTaskObjectIds = user.getPostedTaskObjectIds();
                // Screen size is captured once here; PhotoAlbumActivity later sizes its grid cells
                // from screenWidth.
                GlobalParam.screenWidth = GlobalParam.getScreenWidth(LoginActivity.this);
                GlobalParam.screenHeight = GlobalParam.getScreenHeight(LoginActivity.this);

                //本地缓存当前用户的别名、头像和班级
                AliasCache.set(GlobalParam.userName, GlobalParam.alias);
                AvatarCache.set(GlobalParam.userName, user.getAvatarUrl());
                // substring(5) drops the first five characters of the class ID and caches the
                // rest. currentClassID must therefore be non-null and at least five characters
                // long, or this line throws.
                UserClassCache.set(GlobalParam.userName, GlobalParam.currentClassID.substring(5));

                // The chain continues only from here, so GlobalParam is fully set before any class
                // query runs.
                loadClassInfo();
            }

            @Override
            public void onFailure(int code, String msg) {
                proDialog.dismiss();
                Toast.makeText(LoginActivity.this, String.format("登录失败，用户名或密码错误：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 查询当前班级：班级objectId、同学、老师和公开账号
     */
    private void loadClassInfo() {
        // Reset before the query so that a missing class, or a second login in the same process,
        // does not keep members from an earlier class.
        GlobalParam.classObjectID = null;
        GlobalParam.classmates = new ArrayList<String>();
        GlobalParam.teachers = new ArrayList<String>();
        GlobalParam.publicPosters = new ArrayList<String>();

        BmobQuery<classInfoTable> query = new BmobQuery<classInfoTable>();
        query.addWhereEqualTo("classID", GlobalParam.currentClassID);
        query.findObjects(this, new FindListener<classInfoTable>() {
            @Override
            public void onSuccess(List<classInfoTable> list) {
                // 没有对应班级时成员列表保持为空
                if (list.size() == 0) {
                    // The empty member lists are kept, and the flow still goes on to the unit name
                    // and MainActivity.
                    loadUnitName();
                    return;
                }
                // If several rows share the classID, only the first returned is used.
                classInfoTable classInfo = list.get(0);
                GlobalParam.classObjectID = classInfo.getObjectId();
                loadClassMembers(classInfo, 0);
            }

            @Override
            public void onError(int code, String msg) {
                loadFailed(code, msg);
            }
        });
    }

    /**
     * 依次读取班级的userList（同学）、kdTeacher（老师）和kdAdmin（公开账号）三个关系
     */
    private void loadClassMembers(final classInfoTable classInfo, final int step) {
        // The order of this array decides which GlobalParam list each step fills in the switch
        // below: step 0 fills classmates, step 1 teachers, step 2 publicPosters.
        final String[] relations = {"userList", "kdTeacher", "kdAdmin"};
        // Stop case: after step 2 succeeds, the call with step 3 equals the length and hands over
        // to loadUnitName. The three queries therefore run strictly one after another.
        if (step == relations.length) {
            loadUnitName();
            return;
        }
        BmobQuery<User> query = new BmobQuery<User>();
        // Only the username column is fetched, because only names are kept.
        query.addQueryKeys("username");
        // Selects the User rows linked to this class row through the relation column named for
        // this step.
        query.addWhereRelatedTo(relations[step], new BmobPointer(classInfo));
        query.findObjects(this, new FindListener<User>() {
            @Override
            public void onSuccess(List<User> list) {
                List<String> names = new ArrayList<String>();
                for (User u : list) {
                    names.add(u.getUsername());
                }
                switch (step) {
                    case 0:
                        GlobalParam.classmates = names;
                        break;
                    case 1:
                        GlobalParam.teachers = names;
                        break;
                    case 2:
                        GlobalParam.publicPosters = names;
                        break;
                }
                // The next step is started from inside this callback, so a query is sent only
                // after the previous one has returned.
                loadClassMembers(classInfo, step + 1);
            }

            @Override
            public void onError(int code, String msg) {
                // One failed relation stops the chain; lists filled by earlier steps keep their
                // values.
                loadFailed(code, msg);
            }
        });
    }

    /**
     * 查询所在幼儿园的名称，完成后进入主界面
     */
    private void loadUnitName() {
        BmobQuery<userDataTable> query = new BmobQuery<userDataTable>();
        // userDataObjectId was copied from the User row at login and names the unit row whose name
        // is shown.
        query.getObject(this, GlobalParam.userDataObjectId, new GetListener<userDataTable>() {
            @Override
            public void onSuccess(userDataTable unit) {
                GlobalParam.unitName = unit.getUnitName();
                proDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                // The login screen finishes, so going back from MainActivity does not return here.
                LoginActivity.this.finish();
            }

            @Override
            public void onFailure(int code, String msg) {
                loadFailed(code, msg);
            }
        });
    }

    /**
     * Ends the chain on any query error: it dismisses the dialog and stays on this screen, with
     * GlobalParam only partly filled.
     */
    private void loadFailed(int code, String msg) {
        proDialog.dismiss();
        Toast.makeText(this, String.format("获取用户信息失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
    }

    //注册结果经扫描界面返回，成功时填入注册的手机号
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 901 is the scanner's result code for a finished registration attempt. data must then be
        // non-null with a "result" extra, because equals is called on that extra directly.
        if (requestCode == 900 && resultCode == 901) {
            if (data.getStringExtra("result").equals("success")) {
                mPhoneNumber.setText(data.getStringExtra("phoneNumber"));
                Toast.makeText(this, "注册成功，请输入密码登录", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 当前用户通过joinNewUnitClass加入扫描结果（userDataTable、className）中的班级，并提示是否成功
     */
    public static void joinNewClass(final Activity activity, Intent intent) {
        // Requires a logged-in Bmob session, because getCurrentUser is dereferenced directly. The
        // unit and class parameters come from the scan intent's "userDataTable" and "className"
        // extras.
        try {
            JSONObject params = new JSONObject()
                .put("username", BmobUser.getCurrentUser(activity).getUsername())
                .put("unitID", intent.getStringExtra("userDataTable"))
                .put("classInfo", intent.getStringExtra("className"));
            new AsyncCustomEndpoints().callEndpoint(activity, "joinNewUnitClass", params, new CloudCodeListener() {
                @Override
                public void onSuccess(Object object) {
                    // The endpoint's reply is cast to String and compared with "success"; any
                    // other text is reported as failure.
                    Toast.makeText(activity, ((String) object).equals("success") ? "加入新班级成功" : "加入新班级失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int code, String msg) {
                    Toast.makeText(activity, "加入新班级失败", Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            // A JSON error is only logged: no endpoint call is made and no toast is shown.
            e.printStackTrace();
        }
    }
}
