// Stand-in for the DataReporter SDK (com.iget.datareporter, native, served by no registry): a small
// working reporter. Pushed blocks wait in memory; every reporting interval (and on reaWaken) one
// batch of at most reportCount blocks goes to IReport.upload. uploadSucess drops the batch,
// uploadFailed keeps it for a retry after the retry interval; a batch the callback neither
// confirms nor fails waits for the next reaWaken. Blocks older than the expiry time are dropped,
// and the oldest go first when the kept bytes pass the maximum size.
package com.iget.datareporter;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DataReporter {
    private static final class Block {
        final byte[] data;
        final long time = System.currentTimeMillis();

        Block(byte[] data) {
            this.data = data;
        }
    }

    private final IReport report;
    private final ArrayDeque<Block> queue = new ArrayDeque<>();
    private ScheduledExecutorService executor;
    private long expiredSeconds = 30L * 24 * 60 * 60;
    private int reportCount = 50;
    private long intervalMs = 1000;
    private int maxSize = 1024 * 1024;
    private long retrySeconds = 3;
    private long size;
    private long nextId = 1;
    private long inFlight = -1;
    private int inFlightCount;
    private long retryAt;
    private boolean waiting;

    private DataReporter(IReport report) {
        this.report = report;
    }

    public static DataReporter makeDataReporter(String uuid, String cacheDir, String key, IReport report) {
        return new DataReporter(report);
    }

    public void setExpiredTime(long seconds) {
        expiredSeconds = seconds;
    }

    public void setReportCount(int count) {
        reportCount = Math.max(1, count);
    }

    public void setReportingInterval(long millis) {
        intervalMs = Math.max(10, millis);
    }

    public void setFileMaxSize(int bytes) {
        maxSize = bytes;
    }

    public void setRetryInterval(long seconds) {
        retrySeconds = seconds;
    }

    public synchronized void start() {
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DataReporter");
            t.setDaemon(true);
            return t;
        });
        executor.scheduleWithFixedDelay(this::tick, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void push(byte[] data) {
        if (data == null) return;
        queue.addLast(new Block(data));
        size += data.length;
        while (size > maxSize && queue.size() > Math.max(inFlightCount, 1)) {
            dropOldestWaiting();
        }
    }

    public void reaWaken() {
        ScheduledExecutorService e;
        synchronized (this) {
            waiting = false;
            retryAt = 0;
            e = executor;
        }
        if (e != null) e.execute(this::tick);
    }

    public synchronized void uploadSucess(long reportId) {
        if (reportId != inFlight) return;
        for (int i = 0; i < inFlightCount && !queue.isEmpty(); i++) {
            size -= queue.removeFirst().data.length;
        }
        inFlight = -1;
        inFlightCount = 0;
    }

    public synchronized void uploadFailed(long reportId) {
        if (reportId != inFlight) return;
        inFlight = -1;
        inFlightCount = 0;
        retryAt = System.currentTimeMillis() + retrySeconds * 1000;
    }

    private void tick() {
        long id;
        byte[][] blocks;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (inFlight != -1 || waiting || now < retryAt) return;
            Iterator<Block> it = queue.iterator();
            while (it.hasNext()) {
                Block b = it.next();
                if (now - b.time > expiredSeconds * 1000) {
                    size -= b.data.length;
                    it.remove();
                }
            }
            if (queue.isEmpty()) return;
            int n = Math.min(reportCount, queue.size());
            blocks = new byte[n][];
            it = queue.iterator();
            for (int i = 0; i < n; i++) blocks[i] = it.next().data;
            id = nextId++;
            inFlight = id;
            inFlightCount = n;
        }
        try {
            report.upload(id, blocks);
        } catch (Throwable ignored) {
            // a failing callback counts as unanswered
        }
        synchronized (this) {
            if (inFlight == id) {
                inFlight = -1;
                inFlightCount = 0;
                waiting = true;
            }
        }
    }

    private void dropOldestWaiting() {
        Iterator<Block> it = queue.iterator();
        for (int i = 0; i < inFlightCount && it.hasNext(); i++) it.next();
        if (it.hasNext()) {
            size -= it.next().data.length;
            it.remove();
        }
    }
}
