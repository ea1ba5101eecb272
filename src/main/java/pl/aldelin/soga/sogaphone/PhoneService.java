package pl.aldelin.soga.sogaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import unnamed.CommandThread;
import unnamed.DismissRunnable;
import unnamed.ForegroundNotifier;
import unnamed.IncomingHandler;
import unnamed.NotificationChannels;
import unnamed.PhoneStateReceiver;
import unnamed.ToastRunnable;

/**
 * A foreground service. It listens for phone state broadcasts, answers bound clients through a
 * Messenger, and keeps the server address from its start intent.
 */
public class PhoneService extends Service {

    /**
     * Static, so MainActivity can read it without binding. It is true from onStartCommand until
     * onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Runs on the main looper, so messages from clients are handled on the main thread.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler(this, Looper.getMainLooper()));
    public PhoneStateReceiver phoneStateReceiver = null;
    public boolean receiverActive = false;
    public String tcpAddress = "";
    public String statusText;

    // isShown: shows the incoming call notification and removes it after 5 seconds
    // the text is always passed on to the main thread
    public final void notifyIncomingCall(String text, boolean isShown) {
        if (isShown) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "IncomingCall");
            builder.setSmallIcon(R.drawable.ic_notification_serv);
            builder.setContentTitle("SOGA Phone: Nowe połączenie");
            builder.setContentText(text);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // The pattern waits 0 ms, then vibrates for 500 ms.
            builder.setVibrate(new long[]{0, 500});
            builder.setFullScreenIntent(null, true);
            if (nm != null) {
                // Id 2 is the incoming-call notice; onDestroy and onTaskRemoved cancel the same
                // id.
                nm.notify(2, builder.build());

                new Handler(Looper.getMainLooper()).postDelayed(new DismissRunnable(nm), 5000);
            }
        }
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, text));
    }

    public final void sendToServer(String message, int param) {
        // Each call starts its own thread, so two sends have no set order.
        new Thread(new CommandThread(this, message, param)).start();
    }

    // Declared interface method for service connection
    @Override
    public final IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    // This will be called on service creation
    @Override
    public final void onCreate() {
        super.onCreate();

        // Create the notification channels (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel callChannel = NotificationChannels.createCallChannel();
            NotificationChannels.configureChannel(callChannel);
            NotificationChannels.configureVibration(callChannel);
            NotificationChannels.configureSound(callChannel);
            NotificationChannels.configureVisibility(callChannel);
            NotificationChannel serviceChannel = NotificationChannels.createServiceChannel();
            if (nm != null) {
                nm.createNotificationChannel(callChannel);
                nm.createNotificationChannel(serviceChannel);
            }
        }
    }

    // This will be called on removing the service from memory
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared first, so MainActivity sees the stopped state even if the cleanup below throws.
        PhoneService.isRunning = false;

        // unregister the broadcast receiver (here: listening to incoming calls)
        if (phoneStateReceiver != null) {
            // The receiver is registered only in onStartCommand. A service that was only bound has
            // none, hence the null check.
            unregisterReceiver(phoneStateReceiver);
        }
        phoneStateReceiver = null;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(2);
        }
    }

    // This will always be called on starting the service
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        PhoneService.isRunning = true;

        // 1. Prepare the pendingIntent
        // that will be called on clicking the service notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 2. Build the service notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ServiceStatus");
        builder.setContentTitle("SOGA Phone");
        builder.setContentText("Serwis uruchomiony");
        builder.setSmallIcon(R.drawable.ic_notification_demon);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.addAction(R.drawable.ic_notification_demon, "Otwórz", pendingIntent);
        builder.setOngoing(true);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        Notification notification = builder.build();

        // 3. Show the service notification - differ for Android 10+ and older
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundNotifier.startForegroundCompat(this, notification);
        } else {
            // Id 1 is shared with MainActivity's stopped notice, so this notice replaces it.
            startForeground(1, notification);
        }

        // tcpAddress comes from the intent that started the service
        if (intent != null) tcpAddress = intent.getStringExtra(Constans.TcpAddrParamName);

        // Register the broadcast receiver listening to incoming calls
        phoneStateReceiver = new PhoneStateReceiver(this);
        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannels.registerReceiverCompat(this, phoneStateReceiver, intentFilter);
        } else {
            registerReceiver(phoneStateReceiver, intentFilter);
        }

        // After the process is killed, the system recreates the service and calls this again with
        // a null intent.
        return START_STICKY;
    }


    // This will be called on the removing the task from recents (recents button was pressed)
    @Override
    public final void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);

        // Remove the incoming call notification, stop the service and pass on the message
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(2);
        // stopSelf leads to onDestroy, which clears isRunning and unregisters the receiver. The
        // message below is passed on as text only, with no notification.
        stopSelf();
        notifyIncomingCall("SOGA Phone serwis dezaktywowana!", false);
    }
}
