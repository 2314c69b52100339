package com.prirolor.calltimer;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class ListenToPhoneState extends PhoneStateListener {

    Context mcontext = null;
    Boolean pref_dual_sim = false;
    Boolean first_state_change_skipped = false;

    /**
     * pref_dual_sim is read once here, so a changed setting applies only to listeners created
     * afterwards.
     */
    public ListenToPhoneState(Context pContext) {
        mcontext = pContext;
        // look at the pref_dual_sim preference
        pref_dual_sim = PreferenceManager.getDefaultSharedPreferences(mcontext)
                .getBoolean("pref_dual_sim", false); // by default = FALSE
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // RINGING and other states are ignored. Both handled states write the shared flag before
        // stopping CallTimer, so its onDestroy sees this call's outcome.
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (pref_dual_sim) {
                    // first_state_change_skipped is never reset, so only the first OFFHOOK or IDLE
                    // this listener receives is skipped, and every later one acts.
                    if (first_state_change_skipped) {
                        // We set the boolean show_notification to FALSE (global application variable):
                        // the call was answered (useful for
                        // pref_notification_only_on_unanswered_calls)
                        ((ACRAreport) mcontext.getApplicationContext()).set_show_notification(false);
                        // Stopping the service is what computes the duration and may show the
                        // notification.
                        mcontext.stopService(new Intent(mcontext, CallTimer.class));
                    } else {
                        // with dual sim the first state change is skipped
                        first_state_change_skipped = true;
                    }
                } else {
                    // We set the boolean show_notification to FALSE (global application variable):
                    // the call was answered (useful for
                    // pref_notification_only_on_unanswered_calls)
                    ((ACRAreport) mcontext.getApplicationContext()).set_show_notification(false);
                    mcontext.stopService(new Intent(mcontext, CallTimer.class));
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (pref_dual_sim) {
                    if (first_state_change_skipped) {
                        // We set the boolean show_notification to TRUE (global application variable):
                        // the call ended without being answered (useful for
                        // pref_notification_only_on_unanswered_calls)
                        ((ACRAreport) mcontext.getApplicationContext()).set_show_notification(true);
                        mcontext.stopService(new Intent(mcontext, CallTimer.class));
                    } else {
                        // with dual sim the first state change is skipped
                        first_state_change_skipped = true;
                    }
                } else {
                    // We set the boolean show_notification to TRUE (global application variable):
                    // the call ended without being answered (useful for
                    // pref_notification_only_on_unanswered_calls)
                    ((ACRAreport) mcontext.getApplicationContext()).set_show_notification(true);
                    mcontext.stopService(new Intent(mcontext, CallTimer.class));
                }
                break;
        }
    }

}
