// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of Bmob.uploadBatch.
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobFile;

import java.util.List;

/**
 * 批量上传回调，运行在主线程。全部文件上传完成后调用一次onSuccess，files与urls按上传顺序排列。
 */
public abstract class UploadBatchListener {
    public abstract void onSuccess(List<BmobFile> files, List<String> urls);

    public abstract void onProgress(int curIndex, int curPercent, int total, int totalPercent);

    public abstract void onError(int statuscode, String msg);
}
