/*
 * Robolectric tests for the start screen that drive MainActivity through its lifecycle. They check
 * what it shows, which permissions it asks for, which service intents it sends and which notices
 * it posts. Each test launches a fresh activity and reads system state back through shadows of the
 * application and NotificationManager. Permission dialogs are answered by replaying the shadow's
 * last request into the activity.
 */
package pl.aldelin.soga.sogaphone;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // PhoneService.isRunning is static and set whenever a test starts the service; left true,
        // it would change the buttons and notices of later launches.
        PhoneService.isRunning = false;
    }

    private static MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so onStart's bind and the
        // permission request have already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private NotificationManager notices() {
        return app.getSystemService(NotificationManager.class);
    }

    // Answers the activity's last permission request as the system dialog does
    private static void answer(MainActivity activity, int... grants) {
        // Only the latest request is answered, and the grants must follow the order of its
        // requestedPermissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The toasts the tests then expect come from PermissionCallback, so this call reaches it
        // as the dialog's answer would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    @Test
    public void opensStoppedAndAsksForMissingPermissions() {
        MainActivity activity = launch();
        // The icon glyphs are ■ while stopped and ▶ while running.
        assertEquals("■", text(activity, R.id.tvStatusIcon));
        assertEquals(app.getString(R.string.status_stopped), text(activity, R.id.tvStatusLabel));
        // With no phone permission, Start and Stop are both disabled.
        assertFalse(activity.startButton.isEnabled());
        assertFalse(activity.stopButton.isEnabled());
        assertNotNull(shadowOf(notices()).getNotification(1));
        // The phone pair is asked for first; on a later launch with that pair held, the request
        // becomes POST_NOTIFICATIONS alone.
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_CALL_LOG},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG);
        // Grants affect only later checks, so a second launch is needed to see Start enabled.
        activity = launch();
        assertTrue(activity.startButton.isEnabled());
        assertArrayEquals(new String[]{POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startSendsTheSetAddressAndStopStops() {
        app.getSharedPreferences(Constans.SharedPrefsFileName, Application.MODE_PRIVATE).edit()
                .putString(Constans.TcpAddrParamName, "127.0.0.1").commit();
        // READ_PHONE_STATE alone is enough for Start to be enabled here.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        MainActivity activity = launch();

        shadowOf(app).clearStartedServices(); // the bind in onStart
        activity.startButton.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PhoneService.class.getName(), started.getComponent().getClassName());
        // The address reaches the service only through this extra.
        assertEquals("127.0.0.1", started.getStringExtra(Constans.TcpAddrParamName));
        assertEquals("▶", text(activity, R.id.tvStatusIcon));
        assertEquals(app.getString(R.string.status_running), text(activity, R.id.tvStatusLabel));
        assertFalse(activity.startButton.isEnabled());
        assertTrue(activity.stopButton.isEnabled());

        // Clearing every notice first shows that the stop click itself reposts the stopped notice,
        // id 1.
        notices().cancelAll();
        activity.stopButton.performClick();
        assertEquals(PhoneService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.status_stopped), text(activity, R.id.tvStatusLabel));
        assertTrue(activity.startButton.isEnabled());
        assertFalse(activity.stopButton.isEnabled());
        assertNotNull(shadowOf(notices()).getNotification(1));
    }

    @Test
    public void aboutOpensAboutWhichShowsVersionWifiAndAndroidAndClosesOnOk() {
        MainActivity activity = launch();
        activity.findViewById(R.id.aboutButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), intent.getComponent().getClassName());

        // The intent from the click is replayed into a new About activity, since the shadow only
        // records it.
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals("Wersja 1.0\n z dnia 2026-04-16", text(about, R.id.tvVersion));
        // The WiFi lines depend on network state, so only non-emptiness and a prefix are checked.
        assertFalse(text(about, R.id.tvWIFI).isEmpty());
        assertTrue(text(about, R.id.tvWIFIState).startsWith("Sieć WiFi"));
        assertEquals("Wersja Android:  " + Build.VERSION.RELEASE, text(about, R.id.androidver));
        ((ViewGroup) about.findViewById(R.id.androidver).getParent()).getChildAt(4).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void popupStatusIsOffWhileStoppedAndAsksTheRunningServiceForItsStatus() {
        MainActivity activity = launch();
        activity.findViewById(R.id.popup_button).performClick();
        // With the service stopped, the status item of the popup just shown is disabled.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.popup_status).isEnabled());

        Intent intent = new Intent(app, PhoneService.class).putExtra(Constans.TcpAddrParamName, "127.0.0.1");
        // startCommand(0, 1) runs onStartCommand, which sets isRunning and takes tcpAddress from
        // the extra.
        PhoneService service = Robolectric.buildService(PhoneService.class, intent).create().startCommand(0, 1).get();
        // Makes any bind to PhoneService deliver this service's real binder, so the activity's
        // Messenger reaches its IncomingHandler.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PhoneService.class), service.onBind(intent));
        // A new launch is needed, so that onStart binds while isRunning is already true.
        activity = launch();
        // The bind callback is delivered on the main looper; idling runs onServiceConnected, which
        // sets serviceMessenger.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.popup_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Runs MenuItemListener as a tap on the item would.
        popup.getMenu().performIdentifierAction(R.id.popup_status, 0);
        // MSG_STATUS is handled only when the main looper runs again.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing has been sent, so statusText is still null and the fallback line follows the
        // address.
        assertEquals("Serwer: 127.0.0.1\nNic jeszcze nie wysłano", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingUnbindsEvenBeforeTheConnectionAndComingBackBindsAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.pause().stop(); // the connection callback has not run yet
        // The connection is unbound even though onServiceConnected never ran.
        assertEquals(List.of(activity.serviceConnection), shadowOf(app).getUnboundServiceConnections());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        controller.restart().resume();
        // restart runs onStart again, which binds the very same serviceConnection object.
        assertEquals(List.of(activity.serviceConnection), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void phonePermissionAnswers() {
        MainActivity activity = launch();
        answer(activity, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals("Bez uprawnienia do stanu telefonu serwis nie może wystartować",
                ShadowToast.getTextOfLatestToast());
        // A refused phone permission leaves Start disabled.
        assertFalse(activity.startButton.isEnabled());

        // The grant goes to the shadow before the answer, so the system's permission state matches
        // what PermissionCallback acts on.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG);
        answer(activity, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertTrue(activity.startButton.isEnabled());
    }

    @Test
    public void notificationPermissionAnswers() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG);
        MainActivity activity = launch();
        // With the phone pair held, the last request is POST_NOTIFICATIONS alone, so one grant
        // value answers it.
        answer(activity, PERMISSION_DENIED);
        assertEquals("Powiadomienia pozostaną wyłączone", ShadowToast.getTextOfLatestToast());

        notices().cancelAll();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        answer(activity, PERMISSION_GRANTED);
        // The stopped notice is reposted because isRunning is false.
        assertNotNull(shadowOf(notices()).getNotification(1));
    }
}
