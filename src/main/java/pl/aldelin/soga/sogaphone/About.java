/*
 * Shows an about screen with the app's version name and a fixed date, the current Wi-Fi connection
 * details and state as Polish text, and the Android release; the OK button finishes the activity.
 */
package pl.aldelin.soga.sogaphone;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class About extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

        // Declared outside the try but found only inside it, so if the package lookup throws, the
        // version view keeps its layout text.
        TextView tvVersion = null;
        TextView tvWifi = findViewById(R.id.tvWIFI);
        TextView tvWifiState = findViewById(R.id.tvWIFIState);
        TextView tvAndroidVersion = null;
        try {
            // Looks up this app's own package with no extra flags; the NameNotFoundException below
            // is caught and ignored.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String date = "2026-04-16";
            tvVersion = findViewById(R.id.tvVersion);
            tvVersion.setText("Wersja "+version+"\n z dnia "+date);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        // The whole WifiInfo.toString dump is shown as it is, with no formatting.
        tvWifi.setText(wi.toString());
        // A state with no matching case leaves tvWifiState with its layout text.
        switch (wm.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLING:
                tvWifiState.setText("Sieć WiFi jest wyłączana");
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                tvWifiState.setText("Sieć WiFi wyłączona");
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                tvWifiState.setText("Sieć WiFi jest uruchamiana");
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                tvWifiState.setText("Sieć WiFi włączona");
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                tvWifiState.setText("Sieć WiFi nieznana");
                break;
            default:
        }
        tvAndroidVersion = findViewById(R.id.androidver);
        // Build.VERSION.RELEASE is the user-visible release string of the device.
        tvAndroidVersion.setText("Wersja Android:  " + Build.VERSION.RELEASE);
    }

    // Handler of the button that finishes the "About" activity
    public void onOK(View view) {
        // Calls finish on the superclass, which closes this screen and returns to the previous
        // one.
        super.finish();
    }
}
