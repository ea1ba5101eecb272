package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/**
 * The notification channels (Android 8+) and the receiver registration that Android 13+ needs.
 */
public final class NotificationChannels {

    // Incoming call notices, shown at once
    public static NotificationChannel createCallChannel() {
        return new NotificationChannel("IncomingCall", "Połączenia przychodzące",
                NotificationManager.IMPORTANCE_HIGH);
    }

    // The running and stopped notices share this channel
    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel("ServiceStatus", "Status serwisu",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.enableLights(true);
    }

    // The same pattern as the incoming call notice: wait 0 ms, vibrate 500 ms
    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 500});
    }

    public static void configureSound(NotificationChannel channel) {
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    }

    public static void configureVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    // The phone state broadcast comes from the system, hence exported
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
