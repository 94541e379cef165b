/*
 * Runs under Robolectric and checks three rules: how BluetoothUuid splits a raw advertisement
 * record into numbered sections, when the foreground and background scanners send a terminal
 * touch, and which page MainActivity shows for each action sent through Common.updateMainActivity.
 * The StandIn rule supplies the in-process shop API whose recorded touches are asserted. Each
 * scanner test signs user 5 in on both the app and the server side before any advertisement
 * arrives.
 */
package com.pelrirex.payg;

import static com.pelrirex.payg.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelrirex.payg.Bluetooth.BluetoothLeService;
import com.pelrirex.payg.Bluetooth.BluetoothUuid;
import com.pelrirex.payg.Lib.Common;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules that the jobs rest on: advertisement sections, the RSSI rule, the action dispatch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String KONG_BELT_DATA = "02157F0A0A7AFB604684986091455F10AA1C00000001C3";
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void advertisementSectionsAreReadInOrderUpToZeroLength() {
        // Indices 0 to 2 give the sections in the order they appear; index 3 is past the last
        // section and gives an empty string, not an error.
        assertEquals("0106", BluetoothUuid.parseFromBytesForKong(KONG_RECORD, 0));
        assertEquals("0E160A180200", BluetoothUuid.parseFromBytesForKong(KONG_RECORD, 1));
        assertEquals(KONG_BELT_DATA, BluetoothUuid.parseFromBytesForKong(KONG_RECORD, 2));
        assertEquals("", BluetoothUuid.parseFromBytesForKong(KONG_RECORD, 3));
        // The zero-length marker ends the reading, so the section written after it is never
        // counted and index 1 comes back empty.
        assertEquals("", BluetoothUuid.parseFromBytesForKong(bytes("020106" + "00" + "03AABBCC"), 1));
    }

    @Test
    public void foregroundScannerTagsWhenBothAdjustedReadingsPassThreshold() {
        MainActivity activity = launch().get();
        signIn(activity, 5);
        standIn.api.signIn(5);
        // Threshold -60: the older reading loses 3, the newest gains 3.
        advertise(-58);
        // The older -58 adjusts to -61, which is below -60, so nothing is sent even though the
        // newest reading adjusts to -53.
        advertise(-56);
        assertEquals(Collections.emptyList(), standIn.api.touches());
        // Now the older reading adjusts to -59 and the newest to -53; both are above -60, so
        // exactly one touch is recorded.
        advertise(-56);
        assertEquals(Arrays.asList("5:" + TERMINAL), standIn.api.touches());
    }

    @Test
    public void backgroundScannerTagsWhenBothReadingsPassThreshold() {
        ActivityController<MainActivity> controller = launch();
        signIn(controller.get(), 5);
        standIn.api.signIn(5);
        // Pausing the activity and clearing the top flag before creating the service makes the
        // readings go through the background path.
        controller.pause();
        setTop(false);
        Robolectric.buildService(BluetoothLeService.class).create();
        // Threshold -60: the older reading is taken as it is, the newest gains 3.
        advertise(-61);
        // The older -61 is taken unchanged and stays below -60, so no touch is sent yet.
        advertise(-58);
        assertEquals(Collections.emptyList(), standIn.api.touches());
        // The older reading is -58 and the newest adjusts to -55; both are above -60, so one touch
        // follows.
        advertise(-58);
        assertEquals(Arrays.asList("5:" + TERMINAL), standIn.api.touches());
    }

    @Test
    public void actionsShowTheirPagesAndStoredActionIsTakenOnce() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Common.updateMainActivity(app(), "need_login", null);
        idle();
        assertEquals(Common.H_MAIN_PAGE + "?page=needlogin", page(activity));
        Common.updateMainActivity(app(), "go_main", null);
        idle();
        assertEquals(Common.H_MAIN_PAGE, page(activity));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());
        Common.updateMainActivity(app(), "remove_notification", null);
        idle();
        // Zero shadowed notifications shows that remove_notification cleared the one posted just
        // before.
        assertEquals(0, shadowOf(manager).size());

        prefs().edit().putString("action", "need_auth").commit();
        // A new intent with popFlag makes the activity pick up the stored action and put it into
        // the page query along with popFlag=true.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra("popFlag", true));
        assertEquals(Common.H_MAIN_PAGE + "?page=need_auth&popFlag=true", page(activity));
        // The stored action is removed once it is used, so a later intent does not show the same
        // page again.
        assertFalse(prefs().contains("action"));
    }
}
