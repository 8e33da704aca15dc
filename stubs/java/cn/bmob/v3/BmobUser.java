// Stand-in for the Bmob Android SDK 3.x (not served by any registry): the user row (table "_User") - sign up, log in, and the current user kept across restarts.
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.v3.listener.SaveListener;

import org.json.JSONObject;

/**
 * 用户表"_User"的行。登录或注册成功后的用户保存在Context的SharedPreferences里，重启后getCurrentUser仍可取到，logOut清除。
 */
public class BmobUser extends BmobObject {
    private static final String PREFS = "bmob_user";
    private static final String KEY = "currentUser";

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 用username和password登录，成功后本对象填入该用户的各列并成为当前用户。密码错误时onFailure。
     */
    public void login(final Context context, final SaveListener listener) {
        BmobRest.work(() -> {
            JSONObject row = BmobRest.request("GET", "/1/login?username=" + BmobRest.encode(username)
                    + "&password=" + BmobRest.encode(password), null);
            BmobRest.fill(this, row);
            saveCurrent(context, row);
            BmobRest.main(listener::onSuccess);
        }, listener::onFailure);
    }

    /**
     * 以本对象已设置的字段注册新用户，成功后本对象得到objectId并成为当前用户。用户名已存在时onFailure。
     */
    public void signUp(final Context context, final SaveListener listener) {
        BmobRest.work(() -> {
            JSONObject body = body();
            JSONObject result = BmobRest.request("POST", "/1/users", body);
            JSONObject row = new JSONObject();
            BmobRest.mergePlain(row, body);
            row.put("objectId", result.getString("objectId"));
            row.put("createdAt", result.optString("createdAt"));
            BmobRest.fill(this, row);
            saveCurrent(context, row);
            BmobRest.main(listener::onSuccess);
        }, listener::onFailure);
    }

    public static BmobUser getCurrentUser(Context context) {
        return getCurrentUser(context, BmobUser.class);
    }

    /**
     * 当前登录的用户，未登录时为null。
     */
    public static <T> T getCurrentUser(Context context, Class<T> clazz) {
        String json = prefs(context).getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return BmobRest.toBean(clazz, new JSONObject(json));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void logOut(Context context) {
        prefs(context).edit().remove(KEY).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void saveCurrent(Context context, JSONObject row) throws Exception {
        JSONObject copy = new JSONObject();
        BmobRest.mergePlain(copy, row);
        prefs(context).edit().putString(KEY, copy.toString()).commit();
    }

    /** 更新的是当前用户时，把更新的普通列并入保存的当前用户 */
    static void updateCurrent(Context context, String objectId, JSONObject body) throws Exception {
        String json = prefs(context).getString(KEY, null);
        if (json == null || objectId == null) {
            return;
        }
        JSONObject row = new JSONObject(json);
        if (objectId.equals(row.optString("objectId"))) {
            BmobRest.mergePlain(row, body);
            prefs(context).edit().putString(KEY, row.toString()).commit();
        }
    }
}
