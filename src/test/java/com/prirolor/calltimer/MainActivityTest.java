/*
 * Builds the settings screen with Robolectric and checks three things: the checkbox defaults, that
 * toggling pref_disable_app decides whether a ringing call starts CallTimer, and that the
 * permission request is made only while READ_PHONE_STATE is missing.
 */
package com.prirolor.calltimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the settings screen and the phone-state permission
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Assumes each key belongs to a CheckBoxPreference in the loaded XML; a key that is not there
     * gives a NullPointerException.
     */
    private boolean checked(MainActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    @Test
    public void shows_the_three_options_with_their_defaults() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(checked(activity, "pref_disable_app"));
        assertTrue(checked(activity, "pref_notification_only_on_unanswered_calls"));
        assertFalse(checked(activity, "pref_dual_sim"));
    }

    @Test
    public void a_tap_on_app_on_turns_call_timing_off_and_on() {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the static call state and grants the permission, so only the preference decides
        // whether the timer starts.
        PlayCall.start_idle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // pref_disable_app is the first row
        activity.getListView().performItemClick(null, 0, 0);
        // Going by the code, pref_disable_app checked means call timing is on; one click clears
        // it, and a ringing call then starts nothing.
        assertFalse(checked(activity, "pref_disable_app"));
        PlayCall.change_state(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertNull(shadowOf(app).getNextStartedService());

        // A second click sets the option again, and the same ringing call now starts CallTimer.
        activity.getListView().performItemClick(null, 0, 0);
        PlayCall.change_state(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(CallTimer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void asks_for_read_phone_state_only_without_it() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric grants no permissions by default, so a fresh activity requests exactly
        // READ_PHONE_STATE.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the permission granted, a new activity makes no request at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
