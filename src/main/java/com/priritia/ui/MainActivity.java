/*
 * Tab host used after login. It has four tabs, each running its own activity, switched by a bottom
 * RadioGroup, plus a central add button whose menu routes by position and GlobalParam.userType.
 * When a student's recording comes back with a file path, onActivityResult uploads the thumbnail
 * and the video in one batch. postVideoNews then writes an imagesTable row and a news post through
 * BmobClient REST calls, adds the video to the user's collection, and links the post into the
 * unit's newsCells relation, which is the relation NewsActivity lists. One progress dialog is
 * passed along and dismissed where the flow ends.
 */
package com.priritia.ui;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.priritia.R;
import com.priritia.adapter.AddButtonAdapter;
import com.priritia.bean.User;
import com.priritia.bean.imagesTable;
import com.priritia.bean.newscells051901;
import com.priritia.bean.userDataTable;
import com.priritia.thirdparty.recorder.MediaRecorderActivity;
import com.priritia.util.BmobClient;
import com.priritia.util.GlobalParam;
import com.priritia.util.ImageUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面：底部四个标签（新鲜事、小任务、精彩瞬间、我）和中间的添加按钮
 */
public class MainActivity extends TabActivity {

    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mTabHost = getTabHost();
        // These tag strings must match the ones the RadioGroup listener passes to
        // setCurrentTabByTag.
        mTabHost.addTab(mTabHost.newTabSpec("news").setIndicator("新鲜事")
                .setContent(new Intent(this, NewsActivity.class)));
        mTabHost.addTab(mTabHost.newTabSpec("task").setIndicator("小任务")
                .setContent(new Intent(this, TaskActivity.class)));
        mTabHost.addTab(mTabHost.newTabSpec("archive").setIndicator("精彩瞬间")
                .setContent(new Intent(this, ArchiveActivity.class)));
        mTabHost.addTab(mTabHost.newTabSpec("preferences").setIndicator("我")
                .setContent(new Intent(this, PreferencesActivity.class)));

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.main_radio);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio button id maps to one tag; any other id leaves the current tab
                // unchanged.
                switch (checkedId) {
                    case R.id.radio_button1:
                        mTabHost.setCurrentTabByTag("news");
                        break;
                    case R.id.radio_button2:
                        mTabHost.setCurrentTabByTag("task");
                        break;
                    case R.id.radio_button3:
                        mTabHost.setCurrentTabByTag("archive");
                        break;
                    case R.id.radio_button4:
                        mTabHost.setCurrentTabByTag("preferences");
                        break;
                }
            }
        });

        ImageView addButton = (ImageView) findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });
    }

    /**
     * 弹出添加菜单：0 发布动态；1 学生拍摄视频，老师和公开账号查看教案；2 老师发布任务
     */
    private void showAddMenu() {
        // The positions handled in the click switch below assume the item order that
        // AddButtonAdapter builds for this userType.
        AddButtonAdapter adapter = new AddButtonAdapter(this, false, GlobalParam.userType);
        DialogPlus dialogPlus = DialogPlus.newDialog(this)
                .setContentHolder(new ListHolder())
                .setAdapter(adapter)
                .setGravity(Gravity.BOTTOM)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        // The dialog is closed before any new screen starts.
                        dialog.dismiss();
                        Intent intent = new Intent();
                        switch (position) {
                            case 0:
                                intent.setClass(MainActivity.this, PostNewsActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                // Only the exact value "s" records a video; every other userType
                                // opens the notes viewer.
                                if (GlobalParam.userType.equals("s")) {
                                    intent.setClass(MainActivity.this, MediaRecorderActivity.class);
                                    // Request code 1 links the recorder's RESULT_OK and "path"
                                    // extra to onActivityResult below.
                                    startActivityForResult(intent, 1);
                                } else {
                                    intent.setClass(MainActivity.this, NotesViewerActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            case 2:
                                intent.setClass(MainActivity.this, NotesViewerActivity.class);
                                // Opens the same viewer as position 1; the two differ only in the
                                // "post" extra.
                                intent.putExtra("post", true);
                                startActivity(intent);
                                break;
                        }
                    }
                })
                .create();
        dialogPlus.show();
    }

    //录制视频返回后上传缩略图和视频，发布一条视频动态
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Created here and handed to postVideoNews, which dismisses it on each of its exit
            // paths.
            final ProgressDialog proDialog = ProgressDialog.show(this, "正在发布", "请稍等");
            String videoFilePath = data.getStringExtra("path");
            // 0为缩略图，1为视频
            String[] filePaths = new String[2];
            // Makes a 512 by 512 mini-kind thumbnail from the recorded video and uploads its
            // returned path as the first file.
            filePaths[0] = ImageUtil.getVideoThumbnail(videoFilePath, 512, 512, MediaStore.Images.Thumbnails.MINI_KIND);
            filePaths[1] = videoFilePath;

            // Both files go in one batch, and the callback assumes its files and urls lists follow
            // filePaths: index 0 is the thumbnail, index 1 the video.
            Bmob.uploadBatch(this, filePaths, new UploadBatchListener() {
                @Override
                public void onSuccess(List<BmobFile> files, List<String> urls) {
                    // The post is built only when both files are present; with any other count
                    // nothing is posted.
                    if (files.size() == 2) {
                        postVideoNews(files, urls, proDialog);
                    }
                }

                @Override
                public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
                }

                @Override
                public void onError(int code, String msg) {
                    Toast.makeText(MainActivity.this, String.format("视频上传失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
                    proDialog.dismiss();
                }
            });
        }
    }

    /**
     * create returns the new objectId directly. Each REST write is therefore finished before the
     * next step uses its id, and a failed status stops the method before later rows are written.
     */
    private void postVideoNews(List<BmobFile> files, List<String> urls, final ProgressDialog proDialog) {
        try {
            // 视频存为imagesTable的一行（缩略图和视频），动态的imageList指向它，收藏时取的就是它
            JSONObject video = new JSONObject();
            video.put("type", "video");
            // fileJson turns each uploaded BmobFile into the REST "File" object that this row's
            // file columns take.
            video.put("imageFile", fileJson(files.get(0), urls.get(0)));
            video.put("videoFile", fileJson(files.get(1), urls.get(1)));
            video.put("userObjectId", GlobalParam.userId);

            // Created first, because the post's imageList relation below needs this row's
            // objectId.
            BmobClient videoRow = new BmobClient("https://api.bmob.cn/1/classes/imagesTable", video);
            String videoId = videoRow.create();

            // Any status outside the 2xx range counts as failure. For example, 201 / 100 = 2
            // passes, while 400 / 100 = 4 shows the message and stops before the post is written.
            if (videoRow.getStatusCode() / 100 != 2) {
                Toast.makeText(this, String.format("保存失败，错误原因：%s，错误码：%d。", videoRow.getMsg(), videoRow.getStatusCode()), Toast.LENGTH_LONG).show();
                proDialog.dismiss();
                return;
            }

            JSONObject addPointer = new JSONObject();
            addPointer.put("__type", "Pointer");
            addPointer.put("className", "imagesTable");
            addPointer.put("objectId", videoId);
            JSONObject addRelation = new JSONObject();
            // An AddRelation operation with a single Pointer links the new imagesTable row into
            // the post's imageList relation as the post is created.
            addRelation.put("__op", "AddRelation");
            addRelation.put("objects", new JSONArray().put(addPointer));

            JSONObject newsCell = new JSONObject();
            newsCell.put("contentText", "发布了一段视频");
            newsCell.put("userName", GlobalParam.userName);
            newsCell.put("cellType", "video");
            newsCell.put("alias", GlobalParam.alias);
            // urls.get(1) is the video and urls.get(0) the thumbnail, matching filePaths; the
            // thumbnail goes into imageListArray so the post can show it like an image.
            newsCell.put("videoUrl", urls.get(1));
            JSONArray imageListArray = new JSONArray();
            imageListArray.put(urls.get(0));
            newsCell.put("imageListArray", imageListArray);
            newsCell.put("imageList", addRelation);

            BmobClient ru = new BmobClient("https://api.bmob.cn/1/classes/newscells051901", newsCell);
            String objectId = ru.create();

            if (ru.getStatusCode() / 100 != 2) {
                Toast.makeText(this, String.format("保存失败，错误原因：%s，错误码：%d。", ru.getMsg(), ru.getStatusCode()), Toast.LENGTH_LONG).show();
                proDialog.dismiss();
                return;
            }

            // 视频也加入自己的收藏
            imagesTable it = new imagesTable();
            it.setObjectId(videoId);
            BmobRelation br = new BmobRelation();
            br.add(it);
            User user = new User();
            user.setObjectId(GlobalParam.userId);
            user.setMyCollection(br);
            // This update has no listener, so its outcome changes neither the flow nor the dialog.
            user.update(this);

            // 新动态加入幼儿园的newsCells关系
            newscells051901 nc = new newscells051901();
            nc.setObjectId(objectId);
            BmobRelation ncbr = new BmobRelation();
            ncbr.add(nc);
            // The unit row is named by the id passed to update, so no objectId is set on udt.
            userDataTable udt = new userDataTable();
            udt.setNewsCells(ncbr);
            // This callback is the normal end of the flow and dismisses the dialog on success or
            // failure.
            udt.update(this, GlobalParam.userDataObjectId, new UpdateListener() {
                @Override
                public void onSuccess() {
                    Toast.makeText(MainActivity.this, "发消息成功", Toast.LENGTH_SHORT).show();
                    proDialog.dismiss();
                }

                @Override
                public void onFailure(int code, String msg) {
                    Toast.makeText(MainActivity.this, String.format("发消息失败，错误原因：%s，错误码：%d。", msg, code), Toast.LENGTH_LONG).show();
                    proDialog.dismiss();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Dismissed here as well so that a JSON error does not leave the dialog showing.
            proDialog.dismiss();
        }
    }

    private JSONObject fileJson(BmobFile file, String url) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__type", "File");
        json.put("group", file.getGroup());
        json.put("filename", file.getFilename());
        // Removes the file host prefix so only the path part is stored; a URL without that prefix
        // passes through unchanged.
        json.put("url", url.replace("http://file.bmob.cn/", ""));
        return json;
    }
}
