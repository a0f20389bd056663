/*
 * LitePal model for one file record, saved and queried through DataSupport. Its getters and
 * setters are plain field access with no checks or conversion.
 */
package com.belsano.jiamima.data;

import org.litepal.crud.DataSupport;

/**
 * 已上传到服务器的文件，saveLocalName 是本地私有副本的路径。
 */
public class FileInfo extends DataSupport {
    private int fileID;
    /**
     * Holds a path or name. AlbumImageGridActivity fills it with the image's local path from the
     * media store and returns it as intent_image.
     */
    private String fileNameNew;
    private String picNew;
    /**
     * PrivacyPicDetailActivity selects a folder's files with a folderid filter, which matches this
     * field.
     */
    private int folderID;
    // KB
    private long fileSize;
    private String localName;
    private String saveLocalName;
    private String downloadPath;
    //0: 图片/视频, 其它: 音频
    private int type;
    private String fileSec;
    private boolean select;

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public String getFileNameNew() {
        return fileNameNew;
    }

    public void setFileNameNew(String fileNameNew) {
        this.fileNameNew = fileNameNew;
    }

    public String getPicNew() {
        return picNew;
    }

    public void setPicNew(String picNew) {
        this.picNew = picNew;
    }

    public int getFolderID() {
        return folderID;
    }

    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getSaveLocalName() {
        return saveLocalName;
    }

    public void setSaveLocalName(String saveLocalName) {
        this.saveLocalName = saveLocalName;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileSec() {
        return fileSec;
    }

    public void setFileSec(String fileSec) {
        this.fileSec = fileSec;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
