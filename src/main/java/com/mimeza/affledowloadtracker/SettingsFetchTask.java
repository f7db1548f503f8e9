/*
 * Fetches the feature settings on a background thread using the stored network timeout, then
 * passes a 200 body to parseSettings. settingsFetched is set as soon as the request returns,
 * before the status check, so even a null or failed response stops trackDownload from fetching
 * again in this process.
 */
package com.mimeza.affledowloadtracker;

import com.mimeza.prefs.MetaEntry;
import com.mimeza.prefs.SyncHttpClient;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;

class SettingsFetchTask implements Runnable{

	final MimezaAppDownloadTracker tracker;	
	private final String url;


	SettingsFetchTask(MimezaAppDownloadTracker tracker, String url)
	{
		this.tracker = tracker;		
		this.url = url;
	}
	
	@Override
	public void run() {

		TrackerLogger.log(0, "GetSetting URL: "+url);
		int networkTimeOut = 0;
		try
		{
			if(TrackerPrefs.getNetworkTimeOut(tracker.context) != null)
			{
				networkTimeOut = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(tracker.context));
			}
		}catch(Exception e)
		{
			TrackerLogger.log(3,"GetSetting networkTimeOut Exception: "+e.getMessage());
		}
		String jsonResponse = null;		
		MetaEntry settingResponse = null;
		// Plain http URLs use get. Other URLs use getWithAuth with a null key.
		if(url.contains("http://")){
			settingResponse = SyncHttpClient.get(url,networkTimeOut);
		}else{
			settingResponse = SyncHttpClient.getWithAuth(url,null,networkTimeOut);
		}
		
		MimezaAppDownloadTracker.settingsFetched=true;
		if(settingResponse ==null)
		{
			return;
		}
		
		// Any status other than 200 leaves the stored settings unchanged.
		if(settingResponse.statusCode == 200){
			
			jsonResponse = settingResponse.body;
			
			tracker.parseSettings(jsonResponse);	
			MimezaAppDownloadTracker.settingsFetched = true;				
		}
		else
			return;
	}
}
