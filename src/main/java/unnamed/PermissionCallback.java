/*
 * Acts on a permission dialog's answer. Granting the phone permission refreshes the buttons for
 * the current isRunning; granting notices posts the stopped notice only while the service is
 * stopped; each refusal shows a toast.
 */
package unnamed;

import android.Manifest;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

import pl.aldelin.soga.sogaphone.MainActivity;
import pl.aldelin.soga.sogaphone.PhoneService;

/**
 * The answer to MainActivity's permission requests: 0 for POST_NOTIFICATIONS, 1 for
 * READ_PHONE_STATE with READ_CALL_LOG.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PermissionCallback implements ActivityResultCallback {

    public final MainActivity activity;
    public final int request;

    public PermissionCallback(MainActivity activity, int request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onActivityResult(Object result) {
        // For request 1 the result is a map from permission to grant, and only READ_PHONE_STATE
        // decides; a missing entry counts as refused. Any other request number is treated as a
        // single Boolean.
        if (request == 1) {
            if (Boolean.TRUE.equals(((Map<String, Boolean>) result).get(Manifest.permission.READ_PHONE_STATE))) {
                activity.updateButtons(PhoneService.isRunning);
            } else {
                Toast.makeText(activity, "Bez uprawnienia do stanu telefonu serwis nie może wystartować",
                        Toast.LENGTH_LONG).show();
            }
        } else if (Boolean.TRUE.equals(result)) {
            if (!PhoneService.isRunning) activity.showStoppedNotification();
        } else {
            Toast.makeText(activity, "Powiadomienia pozostaną wyłączone", Toast.LENGTH_LONG).show();
        }
    }
}
