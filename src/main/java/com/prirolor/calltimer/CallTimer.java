/*
 * Times an incoming call and posts a notification with its length once the call is answered or
 * ends. IncomingCallInterceptor starts this service with the caller's number, and onStart records
 * that number and a start time. onCreate registers a ListenToPhoneState listener; on OFFHOOK or
 * IDLE that listener sets the application's show_notification flag and then stops this service.
 * onDestroy unregisters the listener, computes the elapsed time and, depending on a preference and
 * that flag, builds the notification. The flag is set before stopService is called, so onDestroy
 * reads the value for the current call.
 */
package com.prirolor.calltimer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallTimer extends Service {


    /**
     * Taken from the starting intent's "INCOMING_NUMBER" extra and appended to the notification
     * title.
     */
    String incoming_number;
    /**
     * SystemClock.uptimeMillis at onStart, i.e. milliseconds since boot, not counting deep sleep.
     */
    long start_time;
    /**
     * Set in onDestroy before show_the_notification reads them; 7450 ms gives 7 seconds, since the
     * integer division truncates.
     */
    long total_ms_time;
    Integer total_seconds_time;
    /**
     * The default is replaced in onDestroy by the stored preference, which itself defaults to
     * true.
     */
    Boolean pref_notification_only_on_unanswered_calls = true;
    /**
     * Kept so onDestroy can unregister the same listener instance that onCreate registered.
     */
    ListenToPhoneState listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        // Each new instance registers its own listener, and that listener's OFFHOOK/IDLE handling
        // is what stops this service; onDestroy unregisters it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        listener = new ListenToPhoneState(getBaseContext());

        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        // A null intent leaves the number and start time with whatever values they already hold.
        if (intent != null) {
            // Assumes the intent carries extras; IncomingCallInterceptor always puts the number
            // in.
            this.incoming_number = intent.getExtras().getString("INCOMING_NUMBER");
            this.start_time = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void onDestroy() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        // Measured when the service is destroyed, so it runs from onStart until the listener's
        // stopService takes effect.
        total_ms_time = SystemClock.uptimeMillis() - start_time;
        total_seconds_time = (int) (total_ms_time / 1000);
        // catching option "pref_notification_only_on_unanswered_calls"
        pref_notification_only_on_unanswered_calls = PreferenceManager.getDefaultSharedPreferences(CallTimer.this)
                .getBoolean("pref_notification_only_on_unanswered_calls", true); // by default = TRUE
        // With the preference on, notify only when IDLE last set the flag to true (the call was
        // not answered); with it off, notify on every stop.
        if (pref_notification_only_on_unanswered_calls) {
            if (((ACRAreport) getApplication()).get_show_notification()) {
                show_the_notification();
            }
        } else {
            show_the_notification();
        }
        super.onDestroy();
    }

    private void show_the_notification() {
        // The current time cast to int is both the notification id and the PendingIntent request
        // code, so a new notification normally does not replace an earlier one.
        int requestID = (int) System.currentTimeMillis();
        NotificationCompat.Builder mBuilder;
        String notification_title = getBaseContext().getResources().getString(R.string.notification_phone_number) + " " + incoming_number;
        String notification_time = getBaseContext().getResources().getString(R.string.notification_time) + " " + total_seconds_time.toString() + " " + getBaseContext().getResources().getString(R.string.sec) + " (" + total_ms_time + getBaseContext().getResources().getString(R.string.ms) + ")";
        // Icon by duration: 3200 ms gets 1_plus, 5000 gets 5_plus, 20000 gets 15_plus, and
        // anything above 20000 or below 0 gets 20_plus.
        if (total_ms_time >= 0 && total_ms_time <= 5000)
            mBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_notification_1_plus)
                    .setContentTitle(notification_title)
                    .setContentText(notification_time)
                    .setAutoCancel(true);
        else if (total_ms_time >= 5000 && total_ms_time <= 10000)
            mBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_notification_5_plus)
                    .setContentTitle(notification_title)
                    .setContentText(notification_time)
                    .setAutoCancel(true);
        else if (total_ms_time >= 10000 && total_ms_time <= 15000)
            mBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_notification_10_plus)
                    .setContentTitle(notification_title)
                    .setContentText(notification_time)
                    .setAutoCancel(true);
        else if (total_ms_time >= 15000 && total_ms_time <= 20000)
            mBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_notification_15_plus)
                    .setContentTitle(notification_title)
                    .setContentText(notification_time)
                    .setAutoCancel(true);
        else
            mBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_notification_20_plus)
                    .setContentTitle(notification_title)
                    .setContentText(notification_time)
                    .setAutoCancel(true);
        // start the app when the notification is pressed
        Intent resultIntent = new Intent(getBaseContext(), MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct action makes each intent unequal to earlier ones, so getActivity with flags 0
        // does not hand back an existing PendingIntent.
        resultIntent.setAction("myString" + requestID);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), requestID, resultIntent, 0);
        resultIntent.setData(Uri.parse("mystring" + requestID));
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the same requestID, and auto-cancel removes it once it is tapped.
        mNotificationManager.notify(requestID, mBuilder.build());
    }

}
