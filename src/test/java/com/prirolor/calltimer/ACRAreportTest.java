/*
 * Checks that the test application is the ACRAreport class, and that a reported exception both
 * shows the crash toast and starts an ACTION_SEND activity addressed to the crash-report mailbox.
 */
package com.prirolor.calltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ACRAreportTest {

    // the app's start sets up ACRA, and a crash report shows the toast and goes by e-mail
    @Test
    public void crash_report_shows_the_toast_and_goes_by_mail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ACRAreport);

        ACRA.getErrorReporter().handleException(new RuntimeException("boom"));

        Intent mail = null;
        // The report can arrive after handleException returns, so this polls up to 100 times at 50
        // ms, about five seconds in all, idling the main looper on each pass until both the mail
        // intent and a toast have appeared.
        for (int i = 0; i < 100 && (mail == null || ShadowToast.getTextOfLatestToast() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first started activity is kept; once it is found, later passes just wait
            // for the toast.
            if (mail == null) mail = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("crash-reports@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }
}
