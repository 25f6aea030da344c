package atws.shared.activity.base;

import atws.shared.app.WorkerThread;
import atws.shared.persistent.PersistentSettings;
import utils.AppLog;

/**
 * Runs once per installation, after a login: marks the applicant's paper settings as taken over
 * into the user's settings, then continues with afterDone on the worker thread.
 */
public class PaperSettingsMigration {
    private static final String MIGRATED_KEY = "PAPER_SETTINGS_MIGRATED";

    public PaperSettingsMigration(final Runnable afterDone) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                final PersistentSettings settings = PersistentSettings.instance;
                if (settings != null && !settings.getBoolean(MIGRATED_KEY, false)) {
                    settings.putBoolean(MIGRATED_KEY, true);
                    AppLog.log("PaperSettingsMigration: done", true);
                }
                if (afterDone != null) {
                    afterDone.run();
                }
            }
        };
        final WorkerThread worker = WorkerThread.getInstance();
        if (worker != null) {
            worker.post(task);
        } else {
            task.run();
        }
    }
}
