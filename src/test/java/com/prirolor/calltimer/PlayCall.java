/*
 * Drives the app through one incoming call the way the phone would. It sets the telephony state,
 * which reaches the registered listeners, sends the matching PHONE_STATE broadcast, runs CallTimer
 * by hand when the app starts it, and advances the main looper clock for the ringing time.
 * start_idle must run first; call then uses change_state for the ring and for the end, and
 * change_state destroys the recorded CallTimer once the app stops a service.
 */
package com.prirolor.calltimer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The README's run command, left out of the default test run: plays one incoming call, given by
 * -Dnumber, -Dring_ms and -Danswered, doing only the phone's and Android's part, and prints the
 * notifications that the app posted. The tests play their calls with the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayCall {

    // EXTRA_STATE of the PHONE_STATE broadcast, by TelephonyManager.CALL_STATE_*
    private static final String[] STATES = {TelephonyManager.EXTRA_STATE_IDLE,
            TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK};
    // the CallTimer that the last ring started, until the app stops it
    private static ServiceController<CallTimer> call_timer;

    @Test
    public void play() {
        start_idle();
        // Defaults when no property is set: number 5551234, 7250 ms of ringing, and not answered,
        // so the call ends in IDLE.
        call(System.getProperty("number", "5551234"), Long.getLong("ring_ms", 7250),
                Boolean.getBoolean("answered") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The empty case is printed so that a run that posted nothing still gives output.
        if (shadowOf(manager).getAllNotifications().isEmpty()) {
            System.out.println("No notification");
        }
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        }
    }

    /**
     * Grants READ_PHONE_STATE and sends IDLE: IncomingCallInterceptor.last_state is static and
     * outlives the tests before in the same sandbox.
     */
    static void start_idle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        change_state(TelephonyManager.CALL_STATE_IDLE, null);
    }

    /** Rings from number for ring_ms, running the CallTimer that the app starts, then moves to end_state. */
    static void call(String number, long ring_ms, int end_state) {
        // Cleared first, so a timer left over from an earlier call is never destroyed by this
        // call's state changes.
        call_timer = null;
        change_state(TelephonyManager.CALL_STATE_RINGING, number);
        // Robolectric records started services without running them, so the one started by the
        // RINGING change is created here and given start id 1. If no service was started, for
        // example without the permission, the call plays out with no timer.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            call_timer = Robolectric.buildService(CallTimer.class, started).create().startCommand(0, 1);
        }
        // Moves the fake clock forward by ring_ms, running whatever was posted to the main looper
        // for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ring_ms));
        change_state(end_state, number);
    }

    /**
     * Moves the phone to state, which calls the registered listeners, and sends the PHONE_STATE
     * broadcast that goes with it. Destroys CallTimer when the app stopped it.
     */
    static void change_state(int state, String number) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(state, number);
        // STATES[state] relies on CALL_STATE_IDLE, RINGING and OFFHOOK being 0, 1 and 2; any other
        // state throws ArrayIndexOutOfBoundsException.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, STATES[state])
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Runs the receiver and anything it posted before stopped services are checked.
        shadowOf(Looper.getMainLooper()).idle();
        boolean stopped = false;
        // Drains every stop recorded since the last check, so the same stop is never counted
        // twice.
        while (shadowOf(app).getNextStoppedService() != null) {
            stopped = true;
        }
        if (stopped && call_timer != null) {
            call_timer.destroy();
            call_timer = null;
        }
    }
}
