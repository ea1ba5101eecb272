/*
 * Turns a click on a start-screen button into a service start, a service stop or an About launch,
 * acting on the MainActivity it was built with. Starting both starts PhoneService in the
 * foreground and binds to it. It keeps the activity's isBound flag in step so that a repeated
 * start does not bind twice. Stopping unbinds before it stops, then refreshes the buttons, the
 * status text and the stopped notice.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import pl.aldelin.soga.sogaphone.About;
import pl.aldelin.soga.sogaphone.Constans;
import pl.aldelin.soga.sogaphone.MainActivity;
import pl.aldelin.soga.sogaphone.PhoneService;

/**
 * The start screen's buttons: 0 starts the service, 1 stops it, 2 opens the About screen.
 */
public class ButtonClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int action;

    public ButtonClickListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Start, bind and stop all name the same PhoneService component through this one intent.
        Intent serviceIntent = new Intent(activity, PhoneService.class);
        switch (action) {
            case 0:
                // PhoneService.onStartCommand reads the address from this extra
                serviceIntent.putExtra(Constans.TcpAddrParamName, activity.serverAddress);
                ContextCompat.startForegroundService(activity, serviceIntent);
                if (!activity.isBound) {
                    // isBound takes bindService's result, so a refused bind leaves it false and
                    // the next start tries again.
                    activity.isBound = activity.bindService(serviceIntent, activity.serviceConnection, Context.BIND_AUTO_CREATE);
                }
                activity.showRunning();
                activity.updateStatusText(true);
                break;
            case 1:
                // A bound service is not destroyed by stopService, so unbind first
                if (activity.isBound) {
                    activity.unbindService(activity.serviceConnection);
                    activity.isBound = false;
                }
                activity.stopService(serviceIntent);
                activity.showStopped();
                activity.updateStatusText(false);
                activity.showStoppedNotification();
                break;
            // Any action other than 0 and 1 lands here, not only 2.
            default:
                activity.startActivity(new Intent(activity, About.class));
        }
    }
}
