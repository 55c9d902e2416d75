/*
 * Stand-in for Google Play services' cloud messaging client (the Play services app is not on these
 * machines): register() answers a registration token made for this app install (a random UUID
 * kept in the stand-in's own preferences, so it stays the same until the app data is cleared),
 * and deliverMessage() hands a push to the app the way the services would, as the
 * com.google.android.c2dm.intent.RECEIVE broadcast with the message fields as extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS_NAME = "com.google.android.gms.gcm";
	private static final String KEY_TOKEN = "RegistrationToken";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Registers this app install for pushes from the given senders and returns its registration
	 * token. The first call makes the token; later calls return the same one.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = sp.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			sp.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	/**
	 * Delivers a push to this app: the data fields become the extras of the RECEIVE broadcast,
	 * sent to the app's own package with its package name as category.
	 */
	public void deliverMessage(Bundle data) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtras(data);
		context.sendBroadcast(intent);
	}
}
