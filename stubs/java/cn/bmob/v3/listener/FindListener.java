// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of BmobQuery.findObjects.
package cn.bmob.v3.listener;

import java.util.List;

/**
 * 查询结果回调，运行在主线程。结果的类型取自匿名子类的泛型参数。
 */
public abstract class FindListener<T> {
    public abstract void onSuccess(List<T> list);

    public abstract void onError(int code, String msg);
}
