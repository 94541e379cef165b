/*
 * Initializes ACRA crash reporting when the application process starts; the class annotation sets
 * the report mailbox and selects dialog-mode reporting with the toast text, dialog text and icon
 * resources.
 */
package com.pelrirex.payg;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "crash-reports@mail.example"
        , mode = ReportingInteractionMode.DIALOG
        , resToastText = R.string.error_toast
        , resDialogText = R.string.error_text
        , resDialogIcon = android.R.drawable.ic_dialog_info
)
public class CrashApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in Application.onCreate, so reporting is set up before any activity of the app is
        // created.
        ACRA.init(this);
    }
}
