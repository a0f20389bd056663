/*
 * Stand-in for OkGo 3 (com.lzy.okgo), which no registry here serves: only the GET request that
 * OkServer downloads.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {
    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}
