package com.tencent.klevin.util;

import android.os.SystemClock;

/**
 * Average speed, in bytes per second, from the first added bytes until now or until stop.
 */
public class SpeedMeter {
    private long bytes;
    private long startTime = -1;
    private long stopTime = -1;

    public synchronized void add(long count) {
        // The first add after construction or after stop starts a new measurement and drops the
        // old count.
        if (startTime < 0 || stopTime >= 0) {
            startTime = SystemClock.elapsedRealtime();
            stopTime = -1;
            bytes = 0;
        }
        bytes += count;
    }

    public synchronized void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }

    public synchronized long getSpeed() {
        long end = stopTime >= 0 ? stopTime : SystemClock.elapsedRealtime();
        long elapsed = end - startTime;
        // Example: 600000 bytes over 1500 ms gives 400000 per second; gives 0 before any add or
        // when no time has passed.
        return startTime < 0 || elapsed <= 0 ? 0 : bytes * 1000 / elapsed;
    }
}
