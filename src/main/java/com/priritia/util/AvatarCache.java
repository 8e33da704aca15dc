/*
 * Caches avatar URLs by user name and draws them into ImageViews with Picasso, resized to a square
 * of the given size over a placeholder. loadAvatar tags the view with a fresh random id. It then
 * draws the cached URL, or shows the placeholder while it fetches avatarUrl from the Bmob User
 * table, and registers the view under that id. onUpdate reloads every live registered view of one
 * user with a new URL. Reloading a view drops its previous registry entry first.
 */
package com.priritia.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.priritia.R;
import com.priritia.bean.User;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AvatarCache {

    private static SparseArray<AvatarHolder> listener = new SparseArray<>();
    private static Map<String, String> cache = new HashMap<>();

    /**
     * Returns null for a user never set or fetched.
     */
    public static String get(String userName) {
        return cache.get(userName);
    }

    public static void set(String userName, String avatarUrl) {
        cache.put(userName, avatarUrl);
    }

    /**
     * Only redraws registered views; the cache is untouched, so later loads still see the old URL
     * unless set is called.
     */
    public static void onUpdate(Context context, String userName, String avatarUrl) {
        for (int i = 0; i < listener.size(); i++) {
            AvatarHolder holder = listener.valueAt(i);
            ImageView iv = holder.iv.get();

            if (iv != null && holder.userName.equals(userName)) {
                // Each view is redrawn at the size recorded when it was loaded.
                Picasso.with(context).load(avatarUrl).placeholder(R.drawable.placeholder)
                        .resize(holder.size, holder.size).into(iv);
            }
        }
    }

    public static void loadAvatar(final Context context, final ImageView iv,
                                  final String userName, final int size) {
        if (iv.getTag() != null) {
            // The tag is unboxed to int, so it must be an Integer such as the one set below.
            listener.remove((int)iv.getTag());
        }

        final Integer id = new Random().nextInt();
        iv.setTag(id);

        String avatarUrl = get(userName);
        // An absent or empty URL counts as uncached and triggers a query.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(context).load(avatarUrl).placeholder(R.drawable.placeholder).
                    resize(size, size).into(iv);

            AvatarHolder holder = new AvatarHolder();
            holder.iv = new WeakReference<>(iv);
            holder.userName = userName;
            holder.size = size;

            listener.put(id, holder);
        } else {
            iv.setImageResource(R.drawable.placeholder);

            BmobQuery<User> query = new BmobQuery<>();

            query.addQueryKeys("avatarUrl");
            query.addWhereEqualTo("username", userName);
            query.findObjects(context, new FindListener<User>() {
                @Override
                public void onSuccess(List<User> object) {
                    // Zero or several matches cache nothing and leave the placeholder, so the next
                    // load queries again.
                    if (object.size() == 1) {
                        String avatarUrl = object.get(0).getAvatarUrl();
                        // A null or empty URL stored here is still treated as uncached by the next
                        // load.
                        cache.put(userName, avatarUrl);

                        //仅当该控件仍对应本次请求时才更新
                        if (iv.getTag() == id) {
                            // Runs only while the view's tag is the same Integer object as id, so
                            // a view reloaded in the meantime is skipped.
                            Picasso.with(context).load(avatarUrl).
                                    placeholder(R.drawable.placeholder)
                                    .resize(size, size).into(iv);

                            AvatarHolder holder = new AvatarHolder();
                            holder.iv = new WeakReference<>(iv);
                            holder.userName = userName;
                            holder.size = size;

                            listener.put(id, holder);
                        }
                    }
                }

                // Failures cache nothing and leave the placeholder shown.
                @Override
                public void onError(int code, String msg) {

                }
            });
        }
    }
}
