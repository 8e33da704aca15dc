// Stand-in for the Bmob Android SDK 3.x (not served by any registry): a file column, sent as {"__type":"File","filename","group","url"}; upload goes to the Bmob host.
package cn.bmob.v3.datatype;

import android.content.Context;

import cn.bmob.v3.BmobRest;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件字段。用本地文件构造后upload，或由查询结果得到；getFileUrl返回服务器给出的完整地址。
 */
public class BmobFile {
    private String filename;
    private String group;
    private String url;
    private transient File localFile;

    public BmobFile(File file) {
        localFile = file;
        filename = file.getName();
    }

    public BmobFile(String filename, String group, String url) {
        this.filename = filename;
        this.group = group;
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public String getGroup() {
        return group;
    }

    public String getFileUrl(Context context) {
        return url;
    }

    /**
     * 在后台上传本地文件，成功后文件名、分组和地址取服务器的返回值。
     */
    public void upload(Context context, final UploadFileListener listener) {
        BmobRest.work(() -> {
            JSONObject result = BmobRest.upload(localFile);
            filename = result.optString("filename", filename);
            group = result.optString("group", "");
            url = result.getString("url");
            BmobRest.main(listener::onSuccess);
        }, listener::onFailure);
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("__type", "File").put("filename", filename).put("group", group).put("url", url);
    }
}
