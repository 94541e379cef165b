/*
 * Runs a bound Android service that scans for Bluetooth LE advertisements, keeps the last two
 * signal strengths of each matching device, and treats a device as tagged when both readings are
 * strong enough. Clients drive it through the IRemoteService stub, starting and stopping scans and
 * pushing login state, the current web URL and request parameters that later feed the order and
 * pick-up API requests. A tag runs from a scan callback through scanDevice, which uses the shared
 * preference wait_tag_flag as a lock, then either brings MainActivity forward or calls tag().
 * tag() stops scanning, stores the device address, asks the registered client callback for tag
 * handling and schedules a conditional restart. Scanning uses BluetoothLeScanner on Lollipop and
 * later unless Common.old_model is set, and the older LeScanCallback API otherwise; mScanningState
 * stops a second start while one scan is running.
 */
package com.pelrirex.payg.Bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import com.pelrirex.payg.IRemoteService;
import com.pelrirex.payg.IRemoteServiceCallback;
import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.Lib.RequestApi;
import com.pelrirex.payg.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class BluetoothLeBindService extends Service {
    private final static String TAG = BluetoothLeBindService.class.getSimpleName();

    /**
     * Also used as the delay, in milliseconds, before tag() tries to restart scanning.
     */
    private static final long SCAN_PERIOD = 3500;   //scan interval
    /**
     * Compared with the value BluetoothUuid.parseFromBytesForKong returns for field 1 of each scan
     * record; only advertisements that match reach scanDevice.
     */
    private static final String KONG_PCB_DATA = "0E160A180200";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings btSettings;
    private List<ScanFilter> filters;
    private ScanCallback mScanCallback;
    /**
     * Set by the RSSI check in scanDevice and shared by all devices; a first sighting of a device
     * leaves it as it was.
     */
    private boolean tagFlag = false;
    private Boolean loginFlag = false;
    private Boolean pickUpFlag = false;
    /**
     * Page URL pushed by the client; tag(), checkData and both API results pick their branch by
     * the markers it contains.
     */
    private String webUrl = "";
    private String method = "";
    private String url = "";
    /**
     * Address of the last tagged device, sent as bluetoothId in both API requests and looked up in
     * the stored bluetooth_list.
     */
    private String addr = "";
    private long orderIdx = 0;
    private int userIdx = 0;
    private String orderStatus = "";

    private SharedPreferences prefs;

    private static final int STATE_STOP = 0;
    private static final int STATE_SCANNING = 1;


    /**
     * Only STATE_STOP lets startScanning begin a scan; stopScanning and the binder's
     * setScanningState are the only ways back to STATE_STOP.
     */
    private int mScanningState = STATE_STOP;

    public class LocalBinder extends Binder {
        public BluetoothLeBindService getService() {
            return BluetoothLeBindService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears the tag lock so that a value left in preferences, for example after onDestroy
        // dropped the pending reset, cannot block tagging in a new service instance.
        editor.putBoolean("wait_tag_flag",false);
        editor.commit();
        // The handlers are created here, so they post to the looper of the thread that runs
        // onCreate.
        btHandler = new Handler();
        delayedHandler = new Handler();
        bleDeviceMap = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        stopScanning();
        // Drops the pending scan restart and the pending wait_tag_flag reset; the reset is safe to
        // lose because onCreate clears the flag again.
        btHandler.removeCallbacksAndMessages(null);
        delayedHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the AIDL stub, so every control call goes through IRemoteService.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        // Holds a single client; registerCallback replaces any earlier one, and tag(), checkData
        // and requestPickUpApi call it without a null check.
        private IRemoteServiceCallback callback;

        public void init()
        {
            initialize();
        }
        public void start()
        {
            startScanning();
        }
        public void stop()
        {
            stopScanning();
        }

        // Lets the client override the scan state; setting STATE_STOP lets the next startScanning
        // begin again even though no stop call was made.
        public void setScanningState(int state)
        {
            mScanningState = state;
        }

        public IRemoteServiceCallback getCallback()
        {
            return callback;
        }

        public void registerCallback(IRemoteServiceCallback cb)
        {
            callback = cb;
        }

        public void unregisterCallback(IRemoteServiceCallback cb)
        {
            // Clears whatever callback is stored, whatever the argument is.
            callback = null;
        }

        public void setPickUpFlag(boolean puf)
        {
            pickUpFlag = puf;
        }

        public void setLoginFlag(boolean lf)
        {
            loginFlag = lf;
        }

        public void setWebUrl(String wu)
        {
            webUrl = wu;
        }

        public void setMethod(String m)
        {
            method = m;
        }

        public void setUrl(String u)
        {
            url = u;
        }

        public void setOrderIdx(long oi)
        {
            orderIdx = oi;
        }

        public void setUserIdx(int ui)
        {
            userIdx = ui;
        }

        public void setOrderStatus(String os)
        {
            orderStatus = os;
        }


        // Posts method, url, userIdx and the tagged address through RequestApi. The only response
        // it forwards is a failed result with the message "not authenticated", which tells
        // MainActivity to log out.
        public void requestOrderApi()
        {
            Bundle bundle = new Bundle();
            Log.d(TAG,"getOrderInfo method : " + method);
            Log.d(TAG,"getOrderInfo url : " + url);
            Log.d(TAG,"getOrderInfo userIdx : " + userIdx);
            bundle.putString("method",method);
            bundle.putString("url",url);
            bundle.putInt("userIdx",userIdx);
            bundle.putString("bluetoothId",addr);
            // The result comes in onPostExecute; the main thread does not wait for it. addr is
            // the last tagged device address, or empty if none has been tagged.
            new RequestApi(bundle) {
                @Override
                protected void onPostExecute(RequestApi.ResponseJson responseJson) {
                    if(responseJson != null)
                    {
                        if(!responseJson.result && responseJson.msg != null && responseJson.msg.equals("not authenticated"))
                        {
                            Common.updateMainActivity(getApplicationContext(),"logout_for_another_login",null);
                        }else{
                            if(responseJson.result) {
                                if(webUrl.contains("?page=pickup")) {


                                }
                            }
                        }
                    }
                }
            }.execute();
        }

        // Sends the pick-up request with orderIdx and orderStatus added to the order request's
        // fields; a RemoteException from the callback is only printed, and no request is sent
        // then.
        public void requestPickUpApi() {
            try {
                Bundle bundle = new Bundle();
                Log.d(TAG,"getPickUpInfo method : " + method);
                Log.d(TAG,"getPickUpInfo url : " + url);
                Log.d(TAG,"getPickUpInfo orderIdx : " + orderIdx);
                Log.d(TAG,"getPickUpInfo userIdx : " + userIdx);
                Log.d(TAG,"getPickUpInfo orderStatus : " + orderStatus);
                bundle.putString("method", method);
                bundle.putString("url", url);
                bundle.putLong("orderIdx", orderIdx);
                bundle.putInt("userIdx", userIdx);
                bundle.putString("orderStatus", orderStatus);
                bundle.putString("bluetoothId", addr);
                // The client's pick-up flag is cleared before the request is sent, so it is
                // cleared even when the request fails.
                callback.setPickUpFlagFalse();
                // The result comes in onPostExecute; the main thread does not wait for it.
                new RequestApi(bundle) {
                    @Override
                    protected void onPostExecute(RequestApi.ResponseJson responseJson) {
                        Log.d(TAG,"webUrl : " + webUrl);
                        // The pickup check is case-sensitive, while orderhistory is matched on the
                        // lowercased URL, so "?page=orderHistory" also matches this branch.
                        if(responseJson != null && responseJson.result && webUrl.contains("?page=pickup"))
                        {
                            Common.updateMainActivity(getApplicationContext(),"close_pick_up",null);
                        } else if(responseJson != null && responseJson.result && webUrl.toLowerCase().contains("?page=orderhistory")){
                            Common.updateMainActivity(getApplicationContext(),"go_main",null);
                        } else if(responseJson != null && !responseJson.result && (responseJson.msg != null && responseJson.msg.equals("not authenticated"))){
                            Common.updateMainActivity(getApplicationContext(),"logout_for_another_login",null);
                        }
                        // Sent after every response, null or not, so the notification goes away
                        // whatever branch ran.
                        Common.updateMainActivity(getApplicationContext(),"remove_notification",null);
                    }
                }.execute();
            }catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }

        // Called after a tag to decide what the client should do; it vibrates for 1000 ms first in
        // every case, including when the user is logged out.
        public void checkData() {
            try {
                Log.d(TAG, "webUrl : " + webUrl);
                Log.d(TAG, "pickUpFlag : " + pickUpFlag);
                Log.d(TAG, "loginFlag : " + loginFlag);
                String bluetoothList = prefs.getString("bluetooth_list", "");
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                if (loginFlag)
                {
                    // bluetooth_list is a single stored string, so this is a substring test of the
                    // tagged address, not a list lookup.
                    if(bluetoothList.contains(addr)) {
                        // Pick-up handling needs both a pickup or orderHistory page and
                        // pickUpFlag; any other case, including an address not in the list, falls
                        // back to the order request.
                        if ((webUrl.contains("?page=pickup") || webUrl.contains("?page=orderHistory")) && pickUpFlag) {
                            callback.getPickUpInfo();
                        } else {
                            callback.getOrderInfo();
                        }
                    }else{
                        callback.getOrderInfo();
                    }
                } else {
                    Bundle bundle = new Bundle();
                    // With no login, the client callback is not called; MainActivity gets a
                    // "need_login" message with an empty bundle instead.
                    Common.updateMainActivity(getApplicationContext(), "need_login", bundle);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Returns false when no BluetoothManager or adapter is available, or, on the LE scanner path,
     * when getBluetoothLeScanner returns null. Bluetooth being off makes it return null.
     */
    public boolean initialize()
    {
        Log.d(TAG,"initialize");
        boolean result;
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // The adapter is fetched again on each call, while the manager is looked up only once.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            result = false;
        }else {
            result = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model) {
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mLEScanner == null) {
                    Log.e(TAG,"Unable to obtain a mLEScanner.");
                    return false;
                }
            }
        }
        return result;
    }
    /**
     * A fresh callback is built for each scan start; stopScanning must pass that same object to
     * stopScan.
     */
    private ScanCallback makeCallback() {


        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice btDevice = result.getDevice();
                if(BluetoothUuid.parseFromBytesForKong(result.getScanRecord().getBytes(), 1).equals(KONG_PCB_DATA)) {

                    if(BluetoothUuid.parseFromBytesForKong(result.getScanRecord().getBytes(), 2).equals("02157F0A0A7AFB604684986091455F10AA1C00000001C3")) {


                    }
                    // The RSSI of this single advertisement goes on to the proximity check.
                    scanDevice(btDevice, result.getRssi());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are only logged and never reach scanDevice.
                for(ScanResult result : results) {
                    Log.i("ScanResult - Results", result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e("Scan Failed", "Error Code: " + errorCode);
            }
        };
    }
    public void startScanning()
    {
        Log.d(TAG,"startScanning");
        // Lazily initialize; scanning continues if initialization succeeds
        if((mBluetoothAdapter == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.old_model) || mLEScanner == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model) && !initialize()) {
            // Reached only when the scanner object this path needs was missing and initialize()
            // could not supply it.
            Log.w(TAG, "BluetoothAdapter or mLEScanner not initialized");
        }else {
            Log.d(TAG,"mScanningState : " + mScanningState);
            Log.d(TAG,"SDK_INT : " + Build.VERSION.SDK_INT);
            // With Bluetooth off, nothing starts and mScanningState is left unchanged.
            if(mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model && mScanningState == STATE_STOP) {
                    mScanCallback = makeCallback();
                    btSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    // An empty filter list means every advertisement reaches the callback, and the
                    // match is made in onScanResult.
                    filters = new ArrayList<ScanFilter>();
                    // The state is set before startScan, so a second call arriving meanwhile sees
                    // STATE_SCANNING and does nothing.
                    mScanningState = STATE_SCANNING;

                    Log.d(TAG, "mLEScanner");
                    Log.d(TAG,"startScanning : " + mScanCallback.toString());
                    mLEScanner.startScan(filters, btSettings, mScanCallback);
                }else if (mScanningState == STATE_STOP) {

                    Log.d(TAG, "startLeScan");
                    mScanningState = STATE_SCANNING;
                    // The legacy path reuses the single mLeScanCallback field, which stopScanning
                    // passes back to stopLeScan.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
    }

    public void stopScanning()
    {
        Log.d(TAG,"stopScanning");
        // On the LE scanner path this needs a scanner and an enabled adapter; on the legacy path
        // it needs a non-null, enabled adapter. Otherwise the state is not reset.
        if((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model) && (mLEScanner != null && mBluetoothAdapter.isEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.old_model)) {
            mScanningState = STATE_STOP;
            if(mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Common.old_model && mScanCallback != null) {
                    mLEScanner.stopScan(mScanCallback);
                } else if (mLeScanCallback != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        } else {
            Log.w(TAG, "BluetoothAdapter or mLEScanner not initialized");
        }
    }

    private Handler btHandler;
    private Handler delayedHandler;
    /**
     * Starts the tag action: scanning pauses so the same device is not tagged again at once, and
     * the address is kept for the later API requests.
     */
    private void tag(BluetoothDevice device, int rssi)
    {
        stopScanning();
        addr = device.getAddress();
        try {
            // mBinder is final and set at construction, so the check passes; getCallback() returns
            // whatever the client last registered.
            if (mBinder != null) mBinder.getCallback().getInfoForTag();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // After SCAN_PERIOD (3500 ms), scanning resumes only if Bluetooth is on, the screen is
        // interactive and this app is in front. webUrl must also contain none of the three
        // excluded markers. Otherwise scanning stays stopped until start() is called through the
        // binder.
        btHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isTopActivity = Common.isTopActivity(BluetoothLeBindService.this);
                Log.d(TAG, "mBluetoothAdapter.isEnabled() : " + mBluetoothAdapter.isEnabled());
                Log.d(TAG, "isScreenOn : " + isScreenOn());
                Log.d(TAG, "isTopActivity : " + isTopActivity);
                Log.d(TAG, "webUrl.contains(\"?page=login\") : " + webUrl.contains("?page=login"));
                Log.d(TAG, "webUrl : " + webUrl);
                if (mBluetoothAdapter.isEnabled() && isScreenOn() && isTopActivity && !webUrl.contains("?page=login") && !webUrl.contains("?page=needlogin") && !webUrl.contains("toss.im")) {
                    Log.d(TAG, "postDelayed : startScanning");
                    startScanning();
                }
            }
        }, SCAN_PERIOD);
    }

    /**
     * Reports whether the device is interactive, and is used only to decide if tag() restarts
     * scanning.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // API 20 이상
            isScreenOn = pm.isInteractive();
        } else {
            // API 20 미만
            isScreenOn = pm.isScreenOn();
        }
        return isScreenOn;
    }
    /**
     * Maps a device address to two RSSI readings: index 0 is the newest and index 1 the one before
     * it. Entries are never removed.
     */
    private Map<String, int[]> bleDeviceMap;
    /**
     * A device counts as tagged only from its second sighting on, when both stored readings pass
     * the threshold check; a tag also needs the wait_tag_flag lock to be free.
     */
    private void scanDevice(BluetoothDevice device, int rssi)
    {
        if(bleDeviceMap.containsKey(device.getAddress())) {
            int[] rssiArr = bleDeviceMap.get(device.getAddress());
            // Moves the previous newest reading into slot 1 before the new reading is stored in
            // slot 0.
            if(rssiArr.length > 0) rssiArr[1] = rssiArr[0];
            rssiArr[0] = rssi;
            // The newest reading gets +3 and the older one -3. With a threshold of -60 and
            // readings -55 then -58, -58+3=-55 and -55-3=-58 both stay above -60, so tagFlag ends
            // true; if the older reading were -58, -61 would fail and tagFlag would end false.
            for (int i = 0; i < rssiArr.length; i++) {
                int rss;
                if (i == 0) rss =  rssiArr[i] + 3;
                else rss =  rssiArr[i] - 3;
                // On a device whose Build.DEVICE is "c1lgt", a reading fails only if it is also at
                // or below -39, so a weak reading must meet both limits there.
                if ((rss <= Common.modelRSSI) && (!Build.DEVICE.equals("c1lgt") || rss <= -39)) {
                    tagFlag = false;
                    break;
                }
                tagFlag = true;
            }
            bleDeviceMap.put(device.getAddress(), rssiArr);
        }else{
            // First sighting: slot 1 stays 0 and is replaced by this reading on the next sighting,
            // before the loop reads it.
            int[] rssiArr = new int[2];
            rssiArr[0] = rssi;
            bleDeviceMap.put(device.getAddress(), rssiArr);
        }
        // wait_tag_flag works as a lock kept in preferences, so only one tag starts per
        // Common.PAYG_WAIT_TAG_TIME window.
        if(tagFlag && !prefs.getBoolean("wait_tag_flag",false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("wait_tag_flag", true);
            editor.commit();
            // Releases the lock and clears tagFlag once the wait time has passed; onDestroy can
            // cancel this, and onCreate then clears the flag.
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("wait_tag_flag", false);
                    editor.commit();
                    tagFlag = false;
                }
            }, Common.PAYG_WAIT_TAG_TIME);
            // When the app is not in front, the tag is not processed; MainActivity is opened with
            // popFlag and scanning keeps running.
            if (!Common.isTopActivity(this)) {
                Intent pIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pIntent.putExtra("popFlag",true);
                startActivity(pIntent);
            }else {
                tag(device, rssi);
            }
        }
    }
    
    /**
     * The legacy scan callback, used below Lollipop or when Common.old_model is set; it applies
     * the same field-1 match as onScanResult before calling scanDevice.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                    if(BluetoothUuid.parseFromBytesForKong(scanRecord, 1).equals(KONG_PCB_DATA)) {
                        if(BluetoothUuid.parseFromBytesForKong(scanRecord, 2).equals("02157F0A0A7AFB604684986091455F10AA1C00000001C3")) {


                        }
                    }
                    // Field 1 is parsed again here, and only a match passes the device and its
                    // RSSI to scanDevice.
                    if(BluetoothUuid.parseFromBytesForKong(scanRecord, 1).equals(KONG_PCB_DATA)) {
                        scanDevice(device, rssi);
                    }
                }
    };
}
