/*
 * Builds the user's profile screen: it fills the header from GlobalParam and the alias, class and
 * avatar caches, lists three fixed entries (score, version, switch account) in a list sized to
 * show every row, and lets the user change class or, as a teacher, request an invitation code. A
 * class change comes either from a QR scan run by DecoderActivity, whose answer returns through
 * onActivityResult, or from a typed invitation code resolved by a cloud endpoint. Both paths end
 * in updateCurrentUserInfo, which asks the server to move the user and then offers an app restart.
 * Class names travel in two forms converted by getClassName and getRealClassNameViaDigi, for
 * example "小三" to "1_3" and back. Worker threads report camera failure to the main thread through
 * mHandler.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.CloudCodeListener;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.priritia.R;
import com.priritia.util.AliasCache;
import com.priritia.util.AvatarCache;
import com.priritia.util.GlobalParam;
import com.priritia.util.UserClassCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用首选项设置类
 */
public class PreferencesActivity extends Activity {

    private RelativeLayout userSettingEntry = null;
    /**
     * Titles of the list rows, filled by getData. CustomListAdapter reads this field on every
     * call, so it must be set before the adapter is asked for its count.
     */
    private List<String> data = null;
    private ListView mPreferencesList = null;
    private TextView mTextTitle = null;
    private TextView mTextAlias = null;
    private ImageView mImageAvatar = null;
    private TextView tv_kindergarten = null;
    private TextView tv_class_info = null;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * even when the message is sent from the scan worker thread. Only what == 1 is acted on and
     * shows the camera-permission dialog; other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Reached when getCameraInstance reported that the camera could not be opened;
                    // the dialog asks the user to grant camera access in the system settings.
                    new AlertDialog.Builder(PreferencesActivity.this)
                        .setTitle("打开摄像头出错")
                        .setMessage("无法打开摄像头，请尝试在\"设置-应用-儒灵童-权限\"中打开儒灵童的相机访问权限")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton("好的", null)
                        .show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //首先进行界面元素的初始化
        setContentView(R.layout.activity_preferences);
        mTextTitle = (TextView) findViewById(R.id.tv_title);
        mTextTitle.setText("我");
        mTextAlias = (TextView) findViewById(R.id.text_preferences_alias);
        mImageAvatar = (ImageView) findViewById(R.id.image_preferences_avatar);
        mPreferencesList = (ListView) findViewById(R.id.list_preferences);
        tv_kindergarten = (TextView) findViewById(R.id.tv_kindergarten);
        tv_class_info = (TextView) findViewById(R.id.tv_class_info);
        // onResume sets the same text again right after onCreate and on every later return, so
        // changes to GlobalParam.unitName made elsewhere also show up.
        tv_kindergarten.setText(GlobalParam.unitName);
        AliasCache.loadAlias(this, mTextAlias, GlobalParam.userName);
        // onResume also writes tv_class_info, building the label from GlobalParam.currentClassID.
        UserClassCache.loadClassInfo(this, tv_class_info, GlobalParam.userName);
        AvatarCache.loadAvatar(this, mImageAvatar, GlobalParam.userName, 180);
        //初始化“设置”入口项
        userSettingEntry = (RelativeLayout) findViewById(R.id.user_setting_entry);
        userSettingEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PreferencesActivity.this, UserSettingActivity.class);
                // Request code 100 is checked in onActivityResult, where a RESULT_OK answer from
                // the settings screen closes the hosting activity and opens LoginActivity.
                startActivityForResult(intent, 100);
            }
        });
        //为ListView添加条目监听事件
        mPreferencesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent();
                // Positions follow the order of the rows added in getData: 0 is the score, 1 the
                // version, 2 the account switch; any other position shows a "not yet available"
                // toast.
                switch (position) {
                    case 0:
                        popupDialogView();
                        break;
                    case 1:
                        intent.setClass(PreferencesActivity.this, VersionActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        // getParent returns the activity this one is embedded in; finishing it
                        // closes the enclosing screen before the login screen starts, so Back from
                        // login does not return to it.
                        PreferencesActivity.this.getParent().finish();
                        intent.setClass(PreferencesActivity.this, LoginActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        Toast.makeText(PreferencesActivity.this, "尚未开通", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
        //为ListView收配适配器
        getData();
        CustomListAdapter adapter = new CustomListAdapter(this);
        // Fixes the list height to fit every row plus the dividers between them, so all rows show
        // at once. Example: with three rows, 132 px returned by dipToPX and a 2 px divider, the
        // height is 132 × 3 + 2 × (3 − 1) = 400 px.
        int totalHeight = GlobalParam.dipToPX(this, 66.0F) * adapter.getCount();
        ViewGroup.LayoutParams params = mPreferencesList.getLayoutParams();
        params.height = totalHeight + (mPreferencesList.getDividerHeight() * (adapter.getCount() - 1));
        mPreferencesList.setLayoutParams(params);
        mPreferencesList.setVerticalFadingEdgeEnabled(true);
        mPreferencesList.setAdapter(adapter);
        //为幼儿园项目添加点击监听器
        RelativeLayout rl_kindergarten = (RelativeLayout) findViewById(R.id.rl_kindergarten);
        // Only users of type "t" get the invitation-code action; for any other type, tapping the
        // unit row does nothing.
        if (GlobalParam.userType.equals("t")) {
            rl_kindergarten.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(PreferencesActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("获取注册邀请码!")
                        .setPositiveButton("获取", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The progress dialog is dismissed at the end of run(), once
                                // callEndpoint has returned or the JSON building threw, not when
                                // the server's answer arrives.
                                final ProgressDialog proDialog = ProgressDialog.show(PreferencesActivity.this, "正在启动二维码扫描", "请耐心等待");
                                Thread thread = new Thread() {
                                    public void run() {
                                        String username = GlobalParam.userName;
                                        // Converts the current class ID into the "level_index"
                                        // form; for example, a class part "大二" becomes "3_2", and
                                        // an unknown level gives an empty string.
                                        String classID = getClassName(GlobalParam.currentClassID);
                                        try {
                                            // Describes the registration the code is for: fixed
                                            // type, VIP and userType "s" values, this teacher's
                                            // class in "level_index" form and the teacher's
                                            // userDataObjectId, sent nested under registerCode.
                                            JSONObject myJsonObject = new JSONObject()
                                                .put("type", "register")
                                                .put("VIP", "YES")
                                                .put("userType", "s")
                                                .put("class", classID)
                                                .put("userDataObjectId", GlobalParam.userDataObjectId);
                                            JSONObject params = new JSONObject()
                                                .put("requestUserName", username)
                                                .put("registerCode", myJsonObject);
                                            AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
                                            // The endpoint getInvitationCode receives
                                            // requestUserName and registerCode; its answer arrives
                                            // in exactly one of the two callbacks below.
                                            ace.callEndpoint(PreferencesActivity.this, "getInvitationCode", params, new CloudCodeListener() {
                                                @Override
                                                public void onSuccess(Object object) {
                                                    // The reply is cast to String and shown unchanged as
                                                    // the invitation code.
                                                    String info = (String) object;
                                                    new AlertDialog.Builder(PreferencesActivity.this)
                                                        .setTitle("注册邀请码")
                                                        .setMessage(info)
                                                        .setNegativeButton("返回", null)
                                                        .show();
                                                }

                                                @Override
                                                public void onFailure(int code, String msg) {
                                                    // Shows the server's message and its numeric error
                                                    // code together in one toast.
                                                    Toast.makeText(PreferencesActivity.this, String.format("获取失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        proDialog.dismiss();
                                    }
                                };
                                thread.start();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                }
            });
        }
        //为班级项目添加点击监听器
        RelativeLayout rl_class_info = (RelativeLayout) findViewById(R.id.rl_class_info);
        rl_class_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every user type gets the scan button; only type "s" also gets the option to type
                // an invitation code, while other types get a plain cancel button.
                AlertDialog.Builder cBuilder = new AlertDialog.Builder(PreferencesActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("修改班级信息")
                    .setPositiveButton("扫描二维码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final ProgressDialog proDialog = ProgressDialog.show(PreferencesActivity.this, "正在启动二维码扫描", "请耐心等待");
                            Thread thread = new Thread() {
                                public void run() {
                                    // The camera is opened and released as a probe before
                                    // DecoderActivity starts, so a missing permission or a busy
                                    // camera is reported here rather than inside the scanner.
                                    if (getCameraInstance()) {
                                        try {
                                            Intent intent = new Intent();
                                            // isModify is set to true for DecoderActivity; its
                                            // result returns to onActivityResult under request
                                            // code 104, where result 903 triggers the class
                                            // update.
                                            intent.putExtra("isModify", true);
                                            intent.setClass(PreferencesActivity.this, DecoderActivity.class);
                                            startActivityForResult(intent, 104);
                                        } catch (Exception e) {
                                            // This is the worker thread: the message shows on the main one.
                                            runOnUiThread(new Runnable() { public void run() {
                                            Toast.makeText(PreferencesActivity.this, "开启摄像头遇到问题，请重试或检查应用的权限设置", Toast.LENGTH_SHORT).show();
                                            } });
                                        }
                                        proDialog.dismiss();
                                    } else {
                                        proDialog.dismiss();
                                        // The dialog cannot be built on this worker thread, so the
                                        // failure is posted to mHandler as what = 1 and shown on
                                        // the main thread.
                                        Message message = new Message();
                                        message.what = 1;
                                        mHandler.sendMessage(message);
                                    }
                                }
                            };
                            thread.start();
                        }
                    });
                if (GlobalParam.userType.equals("s")) {
                    cBuilder.setNegativeButton("输入注册邀请码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text is read only when the user confirms, and is passed as
                            // typed, even when empty, to updateUserInfoViaInvitationCode.
                            final EditText inputField = new EditText(PreferencesActivity.this);
                            inputField.setHint("请输入新班级的邀请码!");
                            new AlertDialog.Builder(PreferencesActivity.this)
                                .setTitle("输入邀请码")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setView(inputField)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateUserInfoViaInvitationCode(inputField.getText().toString());
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        }
                    });
                } else {
                    cBuilder.setNegativeButton("取消", null);
                }
                cBuilder.show();
            }
        });
    }

    /**
     * 检查系统的摄像头是否可用
     */
    private boolean getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open returns null when the device has no back-facing camera and throws when
            // the camera is in use or access is denied; both cases report false.
            c = Camera.open();
            if (c == null) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        // Releasing right away frees the camera so the scanner activity can open it; a camera
        // still held here would make that open fail.
        c.release();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the class label on every resume by dropping the first five characters of
        // GlobalParam.currentClassID and appending "班", so a class changed elsewhere shows on
        // return. Example: if the text after the first five characters is "中一", the label reads
        // "中一班". An ID shorter than five characters makes substring throw.
        String temp = GlobalParam.currentClassID;
        temp = temp.substring(5, temp.length()) + "班";
        tv_class_info.setText(temp);
        tv_kindergarten.setText(GlobalParam.unitName);
    }

    /**
     * 获取首选项ListView的数据
     * @return ListView的内容
     */
    private List<String> getData() {
        // Builds a new list on each call and replaces the field; the row order here is the order
        // the click handler and getView switch on.
        data = new ArrayList<String>();
        data.add("德育分数");
        data.add("版本信息");
        data.add("切换账号");
        return data;
    }

    private void popupDialogView() {
        // Users of type "s" get a pop-up with their own score; all other types open
        // ScoreRankActivity instead.
        if (GlobalParam.userType.equals("s")) {
            View contentView = getLayoutInflater().inflate(R.layout.score_dialog, null);
            DialogPlus dialogPlus = DialogPlus.newDialog(this)
                .setGravity(android.view.Gravity.CENTER)
                .setContentHolder(new ViewHolder(contentView))
                .setOnClickListener(new OnClickListener() {
                    // Any click routed to the dialog's listener simply closes it.
                    @Override
                    public void onClick(DialogPlus dialogPlus, View view) {
                        dialogPlus.dismiss();
                    }
                })
                .create();
            //获取到显示分数的控件实例
            View view = dialogPlus.getHolderView();
            final TextView textView = (TextView) view.findViewById(R.id.title);
            final TextView totalScore = (TextView) view.findViewById(R.id.user_total_score);
            textView.setText("德育分数");
            BmobUser currentUser = BmobUser.getCurrentUser(this);
            AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
            //远程查询成绩信息
            try {
                // The score is looked up by the username of the Bmob user currently logged in.
                JSONObject params = new JSONObject().put("username", currentUser.getUsername());
                ace.callEndpoint(this, "getSemesterScoreByUserName", params, new CloudCodeListener() {
                    @Override
                    public void onSuccess(Object object) {
                        String result = (String) object;
                        try {
                            // The reply must be JSON text with a "score" field; if parsing fails,
                            // the error is only printed and the field keeps its layout text.
                            String cScore = new JSONObject(result).getString("score");
                            totalScore.setText(cScore);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        totalScore.setText("查询出错");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The dialog is shown at once; the score appears when the reply arrives, or "查询出错" on
            // failure.
            dialogPlus.show();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, ScoreRankActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request codes 100, 103 and 104 are handled; other codes, and results that do not
        // match the expected value, are ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    Intent loginIntent = new Intent();
                    getParent().finish();
                    loginIntent.setClass(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case 103:
                // For request 103, a result of 903 hands the returned intent to
                // LoginActivity.joinNewClass.
                if (resultCode == 903) {
                    LoginActivity.joinNewClass(this, intent);
                }
                break;
            case 104:
                if (resultCode == 903) {
                    // The scanner's answer carries className and userDataTable; userDataTable is
                    // passed on as the unit ID parameter of updateCurrentUserInfo.
                    String className = intent.getStringExtra("className");
                    String userDataTable = intent.getStringExtra("userDataTable");
                    updateCurrentUserInfo(className, userDataTable);
                }
                break;
        }
    }

    /**
     * Sends the username, unit ID and class name to the joinNewUnitClass endpoint. Only the exact
     * reply "success" counts as success; any other reply, or a failure callback, shows the same
     * failure dialog. Both callbacks close the progress dialog first.
     */
    private void updateCurrentUserInfo(String className, String unitID) {
        final ProgressDialog proDialog = ProgressDialog.show(this, "正在更新您的用户信息", "请耐心等待");
        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        try {
            BmobUser currentUser = BmobUser.getCurrentUser(this);
            JSONObject params = new JSONObject()
                .put("username", currentUser.getUsername())
                .put("unitID", unitID)
                .put("classInfo", className);
            ace.callEndpoint(this, "joinNewUnitClass", params, new CloudCodeListener() {
                @Override
                public void onSuccess(Object object) {
                    proDialog.dismiss();
                    if (((String) object).equals("success")) {
                        new AlertDialog.Builder(PreferencesActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("修改班级信息成功")
                            .setNegativeButton("重启App", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Restarts by starting this package's own launch intent with
                                    // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above the
                                    // launch activity if it is already in the task.
                                    Intent i = getBaseContext()
                                        .getPackageManager()
                                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                            }).show();
                    } else {
                        new AlertDialog.Builder(PreferencesActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("修改班级信息失败")
                            .setNegativeButton("好的", null).show();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    proDialog.dismiss();
                    new AlertDialog.Builder(PreferencesActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("修改班级信息失败")
                        .setNegativeButton("好的", null).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a class ID into the "level_index" form used by the invitation code. The first five
     * characters are dropped, the next one is the level (托 0, 小 1, 中 2, 大 3) and the rest is the
     * Chinese numeral of the index. Example: a remainder of "小十二" gives level 1 and index 12, so
     * "1_12". An unknown level returns "", and an unknown numeral gives index 0.
     */
    private static String getClassName(String className) {
        String theClassName = className.substring(5, className.length());
        String classLevel = theClassName.substring(0, 1);
        String classIndex = theClassName.substring(1, theClassName.length());
        String realClassName = "";
        // The four checks are separate ifs, but at most one can match because the level is a
        // single character.
        if (classLevel.equals("小")) {
            int cIndex = translateClassIndex(classIndex);
            realClassName = String.format("%d_%d", 1, cIndex);
        }
        if (classLevel.equals("中")) {
            int cIndex = translateClassIndex(classIndex);
            realClassName = String.format("%d_%d", 2, cIndex);
        }
        if (classLevel.equals("大")) {
            int cIndex = translateClassIndex(classIndex);
            realClassName = String.format("%d_%d", 3, cIndex);
        }
        if (classLevel.equals("托")) {
            int cIndex = translateClassIndex(classIndex);
            realClassName = String.format("%d_%d", 0, cIndex);
        }
        return realClassName;
    }

    /**
     * Maps the Chinese numerals 一 to 二十 to 1..20 by exact match; any other text, including an
     * empty string, gives 0.
     */
    private static int translateClassIndex(String classIndex) {
        return classIndex.equals("一") ? 1 :
                classIndex.equals("二") ? 2 :
                        classIndex.equals("三") ? 3 :
                                classIndex.equals("四") ? 4 :
                                        classIndex.equals("五") ? 5 :
                                                classIndex.equals("六") ? 6 :
                                                        classIndex.equals("七") ? 7 :
                                                                classIndex.equals("八") ? 8 :
                                                                        classIndex.equals("九") ? 9 :
                                                                                classIndex.equals("十") ? 10 :
                                                                                        classIndex.equals("十一") ? 11 :
                                                                                                classIndex.equals("十二") ? 12 :
                                                                                                        classIndex.equals("十三") ? 13 :
                                                                                                                classIndex.equals("十四") ? 14 :
                                                                                                                        classIndex.equals("十五") ? 15 :
                                                                                                                                classIndex.equals("十六") ? 16 :
                                                                                                                                        classIndex.equals("十七") ? 17 :
                                                                                                                                                classIndex.equals("十八") ? 18 :
                                                                                                                                                        classIndex.equals("十九") ? 19 :
                                                                                                                                                                classIndex.equals("二十") ? 20 : 0;
    }

    /**
     * Resolves a typed invitation code through getInvitationSerialCode. The reply is either
     * "error" or JSON text whose userDataObjectId and class (in "level_index" form) become a unit
     * ID and a class name, which are then handed to updateCurrentUserInfo. Example: class "2_4"
     * becomes "中四".
     */
    private void updateUserInfoViaInvitationCode(String invitationCode) {
        final ProgressDialog proDialog = ProgressDialog.show(this, "正在获取新班级信息", "请耐心等待");
        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        try {
            JSONObject params = new JSONObject().put("invitationID", invitationCode);
            ace.callEndpoint(this, "getInvitationSerialCode", params, new CloudCodeListener() {
                @Override
                public void onSuccess(Object object) {
                    proDialog.dismiss();
                    String result = (String) object;
                    if (!result.equals("error")) {
                        try {
                            JSONObject myJsonObject = new JSONObject(result);
                            String unitID = myJsonObject.getString("userDataObjectId");
                            String classID = myJsonObject.getString("class");
                            // A malformed class value such as "x_1" or "3_" makes parseInt throw
                            // NumberFormatException, and a value shorter than two characters
                            // throws IndexOutOfBoundsException; both land in the catch below and
                            // show the same wrong-code dialog.
                            String className = getRealClassNameViaDigi(classID);
                            updateCurrentUserInfo(className, unitID);
                        } catch (JSONException | NumberFormatException | IndexOutOfBoundsException e1) {
                            e1.printStackTrace();
                            new AlertDialog.Builder(PreferencesActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("获取新班级信息失败!")
                                    .setMessage("请检查您的邀请码是否输入正确")
                                    .setNegativeButton("好的", null).show();
                        }
                    } else {
                        new AlertDialog.Builder(PreferencesActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("获取新班级信息失败!")
                                .setMessage("请检查您的邀请码是否输入正确")
                                .setNegativeButton("好的", null).show();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    // A transport failure only closes the progress dialog; no message is shown.
                    proDialog.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of translateClassIndex for 1..20; any other number, including 0, yields "未知".
     */
    private static String getClassIndexString(int index) {
        switch (index) {
            case 1:
                return "一";
            case 2:
                return "二";
            case 3:
                return "三";
            case 4:
                return "四";
            case 5:
                return "五";
            case 6:
                return "六";
            case 7:
                return "七";
            case 8:
                return "八";
            case 9:
                return "九";
            case 10:
                return "十";
            case 11:
                return "十一";
            case 12:
                return "十二";
            case 13:
                return "十三";
            case 14:
                return "十四";
            case 15:
                return "十五";
            case 16:
                return "十六";
            case 17:
                return "十七";
            case 18:
                return "十八";
            case 19:
                return "十九";
            case 20:
                return "二十";
            default:
                return "未知";
        }
    }

    /**
     * Reads the level from the first character and the index from the third character onward, so
     * the second character, the separator, is skipped without being checked. Example: "0_3" gives
     * "托三" and "1_21" gives "小未知". A level other than 0..3 returns null.
     */
    private static String getRealClassNameViaDigi(String className) {
        int classLevel = Integer.parseInt(className.substring(0, 1));
        int classIndex = Integer.parseInt(className.substring(2, className.length()));
        String realClassName = null;
        switch (classLevel) {
            case 0:
                realClassName = String.format("托%s", getClassIndexString(classIndex));
                break;
            case 1:
                realClassName = String.format("小%s", getClassIndexString(classIndex));
                break;
            case 2:
                realClassName = String.format("中%s", getClassIndexString(classIndex));
                break;
            case 3:
                realClassName = String.format("大%s", getClassIndexString(classIndex));
                break;
            default:
                break;
        }
        return realClassName;
    }

    /**
     * Binds the data list to preferences_row views. It reads the enclosing activity's data field
     * directly, so its count and titles follow whatever getData last stored.
     */
    class CustomListAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mInflater;

        public CustomListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused when the list passes back a convertView; for
            // positions 0 to 2, the tint and icon below are set on every call, so a reused row
            // does not keep another row's look.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preferences_row, null);
            }
            ImageView preferenceImage =
                    (ImageView) convertView.findViewById(R.id.image_preference_list_item);
            TextView preferenceTitle =
                    (TextView) convertView.findViewById(R.id.text_preference_list_item);

            LinearLayout currentPreferenceItem =
                    (LinearLayout) convertView.findViewById(R.id.image_preference_list_item_bg);

            switch (position) {
                case 0:
                    // Tints the row's icon background by multiplying its colours with orange; the
                    // green and red cases below do the same for the version and logout rows.
                    currentPreferenceItem.getBackground()
                        .setColorFilter(parent.getResources().getColor(R.color.orange),
                            PorterDuff.Mode.MULTIPLY);
                    preferenceImage.setBackgroundResource(R.drawable.preference_fav);
                    break;
                case 1:
                    currentPreferenceItem.getBackground()
                        .setColorFilter(parent.getResources().getColor(R.color.green),
                            PorterDuff.Mode.MULTIPLY);
                    preferenceImage.setBackgroundResource(R.drawable.preference_version);
                    break;
                case 2:
                    currentPreferenceItem.getBackground()
                        .setColorFilter(parent.getResources().getColor(R.color.red),
                            PorterDuff.Mode.MULTIPLY);
                    preferenceImage.setBackgroundResource(R.drawable.logout);
                    break;
            }

            // The title comes from the same list as getCount, so the text and row count always
            // agree.
            preferenceTitle.setText(data.get(position));
            return convertView;
        }
    }
}
