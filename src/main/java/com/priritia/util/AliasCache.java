/*
 * Maps user names to display aliases in a static in-memory cache and keeps TextViews showing them
 * current. loadAlias tags a view with a fresh random id. It then shows the cached alias, or
 * fetches the alias field from the Bmob User table, and records the view under that id in a
 * registry. onUpdate walks that registry to retext every live view of one user. Reloading a view
 * first drops its old registry entry, so a view follows one user at a time.
 */
package com.priritia.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.priritia.bean.User;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AliasCache {

    /**
     * Keyed by the id stored in each view's tag.
     */
    private static SparseArray<AliasHolder> listener = new SparseArray<>();
    private static Map<String, String> cache = new HashMap<>();

    public static void set(String userName, String alias) {
        // An empty alias is replaced by the user name, e.g. set("amy", "") stores "amy".
        if (TextUtils.isEmpty(alias)) {
            alias = userName;
        }

        cache.put(userName, alias);
    }

    public static String get(String userName) {
        String ret = cache.get(userName);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        // With no entry or an empty one, the name itself is shown.
        return userName;
    }

    public static void onUpdate(Context context, String userName, String newAlias) {
        // Only retexts registered views and leaves the cache as it is, so callers also need set
        // for later loads to see the new alias.
        for (int i = 0; i < listener.size(); i++) {
            AliasHolder holder = listener.valueAt(i);
            TextView tv = holder.tv.get();

            if (tv != null && holder.userName.equals(userName)) {
                tv.setText(newAlias);
            }
        }
    }

    public static void loadAlias(final Context context, final TextView tv,
                                 final String userName) {
        if (tv.getTag() != null) {
            // The tag is unboxed to int, so it must be an Integer such as the one set below.
            listener.remove((int)tv.getTag());
        }

        final Integer id = new Random().nextInt();
        // The callback compares this same Integer object by reference, so a later load on this
        // view makes an older reply skip it.
        tv.setTag(id);

        String alias = cache.get(userName);
        if (alias != null) {
            tv.setText(alias);

            AliasHolder holder = new AliasHolder();
            holder.tv = new WeakReference<>(tv);
            holder.userName = userName;

            listener.put(id, holder);
        } else {
            //没有本地缓存的则查询数据库
            BmobQuery<User> query = new BmobQuery<User>();

            query.addQueryKeys("alias");//只返回alias字段
            query.addWhereEqualTo("username", userName);//在所有用户表格中寻找username字段等于指定值的行
            query.findObjects(context, new FindListener<User>() {
                @Override
                public void onSuccess(List<User> object) {
                    String alias = null;
                    // Zero or several matching rows leave alias null, which then falls back to the
                    // user name.
                    if (object.size() == 1) {
                        alias = object.get(0).getAlias();
                    }
                    //对于没有别名的用户，使用原始用户名代替
                    if (TextUtils.isEmpty(alias)) {
                        alias = userName;
                    }

                    // The fallback is cached too, so later loads of this user skip the query.
                    AliasCache.set(userName, alias);

                    //仅当该控件仍对应本次请求时才更新
                    if (tv.getTag() == id) {
                        tv.setText(alias);

                        AliasHolder holder = new AliasHolder();
                        holder.tv = new WeakReference<>(tv);
                        holder.userName = userName;

                        listener.put(id, holder);
                    }
                }

                // On failure nothing is cached, so the next load queries again, and the view keeps
                // its old text.
                @Override
                public void onError(int code, String msg) {
                }
            });
        }
    }
}
