/*
 * Stand-in for OkGo 3's transfer state (com.lzy.okgo.model.Progress).
 */
package com.lzy.okgo.model;

public class Progress {
    public String tag;
    public String url;
    public String folder;
    public String fileName;
    // 0 to 1
    public float fraction;
    public long currentSize;
    public long totalSize;
    // bytes per second
    public long speed;
}
