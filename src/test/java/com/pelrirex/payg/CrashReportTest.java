package com.pelrirex.payg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: an error handed to ACRA opens its crash dialog, whose report goes out by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** Waits for ACRA's threads to start the activity that the action or class names. */
    private static Intent nextStarted(String what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
            if (intent != null && (what.equals(intent.getAction())
                    || intent.getComponent() != null && what.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not started: " + what);
    }

    @Test
    public void errorOpensDialogThatMailsReport() throws Exception {
        // Each test has a new CrashApplication in one JVM, while ACRA keeps the first one in a
        // static field that a new process would not have: clear it and start the app's ACRA again.
        Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        application.set(null, null);
        AppHost.app().onCreate();

        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        Intent dialogIntent = nextStarted(CrashReportDialog.class.getName());
        Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ACRA's view: a scrolling column whose first line is the dialog text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        TextView text = (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertEquals(AppHost.app().getString(R.string.error_text), text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent mail = nextStarted(Intent.ACTION_SENDTO);
        assertEquals("crash-reports@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("test crash"));
    }
}
