package com.prirolor.calltimer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class IncomingCallInterceptor extends BroadcastReceiver {

    /**
     * Static so it lasts across broadcasts, since each broadcast gets a new receiver instance. A
     * repeated state is ignored; a ringing broadcast without the number is not recorded, so the
     * one with it still starts the timer.
     */
    private static String last_state;
    String incoming_number;
    Boolean pref_disable_app = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // look at the pref_disable_app preference
        pref_disable_app = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_disable_app", true); // by default = TRUE
        // Acts only when pref_disable_app is true, which is its default, and phone-state
        // permission is held.
        if (pref_disable_app && check_permissions(context)) {
            String state = intent.getStringExtra("state");
            if (!state.equals(last_state)) {
                if (intent.getStringExtra("incoming_number") != null || !TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    last_state = state;
                }
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    incoming_number = extras.getString("incoming_number");
                    if (incoming_number != null) {
                        // Only RINGING with a known number starts the timer.
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                            Intent i = new Intent(context, CallTimer.class);
                            i.putExtra("INCOMING_NUMBER", incoming_number);
                            context.startService(i);
                        }
                    }
                }
            }
        }
    }

    private Boolean check_permissions(Context context) {
        // The runtime check applies from API 23; older versions grant the permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
