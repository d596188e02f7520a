/*
 * Measures elapsed wall-clock time with pause and resume. startTime marks when counting began, and
 * pause stores the elapsed milliseconds in currentTime. Resume then moves startTime back by that
 * amount, so counting carries on from the paused value. While paused or stopped, every reading
 * reports zero, or null for the total.
 */
package com.torlelio.kvm_w.utils;

import java.util.concurrent.TimeUnit;

public class Stopwatch {
    private long startTime = 0;
    private boolean running = false;
    private long currentTime = 0;

    public void start() {
        currentTime = 0;
        startTime = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        currentTime = 0;
        running = false;
    }

    public void pause() {
        running = false;
        currentTime = System.currentTimeMillis() - startTime;
    }

    public void resume() {
        running = true;
        // Example: paused at 5000 ms and resumed at clock value T, startTime becomes T minus 5000,
        // so readings continue from 5 seconds.
        startTime = System.currentTimeMillis() - currentTime;
    }

    public boolean isRunning() {
        return running;
    }

    // Tenths of a second
    private long getElapsedTimeMili() {
        return running ? (System.currentTimeMillis() - startTime) / 100 % 10 : 0;
    }

    private long getElapsedTimeSecs() {
        return running ? (System.currentTimeMillis() - startTime) / 1000 % 60 : 0;
    }

    private long getElapsedTimeMin() {
        return running ? (System.currentTimeMillis() - startTime) / 1000 / 60 % 60 : 0;
    }

    private long getElapsedTimeHour() {
        return running ? (System.currentTimeMillis() - startTime) / 1000 / 60 / 60 : 0;
    }

    public Long getTotalElapsedTimeSecs() {
        // Adds back the seconds, minutes and hours parts to give whole elapsed seconds, and uses a
        // boxed Long so it can return null when not running.
        return running ? ((System.currentTimeMillis() - startTime) / 1000 % 60) +
                TimeUnit.MINUTES.toSeconds(getElapsedTimeMin()) +
                TimeUnit.HOURS.toSeconds(getElapsedTimeHour()) : null;
    }

    @Override
    public String toString() {            //4:59:59.9
        // Example: 3725400 ms elapsed gives 4 tenths, 5 seconds, 2 minutes and 1 hour, so the
        // result is "1:2:5.4", with no zero padding.
        return getElapsedTimeHour() + ":" + getElapsedTimeMin() + ":" + getElapsedTimeSecs() + "." + getElapsedTimeMili();

    }
}
