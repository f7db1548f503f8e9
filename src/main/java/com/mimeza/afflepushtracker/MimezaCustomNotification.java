package com.mimeza.afflepushtracker;

import android.os.Bundle;

public interface MimezaCustomNotification {

	/**
	 * This method is called when a push message is received while the app is in the foreground
	 * @param message The bundle containing push data
	 */
	public void onMimezaPushReceive(Bundle message);
}
