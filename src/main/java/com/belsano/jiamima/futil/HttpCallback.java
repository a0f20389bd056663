package com.belsano.jiamima.futil;

public interface HttpCallback {
    /**
     * 在主线程回调，请求失败时 response 为 ""。
     */
    void onResponse(String response);
}
