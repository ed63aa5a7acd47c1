/*
 * Acts only on the broadcast for this app's own package being replaced; it sets
 * UpdateCheck.SMALL_ICON first, so afterReplaced runs with the icon already set.
 */
package app.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Körs när appen har uppdaterats. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        if (i == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) return;
        UpdateCheck.SMALL_ICON = R.drawable.ic_refresh;
        UpdateCheck.afterReplaced(c);
    }
}
