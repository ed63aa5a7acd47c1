package app.weather;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Refresh the favorite in the background. One periodic job with a period
 * the user can choose — or none at all. JobScheduler decides the exact
 * timing (network available); the period is at least 15 minutes.
 */
public class RefreshJob extends JobService {

    static final int JOB_ID = 4201;

    /**
     * Arm the job, change the period or take it down — depending on
     * whether the user asked for a job at all and which interval.
     */
    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        int minutes = Store.jobMinutes(c);
        // With no interval chosen or no favorite, any existing job is taken down.
        if (minutes <= 0 || Store.favorite(c) == null) {
            js.cancel(JOB_ID);
            return;
        }
        // Raised to at least 15 minutes, e.g. 5 gives 900000 ms, since shorter periods are not
        // allowed.
        long intervalMs = Math.max(minutes, 15) * 60L * 1000L;
        JobInfo pending = js.getPendingJob(JOB_ID);
        // An unchanged period is left alone, so rescheduling does not restart its timer.
        if (pending != null && pending.getIntervalMillis() == intervalMs) return;
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(c, RefreshJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(intervalMs)
                .setPersisted(true)
                .build();
        js.schedule(info);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Context c = getApplicationContext();
        Place fav = Store.favorite(c);
        // Returning false ends the job at once with nothing left running.
        if (fav == null) return false;
        round(c, fav, again -> jobFinished(params, again));
        // The work goes on asynchronously, and jobFinished is called from the round callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // retry when the conditions are right again
    }

    interface Finished {
        void done(boolean again);
    }

    /** One background round: load data, store it, check the rain warning. */
    static void round(Context c, Place place, Finished then) {
        Repo.refresh(c, place, (w, err) -> {
            if (w != null) {
                RainWarning.check(c, place, w, System.currentTimeMillis());
            }
            // again = true asks JobScheduler to reschedule with backoff.
            then.done(w == null); // request a retry on error
        });
    }
}
