/*
 * Runs the app once as a launch from the home screen rather than as a test with assertions; it
 * fails only if setup or the file write throws. NATIVE graphics mode makes the decor view draw
 * real pixels, so the saved PNG shows the laid-out screen.
 */
package pl.aldelin.soga.sogaphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app as Android would. It points the app at the desktop program
 * (127.0.0.1, or -Dtcp=ADDRESS), grants the permissions the app asks for, launches MainActivity
 * as the launcher does, prints what the screen shows and writes it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Constans.SharedPrefsFileName, Application.MODE_PRIVATE).edit()
                .putString(Constans.TcpAddrParamName, System.getProperty("tcp", "127.0.0.1")).commit();
        // The grants come before the launch, so the activity finds every permission it asks for
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.tvStatusLabel)).getText());
        System.out.println("Start enabled: " + activity.startButton.isEnabled());
        System.out.println("Stop enabled: " + activity.stopButton.isEnabled());
        System.out.println("O programie enabled: " + activity.findViewById(R.id.aboutButton).isEnabled());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup's visible step provides; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
