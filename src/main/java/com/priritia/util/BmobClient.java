/*
 * Posts one JSON object to a Bmob REST URL on a background thread and reports the new objectId.
 * The constructor rewrites the host. Then create, which waits for the result, or createNoBlocking,
 * which returns at once, starts doInBackground on the shared pool. doInBackground sends the JSON
 * with the application and REST keys from GlobalParam. It records the HTTP status and, on a
 * non-2xx reply, the server's error text; getStatusCode and getMsg expose these.
 */
package com.priritia.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.bmob.v3.Bmob;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API方式访问Bmob
 */
public class BmobClient extends AsyncTask<Void, Integer, String> {
    private String mUrl;
    private JSONObject mJson;
    /**
     * Null until a non-2xx reply carries an error field.
     */
    private String mMsg;
    /**
     * Stays 0 when no response arrives.
     */
    private int mCode;

    /**
     * All instances share one pool of three threads. An AsyncTask runs only once, so a second
     * create or createNoBlocking on one instance throws IllegalStateException.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(3);

    /**
     * @param url  访问接口
     * @param json 需要保存的数据，JSON Object格式
     */
    public BmobClient(String url, JSONObject json) {
        // Requests go to Bmob.getHost() in place of the fixed host; the path after it is kept.
        mUrl = url.replace("https://api.bmob.cn", Bmob.getHost());
        mJson = json;
        mCode = 0;
    }

    public int getStatusCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * 阻塞方式保存任意格式数据到数据库
     *
     * @return 成功返回objectId，失败返回空字符串，用getMsg来获取失败原因
     */
    public String create() {
        String result = null;

        // 异步执行保存数据操作
        this.executeOnExecutor(executorService);

        try {
            // Blocks the calling thread until doInBackground returns.
            result = this.get();

        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interruption gives the same empty string as a failure inside the task.
            result = new String();
        } catch (ExecutionException e) {
            e.printStackTrace();
            // A task error also gives the empty string, with no message set.
            result = new String();
        }

        return result;
    }

    /**
     * 非阻塞方式保存任意格式数据到数据库
     *
     * @return 数据保存结束之前为一个空的BmobClient
     */
    public BmobClient createNoBlocking() {
        // 异步执行保存数据操作
        this.executeOnExecutor(executorService);

        // Status and message are filled in only once the task has finished.
        return this;
    }

    @Override
    protected String doInBackground(Void... params) {
        // 设定访问的接口
        HttpPost request = new HttpPost(mUrl);
        // 设置参数
        request.addHeader("Content-Type", "application/json; charset=utf-8");
        request.addHeader("X-Bmob-Application-Id",
                GlobalParam.BMOB_KEY);
        request.addHeader("X-Bmob-REST-API-Key",
                GlobalParam.BMOB_REST_KEY);

        try {
            StringEntity se = new StringEntity(mJson.toString(), "UTF-8");
            // 发送请求数据
            request.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            // If the encoding fails, the request is still sent, with no body.
            e.printStackTrace();
        }

        HttpResponse httpResponse = null;
        try {
            httpResponse = new DefaultHttpClient().execute(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 请求失败（如无网络），直接返回
        if (httpResponse == null) {
            // With no response, mCode stays 0 and mMsg stays unset.
            return new String();
        }
        mCode = httpResponse.getStatusLine().getStatusCode();

        try {
            JSONObject result =
                    new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
            if (result != null) {
                // Any 2xx status counts as success, e.g. 201 / 100 is 2.
                if ((mCode / 100) == 2) {
                    // A missing objectId or error field throws JSONException and ends in the empty
                    // string.
                    return result.get("objectId").toString();
                } else {
                    mMsg = result.get("error").toString();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 解析失败，直接返回
        return new String();
    }

}
