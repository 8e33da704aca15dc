// Stand-in for the Bmob Android SDK 3.x (not served by any registry): queries (equal, not equal, contained in, contains, related to, or, order, limit, keys, count) against the Bmob host.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询条件以where JSON发往GET /1/classes/表名。findObjects和getObject的表取自监听器的泛型参数，count的表取自传入的类。
 */
public class BmobQuery<T> {
    private JSONObject where = new JSONObject();
    private String order;
    private int limit = -1;
    private String keys;

    public void addWhereEqualTo(String key, Object value) {
        put(key, value);
    }

    public void addWhereNotEqualTo(String key, Object value) {
        condition(key, "$ne", value);
    }

    public void addWhereContainedIn(String key, Collection<?> values) {
        condition(key, "$in", values);
    }

    /**
     * 字符串列包含value，或数组列有元素包含value。
     */
    public void addWhereContains(String key, String value) {
        condition(key, "$regex", Pattern.quote(value));
    }

    /**
     * 结果为pointer所指行的关联列key中的行。
     */
    public void addWhereRelatedTo(String key, BmobPointer pointer) {
        try {
            where.put("$relatedTo", new JSONObject().put("object", pointer.toJSON()).put("key", key));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void or(List<BmobQuery<T>> queries) {
        JSONArray list = new JSONArray();
        for (BmobQuery<T> q : queries) {
            list.put(q.where);
        }
        put("$or", list);
    }

    /** 排序列，逗号分隔，前加"-"为降序，如"-createdAt" */
    public void order(String order) {
        this.order = order;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** 只返回这些列（逗号分隔），objectId、createdAt、updatedAt总会返回 */
    public void addQueryKeys(String keys) {
        this.keys = keys;
    }

    private void put(String key, Object value) {
        try {
            where.put(key, BmobRest.jsonValue(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 每列只有一个条件 */
    private void condition(String key, String op, Object value) {
        try {
            where.put(key, new JSONObject().put(op, BmobRest.jsonValue(value)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String params(boolean count) {
        StringBuilder sb = new StringBuilder("?where=").append(BmobRest.encode(where.toString()));
        if (order != null) {
            sb.append("&order=").append(BmobRest.encode(order));
        }
        if (keys != null) {
            sb.append("&keys=").append(BmobRest.encode(keys));
        }
        if (count) {
            sb.append("&count=1&limit=0");
        } else if (limit >= 0) {
            sb.append("&limit=").append(limit);
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public void findObjects(Context context, final FindListener<T> listener) {
        BmobRest.work(() -> {
            Class<?> type = BmobRest.typeOf(listener, FindListener.class);
            JSONArray rows = BmobRest.request("GET", BmobRest.path(BmobRest.table(type)) + params(false), null)
                    .getJSONArray("results");
            final List<T> list = new ArrayList<T>();
            for (int i = 0; i < rows.length(); i++) {
                list.add((T) BmobRest.toBean(type, rows.getJSONObject(i)));
            }
            BmobRest.main(() -> listener.onSuccess(list));
        }, listener::onError);
    }

    @SuppressWarnings("unchecked")
    public void getObject(Context context, final String objectId, final GetListener<T> listener) {
        BmobRest.work(() -> {
            Class<?> type = BmobRest.typeOf(listener, GetListener.class);
            String q = keys == null ? "" : "?keys=" + BmobRest.encode(keys);
            final T result = (T) BmobRest.toBean(type,
                    BmobRest.request("GET", BmobRest.path(BmobRest.table(type)) + "/" + objectId + q, null));
            BmobRest.main(() -> listener.onSuccess(result));
        }, listener::onFailure);
    }

    public void count(Context context, final Class<T> clazz, final CountListener listener) {
        BmobRest.work(() -> {
            final int n = BmobRest.request("GET", BmobRest.path(BmobRest.table(clazz)) + params(true), null).getInt("count");
            BmobRest.main(() -> listener.onSuccess(n));
        }, listener::onFailure);
    }
}
