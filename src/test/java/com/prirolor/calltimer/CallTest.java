/*
 * Plays calls through PlayCall and checks which service the app starts and which notifications it
 * posts. Each test begins from IDLE with the permission granted, because the receiver's last state
 * is static and would otherwise carry over from the test before. Tests that change an option write
 * it with commit, so the new value is in place before the next state change.
 */
package com.prirolor.calltimer;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private Application app;
    private NotificationManager manager;

    @Before
    public void start_idle() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        PlayCall.start_idle();
    }

    /**
     * Returns every notification the manager holds, including ones from earlier calls in the same
     * test, so counts grow across calls unless cancelAll clears them.
     */
    private List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    // a ringing call starts the timer (with pref_disable_app off it does not: MainActivityTest)
    @Test
    public void ringing_starts_the_timer_once() {
        // a ringing broadcast without the number may come first
        PlayCall.change_state(CALL_STATE_RINGING, null);
        PlayCall.change_state(CALL_STATE_RINGING, "5551234");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallTimer.class.getName(), started.getComponent().getClassName());
        assertEquals("5551234", started.getStringExtra("INCOMING_NUMBER"));

        // A repeated RINGING with the same number, while the phone is still ringing, must not
        // start a second timer.
        PlayCall.change_state(CALL_STATE_RINGING, "5551234");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nothing_starts_without_a_number_or_the_permission() {
        PlayCall.change_state(CALL_STATE_RINGING, null);
        assertNull(shadowOf(app).getNextStartedService());

        // Back to IDLE first, so the next RINGING counts as a new call; with the permission
        // denied, that call still starts nothing.
        PlayCall.change_state(CALL_STATE_IDLE, null);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        PlayCall.change_state(CALL_STATE_RINGING, "5551234");
        assertNull(shadowOf(app).getNextStartedService());
    }

    // the call ends, and its ringing time is notified
    @Test
    public void unanswered_call_is_notified_with_number_time_and_icon() {
        PlayCall.call("5551234", 5000, CALL_STATE_IDLE);
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Call from 5551234", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 5000 ms is reported as 5 whole seconds, and exactly 5000 ms still gets the lowest icon.
        assertEquals("Rang for 5 sec (5000ms)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification_1_plus, notification.getSmallIcon().getResId());

        int[] icons = {R.drawable.ic_notification_5_plus, R.drawable.ic_notification_10_plus,
                R.drawable.ic_notification_15_plus, R.drawable.ic_notification_20_plus};
        for (int i = 0; i < icons.length; i++) {
            // Cleared so that posted().get(0) is this call's notification.
            manager.cancelAll();
            // Durations of 5001, 10001, 15001 and 20001 ms: one millisecond past each 5-second
            // step moves to the next icon, so each step needs strictly more than its boundary.
            PlayCall.call("5551234", (i + 1) * 5000 + 1, CALL_STATE_IDLE);
            assertEquals(icons[i], posted().get(0).getSmallIcon().getResId());
        }
    }

    @Test
    public void answered_call_is_notified_only_with_the_option_off() {
        // With the default options, an answered call (RINGING, then OFFHOOK) posts nothing.
        PlayCall.call("5551234", 3000, CALL_STATE_OFFHOOK);
        assertEquals(0, posted().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_notification_only_on_unanswered_calls", false).commit();
        // This call still ends in OFFHOOK, and by then its notification has been posted because
        // the option is off.
        PlayCall.call("5551234", 3000, CALL_STATE_OFFHOOK);
        assertEquals(1, posted().size());
    }

    @Test
    public void dual_sim_skips_the_first_state_change() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_dual_sim", true).commit();
        // With dual SIM on, the OFFHOOK change that ends this call is skipped, so nothing has been
        // posted yet.
        PlayCall.call("5551234", 3000, CALL_STATE_OFFHOOK);
        assertEquals(0, posted().size());

        // The next change, to IDLE, is the one that counts, and it posts the notification.
        PlayCall.change_state(CALL_STATE_IDLE, "5551234");
        assertEquals(1, posted().size());

        // the next call skips its own first change: the last call's listener is gone
        PlayCall.call("5551234", 3000, CALL_STATE_OFFHOOK);
        PlayCall.change_state(CALL_STATE_IDLE, "5551234");
        assertEquals(2, posted().size());
    }
}
