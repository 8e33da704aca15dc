// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of BmobUser.login and BmobUser.signUp.
package cn.bmob.v3.listener;

/**
 * 登录、注册回调，运行在主线程。
 */
public abstract class SaveListener {
    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);
}
