// Stand-in for the Bmob Android SDK 3.x (not served by any registry): initialization, batch upload, and the one setting `bmob.host` that points BmobClient and the SDK stand-in at the server.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.UploadBatchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Bmob {
    static String appKey;

    public static void initialize(Context context, String applicationId) {
        appKey = applicationId;
    }

    /**
     * Bmob服务器地址，取系统属性bmob.host，默认为https://api.bmob.cn。所有请求都发往getHost() + "/1/..."。
     */
    public static String getHost() {
        return System.getProperty("bmob.host", "https://api.bmob.cn");
    }

    /**
     * 依次上传filePaths中的文件，全部完成后以上传顺序回调onSuccess一次。
     */
    public static void uploadBatch(Context context, final String[] filePaths, final UploadBatchListener listener) {
        BmobRest.work(() -> {
            final List<BmobFile> files = new ArrayList<BmobFile>();
            final List<String> urls = new ArrayList<String>();
            for (String path : filePaths) {
                JSONObject result = BmobRest.upload(new File(path));
                files.add(new BmobFile(result.getString("filename"), result.optString("group", ""), result.getString("url")));
                urls.add(result.getString("url"));
            }
            BmobRest.main(() -> listener.onSuccess(files, urls));
        }, listener::onError);
    }
}
