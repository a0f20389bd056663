/*
 * Stand-in for OkGo 3's GET request (com.lzy.okgo.request.GetRequest): its url.
 */
package com.lzy.okgo.request;

public class GetRequest<T> {
    public final String url;

    public GetRequest(String url) {
        this.url = url;
    }
}
