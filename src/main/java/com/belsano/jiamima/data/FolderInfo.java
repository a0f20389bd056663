/*
 * LitePal model for one folder, holding plain values with getters and setters and no logic of its
 * own.
 */
package com.belsano.jiamima.data;

import org.litepal.crud.DataSupport;

/**
 * 文件夹，服务器返回的 FolderID、FolderName、IsDefault、PicNew、Count 按名字对应到这里的字段。
 */
public class FolderInfo extends DataSupport {
    /**
     * A long record id kept apart from folderID, which is the int mapped from the server's
     * FolderID.
     */
    private long ID;
    private int folderID;
    private String folderName;
    private int isDefault;
    private String picNew;
    private int count;
    //0: 图片, 1: 视频/音频
    private int picType;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public int getFolderID() {
        return folderID;
    }

    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public String getPicNew() {
        return picNew;
    }

    public void setPicNew(String picNew) {
        this.picNew = picNew;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPicType() {
        return picType;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }
}
