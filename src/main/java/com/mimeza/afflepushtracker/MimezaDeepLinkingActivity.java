/*
 * Base activity for deep links: on creation it passes a non-null launch URI to PushService to
 * record it, then hands the URI to the subclass.
 */
package com.mimeza.afflepushtracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.mimeza.prefs.TrackerLogger;

public abstract class MimezaDeepLinkingActivity extends ActionBarActivity{

	public abstract void onHandleMimezaUri(Uri uri);
	
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			Uri targetUriFromIntent = intent.getData();
			TrackerLogger.log(5, "MimezaDeepLinkingActivity called,uri"+ targetUriFromIntent);

			if (targetUriFromIntent != null) {

				PushService pushService = new PushService();
				pushService.handleDeeplink(getApplicationContext(), getIntent(), targetUriFromIntent);

			}
			// Runs even when the URI is null, so subclasses must accept null.
			onHandleMimezaUri(targetUriFromIntent);

		} catch (Exception e) {
			TrackerLogger.log(1, "Exception in MimezaDeepLinkingActivity :" + e);
		}

	}
}
