/*
 * Main screen of the app: it asks for phone-state and call-log permissions, and for notification
 * permission on Android 13+ once those are granted, loads the saved server address, and shows
 * whether PhoneService runs through a status icon, a label and the enabled state and tint of the
 * Start and Stop buttons. Status is read from the static PhoneService.isRunning flag, so onCreate,
 * the menus and onDestroy all follow the service's own bookkeeping. The activity binds to the
 * service in onStart and unbinds in onStop, and while the service is stopped it keeps an ongoing
 * notification with id 1 on screen.
 */
package pl.aldelin.soga.sogaphone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import unnamed.ButtonClickListener;
import unnamed.MenuItemListener;
import unnamed.NotificationChannels;
import unnamed.PermissionCallback;
import unnamed.ServiceConnectionListener;

public class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_STATE = 0;
    /**
     * Both launchers are registered in the constructor because registerForActivityResult must be
     * called before the activity reaches STARTED; PermissionCallback gets 0 for the single request
     * and 1 for the pair.
     */
    public final ActivityResultLauncher<String> permissionLauncher;
    public final ActivityResultLauncher<String[]> permissionsLauncher;

    /**
     * Fallback server address, replaced in onCreate by the value stored under the TCP key in the
     * Parametry preferences.
     */
    public String serverAddress = "192.168.1.1";
    /**
     * Set from the return value of bindService in onStart and cleared by whichever of onStop or
     * onDestroy unbinds first, so unbindService is never called twice for one bind.
     */
    public boolean isBound = false;
    public Messenger serviceMessenger;
    public Button startButton;
    public Button stopButton;

    /**
     * One instance is passed to both bindService and unbindService, because unbinding needs the
     * same object that was bound.
     */
    public final ServiceConnectionListener serviceConnection = new ServiceConnectionListener(this);

    public MainActivity() {
        super();

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionCallback(this, 0));
        permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionCallback(this, 1));
    }

    /**
     * Red square on a pink background plus updateButtons(false): Start enabled in teal, Stop
     * disabled and grey.
     */
    public final void showStopped() {
        TextView statusIcon = findViewById(R.id.tvStatusIcon);
        statusIcon.setText("■"); // U+25A0 Black Square
        statusIcon.setBackgroundColor(Color.parseColor("#F8D7DA"));
        statusIcon.setTextColor(Color.parseColor("#D32F2F"));
        updateButtons(false);
    }

    public final void showStoppedNotification() {
        // On Android 8+ a notification shows only on an existing channel, so the service channel
        // is created here too; creating a channel that already exists does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = NotificationChannels.createServiceChannel();
            NotificationChannels.configureChannel(serviceChannel);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(serviceChannel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one when the notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 1 keeps this PendingIntent apart from the service's, which uses 2;
        // FLAG_IMMUTABLE is required for Android 12+ targets.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ServiceStatus");
        builder.setContentTitle("SOGA Phone");
        builder.setContentText("Serwis zatrzymany");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.addAction(R.drawable.ic_notification, "Otwórz", pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing means the user cannot swipe it away; onDestroy cancels id 1 if the service is
        // still stopped.
        builder.setOngoing(true);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
        Notification notification = builder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Id 1 is also the id the service passes to startForeground below Android 10, so
            // starting the service there replaces this notification.
            notificationManager.notify(1, notification);
        }
    }

    public final void showRunning() {
        TextView statusIcon = findViewById(R.id.tvStatusIcon);
        statusIcon.setText("▶"); // U+25B6 Black Right-Pointing Triangle
        statusIcon.setBackgroundColor(Color.parseColor("#D4EDDA"));
        statusIcon.setTextColor(Color.parseColor("#2E7D32"));
        updateButtons(true);
    }

    /**
     * Exactly one of the two buttons is enabled at a time; the disabled one is tinted grey
     * #B0BEC5.
     */
    public final void updateButtons(boolean isRunning) {
        if (isRunning) {
            startButton.setEnabled(false);
            startButton.getBackground().setTint(Color.parseColor("#B0BEC5"));
            stopButton.setEnabled(true);
            stopButton.getBackground().setTint(Color.parseColor("#D32F2F"));
        } else {
            startButton.setEnabled(true);
            startButton.getBackground().setTint(Color.parseColor("#0F7B6C"));
            stopButton.setEnabled(false);
            stopButton.getBackground().setTint(Color.parseColor("#B0BEC5"));
        }
    }

    /**
     * Repeats the enabled states of updateButtons without touching the tints, then sets the label
     * text and colour: green #007F00 when running, red otherwise.
     */
    public final void updateStatusText(boolean running) {
        startButton.setEnabled(!running);
        stopButton.setEnabled(running);
        TextView tv = findViewById(R.id.tvStatusLabel);
        tv.setText(running ? R.string.status_running : R.string.status_stopped);
        tv.setTextColor(running ? Color.parseColor("#007F00") : Color.RED);
    }

    // This will be called on creation of the Main activity
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // setDisplayOptions(options, mask) changes only the bits in the mask, so the second
            // call adds USE_LOGO while keeping SHOW_HOME; the second setIcon replaces the first,
            // leaving ic_info_asc as the icon shown.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setIcon(R.drawable.ic_notification_serv);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
            getSupportActionBar().setIcon(R.drawable.ic_info_asc);
        }

        // display the Main acivity
        setContentView(R.layout.activity_start);

        // test permissions to access
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // The permissions are granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Notification permission is asked only when both phone permissions were already
                // granted; on a first launch only the pair is requested and this one waits for a
                // later onCreate.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(
                            Manifest.permission.POST_NOTIFICATIONS
                    );
                }
            }
        } else {
            permissionsLauncher.launch(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG
            });
        }

        SharedPreferences settings = getSharedPreferences(Constans.SharedPrefsFileName, MODE_PRIVATE);
        // Without a stored TCP value the field keeps 192.168.1.1.
        serverAddress = settings.getString(Constans.TcpAddrParamName, serverAddress);

        startButton = findViewById(R.id.buttonStart);
        stopButton = findViewById(R.id.buttonStop);
        // The buttons must be found before showStopped, which tints them; the real state is set
        // again below once the listeners are attached.
        showStopped();

        // Listener for --> Start service click
        startButton.setOnClickListener(new ButtonClickListener(this, 0));

        // Listener for --> Stop service click
        stopButton.setOnClickListener(new ButtonClickListener(this, 1));

        Button aboutButton = findViewById(R.id.aboutButton);

        // Listener for --> About click
        aboutButton.setOnClickListener(new ButtonClickListener(this, 2));

        // isRunning is a static field that PhoneService sets in onStartCommand and clears in
        // onDestroy, so it reflects the service only within this process.
        if (PhoneService.isRunning) {
            showRunning();
        } else {
            showStopped();
            // Posted on every onCreate while the service is stopped; the shared id 1 makes
            // repeated posts replace each other.
            showStoppedNotification();
        }
        // Called after showRunning or showStopped, so the enabled states from both paths agree and
        // the label matches.
        updateStatusText(PhoneService.isRunning);

        // disable the start button without the phone state permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Runs last so it overrides the enabling done above: without READ_PHONE_STATE, Start
            // stays disabled and grey even when the service is stopped.
            startButton.setEnabled(false);
            startButton.getBackground().setTint(Color.parseColor("#B0BEC5"));
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        // featureId is tested as a bit mask against FEATURE_ACTION_BAR; other menu panels skip
        // these changes.
        if ((featureId & Window.FEATURE_ACTION_BAR) == Window.FEATURE_ACTION_BAR) {
            if (menu != null) {
                // Reflection calls setOptionalIconsVisible only on appcompat's MenuBuilder,
                // matched by class name; any failure is swallowed and the menu then shows without
                // icons.
                if (menu.getClass().getCanonicalName() != null)
                    if (menu.getClass().getCanonicalName().equals("androidx.appcompat.view.menu." +
                            "MenuBuilder"))
                        // wstawia ikony do menu
                        try {
                            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible",
                                    Boolean.TYPE);
                            m.invoke(menu, true);
                        } catch (Exception ignored) {
                        }

                // drugi element menu aktywny tylko gdy serwis działa
                MenuItem item = menu.getItem(1);
                // Requires main_menu to have at least two items; the second is enabled only while
                // the service runs.
                item.setEnabled(PhoneService.isRunning);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.popup_button) {
            View v = findViewById(R.id.popup_button);
            // The popup is anchored to the popup_button view and built fresh on each tap.
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
            if (!PhoneService.isRunning) {
                // popup_status is disabled while the service is stopped, as read at the moment the
                // popup opens.
                popup.getMenu().findItem(R.id.popup_status).setEnabled(false);
            }
            popup.setOnMenuItemClickListener(new MenuItemListener(this));
            popup.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // It starts automatically on startup - when the Main activity is displayed
    @Override
    public final void onStart() {
        // BIND_AUTO_CREATE creates the service if needed, but binding alone does not call
        // onStartCommand, so isRunning stays false until the service is started.
        super.onStart();

        // Create the intent/ Go to the service class
        Intent serviceIntent = new Intent(this, PhoneService.class);

        // Bind the service
        isBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // It runs when the Main activity is hidden; onStart binds again when it is shown
    @Override
    public final void onStop() {
        // isBound is set by onStart's bindService, not only by the connection callback, so a
        // connection still waiting for its callback is unbound too.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        super.onStop();
    }


    // It runs when this activity is destroyed
    @Override
    public final void onDestroy() {

        // Unbind from the service if it is bound
        if (isBound) {
            // Normally onStop has already unbound and cleared isBound; the check avoids calling
            // unbindService on an unbound connection, which throws IllegalArgumentException.
            unbindService(serviceConnection);
            isBound = false;
        }

        if (!PhoneService.isRunning) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Only when stopped: while the service runs, id 1 may be its foreground
                // notification on older Android and must stay.
                nm.cancel(1);  // usuń powiadomienie statusu
            }
        }

        super.onDestroy();
    }
}
