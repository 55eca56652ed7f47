// Stand-in for Logan's log configuration (Logan, a logging library, is not served): made through
// its Builder; this replacement writes plain text, so of the folders, key and iv it keeps only
// the log folder.
package com.dianping.logan;

public class LoganConfig {
    final String logDir;

    LoganConfig(String logDir) {
        this.logDir = logDir;
    }

    public static class Builder {
        private String logDir;

        /** The cache folder. */
        public Builder setCachePath(String cacheDir) {
            return this;
        }

        /** The folder the log files go to. */
        public Builder setPath(String logDir) {
            this.logDir = logDir;
            return this;
        }

        /** The key. */
        public Builder setEncryptKey16(byte[] key) {
            return this;
        }

        /** The iv. */
        public Builder setEncryptIV16(byte[] iv) {
            return this;
        }

        /** The configuration. */
        public LoganConfig build() {
            return new LoganConfig(logDir);
        }
    }
}
