/*
 * Lets the signed-in user change the avatar or alias, or log out, from a three-row list. The
 * avatar row starts a chain of activity results: a system image chooser (request 1), then
 * ImageCropActivity (request 2, success code 101), then uploadAvatar. uploadAvatar uploads the
 * cropped file and saves its URL as the user's avatarUrl. Alias changes go through a dialog and an
 * update of the same user record. Each update touches local state only after the server confirms
 * it: GlobalParam, then the AliasCache or AvatarCache entry keyed by GlobalParam.userName, then
 * that cache's onUpdate. Logging out sets RESULT_OK and finishes.
 */
package com.priritia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.priritia.R;
import com.priritia.bean.User;
import com.priritia.util.AliasCache;
import com.priritia.util.AvatarCache;
import com.priritia.util.GlobalParam;
import com.priritia.util.ImageUtil;

import java.io.File;

/**
 * 用户设置：修改头像、修改昵称、退出登录
 */
public class UserSettingActivity extends Activity {
    private TextView tv_title;
    private Button btn_back;
    private ListView mListView;

    // 条目顺序：0 修改头像，1 修改昵称，2 退出登录
    private String[] data = {"修改头像", "修改昵称", "退出登录"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_setting);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("设置");

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.list_user_setting);
        mListView.setAdapter(new CustomListAdapter(this));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The cases are list positions, so they must match the order of data; any other
                // position does nothing.
                switch (position) {
                    case 0:
                        // 先从相册选取图片，返回后再切割
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // CATEGORY_OPENABLE limits the choice to content that can be opened as a
                        // stream, and createChooser lets the user pick any app that offers images.
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        // Request code 1 is what onActivityResult checks before it starts
                        // cropping.
                        startActivityForResult(Intent.createChooser(intent, "选择图片"), 1);
                        break;
                    case 1:
                        changeAlias();
                        break;
                    case 2:
                        // PreferencesActivity收到RESULT_OK后关闭主界面并回到登录界面
                        BmobUser.logOut(UserSettingActivity.this);
                        // logOut runs before finish, so the session has ended by the time the
                        // caller handles RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
        });
    }

    private void changeAlias() {
        // The field starts out holding the current alias, so the user edits it instead of retyping
        // it.
        final EditText inputField = new EditText(this);
        inputField.setHint("请输入新的昵称");
        inputField.setText(GlobalParam.alias);
        new AlertDialog.Builder(this)
            .setTitle("修改昵称")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(inputField)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Trimmed, so a name made only of spaces counts as empty. The dialog still
                    // closes, with a toast and no update.
                    final String alias = inputField.getText().toString().trim();
                    if (TextUtils.isEmpty(alias)) {
                        Toast.makeText(UserSettingActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A new User carrying only the alias is updated against GlobalParam.userId,
                    // the signed-in user's objectId.
                    User user = new User();
                    user.setAlias(alias);
                    user.update(UserSettingActivity.this, GlobalParam.userId, new UpdateListener() {
                        @Override
                        public void onSuccess() {
                            // The order matters: GlobalParam first, then the cache entry, then
                            // onUpdate, so that anything refreshed by onUpdate can read the new
                            // value.
                            GlobalParam.alias = alias;
                            AliasCache.set(GlobalParam.userName, alias);
                            AliasCache.onUpdate(UserSettingActivity.this, GlobalParam.userName, alias);
                            Toast.makeText(UserSettingActivity.this, "昵称修改成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            // On failure nothing local changes, so the old alias stays everywhere.
                            Toast.makeText(UserSettingActivity.this,
                                String.format("昵称修改失败，错误原因：%s，错误码：%d。", msg, code),
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * 上传切割好的头像，成功后保存到用户的avatarUrl并通知各处的头像刷新
     */
    private void uploadAvatar(String path) {
        // Two network steps run in sequence, the file upload and then a user update with its URL.
        // The dialog stays up until the second step ends, whatever its outcome.
        final ProgressDialog proDialog = ProgressDialog.show(this, "正在上传", "请稍等");
        final BmobFile bmobFile = new BmobFile(new File(path));
        bmobFile.upload(this, new UploadFileListener() {
            @Override
            public void onSuccess() {
                // The URL is known only after the upload succeeds, which is why the update starts
                // inside this callback.
                final String avatarUrl = bmobFile.getFileUrl(UserSettingActivity.this);
                User user = new User();
                user.setAvatarUrl(avatarUrl);
                user.update(UserSettingActivity.this, GlobalParam.userId, new UpdateListener() {
                    @Override
                    public void onSuccess() {
                        proDialog.dismiss();
                        // The cache and its listeners change only after avatarUrl is saved, so a
                        // failed save leaves the old avatar shown.
                        AvatarCache.set(GlobalParam.userName, avatarUrl);
                        AvatarCache.onUpdate(UserSettingActivity.this, GlobalParam.userName, avatarUrl);
                        Toast.makeText(UserSettingActivity.this, "头像修改成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        proDialog.dismiss();
                        Toast.makeText(UserSettingActivity.this,
                            String.format("头像修改失败，错误原因：%s，错误码：%d。", msg, code),
                            Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                // An upload failure ends the flow here, and no user update is attempted.
                proDialog.dismiss();
                Toast.makeText(UserSettingActivity.this,
                    String.format("上传失败，错误原因：%s，错误码：%d。", msg, code),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1为相册选图，2为头像切割（成功时返回101和imagePath）
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A cancelled pick returns a code other than RESULT_OK and does nothing. A successful
            // pick goes on to cropping under request code 2.
            Intent intent = new Intent();
            intent.setClass(this, ImageCropActivity.class);
            // The chosen Uri is turned into a file path for the crop screen under the imageUri
            // extra; getPath gives null when the Uri names no file.
            intent.putExtra("imageUri", ImageUtil.getPath(this, data.getData()));
            startActivityForResult(intent, 2);
        } else if (requestCode == 2 && resultCode == 101) {
            // imagePath是切割后的图片存入媒体库的Uri
            String path = ImageUtil.getPath(this, Uri.parse(data.getStringExtra("imagePath")));
            // A null or empty path stops the flow with a toast instead of an upload.
            if (TextUtils.isEmpty(path)) {
                Toast.makeText(this, "获取头像图片失败，请重试!", Toast.LENGTH_SHORT).show();
            } else {
                uploadAvatar(path);
            }
        }
    }

    /**
     * 设置条目适配器，头像条目显示当前头像
     */
    class CustomListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public CustomListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the avatar's visibility is set on every call in both branches;
            // otherwise a reused view could show the avatar on another row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_user_setting_row, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text_user_setting_list_item);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.image_user_setting_avatar);
            text.setText(data[position]);
            if (position == 0) {
                avatar.setVisibility(View.VISIBLE);
                // 注册到AvatarCache，头像修改后由onUpdate刷新
                AvatarCache.loadAvatar(UserSettingActivity.this, avatar, GlobalParam.userName, 100);
            } else {
                avatar.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
