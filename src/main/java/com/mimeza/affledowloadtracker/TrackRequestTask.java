/*
 * Sends one tracking request on its own thread. It pings the server, reads the timeout and asset
 * key from the prefs, then posts the encodeParams JSON: plain http URLs use post, and others use
 * postWithAuth with the asset key. On a 200 response it stores the token, parses the body, saves
 * the app version and sets the download count to 1. The saved version makes onReceive's
 * same-version check exit later. It then sends the offline trackers.
 */
package com.mimeza.affledowloadtracker;

import android.os.Looper;

import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.prefs.MetaEntry;
import com.mimeza.prefs.SyncHttpClient;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;

class TrackRequestTask implements Runnable{

	final MimezaAppDownloadTracker tracker;	
	private final String url;
	private final String registrationId;


	TrackRequestTask(MimezaAppDownloadTracker tracker, String url, String registrationId)
	{
		this.tracker = tracker;		
		this.url = url;
		this.registrationId = registrationId;
	}

	@Override
	public void run()
	{	

		Looper.prepare();
		//Ping server to check Internet connection
		boolean response = tracker.pingServer();			
		// A failed ping clears taskRunning so that a later broadcast can retry.
		if(!response){	
			TrackerLogger.log(0, "Exit because ping server fail...");
			MimezaAppDownloadTracker.taskRunning = false;
			return;
		}
		
		//Network timeout from settings
		int networkTimeOut = 0;
		try
		{
			if(TrackerPrefs.getNetworkTimeOut(tracker.context) != null)
			{
				networkTimeOut = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(tracker.context));
			}
		}catch(Exception e)
		{
			TrackerLogger.log(3,"Post networkTimeOut Exception: "+e.getMessage());
		}
		
		//Get Key value stored in local 
		String assetKey = null;
		try
		{
			assetKey = TrackerPrefs.getAssetKey(tracker.context);

		}catch(Exception e)
		{

			TrackerLogger.log(1, "MimezaAppDownloadTracker assetKey: "+e.getMessage());
		}
		MetaEntry sdkResponse = null;
		if(url.contains("http://")){
			sdkResponse = SyncHttpClient.post(url,tracker.encodeParams(registrationId),networkTimeOut);
		}else{
			sdkResponse = SyncHttpClient.postWithAuth(url,tracker.encodeParams(registrationId),assetKey,networkTimeOut);
		}
		
		if(sdkResponse ==null)
		{
			MimezaAppDownloadTracker.taskRunning = false;
			return;
		}
		else
		{
			if(sdkResponse.statusCode == 200){
				if(registrationId != null) {
					TrackerLogger.log(0, "RegistrationId: "+registrationId);
					TrackerPrefs.setRegistrationId(tracker.context, registrationId);
				}
				if(sdkResponse.body != null){
					tracker.parseDownloadResponse(sdkResponse.body);	
				}								
				
				TrackerPrefs.saveAppVersion(tracker.context);
				
				TrackerPrefs.setDownloadCount(tracker.context, 1);
								
				//Send offline trackers
				MimezaInAppTracker.loadOfflineTrackers(tracker.context);				
			}
		}
		// Looper.loop blocks this thread while it processes messages, so the flag must be cleared
		// before it. The thread loops only when the in-app tracker's handler was created on it.
		MimezaAppDownloadTracker.taskRunning = false;
		if(MimezaInAppTracker.getHandlerLooper() == Looper.myLooper())
			Looper.loop();
	}

}
