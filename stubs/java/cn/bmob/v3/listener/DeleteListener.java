// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of BmobObject.delete.
package cn.bmob.v3.listener;

/**
 * 删除回调，运行在主线程。
 */
public abstract class DeleteListener {
    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
