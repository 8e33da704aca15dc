// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of BmobQuery.count.
package cn.bmob.v3.listener;

/**
 * 计数回调，运行在主线程。
 */
public abstract class CountListener {
    public abstract void onSuccess(int count);

    public abstract void onFailure(int code, String msg);
}
