/*
 * Stand-in for the Qiniu SDK's settings (com.qiniu.android.storage.Configuration): the chunk size
 * and the size from which a file is sent in chunks.
 */
package com.qiniu.android.storage;

import com.qiniu.android.storage.persistent.FileRecorder;

public class Configuration {
    final int chunkSize;
    final int putThreshold;

    private Configuration(Builder builder) {
        chunkSize = builder.chunkSize;
        putThreshold = builder.putThreshold;
    }

    public static class Builder {
        private int chunkSize = 2 * 1024 * 1024;
        private int putThreshold = 4 * 1024 * 1024;

        /**
         * This stand-in keeps no resume records.
         */
        public Builder recorder(FileRecorder recorder, KeyGenerator keyGenerator) {
            return this;
        }

        public Builder chunkSize(int chunkSize) {
            this.chunkSize = chunkSize;
            return this;
        }

        public Builder putThreshhold(int putThreshold) {
            this.putThreshold = putThreshold;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
