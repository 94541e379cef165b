/*
 * Routes notification messages to MainActivity. onReceive, used as a broadcast receiver, and the
 * static onReceiveMessage both read the "message" and "args" extras and log them. For eleven known
 * message kinds they pass args to action, and any other message is dropped. action hands args
 * straight to Common.updateMainActivity when Common.isTopActivity reports true. Otherwise it
 * starts MainActivity in a new task with the action, order_id, store_id and pay_no values copied
 * from args.
 */
package com.pelrirex.payg.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelrirex.payg.Lib.Common;
import com.pelrirex.payg.MainActivity;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message"); // get message
        Bundle args = intent.getBundleExtra("args"); // get message's detail content
        Log.d("NotificationReceiver-", "message : " + message);
        Log.d("NotificationReceiver-", "Bundle : " + bundle2string(args));

        // Only the listed message kinds reach action; any other value matches no case and nothing
        // happens.
        switch (message) {
            case "pay_toss":
            case "req_pay":
            case "req_PAYG_pay":
            case "order_wait":
            case "order_ready":
            case "order_pickup":
            case "order_cancel":
            case "order_delivery":
            case "waiting_user":
            case "need_auth":
            case "ad":
                action(context, args);
                break;
        }
    }

    /**
     * Same routing as onReceive, but static, so code holding an Intent can use it without a
     * receiver instance.
     */
    public static void onReceiveMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message"); // get message
        Bundle args = intent.getBundleExtra("args"); // get message's detail content
        Log.d("NotificationReceiver-", "message : " + message);
        Log.d("NotificationReceiver-", "Bundle : " + bundle2string(args));

        switch (message) {
            case "pay_toss":
            case "req_pay":
            case "req_PAYG_pay":
            case "order_wait":
            case "order_ready":
            case "order_pickup":
            case "order_cancel":
            case "order_delivery":
            case "waiting_user":
            case "need_auth":
            case "ad":
                action(context, args);
                break;
            default:
            break;
        }
    }

    // Bundle 내용을 로그용 문자열로 변환
    public static String bundle2string(Bundle bundle){
        if(bundle==null){
            // Returning null makes the log line read "Bundle : null".
            return null;
        }
        String string = "Bundle{";
        // Keys appear in keySet iteration order; for action=order_ready and order_id=5 this gives
        // "Bundle{ action => order_ready; order_id => 5; }Bundle".
        for(String key : bundle.keySet()){
            string += " " + key + " => " +  bundle.get(key) + ";";
        }
        return string + " }Bundle";
    }

    public static void action(Context context, Bundle args) {
        Log.d("NotificationReceiver-", "args.getString(Common.PAYG_ACTION) : " + args.getString("action"));
        // FLAG_ACTIVITY_NEW_TASK lets an activity be started from a non-Activity context such as a
        // receiver's.
        Intent pIntent = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pIntent.putExtra("action", args.getString("action"));
        // getLong returns 0 when the key is absent or not a long, so missing ids reach
        // MainActivity as 0.
        pIntent.putExtra("order_id", args.getLong("order_id"));
        pIntent.putExtra("store_id", args.getLong("store_id"));
        pIntent.putExtra("pay_no", args.getString("pay_no"));

        // On this branch the whole Bundle is passed and pIntent is not used; otherwise
        // MainActivity gets only the four copied extras.
        if (Common.isTopActivity(context)) {
            // main activity 가 실행되고 있으면 바로 요청사항을 처리한다.
            Common.updateMainActivity(context, args.getString("action"), args);
        } else {
            context.startActivity(pIntent);
        }
    }
}
