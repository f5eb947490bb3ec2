/*
 * Sends a URL-encoded form by POST on a new thread for each call and hands the parsed JSON answer
 * to a listener on the main looper. request puts the listener and user data in a
 * JSONHttpRequestStub and returns that stub at once. The worker thread stores the parsed value in
 * the stub, then posts one Runnable that calls Done for status 200, or Error with the status, or
 * -1 when an exception was thrown. The Runnable calls neither if cancel has set the stub's flag
 * first. cancel calls the Cancel callback directly, on the caller's thread.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONTokener;

// 在后台线程中以 POST 发送表单, 把 JSON 应答交回主线程
public class JSONHttpRequest {

    private static final String TAG = "JSONHttpRequest";
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread calls
     * request.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public JSONHttpRequest(Context context) {
    }

    public JSONHttpRequestStub request(final String url, final List<NameValuePair> params,
                                       JSONHttpRequestListener listener, Object userData) {
        final JSONHttpRequestStub stub = new JSONHttpRequestStub();
        stub.mListener = listener;
        stub.mUserData = userData;
        new Thread() {
            public void run() {
                // Stays -1 if anything throws before a status is read, or if a 200 body fails to
                // parse, because code is set to 200 only after parsing.
                int code = -1; // -1: 没有 HTTP 状态码
                try {
                    StringBuilder form = new StringBuilder();
                    for (NameValuePair pair : params) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        // A null value is sent as empty, so ("a", null) becomes "a=". The pairs
                        // [("model","2"), ("payIds","1,2")] give "model=2&payIds=1%2C2".
                        String value = pair.getValue() == null ? "" : pair.getValue();
                        form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Writing a body through getOutputStream turns HttpURLConnection's default GET
                    // into a POST.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream os = conn.getOutputStream();
                    os.write(form.toString().getBytes("UTF-8"));
                    os.close();
                    // Any status other than exactly 200, including other 2xx codes, goes down the
                    // error path with that status as the code.
                    int status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        code = status;
                    } else {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = is.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        is.close();
                        // nextValue can give a JSONObject, a JSONArray, a string or a number.
                        // mJSONArray is filled only for arrays, and mJSONObject holds whatever was
                        // parsed.
                        stub.mJSONObject = new JSONTokener(body.toString("UTF-8")).nextValue();
                        if (stub.mJSONObject instanceof JSONArray) {
                            stub.mJSONArray = (JSONArray) stub.mJSONObject;
                        }
                        code = HttpURLConnection.HTTP_OK;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.i(TAG, "request " + url + ": " + e);
                }
                // Copies code into a final variable so the posted Runnable can read it.
                final int result = code;
                mHandler.post(new Runnable() {
                    public void run() {
                        // This check runs on the main thread when the post is handled. If cancel
                        // runs first, neither Done nor Error is called.
                        if (stub.mCancelled) {
                            return;
                        }
                        if (result == HttpURLConnection.HTTP_OK) {
                            stub.mListener.OnJSONRequestDone(stub);
                        } else {
                            stub.mListener.OnJSONRequestError(stub, result);
                        }
                    }
                });
            }
        }.start();
        return stub;
    }

    // 取消请求: 丢弃其结果
    public void cancel(JSONHttpRequestStub stub) {
        // The flag is set before the callback, so a result posted later is dropped even if the
        // Cancel callback throws.
        stub.mCancelled = true;
        stub.mListener.OnJSONRequestCancel(stub);
    }
}
