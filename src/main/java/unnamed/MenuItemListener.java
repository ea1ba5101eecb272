package unnamed;

import android.os.Message;
import android.os.RemoteException;
import android.view.MenuItem;
import android.widget.PopupMenu;

import pl.aldelin.soga.sogaphone.MainActivity;
import pl.aldelin.soga.sogaphone.R;

/**
 * The popup menu's items. popup_status asks the bound service for its status.
 */
public class MenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final MainActivity activity;

    public MenuItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.popup_status) return false;
        // isBound is set as soon as the bind is asked for; the Messenger comes with the callback
        if (activity.isBound && activity.serviceMessenger != null) {
            try {
                activity.serviceMessenger.send(Message.obtain(null, IncomingHandler.MSG_STATUS));
            } catch (RemoteException ignored) {
            }
        }
        return true;
    }
}
