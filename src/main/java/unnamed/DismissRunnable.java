/*
 * Cancels the NotificationManager entry with id 2; in the tests that notice is gone five seconds
 * after a call.
 */
package unnamed;

import android.app.NotificationManager;

/**
 * Removes the incoming call notice, id 2.
 */
public class DismissRunnable implements Runnable {

    public final NotificationManager nm;

    public DismissRunnable(NotificationManager nm) {
        this.nm = nm;
    }

    @Override
    public final void run() {
        nm.cancel(2);
    }
}
