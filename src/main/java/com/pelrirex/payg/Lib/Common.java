/*
 * Holds shared constants and process-wide state, plus helpers the push service uses: a foreground
 * check, a screen check, delivery of an event to MainActivity as a broadcast, and the ad-push
 * report. RequestApi overwrites the scanning fields from server replies. The push service fills
 * the ad fields before requestADPushApi reads them.
 */
package com.pelrirex.payg.Lib;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class Common {
	// Action 값 정의
	public static final String PAYG_ACTION = "action";
	public static final String PAYG_ACTION_FINISH_KPAY = "action_finish_kpay";

	// Intent 연동 키 값
	public static final String PAYG_BLUETOOTH_INTENT = "bluetoothIntent";
	public static final String PAYG_NFC_INTENT = "nfcServiceIntent";
	public static final String PAYG_PUSH_INTENT = "pushIntent";

	// Bluetooth Data 연동 키 값
	public static final String PAYG_STORE_INDEX = "store_id";
	public static final String PAYG_BLUETOOTH_LIST = "bluetooth_list";
	public static final String PAYG_WAITING_INDEX = "waiting_id";		// 대기 번호 인덱스
	public static final String PAYG_ORDER_INDEX = "order_id";			// 주문 인덱스
	public static final String PAYG_PAY_NO = "pay_no";					// 결제 번호
	public static final String PAYG_WAIT_TIME = "wait_time";			// 대기 시간
	public static final String PAYG_BANNER_TIME = "banner_time";		// 배너 사라지는 시간

	// Tmoney Data 연동 키 값
	public static final String PAYG_NFC_DATA = "nfc_data";
	public static final String PAYG_NFC_DATA_TYPE = "nfc_data_type";
	public static final String PAYG_DEFAULT_NFC_DATA = "";
	public static final String PAYG_DEFAULT_NFC_DATA_TYPE = "ORDER";

	// QR 코드, 키 값
	public static final String PAYG_PICK_UP_TAG = "pick_up";

	public static final String PAYG_SESSION_ID = "session_id";

	// Main Page Url
	public static final String H_MAIN_PAGE = "http://m.app.example/app/";

	// Main Page Host Name
	public static final String MAIN_PAGE_URL = "m.app.example";

	public static final String PAYG_PACKAGE_NAME = "com.pelrirex.payg";

	public static final int PAYG_WAIT_TAG_TIME = 500;
	public static final String PAYG_TAG_FLAG = "tag_flag";
	public static final String PAYG_WAIT_TAG_FLAG = "wait_tag_flag";

	public static final String PAYG_KPAY_RETURN_URL = "kpay_return_url";

	/**
	 * Defaults used until a reply from the android-rssi endpoint replaces them in RequestApi; the
	 * three flags are only ever switched to true there.
	 */
	public static int modelRSSI = -36;
	public static boolean old_model = false;
	public static boolean useFlagGroup = false;
	public static boolean onceScanGroup = false;

	public static final String PROTOCOL = "https://";
	public static final String API_DEFULAT_URL = "api.service.example";

	/**
	 * Filled from an ad push payload. ad_user_id alone starts null, so requestADPushApi skips
	 * reporting until an ad push has arrived in this process.
	 */
	public static String ad_store_push_id = "";
	public static String ad_store_id = "";
	public static String ad_user_id;
	public static String ad_tracking = "";

	/**
	 * True only when getMyMemoryState reports this process's importance as IMPORTANCE_FOREGROUND.
	 */
	public static boolean isTopActivity (Context mContext){
		// 5.0 이상에서 getRunningTasks 는 자기 앱의 태스크만 돌려주므로 프로세스 중요도로 판단
		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processInfo);
		if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			return true;
		}
		return false;
	}

	public static boolean isScreenOn (Context mContext){
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

		boolean isScreenOn;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			isScreenOn = pm.isInteractive();
		} else {
			isScreenOn = pm.isScreenOn();
		}
		return isScreenOn;
	}
	
	/**
	 * Delivers an event to receivers of the bluetoothIntent action, with message as the action
	 * name and args as the bundle. With the screen on it broadcasts at once. With the screen off
	 * it schedules the same intent 500 ms later with an RTC_WAKEUP alarm, so the device wakes to
	 * deliver it.
	 */
	public static void updateMainActivity(Context mContext, String sAction, Bundle bundle) {
		Intent nIntent = new Intent(Common.PAYG_BLUETOOTH_INTENT);

		nIntent.putExtra("message", sAction);
		nIntent.putExtra("args", bundle);

		if (isScreenOn(mContext)) {
			Log.d("updateMainActivity", "updateMainActivity1");
			mContext.sendBroadcast(nIntent);
		} else {
			// 화면이 꺼져 있으면 알람으로 잠시 후 브로드캐스트
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// With request code 0 and FLAG_UPDATE_CURRENT, a second call before the alarm fires
			// reuses the pending intent with the newer extras, and an alarm set for the same
			// pending intent replaces the earlier one.
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

			// From KitKat plain set may be deferred, so setExact keeps the 500 ms delay.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
			}
		}
	}

	/**
	 * push_type picks the endpoint, "receive" or "open". Any other value leaves url unset, so
	 * RequestApi sees an empty url and returns its "url is empty or wrong method" result without
	 * sending anything.
	 */
	public static void requestADPushApi(String push_type) {

		// 앱이 다시 시작되어 광고 푸시 정보가 없으면 보고하지 않음
		if (Common.ad_user_id == null) return;

		Bundle data = new Bundle();
		data.putString("method", "PUT");
		data.putString("store_push_id", Common.ad_store_push_id);
		// Sent as an int, and RequestApi puts it in the body under user_id.
		data.putInt("userIdx", Integer.parseInt(Common.ad_user_id));

		if (push_type.equals("receive")) {

			data.putString("url", Common.PROTOCOL + Common.API_DEFULAT_URL + "/store-push/receive");


		} else if (push_type.equals("open")) {

			data.putString("url", Common.PROTOCOL + Common.API_DEFULAT_URL + "/store-push/start-app");

		}

		Log.d("Common", "CALL requestADPushApi : " + data.getString("url"));

		// 응답은 메인 스레드를 막지 않고 onPostExecute 에서 받음
		RequestApi task = new RequestApi(data) {
			@Override
			protected void onPostExecute(RequestApi.ResponseJson result) {

				// Runs on the main thread after doInBackground; result is false both after an
				// IOException and in the empty-url case.
				if (result != null && result.result) {

					Log.d("Common", "requestADPushApi true : " + result.msg);

				} else {

					Log.d("Common", "requestADPushApi false : " + result.msg);

				}
			}
		};
		task.execute();

	}

}
