/*
 * Runs the periodic background check: on the shared IO thread it syncs and polls with
 * notifications, then reports the job finished.
 */
package com.obnevex.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NoticeJob extends JobService {
    @Override public boolean onStartJob(JobParameters parameters) {
        NoticeClient.IO.execute(() -> {
            try {
                NoticeClient client = new NoticeClient(this);
                client.syncNow();
                client.poll(true);
            } catch (Exception ignored) {}
            jobFinished(parameters, false);
        });
        // True because the work goes on asynchronously on IO.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
