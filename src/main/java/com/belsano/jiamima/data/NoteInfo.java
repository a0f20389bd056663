/*
 * Read-only pair of title and post time, both fixed by the constructor, with the time kept as a
 * string.
 */
package com.belsano.jiamima.data;

/**
 * 一条公告。
 */
public class NoteInfo {
    private String title;
    private String postTime;

    public NoteInfo(String title, String postTime) {
        this.title = title;
        this.postTime = postTime;
    }

    public String getTitle() {
        return title;
    }

    public String getPostTime() {
        return postTime;
    }
}
