package com.pelrirex.payg;

import static com.pelrirex.payg.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrirex.payg.Bluetooth.BluetoothLeService;
import com.pelrirex.payg.Firebase.MyFirebaseMessagingService;
import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.Nfc.NfcService;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** One test a job of the app, each from its start, against the shop API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void launchShowsMainPageStartsServicesAndKeepsScanSettings() {
        MainActivity activity = launch().get();
        assertEquals(Common.H_MAIN_PAGE, page(activity));
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(NfcService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(-60, prefs().getInt("rssi", 0));
        // The bound service scans while the app is in front.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void deepLinkOpensStorePageOrPaymentReturn() {
        Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("payg://open"))).create();
        assertEquals("http://m.store.example", page(launch(shadowOf(app()).getNextStartedActivity()).get()));

        Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("payg://open?url=http://pay.example/done"))).create();
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(Common.PAYG_ACTION_FINISH_KPAY, start.getStringExtra("action"));
        assertEquals("http://pay.example/done", page(launch(start).get()));
    }

    private static MyFirebaseMessagingService push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        idle();
        return service;
    }

    @Test
    public void pushUpdatesAppInFrontStartsItInBackgroundAndReportsAd() {
        MainActivity activity = launch().get();
        push("push_type", "order_ready", "order_id", "7", "wait_time", "5", "title", "Order", "message", "Ready");
        assertTrue(page(activity).startsWith(Common.H_MAIN_PAGE + "?page=order_ready"));
        assertTrue(page(activity).contains("order_id=7"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        setTop(false);
        shadowOf(app()).clearNextStartedActivities();
        push("push_type", "req_pay", "title", "Pay", "message", "Please pay");
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("req_pay", start.getStringExtra("action"));

        push("push_type", "ad", "user_id", "5", "store_push_id", "sp1", "store_id", "3", "title", "Ad", "message", "Sale");
        assertEquals(Arrays.asList("receive:5:sp1"), standIn.api.pushEvents());
    }

    @Test
    public void notificationTapOpensAppWithActionAndReportsAdOpened() throws Exception {
        launch();
        setTop(false);
        push("push_type", "ad", "user_id", "5", "store_push_id", "sp1", "store_id", "3", "title", "Ad", "message", "Sale");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app()).clearNextStartedActivities();
        Notification notification = shadowOf(manager).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        notification.contentIntent.send();
        idle();
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals("ad", start.getStringExtra("action"));
        MainActivity activity = launch(start).get();
        assertTrue(page(activity).startsWith(Common.H_MAIN_PAGE + "?page=ad"));
        assertEquals(Arrays.asList("receive:5:sp1", "start-app:5:sp1"), standIn.api.pushEvents());

        // The app's process was restarted since the push: the tap still opens the app.
        Common.ad_user_id = null;
        setTop(false);
        shadowOf(app()).clearNextStartedActivities();
        notification.contentIntent.send();
        idle();
        assertTrue(page(launch(shadowOf(app()).getNextStartedActivity()).get()).startsWith(Common.H_MAIN_PAGE + "?page=ad"));
    }

    /** The terminal is seen twice above the threshold; the wait flag is freed after. */
    private static void tagTerminal() {
        advertise(-40);
        advertise(-40);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The shop's order 7 is ready: the app is told and its pick-up page has loaded. */
    private void pickUpOrder(MainActivity activity) {
        standIn.api.addOrder(7, "R");
        Bundle args = new Bundle();
        args.putLong("order_id", 7);
        Common.updateMainActivity(app(), "order_pickup", args);
        idle();
        pageLoaded(activity);
    }

    @Test
    public void foregroundTagTouchesTerminalWhenSignedIn() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        signIn(activity, 5);
        standIn.api.signIn(5);
        // On a slow network the tag does not hold up the main thread.
        standIn.api.hold();
        scan(-40);
        scan(-40);
        assertTrue(standIn.api.touches().isEmpty());
        standIn.api.release();
        idle();
        assertEquals(Arrays.asList("5:" + TERMINAL), standIn.api.touches());

        // The app left the front before the scan period ended: scanning does not resume.
        controller.pause();
        setTop(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void foregroundTagOnPickUpPageCompletesOrderAndClosesPage() {
        MainActivity activity = launch().get();
        signIn(activity, 5);
        standIn.api.signIn(5);
        pickUpOrder(activity);
        assertTrue(page(activity).startsWith(Common.H_MAIN_PAGE + "?page=pickup"));
        tagTerminal();
        assertEquals("S", standIn.api.orderStatus(7));
        assertEquals(Common.H_MAIN_PAGE + "?page=orderHistory", page(activity));
        assertFalse(prefs().getBoolean("pick_up", true));
    }

    @Test
    public void foregroundTagAsksToSignInOrSignsOutWhenRefused() {
        MainActivity activity = launch().get();
        tagTerminal();
        assertEquals(Common.H_MAIN_PAGE + "?page=needlogin", page(activity));

        signIn(activity, 6);
        tagTerminal();
        assertEquals(Common.H_MAIN_PAGE + "?page=login", page(activity));
        assertFalse(prefs().getBoolean("is_login", true));
        assertTrue(standIn.api.touches().isEmpty());
    }

    @Test
    public void backgroundTagCompletesPickUpThenTouchesTerminal() {
        ActivityController<MainActivity> controller = launch();
        signIn(controller.get(), 5);
        standIn.api.signIn(5);
        pickUpOrder(controller.get());
        ServiceController<BluetoothLeService> background = Robolectric.buildService(BluetoothLeService.class).create();
        controller.pause();
        idle();
        setTop(false);
        // On a slow network the tag does not hold up the main thread.
        standIn.api.hold();
        scan(-40);
        scan(-40);
        assertEquals("R", standIn.api.orderStatus(7));
        standIn.api.release();
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("S", standIn.api.orderStatus(7));
        assertFalse(prefs().getBoolean("pick_up", true));

        tagTerminal();
        assertEquals(Arrays.asList("5:" + TERMINAL), standIn.api.touches());

        // In front again: the background scanner stops and the bound service scans alone.
        setTop(true);
        controller.resume();
        idle();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // Once destroyed, the background scanner no longer starts when the app goes back.
        background.destroy();
        controller.pause();
        idle();
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void nfcTagIsHandedToPageWhileFlagIsFree() {
        ActivityController<MainActivity> controller = launch();
        Robolectric.buildService(NfcService.class).create();
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0A, 0x1B});
        controller.newIntent(tag);
        assertTrue(page(controller.get()).startsWith(Common.H_MAIN_PAGE + "?page=nfc&"));
        assertTrue(page(controller.get()).contains("nfc_data=0A1B") && page(controller.get()).contains("nfc_data_type=ORDER"));
        assertTrue(prefs().getBoolean("wait_tag_flag", false));

        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x01}));
        assertEquals("0A1B", prefs().getString("nfc_data", ""));

        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(prefs().getBoolean("wait_tag_flag", true));
    }

    @Test
    public void signInFromPageIsStored() {
        MainActivity activity = launch().get();
        signIn(activity, 5);
        assertTrue(prefs().getBoolean("is_login", false));
        assertEquals(5, prefs().getInt("idx", 0));
        assertEquals("shop1", prefs().getString("url", ""));
        assertTrue(prefs().getString("bluetooth_list", "").contains(TERMINAL));
    }
}
