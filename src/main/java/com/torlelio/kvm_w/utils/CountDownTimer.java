package com.torlelio.kvm_w.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down on the main looper like android.os.CountDownTimer: onTick at start and then every
 * countDownInterval, onFinish once millisInFuture has passed. A cancel() from inside onTick stops
 * it at once, and no onFinish follows.
 */
public abstract class CountDownTimer {

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private boolean mCancelled = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mTick);
    }

    /**
     * The first tick is posted, not run here, so a caller can keep the returned timer before it
     * ticks.
     */
    public final CountDownTimer start() {
        mCancelled = false;
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.post(mTick);
        return this;
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mCancelled) return;
            long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
                return;
            }
            long lastTickStart = SystemClock.elapsedRealtime();
            onTick(millisLeft);
            if (mCancelled) return;
            long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
            long delay;
            if (millisLeft < mCountdownInterval) {
                delay = Math.max(0, millisLeft - lastTickDuration);
            } else {
                delay = mCountdownInterval - lastTickDuration;
                while (delay < 0) delay += mCountdownInterval;
            }
            mHandler.postDelayed(this, delay);
        }
    };
}
