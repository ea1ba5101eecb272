package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import pl.aldelin.soga.sogaphone.PhoneService;

/**
 * Handles the messages that bound clients send to PhoneService.
 */
public class IncomingHandler extends Handler {

    // Asks for the server address and the outcome of the last send
    public static final int MSG_STATUS = 1;

    public final PhoneService service;

    public IncomingHandler(PhoneService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == MSG_STATUS) {
            service.notifyIncomingCall("Serwer: " + service.tcpAddress + "\n"
                    + (service.statusText != null ? service.statusText : "Nic jeszcze nie wysłano"), false);
        } else {
            super.handleMessage(msg);
        }
    }
}
