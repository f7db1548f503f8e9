/*
 * Cancels the pending 60-second waiting timer when the tracker prefs report a change to
 * "download_count", and unregisters itself so that it acts only once. It clears waitingTaskRunning
 * so that a later broadcast may start a new wait.
 */
package com.mimeza.affledowloadtracker;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.mimeza.prefs.TrackerLogger;

class DownloadCountListener implements OnSharedPreferenceChangeListener{

	final MimezaAppDownloadTracker tracker;

	DownloadCountListener(MimezaAppDownloadTracker tracker)
	{
		this.tracker = tracker;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(key.equals("download_count")){
			// stop the waiting task
			TrackerLogger.log(0, "Stop the waiting task");
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			if(tracker.waitingTimer != null){
				//Cancle timer
				TrackerLogger.log(0, "Cancle timer task:");
				MimezaAppDownloadTracker.waitingTaskRunning = false;
				tracker.waitingTimer.cancel();

			}
		}	
	}
}
