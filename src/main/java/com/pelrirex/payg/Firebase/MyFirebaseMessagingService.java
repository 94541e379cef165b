/*
 * Handles incoming data push messages: every non-empty payload first becomes a high-priority
 * system notification whose tap sends a broadcast carrying the push type and its fields, and the
 * same fields are saved to the MainActivity preferences. When the payload has a push_type, the
 * service wakes the screen if it is off and then routes the event. If this process is in the
 * foreground it hands the fields to Common.updateMainActivity, which broadcasts them to the
 * running activity; otherwise it starts MainActivity in a new task with the fields as extras. Ad
 * pushes instead fill the shared ad fields in Common and report receipt to the server.
 */
package com.pelrirex.payg.Firebase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.MainActivity;
import com.pelrirex.payg.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    String TAG = "MyFirebaseMessagingService";
    private NotificationManager mNotificationManager;
    private AlarmManager am;
    public static final int NOTIFICATION_ID = 1;
    /**
     * Set for each message from the power manager; a screen that is off triggers the wake lock
     * before routing.
     */
    private boolean isScreenOn;
    private PendingIntent pIntent;

    /**
     * Wake lock held for at most five seconds; the field stays set from wakeLock until
     * releaseWakeLock, so wakeLock builds a fresh lock only after a release.
     */
    private PowerManager.WakeLock mWackLock;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(TAG, "FCM onMessageReceived remoteMessage.getData() : "+ remoteMessage.getData());

        Map<String, String> data = remoteMessage.getData();

        Log.i(TAG, "FCM onMessageReceived data : "+ data);

        // Only data payloads are handled; an empty one produces neither a notification nor any
        // routing. The notification is posted for every non-empty payload, even one without
        // push_type, and it writes the shared preferences before the branch below writes them
        // again.
        if( data.size() != 0) {
            sendNotification(data); // notification 처리
            Log.d(TAG, "Received: " + data.toString());

            // Payloads without push_type stop after the notification, and a push_type that matches
            // no case below also gets only the notification.
            if( data.get("push_type") != null) {

                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context rather than from another activity.
                Intent pIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle args = new Bundle();

                // 디바이스 top activity 체크
                boolean isTopActivity = Common.isTopActivity(this);

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // isInteractive exists from API 20; older devices fall back to the older
                // isScreenOn call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = pm.isInteractive();
                } else {
                    isScreenOn = pm.isScreenOn();
                }

                // Same preferences file that sendNotification writes, keyed by the MainActivity
                // class name, so the activity can read the last action after it starts.
                SharedPreferences pref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();

                // Releasing first makes wakeLock build a new lock, so each push that arrives with
                // the screen off turns the screen on again for up to five seconds.
                if (!isScreenOn) {
                    releaseWakeLock();
                    wakeLock(this);
                }

                // push_type is non-null here, so the string switch cannot throw on a null key.
                switch (data.get("push_type")) {
                    // The three payment types share one path: record the action, then either
                    // deliver it to the running activity or launch the activity with action,
                    // order_id and popFlag extras.
                    case "stamp":
                    case "pay_toss":
                    case "req_pay":
                        edit.putString("action", data.get("push_type"));
                        edit.commit();
                        if (isTopActivity) {
                            //current activity in front
                            args.putString("action", data.get("push_type"));

                            // order_id arrives as a string and is passed on as a long, e.g. "1024"
                            // becomes 1024L; when it is absent the key is left out.
                            if (data.get("order_id") != null) {
                                args.putLong("order_id", Long.parseLong(data.get("order_id")));
                            }

                            pIntent.putExtra("popFlag", true);
                            Common.updateMainActivity(getApplicationContext(), data.get("push_type"), args);
                        } else {
                            //in background
                            pIntent.putExtra("action", data.get("push_type"));
                            if (data.get("order_id") != null) {
                                pIntent.putExtra("order_id", Long.parseLong(data.get("order_id")));
                            }
                            pIntent.putExtra("popFlag", true);
                            startActivity(pIntent);
                        }
                        break;
                    // Same shape as the payment path above, but it carries pay_no as a string and
                    // store_id as a long instead of order_id.
                    case "req_mtouch_pay":
                        edit.putString("action", data.get("push_type"));
                        edit.commit();
                        if (isTopActivity) {
                            //current activity in front
                            args.putString("action", data.get("push_type"));
                            args.putString("pay_no", data.get("pay_no"));

                            if (data.get("store_id") != null) {
                                args.putLong("store_id", Long.parseLong(data.get("store_id")));
                            }

                            pIntent.putExtra("popFlag", true);
                            Common.updateMainActivity(getApplicationContext(), data.get("push_type"), args);
                        } else {
                            //in background
                            pIntent.putExtra("action", data.get("push_type"));
                            pIntent.putExtra("pay_no", data.get("pay_no"));

                            if (data.get("store_id") != null) {
                                pIntent.putExtra("store_id", Long.parseLong(data.get("store_id")));
                            }
                            pIntent.putExtra("popFlag", true);
                            startActivity(pIntent);
                        }

                        break;
                    // Order status pushes go through updateMainActivity whether or not the app is
                    // in front, so nothing is launched; with the screen off the broadcast is
                    // delayed by an alarm.
                    case "order_ready":
                        if (data.get("order_id") != null) {
                            args.putLong("order_id", Long.parseLong(data.get("order_id")));
                        }

                        args.putString("wait_time", data.get("wait_time"));
                        Common.updateMainActivity(getApplicationContext(), "order_ready", args);
                        break;
                    case "call_user":

                        // Defaults to 0 when waiting_id is missing, and that 0 is still stored and
                        // sent, unlike order_id in order_pickup.
                        int nWaitingIdx = 0;
                        if (data.get("waiting_id") != null) {
                            nWaitingIdx = Integer.parseInt(data.get("waiting_id"));
                        }

                        edit.putString("action", data.get("push_type"));
                        edit.putInt("waiting_id", nWaitingIdx);
                        edit.commit();

                        if (isTopActivity) {
                            //current activity in front
                            args.putString("action", data.get("push_type"));
                            args.putInt("waiting_id", nWaitingIdx);

                            pIntent.putExtra("popFlag", true);
                            Common.updateMainActivity(getApplicationContext(), data.get("push_type"), args);
                        } else {
                            //in background
                            pIntent.putExtra("action", data.get("push_type"));
                            pIntent.putExtra("waiting_id", nWaitingIdx);
                            pIntent.putExtra("popFlag", true);
                            startActivity(pIntent);
                        }
                        break;
                    case "order_pickup":

                        // Example: order_id "77" gives 77, which is saved to preferences and
                        // passed on; a missing order_id gives 0, which is saved but left out of
                        // the bundle and extras.
                        long nOrderIdx = 0;

                        if (data.get("order_id") != null) {
                            nOrderIdx = Long.parseLong(data.get("order_id"));
                        }

                        Log.d(TAG, "orderIdx : " + nOrderIdx);

                        edit.putString("action", data.get("push_type"));
                        edit.putLong("order_id", nOrderIdx);
                        edit.commit();

                        // In the foreground branch the bundle carries no action key or popFlag;
                        // the action travels only as the broadcast message.
                        if (isTopActivity) {
                            //current activity in front
                            if (nOrderIdx != 0) {
                                args.putLong("order_id", nOrderIdx);
                            }

                            Common.updateMainActivity(getApplicationContext(), "order_pickup", args);
                        } else {
                            //in background
                            pIntent.putExtra("action", data.get("push_type"));

                            if (nOrderIdx != 0) {
                                pIntent.putExtra("order_id", nOrderIdx);
                            }

                            pIntent.putExtra("popFlag", true);
                            startActivity(pIntent);
                        }
                        break;
                    case "order_cancel":
                        if (data.get("order_id") != null) {
                            args.putLong("order_id", Long.parseLong(data.get("order_id")));
                        }
                        Common.updateMainActivity(getApplicationContext(), "order_cancel", args);
                        break;
                    case "order_delivery":
                        if (data.get("order_id") != null) {
                            args.putLong("order_id", Long.parseLong(data.get("order_id")));
                        }
                        Common.updateMainActivity(getApplicationContext(), "order_delivery", args);
                        break;
                    // Recognized, but handled only by the notification already posted.
                    case "order_wait":
                        break;
                    case "ad":

                        // Common.requestADPushApi reads these static fields; a missing user_id
                        // leaves ad_user_id null, and that call then returns without reporting.
                        Common.ad_store_id = data.get("store_id");
                        Common.ad_store_push_id = data.get("store_push_id");
                        Common.ad_user_id = data.get("user_id");
                        Common.ad_tracking = data.get("tracking");

                        Common.requestADPushApi("receive");

                        break;
                }
            }
        }
    }

    /**
     * Posts the notification for a push and saves its key fields. The content intent is a
     * broadcast with a custom action, message set to push_type and args holding action, wait_time,
     * pay_no, store_id, order_id, store_push_id and tracking. order_id is always present in both
     * preferences and args, set to 0 when the payload lacks it.
     */
    private void sendNotification(Map<String, String> data) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "FCM onMessageReceived sendNotification : "+ data);

        Intent intent = new Intent("com.pelrirex.payg.PAYG_RECEIVER_SERVICE_INTENT");
        SharedPreferences pref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        Bundle args = new Bundle();

        args.putString("action", data.get("push_type"));
        edit.putString("action", data.get("push_type"));

        args.putString("wait_time", data.get("wait_time"));
        edit.putString("wait_time", data.get("wait_time"));

        args.putString("pay_no", data.get("pay_no"));

        if (data.get("store_id") != null) {

            args.putLong("store_id", Long.parseLong(data.get("store_id")));
        }

        if (data.get("order_id") != null) {

            // Common.PAYG_ORDER_INDEX is the same order_id key the routing code uses, so both
            // write one preference.
            edit.putLong(Common.PAYG_ORDER_INDEX, Long.parseLong(data.get("order_id")));
            args.putLong(Common.PAYG_ORDER_INDEX, Long.parseLong(data.get("order_id")));

        } else {

            edit.putLong(Common.PAYG_ORDER_INDEX, 0);
            args.putLong(Common.PAYG_ORDER_INDEX, 0);

        }

        if (data.get("store_push_id") != null) {

            args.putString("store_push_id", data.get("store_push_id"));

        }

        if (data.get("tracking") != null) {

            args.putString("tracking", data.get("tracking"));

        }


        // commit writes synchronously, so the values are on disk before the notification can be
        // tapped.
        edit.commit();

        intent.putExtra("message", data.get("push_type"));
        intent.putExtra("args", args);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so tapping the notification delivers the latest push's args.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        // From Android O a notification needs a channel; repeat calls with the same id "1" do not
        // create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel("1", name, importance);
            mChannel.setDescription("notification");

            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(this, mChannel.getId());
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        // The vibration pattern starts at once, vibrates 500 ms, pauses 100 ms and vibrates 500 ms
        // again; PRIORITY_HIGH is the pre-O counterpart of the channel importance.
        mBuilder.setContentTitle(data.get("title"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")))
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500, 100, 500})
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setTicker(data.get("message"))
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentText(data.get("message"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mBuilder.setSmallIcon(R.drawable.app_logo);
        } else {
            mBuilder.setSmallIcon(R.drawable.app_logo);
        }
        mBuilder.setContentIntent(contentIntent);

        // The fixed id 1 means each new push replaces the previous notification instead of
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 5000 ms timeout lets
     * the lock lapse on its own. While the field is set, a second call does nothing.
     */
    public void wakeLock(Context context) {
        if (mWackLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            mWackLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
            mWackLock.acquire(5000);
        }
    }

    /**
     * Clears the field so the next wakeLock call can create a new lock.
     */
    public void releaseWakeLock() {
        if (mWackLock != null) {
            mWackLock.release();
            mWackLock = null;
        }
    }

    /**
     * Builds a readable dump of a bundle for logging, e.g. a bundle with action "stamp" gives
     * "Bundle{ action => stamp; }Bundle"; a null bundle gives null.
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }
}
