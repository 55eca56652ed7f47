// Stand-in for Logan's log configuration (Logan, a logging library, is not served): the folders,
// key and iv a log is set up with, made through its builder b_2.
package com.dianping.logan;

public class d_2 {
    final String cacheDir;
    final String logDir;
    final byte[] key;
    final byte[] iv;

    d_2(String cacheDir, String logDir, byte[] key, byte[] iv) {
        this.cacheDir = cacheDir;
        this.logDir = logDir;
        this.key = key;
        this.iv = iv;
    }

    public static class b_2 {
        private String cacheDir;
        private String logDir;
        private byte[] key;
        private byte[] iv;

        /** The cache folder. */
        public b_2 b(String cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        /** The folder the log files go to. */
        public b_2 h(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public b_2 e(byte[] key) {
            this.key = key;
            return this;
        }

        public b_2 d(byte[] iv) {
            this.iv = iv;
            return this;
        }

        /** The configuration. */
        public d_2 a() {
            return new d_2(cacheDir, logDir, key, iv);
        }
    }
}
