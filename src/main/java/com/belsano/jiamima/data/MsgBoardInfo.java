/*
 * Read-only holder for one message-board entry. All four strings are set once in the constructor
 * and only read afterwards; postTime and replyColor are kept as raw text, not parsed.
 */
package com.belsano.jiamima.data;

/**
 * 留言板的一条留言和它的回复。
 */
public class MsgBoardInfo {
    private String content;
    private String postTime;
    private String replyContent;
    private String replyColor;

    public MsgBoardInfo(String content, String postTime, String replyContent, String replyColor) {
        this.content = content;
        this.postTime = postTime;
        this.replyContent = replyContent;
        this.replyColor = replyColor;
    }

    public String getContent() {
        return content;
    }

    public String getPostTime() {
        return postTime;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public String getReplyColor() {
        return replyColor;
    }
}
