package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Android 10+'s startForeground, with the service type that the manifest declares.
 */
public final class ForegroundNotifier {

    // Id 1 is the running notice, shared with MainActivity's stopped notice
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
