// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the base of every row bean - save, update, delete and addUnique against the Bmob host.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据行基类。表名为类名，列为字段名；保存和更新只发送已设置（非空）的字段。
 * createdAt为"yyyy-MM-dd HH:mm:ss"格式的字符串。
 */
public class BmobObject {
    private String objectId;
    private String createdAt;
    /** 待发送的数组操作，如addUnique */
    private transient JSONObject ops;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTableName() {
        return BmobRest.table(getClass());
    }

    /**
     * 下次保存或更新时把value加入数组列key（已有的不重复加入）。
     */
    public void addUnique(String key, Object value) {
        try {
            if (ops == null) {
                ops = new JSONObject();
            }
            ops.put(key, new JSONObject().put("__op", "AddUnique").put("objects", new JSONArray().put(BmobRest.jsonValue(value))));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    JSONObject body() throws Exception {
        JSONObject o = BmobRest.toJSON(this);
        if (ops != null) {
            for (java.util.Iterator<String> it = ops.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, ops.get(k));
            }
        }
        return o;
    }

    /**
     * 在后台新建一行。
     */
    public void save(Context context) {
        BmobRest.work(() -> BmobRest.request("POST", BmobRest.path(getTableName()), body()), null);
    }

    public void update(Context context) {
        update(context, objectId, null);
    }

    public void update(Context context, UpdateListener listener) {
        update(context, objectId, listener);
    }

    /**
     * 更新objectId所指的行，只改动本对象已设置的字段和操作。更新的是当前登录用户时，本地保存的当前用户一并更新。
     */
    public void update(final Context context, final String objectId, final UpdateListener listener) {
        BmobRest.work(() -> {
            JSONObject body = body();
            BmobRest.request("PUT", BmobRest.path(getTableName()) + "/" + objectId, body);
            ops = null;
            if (this instanceof BmobUser) {
                BmobUser.updateCurrent(context, objectId, body);
            }
            if (listener != null) {
                BmobRest.main(listener::onSuccess);
            }
        }, listener == null ? null : listener::onFailure);
    }

    public void delete(Context context, final String objectId, final DeleteListener listener) {
        BmobRest.work(() -> {
            BmobRest.request("DELETE", BmobRest.path(getTableName()) + "/" + objectId, null);
            BmobRest.main(listener::onSuccess);
        }, listener::onFailure);
    }
}
