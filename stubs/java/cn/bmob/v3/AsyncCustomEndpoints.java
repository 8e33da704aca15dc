// Stand-in for the Bmob Android SDK 3.x (not served by any registry): calls a cloud function on the Bmob host.
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.listener.CloudCodeListener;

import org.json.JSONObject;

/**
 * 调用云端代码：POST /1/functions/名称，参数为JSON，结果为返回的"result"值（字符串）。
 */
public class AsyncCustomEndpoints {

    public void callEndpoint(Context context, final String name, final JSONObject params, final CloudCodeListener listener) {
        BmobRest.work(() -> {
            final Object result = BmobRest.request("POST", "/1/functions/" + BmobRest.encode(name),
                    params == null ? new JSONObject() : params).opt("result");
            BmobRest.main(() -> listener.onSuccess(result));
        }, listener::onFailure);
    }
}
