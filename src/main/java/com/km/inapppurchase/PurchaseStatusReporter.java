/*
 * Stores an in-app purchase flag in the "launch_prefs" shared preferences and sends purchase
 * reports to a server. setPurchased and isPurchased write and read the same key, and the flag
 * reads as false until it is first set. ServerRequestTask runs postRequest off the main thread,
 * which adds a package name to the caller's payload, POSTs it as JSON and parses the reply.
 * onPostExecute then logs that reply, which is null if the request fails.
 */
package com.km.inapppurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PurchaseStatusReporter {

	public static void setPurchased(Context context, boolean value) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"launch_prefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("inapppurchase", value);
			// commit writes synchronously. A failure is only logged, so the caller gets no signal
			// that the flag was not saved.
			editor.commit();
		} catch (Throwable e) {
			Log.v("KM", "Error while registering app launch", e);
		}
	}

	public static boolean isPurchased(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"launch_prefs", 0);
		return settings.getBoolean("inapppurchase", false);
	}

	// Posts the payload as JSON and returns the parsed reply, or null on any failure.
	private static JSONObject postRequest(JSONObject payload) {
		try {
			// This changes the caller's JSONObject, so anyone who still holds the payload also
			// sees the added package key.
			payload.put("package", "com.km.photogridbuilder");

			HttpClient client = new DefaultHttpClient();

			StringEntity requestEntity = new StringEntity(payload.toString());
			HttpPost request = new HttpPost(
					"http://apps.vendor.example/adserver/api/2/inapppurcase");

			request.setEntity(requestEntity);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			HttpResponse response = client.execute(request);

			// The body is parsed as JSON whatever the HTTP status is. A body that is not JSON
			// throws, and the method then returns null.
			return new JSONObject(EntityUtils.toString(response.getEntity()));

		} catch (Throwable e) {
			Log.v("KM", "Error while creating connection: ", e);
		}

		return null;
	}

	public static class ServerRequestTask extends
			AsyncTask<Void, String, JSONObject> {

		private JSONObject payload;

		public ServerRequestTask(JSONObject payload) {
			this.payload = payload;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs on a worker thread, and the returned object reaches onPostExecute on the UI
			// thread.
			return runRequest(params);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			logResponse(result);
		}

		protected JSONObject runRequest(Void... params) {
			try {
				return postRequest(this.payload);

			} catch (Throwable e) {
				Log.v("KM", "Error while creating connection: ", e);
			}

			return null;
		}

		protected void logResponse(JSONObject result) {
			Log.v("KM", "Server response: " + result);
		}
	}
}
