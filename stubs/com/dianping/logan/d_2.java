// Stand-in for Logan's log configuration (Logan, a logging library, is not served): made through
// its builder b_2; this replacement writes plain text, so of the folders, key and iv it keeps only
// the log folder.
package com.dianping.logan;

public class d_2 {
    final String logDir;

    d_2(String logDir) {
        this.logDir = logDir;
    }

    public static class b_2 {
        private String logDir;

        /** The cache folder. */
        public b_2 b(String cacheDir) {
            return this;
        }

        /** The folder the log files go to. */
        public b_2 h(String logDir) {
            this.logDir = logDir;
            return this;
        }

        /** The key. */
        public b_2 e(byte[] key) {
            return this;
        }

        /** The iv. */
        public b_2 d(byte[] iv) {
            return this;
        }

        /** The configuration. */
        public d_2 a() {
            return new d_2(logDir);
        }
    }
}
