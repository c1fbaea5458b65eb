// Stand-in for the maker's log library com.brimetor.log.LogWriter (not served by any registry; the
// original writes encrypted Mars-style files through a native library). This small replacement
// writes plain text lines "time level/tag: msg" to <logDir>/<namePrefix>_yyyyMMdd.xlog, keeps
// them in a buffer until flush, starts a new file past the size limit and deletes files older
// than the alive time (seconds).
package com.brimetor.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogWriter {
    private final String logDir;
    private final String namePrefix;
    private final int level;
    private final long maxFileSize;
    private final long maxAliveTime;
    private final StringBuilder buffer = new StringBuilder();

    private LogWriter(Builder b) {
        this.logDir = b.logDir;
        this.namePrefix = b.namePrefix;
        this.level = b.level;
        this.maxFileSize = b.maxFileSize;
        this.maxAliveTime = b.maxAliveTime;
        new File(logDir).mkdirs();
        removeExpired();
    }

    public void info(String tag, String msg) {
        write(1, "I", tag, msg);
    }

    public void warn(String tag, String msg) {
        write(2, "W", tag, msg);
    }

    public void error(String tag, String msg) {
        write(3, "E", tag, msg);
    }

    private synchronized void write(int lv, String name, String tag, String msg) {
        if (lv < level) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        buffer.append(time).append(' ').append(name).append('/').append(tag).append(": ").append(msg).append('\n');
        if (buffer.length() >= 4096) flush(false);
    }

    /** Writes the buffered lines to today's file. */
    public synchronized void flush(boolean sync) {
        if (buffer.length() == 0) return;
        File file = currentFile();
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            // the lines stay buffered for the next flush
        }
    }

    private File currentFile() {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(logDir, namePrefix + "_" + day + ".xlog");
        int index = 1;
        while (maxFileSize > 0 && file.length() >= maxFileSize) {
            file = new File(logDir, namePrefix + "_" + day + "_" + index++ + ".xlog");
        }
        return file;
    }

    private void removeExpired() {
        File[] files = new File(logDir).listFiles();
        if (files == null || maxAliveTime <= 0) return;
        long oldest = System.currentTimeMillis() - maxAliveTime * 1000L;
        for (File f : files) {
            if (f.getName().endsWith(".xlog") && f.lastModified() < oldest) f.delete();
        }
    }

    public static final class Builder {
        private String cachePath;
        private String logDir;
        private int level;
        private String pubKey;
        private String namePrefix = "log";
        private long maxFileSize;
        private long maxAliveTime;

        public Builder setCachePath(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setLogDir(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setPubKey(String pubKey) {
            this.pubKey = pubKey;
            return this;
        }

        public Builder setNamePrefix(String namePrefix) {
            this.namePrefix = namePrefix;
            return this;
        }

        public Builder setMaxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public Builder setMaxAliveTime(long maxAliveTime) {
            this.maxAliveTime = maxAliveTime;
            return this;
        }

        public LogWriter build() {
            return new LogWriter(this);
        }
    }
}
