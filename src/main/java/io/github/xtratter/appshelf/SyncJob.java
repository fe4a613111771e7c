package io.github.xtratter.appshelf;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.shelf.DispatchTask;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the scheduled jobs (1 retry sync, 2 periodic due-check, 3 APK backup) on a worker thread;
 * the work itself is DispatchTask kind 5.
 */
public final class SyncJob extends JobService {
    public static int runCount;
    /** Set by the running APK backup; a stop request raises it. */
    public AtomicBoolean stopFlag;

    @Override
    public boolean onStartJob(JobParameters params) {
        runCount++;
        new Thread(new DispatchTask(params, this, 5)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AtomicBoolean flag = this.stopFlag;
        if (flag != null) {
            flag.set(true);
        }
        return true;
    }
}
