// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the base of every row bean - save, update, delete and array operations against the Bmob host.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据行基类。表名为类名，列为字段名；保存和更新只发送已设置（非空）的字段。
 * createdAt、updatedAt为"yyyy-MM-dd HH:mm:ss"格式的字符串。
 */
public class BmobObject {
    private String objectId;
    private String createdAt;
    private String updatedAt;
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

    public String getUpdatedAt() {
        return updatedAt;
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

    public void save(Context context) {
        save(context, null);
    }

    /**
     * 新建一行，成功后objectId和createdAt取服务器返回值。
     */
    public void save(Context context, final SaveListener listener) {
        BmobRest.work(() -> {
            JSONObject result = BmobRest.request("POST", BmobRest.path(getTableName()), body());
            objectId = result.getString("objectId");
            createdAt = result.optString("createdAt", null);
            ops = null;
            if (listener != null) {
                BmobRest.main(listener::onSuccess);
            }
        }, listener == null ? null : listener::onFailure);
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
            JSONObject result = BmobRest.request("PUT", BmobRest.path(getTableName()) + "/" + objectId, body);
            updatedAt = result.optString("updatedAt", null);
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
