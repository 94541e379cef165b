package com.pelrirex.payg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrirex.payg.Bluetooth.BluetoothLeBindService;
import com.pelrirex.payg.Bluetooth.BluetoothLeService;
import com.pelrirex.payg.Firebase.MyFirebaseMessagingService;
import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.Lib.RequestApi;
import com.pelrirex.payg.Nfc.NfcService;

import java.util.concurrent.ExecutionException;

public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private WebView webView;
    private SharedPreferences pref;
    private IRemoteService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pref.edit().putString("web_url", url).commit();
                try {
                    if (mService != null) mService.setWebUrl(url);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // 이 기종의 스캔 설정을 받아 백그라운드 스캐너가 읽는 키로 저장
        requestModelRSSI();

        startService(new Intent(this, BluetoothLeService.class));
        startService(new Intent(this, NfcService.class));
        bindService(new Intent(this, BluetoothLeBindService.class), mConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(mMessageReceiver, new IntentFilter(Common.PAYG_BLUETOOTH_INTENT));

        openIntent(getIntent(), Common.H_MAIN_PAGE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openIntent(intent, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendScanCommand("STOP");
        try {
            if (mService != null) mService.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendScanCommand("START");
        try {
            if (mService != null) mService.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMessageReceiver);
        try {
            if (mService != null) mService.unregisterCallback(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    private void sendScanCommand(String message) {
        Intent intent = new Intent("bluetoothServiceIntent");
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    private void requestModelRSSI() {
        Bundle data = new Bundle();
        data.putString("method", "POST");
        data.putString("url", Common.PROTOCOL + Common.API_DEFULAT_URL + "/android-rssi/" + Build.MODEL);
        try {
            RequestApi.ResponseJson result = new RequestApi(data).execute().get();
            if (result != null && result.result) {
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("rssi", Common.modelRSSI);
                edit.putBoolean("old_model", Common.old_model);
                edit.putBoolean("useFlagGroup", Common.useFlagGroup);
                edit.putBoolean("onceScanGroup", Common.onceScanGroup);
                edit.commit();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the page that the intent asks for (or page), then takes its action or NFC tag.
     */
    private void openIntent(Intent intent, String page) {
        String action = intent.getStringExtra(Common.PAYG_ACTION);
        if (Common.PAYG_ACTION_FINISH_KPAY.equals(action)) {
            page = intent.getStringExtra(Common.PAYG_KPAY_RETURN_URL);
            action = null;
        } else if (intent.getStringExtra("url") != null) {
            page = "http://" + intent.getStringExtra("url");
        }
        if (page != null) {
            webView.loadUrl(page);
        }

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            readTag(intent);
        }

        if (action == null && intent.getBooleanExtra("popFlag", false)) {
            action = pref.getString(Common.PAYG_ACTION, null);
            pref.edit().remove(Common.PAYG_ACTION).commit();
        }
        if (action != null) {
            action(action, intent.getExtras());
        }
    }

    private void readTag(Intent intent) {
        if (pref.getBoolean(Common.PAYG_WAIT_TAG_FLAG, false)) {
            return;
        }
        StringBuilder nfcData = new StringBuilder();
        for (byte b : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)) {
            nfcData.append(String.format("%02X", b));
        }
        pref.edit().putBoolean(Common.PAYG_WAIT_TAG_FLAG, true)
                .putString(Common.PAYG_NFC_DATA, nfcData.toString()).commit();

        Bundle args = new Bundle();
        args.putString(Common.PAYG_NFC_DATA, nfcData.toString());
        args.putString(Common.PAYG_NFC_DATA_TYPE, pref.getString(Common.PAYG_NFC_DATA_TYPE, Common.PAYG_DEFAULT_NFC_DATA_TYPE));
        showPage("nfc", args);

        // NfcService 가 잠시 후 태그 대기 상태를 해제
        Intent nIntent = new Intent(Common.PAYG_NFC_INTENT);
        nIntent.putExtra("action", "delayed");
        sendBroadcast(nIntent);
    }

    /**
     * Takes an action from a push, a notification, a service or a start intent.
     */
    void action(String action, Bundle args) {
        Log.d(TAG, "action : " + action);
        try {
            switch (action) {
                case "need_login":
                    webView.loadUrl(Common.H_MAIN_PAGE + "?page=needlogin");
                    break;
                case "logout_for_another_login":
                    pref.edit().putBoolean("is_login", false).commit();
                    if (mService != null) mService.setLoginFlag(false);
                    webView.loadUrl(Common.H_MAIN_PAGE + "?page=login");
                    break;
                case "close_pick_up":
                    closePickUp();
                    break;
                case "go_main":
                    webView.loadUrl(Common.H_MAIN_PAGE);
                    break;
                case "remove_notification":
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MyFirebaseMessagingService.NOTIFICATION_ID);
                    break;
                case "order_pickup":
                    long orderIdx = args == null ? 0 : args.getLong(Common.PAYG_ORDER_INDEX);
                    pref.edit().putBoolean(Common.PAYG_PICK_UP_TAG, true).putLong(Common.PAYG_ORDER_INDEX, orderIdx).commit();
                    if (mService != null) {
                        mService.setPickUpFlag(true);
                        mService.setOrderIdx(orderIdx);
                    }
                    showPage("pickup", args);
                    break;
                case "ad":
                    Common.requestADPushApi("open");
                    showPage(action, args);
                    break;
                default:
                    showPage(action, args);
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void showPage(String page, Bundle args) {
        Uri.Builder builder = Uri.parse(Common.H_MAIN_PAGE).buildUpon().appendQueryParameter("page", page);
        if (args != null) {
            for (String key : args.keySet()) {
                if (args.get(key) != null) builder.appendQueryParameter(key, String.valueOf(args.get(key)));
            }
        }
        webView.loadUrl(builder.build().toString());
    }

    void closePickUp() {
        webView.loadUrl(Common.H_MAIN_PAGE + "?page=orderHistory");
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            action(intent.getStringExtra("message"), intent.getBundleExtra("args"));
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IRemoteService.Stub.asInterface(service);
            try {
                mService.registerCallback(mCallback);
                mService.setLoginFlag(pref.getBoolean("is_login", false));
                mService.setUserIdx(pref.getInt("idx", 0));
                mService.setPickUpFlag(pref.getBoolean(Common.PAYG_PICK_UP_TAG, false));
                mService.setWebUrl(pref.getString("web_url", ""));
                mService.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final IRemoteServiceCallback.Stub mCallback = new IRemoteServiceCallback.Stub() {
        @Override
        public void getInfoForTag() throws RemoteException {
            mService.checkData();
        }

        @Override
        public void getPickUpInfo() throws RemoteException {
            mService.setMethod("PUT");
            mService.setUrl("https://" + pref.getString("url", "") + ".api.test.example/order");
            mService.setOrderIdx(pref.getLong(Common.PAYG_ORDER_INDEX, 0));
            mService.setUserIdx(pref.getInt("idx", 0));
            mService.setOrderStatus("S");
            mService.requestPickUpApi();
        }

        @Override
        public void getOrderInfo() throws RemoteException {
            mService.setMethod("POST");
            mService.setUrl("https://" + pref.getString("url", "") + ".api.test.example/touch-terminal");
            mService.setUserIdx(pref.getInt("idx", 0));
            mService.requestOrderApi();
        }

        @Override
        public void closePickUp() {
            MainActivity.this.closePickUp();
        }

        @Override
        public void setPickUpFlagFalse() throws RemoteException {
            pref.edit().putBoolean(Common.PAYG_PICK_UP_TAG, false).commit();
            mService.setPickUpFlag(false);
        }
    };

    /**
     * Called by the page's JavaScript.
     */
    class AndroidBridge {
        @JavascriptInterface
        public void setLogin(boolean isLogin, int idx, String url) {
            pref.edit().putBoolean("is_login", isLogin).putInt("idx", idx).putString("url", url).commit();
            try {
                if (mService != null) {
                    mService.setLoginFlag(isLogin);
                    mService.setUserIdx(idx);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setBluetoothList(String list) {
            pref.edit().putString(Common.PAYG_BLUETOOTH_LIST, list).commit();
        }
    }
}
