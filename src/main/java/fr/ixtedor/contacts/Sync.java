/*
 * Background sync: a periodic job, about every six hours and only with a network, scheduled while
 * the automatic-sync switch is on and a token is saved, cancelled otherwise. The job reloads the
 * store from the server and redraws the widgets, off the main thread.
 */
package fr.ixtedor.contacts;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Synchronisation automatique (JobScheduler). */
public class Sync extends JobService {
    static final int JOB_ID = 6;
    static final long PERIOD = 6 * 60 * 60 * 1000L;

    /** Planifie ou annule la tâche selon les réglages ; une tâche déjà planifiée garde son rythme. */
    static void apply(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        Prefs p = new Prefs(c);
        if (!p.backgroundSync() || !p.hasToken()) { js.cancel(JOB_ID); return; }
        if (js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, Sync.class))
                .setPeriodic(PERIOD)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Un interrupteur changé prend effet tout de suite. */
    static void reset(Context c) {
        c.getSystemService(JobScheduler.class).cancel(JOB_ID);
        apply(c);
    }

    @Override public boolean onStartJob(JobParameters params) {
        Context app = getApplicationContext();
        new Thread(() -> {
            Store.I.loadCache(app);
            if (new Prefs(app).hasToken()) Store.I.refresh(app);
            Widgets.updateAll(app);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
