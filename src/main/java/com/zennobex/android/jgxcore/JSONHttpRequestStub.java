/*
 * Carries one request's listener, user data, cancel flag and parsed JSON answer between
 * JSONHttpRequest and its callbacks.
 */
package com.zennobex.android.jgxcore;

import org.json.JSONArray;

// 一次请求及其结果
public class JSONHttpRequestStub {

    public Object mJSONObject = null; // 应答解析出的值
    public JSONArray mJSONArray = null; // 应答为数组时的值
    public Object mUserData = null;
    JSONHttpRequestListener mListener;
    boolean mCancelled = false;
}
