/*
 * Works like ExternalStorageReceiver but logs under "tester2" and prefixes the toast with "tester2
 * : ", so the two receivers' messages differ.
 */
package com.solrevio.sonic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ExternalStorageReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("tester2", intent.getAction().toString());
        Toast.makeText(context, "tester2 : " + intent.getAction().toString(), Toast.LENGTH_LONG).show();
    }
}
