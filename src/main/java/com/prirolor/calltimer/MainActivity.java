/*
 * Shows the app's settings screen from the preferences XML and, each time it is created, asks for
 * READ_PHONE_STATE if that permission is not yet held.
 */
package com.prirolor.calltimer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the three options read by IncomingCallInterceptor, CallTimer and
 * ListenToPhoneState, stored in the default SharedPreferences under the same keys.
 */
public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Runs after the preferences are loaded, so the screen is built whether or not the
        // permission is granted; the request repeats on every creation while the permission is
        // missing.
        ask_permissions();
    }

    private void ask_permissions() {
        // The runtime request applies from API 23; older versions grant the permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }
    }
}
