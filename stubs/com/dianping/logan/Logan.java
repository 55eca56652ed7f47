// Stand-in for Logan's entry point (Logan, a logging library, is not served): init sets the log up,
// w appends a line to the day's file in the log folder. Lines are kept as plain text.
package com.dianping.logan;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logan {
    private static LoganConfig config;

    public static void init(LoganConfig loganConfig) {
        config = loganConfig;
    }

    /** Does nothing until the log is set up. */
    public static synchronized void w(String line) {
        if (config == null || config.logDir == null) {
            return;
        }
        File dir = new File(config.logDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // This appends to the file on every call, while Logan itself buffers lines and writes them
        // out on Logan.f.
        try (Writer writer = new FileWriter(new File(dir, day), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
