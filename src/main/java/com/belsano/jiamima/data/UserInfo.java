/*
 * LitePal model for the user record. ID has only a getter, and available is the only value
 * settable from code.
 */
package com.belsano.jiamima.data;

import org.litepal.crud.DataSupport;

/**
 * 当前用户，available 是服务器给的剩余空间，单位 KB。
 */
public class UserInfo extends DataSupport {
    private long ID;
    private long available;

    public long getID() {
        return ID;
    }

    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }
}
