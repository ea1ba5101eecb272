package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import pl.aldelin.soga.sogaphone.PhoneService;

/**
 * Passes each incoming call's number on: shown as a notice, and sent to the desktop program.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    public static final int CONNECT_TIMEOUT_MS = 3000;

    public final PhoneService service;

    public PhoneStateReceiver(PhoneService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Since Android 9 RINGING comes twice; only the broadcast sent with READ_CALL_LOG granted
        // carries the number
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
                && number != null) {
            service.notifyIncomingCall(number, true);
            service.sendToServer(number, CONNECT_TIMEOUT_MS);
        }
    }
}
