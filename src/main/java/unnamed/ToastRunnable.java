package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a text as a toast; posted to the main thread.
 */
public class ToastRunnable implements Runnable {

    public final Context context;
    public final String text;

    public ToastRunnable(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
