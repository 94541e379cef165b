package com.pelrirex.payg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: runs the app in its host, Robolectric, against the shop API stand-in, and
 * prints what it did. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final AppHost.StandIn standIn = new AppHost.StandIn();

    @Test
    public void start() {
        MainActivity activity = AppHost.launch().get();
        System.out.println("Application: " + AppHost.app().getClass().getName());
        System.out.println("Page shown: " + AppHost.page(activity));
        Intent started;
        while ((started = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            System.out.println("Service asked for: " + started.getComponent().getClassName());
        }
        System.out.println("Service bound: " + shadowOf(AppHost.app()).getBoundServiceConnections().size() + " connection(s)");
        System.out.println("Preferences, with the scan settings: " + AppHost.prefs().getAll());
    }
}
