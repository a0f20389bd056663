/*
 * LitePal model for one upload or download job. It holds the source and encoded file paths, upload
 * tokens, byte counts, per-mille progress, timing and status flags. Numeric codes in loadType,
 * status and picType select the kind of job, its state and the media kind, as the field comments
 * list them. Everything except getDurationStr is plain field access.
 */
package com.belsano.jiamima.data;

import org.litepal.crud.DataSupport;

import java.util.Locale;

/**
 * 上传下载队列里的一条记录。
 */
public class LoadInfoForDB extends DataSupport {
    /**
     * Has a getter and no setter, so this class never assigns id itself.
     */
    private long id;
    //1: 上传, 2: 下载
    private int loadType;
    //1: 等待中, 2: 传输中, 3: 已暂停, 4: 失败, 6: 已完成, 7: 上传加密, 8: 下载解密
    private int status;
    //0: 图片, 1: 视频, 2: 音频
    private int picType;
    private String fileName;
    private String filePath;
    /**
     * Starts as an empty string rather than null until a path is set.
     */
    private String fileEncryptPath = "";
    private String qiuNiuKey;
    private String upTokenPic;
    private String upTokenVideo;
    private String upTokenID;
    private String failedReason;
    /**
     * Kept as display text, not as a number.
     */
    private String uploadSpeed;
    private String videoPicPath;
    // 字节
    private long size;
    private long currentSize;
    // 毫秒
    private long createTime;
    // 千分之几
    private int progress;
    private int folderID;
    private int fileID;
    // 毫秒
    private int duration;
    private boolean thumb_Success;
    private boolean mustDelLocalPath;
    private boolean onlyAppCache;

    public long getId() {
        return id;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPicType() {
        return picType;
    }

    public void setPicType(int picType) {
        this.picType = picType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileEncryptPath() {
        return fileEncryptPath;
    }

    public void setFileEncryptPath(String fileEncryptPath) {
        this.fileEncryptPath = fileEncryptPath;
    }

    public String getQiuNiuKey() {
        return qiuNiuKey;
    }

    public void setQiuNiuKey(String qiuNiuKey) {
        this.qiuNiuKey = qiuNiuKey;
    }

    public String getUpTokenPic() {
        return upTokenPic;
    }

    public String getUpTokenVideo() {
        return upTokenVideo;
    }

    public void setUpTokenVideo(String upTokenVideo) {
        this.upTokenVideo = upTokenVideo;
    }

    public String getUpTokenID() {
        return upTokenID;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public String getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public String getVideoPicPath() {
        return videoPicPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getFolderID() {
        return folderID;
    }

    public void setFolderID(int folderID) {
        this.folderID = folderID;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isThumb_Success() {
        return thumb_Success;
    }

    public void setThumb_Success(boolean thumb_Success) {
        this.thumb_Success = thumb_Success;
    }

    public boolean isMustDelLocalPath() {
        return mustDelLocalPath;
    }

    public boolean isOnlyAppCache() {
        return onlyAppCache;
    }

    public void setOnlyAppCache(boolean onlyAppCache) {
        this.onlyAppCache = onlyAppCache;
    }

    /**
     * 时长，格式 mm:ss
     */
    public String getDurationStr() {
        // Integer division drops the sub-second part; for example, 125999 ms gives 125 s, which
        // prints as 02:05.
        int seconds = duration / 1000;
        // Minutes are not capped at 59 and there is no hour field, so 3725000 ms prints 62:05.
        // %02d pads to two digits but never truncates, so 6000000 ms prints 100:00. A negative
        // duration such as -1500 ms gives seconds -1 and prints 00:-1. Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
