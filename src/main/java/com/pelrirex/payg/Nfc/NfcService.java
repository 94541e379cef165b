/*
 * Keeps the "wait_tag_flag" preference false by default. The flag is reset when the service is
 * created, and again a fixed delay after any "nfcServiceIntent" broadcast whose "action" extra is
 * "delayed". The preferences file is the one named after MainActivity's simple name, so other code
 * reading that file sees this flag. The receiver is registered on the application context in
 * onCreate and unregistered from it in onDestroy, so the two calls must stay paired.
 */
package com.pelrirex.payg.Nfc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.MainActivity;

public class NfcService extends Service {

    private static final String TAG = NfcService.class.getSimpleName();
    private SharedPreferences prefs;
    private Handler delayedHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the preferences file named after MainActivity's simple class name, shared with any
        // code that reads the same file.
        prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("wait_tag_flag", false); // receiver status 재생성
        // commit writes synchronously, so the flag is already false before the receiver below can
        // react to a broadcast.
        editor.commit();

        // Handler is bound to the thread running onCreate, so the delayed runnables run on that
        // thread.
        delayedHandler = new Handler();
        // Service 에서 받은 메시지를 처리
        this.getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("nfcServiceIntent"));

    }

    @Override
    public void onDestroy() {
        // Unregistering must use the same application context that registered the receiver in
        // onCreate.
        this.getApplicationContext().unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works when started.
        return null;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            // Broadcasts without an "action" extra are ignored.
            if (action == null) return;
            switch (action) {
                // Each "delayed" broadcast posts its own runnable and none are cancelled, so three
                // broadcasts give three clears, each PAYG_WAIT_TAG_TIME milliseconds after its own
                // broadcast.
                case "delayed":
                    // 잠시 후 태그 대기 상태를 해제
                    delayedHandler.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("wait_tag_flag", false);
                            editor.commit();
                        }
                    }, Common.PAYG_WAIT_TAG_TIME);
                    break;
            }
        }
    };

}
