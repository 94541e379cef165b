/*
 * Runs a background Bluetooth LE scan and turns a nearby device into a "tag" event. Each
 * advertisement whose parsed field 1 equals KONG_PCB_DATA goes to scanDevice, which keeps the last
 * two RSSI readings per address. When both pass a threshold, scanDevice calls tag, which vibrates,
 * pauses scanning and then either calls the remote API or asks MainActivity to log in. Scanning is
 * started and stopped by START/STOP broadcasts, Bluetooth state changes, screen-off and a delayed
 * resume. SharedPreferences flags (tag_flag, wait_tag_flag, pick_up) gate repeated tags across
 * these paths, and mScanningState keeps a scan from being started twice.
 */
package com.pelrirex.payg.Bluetooth;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.Lib.RequestApi;
import com.pelrirex.payg.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLeService extends Service {

    /**
     * Delay in milliseconds after a tag before tag_flag is cleared and scanning may resume; 3500
     * ms.
     */
    private long SCAN_PERIOD = 3500L;

    /**
     * Intent action that mMessageReceiver listens on for START and STOP commands.
     */
    private static final String PAYG_BLUETOOTH_INTENT = "bluetoothServiceIntent";
    /**
     * Preference key holding the login state; tag chooses between the API call and the login
     * prompt with it.
     */
    private static final String PAYG_IS_LOGIN = "is_login";
    private static final String PAYG_URL = "url";
    private static final String PAYG_IDX = "idx";
    private static final String PAYG_WEB_URL = "web_url";
    /**
     * Preference key of the order index sent with the pickup PUT request.
     */
    private static final String PAYG_ORDER_INDEX = "order_id";

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Compared as-is with parseFromBytesForKong(record, 1); advertisements that do not match are
     * ignored by both scan callbacks.
     */
    private static final String KONG_PCB_DATA = "0E160A180200";
    private static final String KONG_BELT_DATA = "02157F0A0A7AFB604684986091455F10AA1C00000001C3";

    /**
     * Set by scanDevice when every stored reading passes the threshold, and reset before tag runs;
     * distinct from the local of the same name in tag.
     */
    private boolean tagFlag = false;

    /**
     * Set when a group-mode tag stops scanning with the screen on, so screenReceiver restarts
     * scanning on screen-off; the delayed runnable in tag clears it.
     */
    private boolean useFlagForReStart = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings btSettings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;

    /**
     * Created in onCreate, so both handlers run their posts on the thread that created the
     * service; btHandler resumes scanning after a tag and delayedHandler clears wait_tag_flag.
     */
    private Handler btHandler;
    private Handler delayedHandler;

    private SharedPreferences prefs;
    /**
     * Kept so updateMainActivity can schedule the broadcast through an alarm when the screen is
     * off.
     */
    PendingIntent pIntent;
    AlarmManager am;

    private final static int STATE_STOP = 0;
    private final static int STATE_SCANNING = 1;

    /**
     * Only startScanning moves this to STATE_SCANNING, and only from STATE_STOP, which blocks a
     * second start of either scan API.
     */
    private int mScanningState = STATE_STOP;

    /**
     * Maps device address to int[2]: index 0 holds the newest RSSI and index 1 the one before it.
     */
    private Map<String, int[]> bleDeviceMap;


    /**
     * Legacy scan callback, used before Lollipop or when Common.old_model is set.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    if(BluetoothUuid.parseFromBytesForKong(scanRecord,1).equals(KONG_PCB_DATA)) {
                        if(BluetoothUuid.parseFromBytesForKong(scanRecord, 2).equals(KONG_BELT_DATA)) {
                        }
                    }

                    // Only matching advertisements go on to the RSSI check in scanDevice.
                    if(BluetoothUuid.parseFromBytesForKong(scanRecord,1).equals(KONG_PCB_DATA)) {
                        scanDevice(device, rssi);
                    }
                }
            };


    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");

        btHandler = new Handler();
        delayedHandler = new Handler();

        // A single preferences file holds both the tag gating flags and the login, url, idx,
        // web_url and pick_up values that tag reads.
        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        /**
         * Receives the START/STOP scanning commands
         */
        getApplicationContext().registerReceiver(
                mMessageReceiver, new IntentFilter(
                        PAYG_BLUETOOTH_INTENT));

        // Screen-off restarts scanning only after a group-mode tag has stopped it; see
        // screenReceiver.
        getApplicationContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        getApplicationContext().registerReceiver(bluetoothEventReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Both flags are persisted, so a true value left by an earlier run whose delayed reset
        // never ran would otherwise block every tag.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tag_flag", false);
        editor.putBoolean("wait_tag_flag", false);
        editor.commit();

        bleDeviceMap = new HashMap<String, int[]>();

        // The result is ignored here; startScanning calls initialize again when the object it
        // needs is still null.
        this.initialize();

        // Scanning starts at creation only when Common.isTopActivity reports false; otherwise it
        // waits for a START broadcast.
        if(!isTopActivity()) {

            startScanning();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY lets the system recreate the service after killing it, and onCreate then
        // registers the receivers and may start scanning again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Receivers are unregistered before stopping, and pending handler posts are removed so a
        // delayed resume cannot restart scanning after destruction.
        getApplicationContext().unregisterReceiver(mMessageReceiver);
        getApplicationContext().unregisterReceiver(screenReceiver);
        getApplicationContext().unregisterReceiver(bluetoothEventReceiver);
        stopScanning();
        btHandler.removeCallbacksAndMessages(null);
        delayedHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by broadcasts.
        return null;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        Log.d(TAG, "initialize");
        // Reloaded on every call, so a scan start that reinitializes picks up new thresholds; the
        // default RSSI threshold is -30.
        Common.modelRSSI = prefs.getInt("rssi", -30);
        Common.old_model = prefs.getBoolean("old_model", false);
        Common.useFlagGroup = prefs.getBoolean("useFlagGroup", false);
        Common.onceScanGroup = prefs.getBoolean("onceScanGroup", false);
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {

            // The manager is fetched once and reused on later calls.
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, so on this path initialize
        // fails until the STATE_ON broadcast triggers startScanning again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mLEScanner == null) {
                Log.e(TAG, "Unable to obtain a mLEScanner.");
                return false;
            }
        }

        return true;
    }

    /**
     * A new callback is made for each start and stored in mScanCallback, because stopScan must
     * receive the same instance that startScan got.
     */
    private ScanCallback makeCallback() {

        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                BluetoothDevice btDevice = result.getDevice();

                if(BluetoothUuid.parseFromBytesForKong(result.getScanRecord().getBytes(),1).equals(KONG_PCB_DATA)) {
                    if(BluetoothUuid.parseFromBytesForKong(result.getScanRecord().getBytes(), 2).equals(KONG_BELT_DATA)) {
                    }
                }

                if(BluetoothUuid.parseFromBytesForKong(result.getScanRecord().getBytes(),1).equals(KONG_PCB_DATA)) {
                    scanDevice(btDevice, result.getRssi());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are only logged and never reach scanDevice.
                for (ScanResult result : results) {
                    Log.i("ScanResult - Results", result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }

    public void startScanning() {

        Log.d(TAG, "startScanning");

        // Reinitializes when the object the chosen path needs is null: the adapter for the legacy
        // API, the scanner for the newer one.
        if (((mBluetoothAdapter == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.old_model)) ||
                ((mLEScanner == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model))) {
            if(!this.initialize()) {
                Log.w(TAG, "BluetoothAdapter or mLEScanner not initialized");
                return;
            }
        }
        // With Bluetooth disabled nothing starts and the state stays STOP, so a later STATE_ON
        // event can start the scan.
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model && mScanningState == STATE_STOP) {
                mScanCallback = makeCallback();
                // Low-latency mode with an empty filter list, so every advertisement reaches the
                // callback and matching is done in code.
                btSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                filters = new ArrayList<>();
                mScanningState = STATE_SCANNING;
                Log.d(TAG, "mLEScanner");
                mLEScanner.startScan(filters, btSettings, mScanCallback);

            } else {
                if (mScanningState == STATE_STOP) {
                    Log.d(TAG, "mBluetoothAdapter startLeScan : " + mLeScanCallback);
                    mScanningState = STATE_SCANNING;
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
    }

    public void stopScanning() {

        Log.d(TAG, "stopScanning");

        // Both clauses require a null adapter, so this early return happens only when no adapter
        // exists.
        if (((mBluetoothAdapter == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.old_model)) ||
                (mBluetoothAdapter == null && mLEScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model)) {
            Log.w(TAG, "BluetoothAdapter or mLEScanner not initialized");
            return;
        }
        // The state is reset even when the adapter is disabled, so the next startScanning is not
        // blocked.
        mScanningState = STATE_STOP;
        if (mBluetoothAdapter.isEnabled()) {

            // The newer API is stopped only if a callback from an earlier start exists; otherwise
            // stopLeScan is called on the legacy callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model && mScanCallback != null) {
                mLEScanner.stopScan(mScanCallback);
            } else {
                if (mLeScanCallback != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
    }

    /**
     * The BroadcastReceiver for receiving the action of activity fragment
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive : " + intent.getStringExtra("message"));
            // Messages other than START and STOP are ignored.
            switch (intent.getStringExtra("message")) {
                case "START":
                    startScanning();

                    break;
                case "STOP":
                    stopScanning();

                    break;
            }
        }
    };

    /**
     * The BroadcastReceiver for receiving the action when screen on/off
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Screen-off affects scanning only when a group-mode tag stopped it with the screen
            // on.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && useFlagForReStart) {
                startScanning();
            }
        }
    };

    /**
     * The BroadcastReceiver for receiving the action of enabling or disabling of bluetooth
     */
    private BroadcastReceiver bluetoothEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if(mBluetoothAdapter != null) {
                    // The adapter's current state is read rather than the intent extra; STATE_ON
                    // starts scanning, STATE_TURNING_OFF stops it before the radio goes down, and
                    // other states are ignored.
                    if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        /**
                         * When the bluetooth is on, it starts to bluetooth scan immediately
                         */
                        Log.d(TAG, "EVENT ON");
                        startScanning();
                    } else if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                        /**
                         * When the bluetooth is turning off, it stops to bluetooth scan immediately
                         */
                        Log.d(TAG, "EVENT OFF");
                        stopScanning();
                    }
                }
            }
        }
    };

    /**
     * It decides whether is touched
     * @param device
     * @param rssi
     */
    private void tag(final BluetoothDevice device, int rssi) {

        // In group mode with the screen off, the persisted tag_flag allows one tag until the
        // delayed reset. With the screen on, scanning stops and is marked for restart. Outside
        // group mode, scanning just stops.
        if(Common.useFlagGroup) {
            if(!this.isScreenOn()) {
                boolean tagFlag = prefs.getBoolean("tag_flag", false);
                if(tagFlag) {
                    return;
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("tag_flag", true);
                    editor.commit();
                }
            } else {
                useFlagForReStart = true;
                stopScanning();
            }
        } else {
            stopScanning();
        }

        Log.d(TAG, "tag BluetoothDevice : " + rssi + "//" + device.getAddress());

        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
        Log.d(TAG, "pickUpFlag : " + prefs.getBoolean("pick_up", false));

        Log.d(TAG, "loginFlag : " + prefs.getBoolean("is_login", false));

        Log.d(TAG, "getOrderInfo method : " + "POST");
        Log.d(TAG, "getOrderInfo url : " + prefs.getString("url", ""));
        Log.d(TAG, "getOrderInfo userIdx : " + prefs.getInt("idx", 0));
        Log.d(TAG, "getOrderInfo webUrl : " + prefs.getString("web_url", ""));

        String webUrl = prefs.getString("web_url", "");
        if(prefs.getBoolean(PAYG_IS_LOGIN, false)) {
            Bundle args = new Bundle();

            // On the pickup or order-history page with pick_up set, sends a PUT marking the stored
            // order with status "S". Clearing pick_up makes the next tag fall back to the
            // touch-terminal POST.
            if((webUrl.contains("?page=pickup") || webUrl.contains("?page=orderHistory")) && prefs.getBoolean("pick_up", false)) {
                args.putString("method", "PUT");
                // The host name is built from the stored "url" value used as a prefix.
                args.putString("url", "https://" + prefs.getString("url", "") + ".api.test.example/order");
                args.putLong("orderIdx", prefs.getLong(PAYG_ORDER_INDEX, 0));
                args.putInt("userIdx", prefs.getInt("idx", 0));
                args.putString("orderStatus", "S");
                args.putString("bluetoothId", device.getAddress());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pick_up", false);
                editor.putString("nfc_data_type", "ORDER");
                editor.commit();

            } else {
                args.putString("method", "POST");
                args.putString("url", "https://" + prefs.getString("url", "") + ".api.test.example/touch-terminal");
                args.putInt("userIdx", prefs.getInt("idx", 0));
                args.putString("bluetoothId", device.getAddress());
            }

            // The result comes in onPostExecute; the main thread does not wait for it.
            new RequestApi(args) {
                @Override
                protected void onPostExecute(RequestApi.ResponseJson responseJson) {
                    if(responseJson != null) {
                        // Only a failed response with the message "not authenticated" is acted on.
                        // With the screen off and the app on top, it is broadcast; otherwise
                        // MainActivity is launched with popFlag and the action is passed through
                        // preferences.
                        if(!responseJson.result && responseJson.msg != null && responseJson.msg.equals("not authenticated")) {
                            if(!isScreenOn() && isTopActivity()) {
                                updateMainActivity(getApplicationContext(), "logout_for_another_login", null);
                            } else {
                                Intent pIntent = new Intent(BluetoothLeService.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("action", "logout_for_another_login");
                                editor.commit();
                                pIntent.putExtra("popFlag", true);
                                startActivity(pIntent);

                            }
                        }
                    }
                }
            }.execute();

        } else {
            // Same delivery choice as above for "need_login", but here the action is also put in
            // the intent extra.
            if(!isScreenOn() && isTopActivity()) {
                updateMainActivity(getApplicationContext(), "need_login", null);
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("action", "need_login");
                editor.commit();
                Intent pIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pIntent.putExtra("popFlag", true);
                pIntent.putExtra("action", "need_login");
                startActivity(pIntent);
            }
        }

        btHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Allow tagging again and resume scanning after the scan period.

                if(Common.useFlagGroup) {
                    // Group mode clears tag_flag, and resumes scanning only if this tag stopped it
                    // and the app is not on top.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("tag_flag", false);
                    editor.commit();

                    if(useFlagForReStart && !isTopActivity()) {
                        startScanning();
                    }
                    useFlagForReStart = false;
                } else {
                    // Outside group mode, scanning resumes when the app is not on top or the
                    // screen is off.
                    if(!isTopActivity() || !isScreenOn()) startScanning();
                }
            }
        }, SCAN_PERIOD);
    }

    /**
     * It decides whether is on top of activity
     * @return
     */
    private boolean isTopActivity() {

        if(Common.isTopActivity(this)) {
            return true;
        } else {
            return  false;
        }
    }
    private boolean isScreenOn() {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn;
        // isInteractive is used from API 20; older versions use isScreenOn.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else {
            screenOn = powerManager.isScreenOn();
        }
        return screenOn;
    }
    private void updateMainActivity(Context context, String msg, Bundle args) {

        // Broadcast with action "bluetoothIntent" carrying the message and args extras.
        Intent intent = new Intent("bluetoothIntent");
        intent.putExtra("message", msg);
        intent.putExtra("args", args);
        if(isScreenOn()) {
            context.sendBroadcast(intent);
        } else {
            // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is then released
            // at once.
            wakeLock(this);
            releaseWakeLock();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras. Setting the alarm again replaces the earlier one, so only the latest message
            // is delivered if two calls come within 500 ms.
            pIntent = PendingIntent.getBroadcast(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            am = (AlarmManager) this
                    .getSystemService(ALARM_SERVICE);

            // From KitKat on, plain set may be deferred or batched, so setExact is used to fire
            // 500 ms from now, waking the device.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.d(TAG, "setExact : " + pIntent.toString());
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + 500, pIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + 500, pIntent);
            }
        }
    }
    /**
     * Holds at most one wake lock; null means none is held.
     */
    private PowerManager.WakeLock mWackLock = null;

    public void wakeLock(Context context) {
        // Does nothing while a lock is already held, so repeated calls do not acquire twice.
        if (mWackLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            mWackLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
            mWackLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (mWackLock != null) {
            mWackLock.release();
            mWackLock = null;
        }
    }

    /**
     * Example with threshold -30: the first sighting at -25 stores [-25, 0]. A second at -28
     * becomes [-28, -25]; index 0 gets +3, giving -25, and index 1 is -25, both above -30, so
     * tagFlag becomes true. Had the earlier reading been -32, the loop would stop with tagFlag
     * false.
     */
    private void scanDevice(BluetoothDevice device, int rssi) {
        if (bleDeviceMap.containsKey(device.getAddress())) {
            int[] rssiArr = bleDeviceMap.get(device.getAddress());
            if (rssiArr.length > 0) {
                rssiArr[1] = rssiArr[0];
            }
            rssiArr[0] = rssi;
            for (int i = 0; i < rssiArr.length; i++) {
                int rss;
                if (i == 0) {
                    rss = rssiArr[i] + 3;
                } else {
                    rss = rssiArr[i];
                }

                // A reading passes when above Common.modelRSSI, except that a threshold of exactly
                // -40 also needs the screen off. On a device whose Build.DEVICE equals the listed
                // code, any reading above -39 passes.
                if ((rss > Common.modelRSSI && (Common.modelRSSI != -40 || (Common.modelRSSI == -40 && !isScreenOn()))) || (Build.DEVICE.equals("c1lgt") && rss > -39)) {
                } else {
                    tagFlag = false;
                    break;
                }
                tagFlag = true;
            }
            bleDeviceMap.put(device.getAddress(), rssiArr);

            // In once-scan mode, a single raw reading above -30, such as -25, sets tagFlag
            // whatever the loop decided.
            if (Common.onceScanGroup) {
                if (rssi > -30) {
                    tagFlag = true;
                }
            }

        } else {
            // On the first sighting only the reading is recorded; index 1 stays 0 until the next
            // sighting shifts this value into it.
            int[] rssiArr = new int[2];
            rssiArr[0] = rssi;
            bleDeviceMap.put(device.getAddress(), rssiArr);
        }

        // wait_tag_flag debounces tags: it is set here and cleared after
        // Common.PAYG_WAIT_TAG_TIME, and while it is true a passing reading leaves tagFlag set
        // without tagging.
        if (tagFlag && !prefs.getBoolean("wait_tag_flag", false)) {
            tagFlag = false;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("wait_tag_flag", true);
            editor.commit();

            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("wait_tag_flag", false);
                    editor.commit();
                }
            }, Common.PAYG_WAIT_TAG_TIME);

            // Called after the reset is scheduled, so the debounce window runs even while tag
            // works.
            tag(device, rssi);
        }
    }
}
