/*
 * Mirrors the system's bind callbacks into MainActivity. On connect it wraps the binder in the
 * Messenger that MenuItemListener sends through; on disconnect it clears that Messenger together
 * with isBound.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import pl.aldelin.soga.sogaphone.MainActivity;

/**
 * MainActivity's connection to PhoneService. It keeps a Messenger over the service's binder.
 */
public class ServiceConnectionListener implements ServiceConnection {

    public final MainActivity activity;

    public ServiceConnectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.serviceMessenger = new Messenger(service);
        activity.isBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Called when the service's process is lost, not after unbindService.
        activity.serviceMessenger = null;
        activity.isBound = false;
    }
}
