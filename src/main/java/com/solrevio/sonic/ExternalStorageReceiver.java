/*
 * Logs the action of every broadcast it receives under tag "tester" and shows that same action
 * string to the user in a long toast.
 */
package com.solrevio.sonic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ExternalStorageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("tester", intent.getAction().toString());
        Toast.makeText(context, intent.getAction().toString(), Toast.LENGTH_LONG).show();
    }
}
