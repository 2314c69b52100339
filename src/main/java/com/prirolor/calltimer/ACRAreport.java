package com.prirolor.calltimer;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

// Setting up acra for crash reporting
@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text
)
public class ACRAreport extends Application {

    // true when the last call ended without being answered
    private Boolean show_notification = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    /**
     * Shared across the process: ListenToPhoneState sets this just before stopping CallTimer, and
     * CallTimer.onDestroy reads it. It starts false, so nothing is shown until some call reaches
     * IDLE.
     */
    public Boolean get_show_notification() {
        return show_notification;
    }

    public void set_show_notification(Boolean show_notification) {
        this.show_notification = show_notification;
    }
}
