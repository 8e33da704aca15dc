// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of AsyncCustomEndpoints.callEndpoint.
package cn.bmob.v3.listener;

/**
 * 云端代码回调，运行在主线程。object为云端代码返回的结果。
 */
public abstract class CloudCodeListener {
    public abstract void onSuccess(Object object);

    public abstract void onFailure(int code, String msg);
}
