// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of BmobFile.upload.
package cn.bmob.v3.listener;

/**
 * 单文件上传回调，运行在主线程。成功后BmobFile带有文件名和地址。
 */
public abstract class UploadFileListener {
    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
