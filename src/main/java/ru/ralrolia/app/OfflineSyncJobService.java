/*
 * Runs one offline sync pass on a worker thread when the job scheduler starts this service, then
 * decides whether to notify the user. A rejection notice takes priority over a sync notice, and
 * neither is shown while the app is in the foreground; the sync notice also needs fcmActive to be
 * false. The job is always marked finished without the scheduler's own retry, and
 * NotificationPollReceiver.schedule decides the next run, asking for another check after a failure
 * or when pending items remain after failed sends.
 */
package ru.ralrolia.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class OfflineSyncJobService extends JobService {
    private void runSyncJob(final JobParameters params) {
        boolean keepChecking = false;
        boolean failed = false;
        try {
            NotificationPollReceiver.SyncRunResult result =
                    NotificationPollReceiver.runNow(getApplicationContext());
            keepChecking = result.hasPendingItems && result.hadFailures;
            if (result.rejectedCount > 0 && !result.appForeground) {
                NotificationPollReceiver.showOfflineRejectedNotification(
                        getApplicationContext(),
                        result.rejectedCount,
                        result.rejectReason
                );
            } else if (result.syncedCount > 0 && !result.fcmActive && !result.appForeground) {
                NotificationPollReceiver.showOfflineSyncNotification(
                        getApplicationContext(),
                        result.syncedCount
                );
            }
        } catch (Exception ignored) {
            // A failed run always asks for another check.
            failed = true;
        } finally {
            jobFinished(params, false);
            NotificationPollReceiver.schedule(getApplicationContext(), failed || keepChecking);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning true tells the system the work continues on the thread, which calls
        // jobFinished in its finally block.
        new Thread(() -> runSyncJob(params), "zip-sklad-network-sync").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule. The worker thread is not interrupted.
        return true;
    }
}
