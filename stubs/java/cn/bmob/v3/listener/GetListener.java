// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the listener of BmobQuery.getObject.
package cn.bmob.v3.listener;

/**
 * 单条查询回调，运行在主线程。结果的类型取自匿名子类的泛型参数。
 */
public abstract class GetListener<T> {
    public abstract void onSuccess(T object);

    public abstract void onFailure(int code, String msg);
}
