package me.busticket4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Tells the user when the connection drops. MainActivity registers it for
 * CONNECTIVITY_ACTION while it is resumed.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!((GlobalnePromjenljive) context.getApplicationContext()).isNetworkAvailable()) {
            Toast.makeText(context, context.getResources().getString(R.string.internet_error), Toast.LENGTH_LONG).show();
        }
    }
}
