/*
 * Sends one JSON POST or PUT request on a background thread and parses the reply into
 * ResponseJson. The constructor copies request fields out of a Bundle, and doInBackground puts
 * only the fields that differ from their defaults into the body. For replies from the android-rssi
 * endpoint it copies the scan settings into Common's static fields. Callers override onPostExecute
 * to receive the result on the main thread.
 */
package com.pelrirex.payg.Lib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RequestApi extends AsyncTask<Object, Void, RequestApi.ResponseJson> {

	/**
	 * Shared by all tasks; each execution builds its own request factory from it.
	 */
	static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	static final JsonFactory JSON_FACTORY = new JacksonFactory();

	public static class MtouchUrl extends GenericUrl {

		public MtouchUrl(String encodedUrl) {
			super(encodedUrl);
		}
	}

	public static class ResponseJson {
		@Key
		public String msg;
		@Key
		public boolean result;
		@Key
		public int rssi;
		@Key
		public int old_model;
		@Key
		public int use_flag;
		@Key
		public int once_scan;
	}

	private String method = "";
	private String url = "";

	private int userIdx;
	private long orderIdx;
	private String bluetoothId;
	private String orderStatus;

	private SharedPreferences pref;
	private SharedPreferences.Editor edit;

	private int user_id_ad;
	private String store_push_id_ad;

	/**
	 * Missing keys fall back to empty strings or 0, which doInBackground treats as not set;
	 * user_id_ad reads the same userIdx key as userIdx.
	 */
	public RequestApi(Bundle data) {
		 super();

		method = data.getString("method", "");
		url = data.getString("url", "");

		userIdx = data.getInt("userIdx", 0);
		orderIdx = data.getLong("orderIdx", 0);
		bluetoothId = data.getString("bluetoothId", "");
		orderStatus = data.getString("orderStatus", "");

		user_id_ad = data.getInt("userIdx", 0);
		store_push_id_ad = data.getString("store_push_id", "");


	}

	@Override
	protected ResponseJson doInBackground(Object... params) {

		HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) {
				// The parser lets parseAs below map the JSON reply onto ResponseJson.
				request.setParser(new JsonObjectParser(JSON_FACTORY));
			}
		});

		HttpRequest httpRequest = null;

		ResponseJson ResultJson = new ResponseJson();

		// Only a non-empty url with POST or PUT is sent; anything else returns the canned failure
		// result below without network access.
		if( url.length() >= 1 &&
			(method.equals("POST") || method.equals("PUT"))) {
			RequestApi.MtouchUrl mtouchUrl = new RequestApi.MtouchUrl(url);

			try {

				Map<String, Object> mapdata = new HashMap<>();

				if(userIdx != 0){
					mapdata.put("user_id", userIdx);
				}

				if(bluetoothId.length() > 0){
					mapdata.put("bluetooth_id", bluetoothId);
				}

				if(orderIdx != 0){
					mapdata.put("order_id", orderIdx);
				}

				if(orderStatus.length() > 0){
					mapdata.put("order_status", orderStatus);
				}


				// Both user id fields come from the same bundle key, so this put writes the value
				// already stored above.
				if(user_id_ad != 0){

					mapdata.put("user_id", user_id_ad);


				}

				// getString with a default never yields null here, so store_push_id is always in
				// the body, as an empty string when unset. Example: requestADPushApi with user
				// "42" sends user_id 42 and store_push_id.
				if(store_push_id_ad != null){

					mapdata.put("store_push_id", store_push_id_ad);

				}


				HttpContent content = new JsonHttpContent(new JacksonFactory(), mapdata);

				if(method.equals("POST")) {
					httpRequest = requestFactory.buildPostRequest(mtouchUrl, content);
				} else if(method.equals("PUT")) {

					httpRequest = requestFactory.buildPutRequest(mtouchUrl, content);
				}

				httpRequest.getHeaders().setContentType("application/json");
				httpRequest.getHeaders().setAcceptEncoding("gzip");

				ResultJson = httpRequest.execute().parseAs(ResponseJson.class);

				// Scan settings apply only to android-rssi replies with a non-zero rssi; each flag
				// is set on value 1 and is never cleared here.
				if (url.toLowerCase().contains("/android-rssi/") && ResultJson.rssi != 0) {
					Common.modelRSSI = ResultJson.rssi;
					if (ResultJson.old_model == 1) {
						Common.old_model = true;
					}
					if (ResultJson.use_flag == 1) {
						Common.useFlagGroup = true;
					}
					if (ResultJson.once_scan == 1) {
						Common.onceScanGroup = true;
					}
				}

			} catch (IOException e) {
				// After an IOException the default ResponseJson is returned, with result false and
				// msg null.
				e.printStackTrace();
			}
		} else {
			ResultJson.msg = "url is empty or wrong method";
			ResultJson.result = false;
			ResultJson.rssi = -30;
			ResultJson.old_model = 0;
			ResultJson.use_flag = 0;
			ResultJson.once_scan = 0;
		}

		return ResultJson;
	}
}
