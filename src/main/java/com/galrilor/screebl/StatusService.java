/*
 * Fetches a status description from a server on a worker thread and hands it back to the caller
 * through a ResultReceiver. A caller starts the service with ACTION_CHECK_STATUS and puts a
 * ResultReceiver under EXTRA_RESULT_RECEIVER. onHandleIntent routes that action to
 * handleCheckStatus, which downloads the response, decodes it with convertInputStreamToString,
 * parses its "intent" JSON object and sends the fields as a Bundle with RESULT_OK. Any failure is
 * logged and instead adds one day to the stored "status.checkFreq" preference, so repeated
 * failures keep widening the check interval.
 */
package com.galrilor.screebl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class StatusService extends IntentService {

	public static final String ACTION_CHECK_STATUS = "com.galrilor.screebl.checkStatus";
	
	public static final String STATUS_SERVER_URL = "https://status.example/api/status/";
	
	public static final String EXTRA_RESULT_RECEIVER = "com.galrilor.screebl.statusservice.extra.result.receiver";
	
	public static final int RESULT_OK = 0;
	
	public static final int RESULT_ERROR = -1;
	
	public StatusService() {
		this("Screebl StatusService");
	}
	
	/**
	 * Constructor
	 * 
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public StatusService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A missing action is treated as a caller error and throws, rather than being dropped like
		// an unknown action.
		if (intent.getAction() == null) {
			throw new NullPointerException("You must specify an Action for the StatusService.");
		}

		// Only this action is handled; intents with any other non-null action do nothing.
		if (intent.getAction().equals(ACTION_CHECK_STATUS)) {
			handleCheckStatus(intent);
		}
	}
	
	private void handleCheckStatus(final Intent pIntent) {
		
		final ResultReceiver rr = pIntent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		
		try {
			// When the system property screebl.statusUrl is set, it replaces the default base URL.
			// The app's package name is always appended, so the base is expected to end with '/'
			// as the default does.
			final InputStream in = new URL(System.getProperty("screebl.statusUrl", STATUS_SERVER_URL)+getPackageName()).openStream();
			
			// Convert the InputStream to a json string
			String jsonResponse = convertInputStreamToString(in);
			in.close();
			
			// Convert that string to a JSON object
			final JSONObject jObject = new JSONObject(jsonResponse);
			
			// getJSONObject, getString and getBoolean throw JSONException when a key is missing or
			// has the wrong type. Every field read here is therefore required, and a missing one
			// goes to the catch block without the receiver being told.
			final JSONObject jIntent = jObject.getJSONObject("intent");
			
			final String id = jIntent.getString("id");
			final boolean broadcast = jIntent.getBoolean("broadcast");
			final String targetClass = jIntent.getString("targetClass");
			final String action = jIntent.getString("action");
			final String data = jIntent.getString("data");
			final JSONObject jExtras = jIntent.getJSONObject("extras");
			
			final Bundle extras = new Bundle();
			if (jExtras != null) {
				Iterator<String> i = jExtras.keys();
				while (i.hasNext()) {
					String key = i.next();
					// Every extra is stored as a String, so numeric or boolean JSON extras arrive
					// in the Bundle in their string form.
					extras.putString(key, jExtras.getString(key));
				}
			}
			
			// Pack the remote intent description for the receiver
			final Bundle resultData = new Bundle();
			resultData.putString("intent.id", id);
			resultData.putBoolean("intent.broadcast", broadcast);
			resultData.putString("intent.targetClass", targetClass);
			resultData.putString("intent.action", action);
			resultData.putString("intent.data", data);
			resultData.putBundle("intent.extras", extras);

			// Only the success path calls the receiver; the catch block below sends nothing to it.
			rr.send(RESULT_OK, resultData);
			
		} catch (final Throwable t) {
			Log.e("Error retrieving latests status from server","SCREEBL",t);
			
			// Lengthen the status check interval by one more day
            try {
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	            // Worked example: with no stored value the default is one day, so the first
	            // failure stores two days and the next one stores three. The value only ever grows
	            // here.
	            long currentFreq = prefs.getLong("status.checkFreq", AlarmManager.INTERVAL_DAY);
	            prefs.edit().putLong("status.checkFreq",currentFreq+AlarmManager.INTERVAL_DAY).commit();
	            
            } catch (final Throwable e) {
            	Log.e("SCREEBL","Error setting status frequency",e);
            }			
		}

	}

	
	private String convertInputStreamToString(final InputStream is) {
		String str = null;
		try {
			
			char[] b = new char[65536];  // 64kB
	        StringBuilder sb = new StringBuilder();
	
	        // Decode the stream as UTF-8
	        Reader r = new InputStreamReader(is, "UTF-8");
	        int code;
	        for (;;) {
	            code = r.read(b, 0, b.length);
	            // read can return fewer characters than the buffer holds, or 0, so only a negative
	            // count ends the loop. For example, 100,000 characters may arrive as 65,536, then
	            // 34,464, then -1.
	            if (code > 0) {
	                sb.append(b, 0, code);
	            }
	            if (code < 0) {
	                break;
	            }
	        }
	        
	        str = sb.toString();
		} catch (Throwable t) {
			Log.e("Error reading Json Response from server","SCREEBL",t);
		}
		
		// Returns null if reading or decoding fails, which makes the JSON parse in
		// handleCheckStatus throw and take its error path.
		return str;
	}
}
