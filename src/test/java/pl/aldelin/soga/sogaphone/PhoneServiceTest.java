package pl.aldelin.soga.sogaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.IncomingHandler;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    private static final Intent PHONE_STATE = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PhoneService> controller;
    private PhoneService service;

    // Started with the intent that the Start button sends
    @Before
    public void start() {
        Intent intent = new Intent(app, PhoneService.class).putExtra(Constans.TcpAddrParamName, "127.0.0.1");
        controller = Robolectric.buildService(PhoneService.class, intent).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void reset() {
        // isRunning is static and set by start(), so it is cleared for later tests and other test
        // classes.
        PhoneService.isRunning = false;
    }

    private ShadowNotificationManager notices() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(PHONE_STATE).putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves the extra out altogether rather than putting a null value.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the receiver that the service registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheRunningNoticeAndListensForCalls() {
        assertTrue(PhoneService.isRunning);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service is listening for the phone-state action as soon as it starts.
        assertTrue(shadowOf(app).hasReceiverForIntent(PHONE_STATE));
    }

    @Test
    public void incomingCallIsShownAndSentToTheDesktopProgram() throws Exception {
        // The server must be bound before the ring, or the send finds nothing listening and fails
        // with a refused connection.
        try (ServerSocket server = new ServerSocket(Constans.TcpPort, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s instead of hanging the run if no connection arrives.
            server.setSoTimeout(10000);
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, "600100200");
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("600100200", in.readLine());
                // Exactly one line and then end of stream: the app writes the number plus a
                // newline and closes.
                assertNull(in.readLine());
            }
        }
        assertNotNull(notices().getNotification(2));
        // The number itself is toasted as well as posted as notice 2.
        assertEquals("600100200", ShadowToast.getTextOfLatestToast());
        // After five seconds of looper time, notice 2 has been cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(notices().getNotification(2));

        service.messenger.send(Message.obtain(null, IncomingHandler.MSG_STATUS));
        shadowOf(Looper.getMainLooper()).idle();
        // After a good send statusText holds "Wysłano: 600100200", so the status reply reads the
        // address line and then that line.
        assertEquals("Serwer: 127.0.0.1\nWysłano: 600100200", ShadowToast.getTextOfLatestToast());
    }

    // Rings and waits for the toast that follows the number's
    private String failedSend() throws InterruptedException {
        // Each failed ring gives two toasts, the number and then the failure text, hence the +2.
        int toasts = ShadowToast.shownToastCount() + 2;
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "600100200");
        // Polls up to 500 times 10 ms, about five seconds, idling each time because the failure
        // toast shows only when the main looper runs.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(service.statusText, ShadowToast.getTextOfLatestToast());
        return service.statusText;
    }

    @Test
    public void failedSendsSayWhy() throws Exception {
        assertEquals("Serwer jest wyłączony", failedSend()); // nothing listens on 127.0.0.1
        // An address that is no host name is neither refused nor timed out but fails with another
        // IOException, so the generic text appears.
        service.tcpAddress = "[zły adres]";
        assertEquals("Błąd połączenia z serwerem", failedSend());
    }

    @Test
    public void ringingWithoutNumberAndOtherStatesSendNothing() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "600100200");
        assertNull(notices().getNotification(2));
        assertEquals(0, ShadowToast.shownToastCount());
        // Neither broadcast sends anything, so statusText stays null, the case the status reply's
        // fallback covers.
        assertNull(service.statusText);
    }

    @Test
    public void destroyClearsRunningAndUnregistersTheReceiver() {
        controller.destroy();
        assertFalse(PhoneService.isRunning);
        // Destroying the service unregisters its receiver, so later phone-state broadcasts reach
        // nothing.
        assertFalse(shadowOf(app).hasReceiverForIntent(PHONE_STATE));
    }

    @Test
    public void removingTheTaskStopsTheServiceAndSaysSo() {
        service.onTaskRemoved(null);
        // The toast appears only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("SOGA Phone serwis dezaktywowana!", ShadowToast.getTextOfLatestToast());
    }
}
