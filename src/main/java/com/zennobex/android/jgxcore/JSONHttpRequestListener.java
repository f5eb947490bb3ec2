package com.zennobex.android.jgxcore;

// JSONHttpRequest 的结果, 都在主线程中回调
public interface JSONHttpRequestListener {

    void OnJSONRequestDone(JSONHttpRequestStub request);

    // code: HTTP 状态码, 没有则为 -1
    void OnJSONRequestError(JSONHttpRequestStub request, int code);

    void OnJSONRequestCancel(JSONHttpRequestStub request);
}
