/*
 * Reports an app install or upgrade to a tracking server, at most once for each app version.
 * trackDownload builds the settings URL, prefixing the stored r53 label when it passes
 * isHostLabel, and starts SettingsFetchTask once per process. It then calls onReceive, which picks
 * a referrer and decides whether to track now or wait. doTrack chooses the download, upgrade or
 * upgrade-with-new-token URL and runs TrackRequestTask on a new thread. The static flags
 * taskRunning, waitingTaskRunning and settingsFetched are shared with the helper tasks so that
 * runs do not overlap. A 60-second WaitingTimerTask gives a referrer time to arrive, and
 * DownloadCountListener can cancel that wait early.
 */
package com.mimeza.affledowloadtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.mimeza.gcm.GcmHelper;
import com.mimeza.prefs.AppInfo;
import com.mimeza.prefs.MetaEntry;
import com.mimeza.prefs.SyncHttpClient;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;

import java.util.StringTokenizer;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class MimezaAppDownloadTracker extends BroadcastReceiver {

	/**
	 * Sent as af_sdkver in every tracking payload built by encodeParams.
	 */
	private final String sdkVersion = "6.1.2";
	private Thread trackingThread;
	Context context;
	private Intent intent;
	/**
	 * Static, so it is shared by every receiver instance. postRequest sets it and TrackRequestTask
	 * clears it; while it is true, onReceive exits at once.
	 */
	static boolean taskRunning;
	private boolean pushEnabled;
	/**
	 * True while the 60-second timer is pending. WaitingTimerTask or DownloadCountListener clears
	 * it.
	 */
	static boolean waitingTaskRunning;
	/**
	 * Per instance. DownloadCountListener reads it so that it can cancel the pending wait.
	 */
	Timer waitingTimer;
	/**
	 * The prefs hold their listeners only weakly, so the receiver keeps the one it registers.
	 */
	private DownloadCountListener downloadCountListener;
	/**
	 * Set by SettingsFetchTask once its request returns, whatever the result, so later
	 * trackDownload calls skip the fetch.
	 */
	static boolean settingsFetched;
	/**
	 * Captured once from TrackerConfig.baseUrl at class load. parseSettings therefore rebuilds
	 * baseUrl from this unprefixed value each time instead of stacking prefixes.
	 */
	public static final String baseTrackerUrl = TrackerConfig.baseUrl;

	public void trackDownload(Context context, Intent intent) {
		try
		{			
			// The logger is initialised first so that every later step can log.
			TrackerLogger.init(context);//Initialize TrackerLogger		
			
			this.context = context;
			String urlSettings = TrackerConfig.getSettingUrl(context);
			try
			{
				String r53 = TrackerPrefs.getR53(context).trim();
				if(r53.length()>0 && !r53.equalsIgnoreCase("0") && isHostLabel(r53))
				{					
					if(urlSettings.contains("https://")){
						urlSettings = urlSettings.replace("https://","https://"+r53+".");
					}else{
						urlSettings = urlSettings.replace("http://","http://"+r53+".");
					}					
				}

			}catch(Exception e)
			{
				TrackerLogger.log(3, "SharedPreferenceManager.getR53 Exception: "+e.getMessage());
			}	

			// The settings fetch runs asynchronously. onReceive below proceeds with the settings
			// already stored, without waiting for new ones.
			if(!settingsFetched){

				if(urlSettings.trim() == null)
				{	
					return;
				}
				else
				{
					fetchSettings(urlSettings);
				}
			}

			onReceive(context, intent);	
		}catch(Exception e)
		{
			TrackerLogger.log(3, "trackerDownload Exception: "+e.getMessage());
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try {


			// A stored push flag wins; otherwise the manifest config decides.
			if(TrackerPrefs.isPushEnabled(context)){
				TrackerLogger.log(0, "onReceive MimezaAppDownloadTracker isPushEnable:");
				pushEnabled = true;
			}else{
				pushEnabled =  TrackerConfig.isPushNotificationEnabled(context);
			}

			if(!TrackerLogger.initialized)
				TrackerLogger.init(context);
			//Previous session have not complete
			if(taskRunning) {
				TrackerLogger.log(0, "Exit because task is running...");
				return;
			}
			//Registering GCM
			if(TrackerPrefs.isRegistering(context)){
				TrackerLogger.log(0, "Exit because registering...");
				return;
			}
			//App version unchanged.
			String lastAppVersion = TrackerPrefs.getAppVersion(context);
			String currentAppVersion = AppInfo.getAppVersion(context);
			// A null stored version means this app was never tracked. An equal version means this
			// version was already reported, because TrackRequestTask saves the version only after
			// a 200 response.
			if(lastAppVersion != null && lastAppVersion.equals(currentAppVersion)) {
				TrackerLogger.log(0, "Exit because same version...");
				return;
			}
			// The threads and timers started later keep the application context rather than the
			// receiver's context.
			this.context = context.getApplicationContext();
			this.intent = intent;
			//Download source from the tracker config
			String referrer = null;
			String ddSource = TrackerConfig.getDdSource(this.context);

			// A configured ddSource overrides the Play referrer. It is wrapped as
			// "af_publisher=<ddSource>" so that splitReferrer parses both sources the same way.
			if(!TextUtils.isEmpty(ddSource)){				
				referrer = "af_publisher="+TrackerConfig.getDdSource(this.context);
				TrackerLogger.log(1, "ddSource: "+ddSource);				
			}else{
				//Get referrer from play store.
				referrer = getReferrer(this.intent);				
				TrackerLogger.log(1, "Play store referrer: "+referrer);					
			}

			// When a referrer is present, it is stored, the download count is reset to 0 and
			// tracking starts at once, skipping the wait.
			if(!TextUtils.isEmpty(referrer))
			{
				TrackerLogger.log(0, "referrer: "+referrer);
				splitReferrer(referrer);
				TrackerPrefs.setReferrer(this.context, referrer);
				TrackerPrefs.setDownloadCount(this.context, 0);
				doTrack();
				return;
			}

			String appStoreName = TrackerConfig.getAppStoreName(this.context);

			if(!TextUtils.isEmpty(appStoreName)){

				// A store other than Google Play sends no Play referrer, so waiting would gain
				// nothing.
				if(!appStoreName.equals("GooglePlay")){					
					doTrack();
					return;
				}
			}					

			// Only one waiting timer may be pending per process.
			if(waitingTaskRunning) {
				TrackerLogger.log(0, "Exit because there is a waiting task is running.");
				return;
			}
			//Waiting find referrer from other app			
			if((pushEnabled && this.intent != null && this.intent.getBooleanExtra("key_register_status", false)) || TrackerPrefs.getAppVersion(this.context) != null)
			{
				doTrack();
				return;	
			}else
			{				
				startWaitingTask();
				SharedPreferences prefs =TrackerPrefs.getPrefs(this.context);				
				downloadCountListener = new DownloadCountListener(this);
				prefs.registerOnSharedPreferenceChangeListener(downloadCountListener);
			}			 
		}
		catch(Exception e){
			TrackerLogger.log(3, "onReceive Exception: "+e.getMessage());
		}
	}

	/**
	 * Chooses the endpoint and starts the request. It may instead start GCM registration and
	 * return, leaving tracking to a later broadcast.
	 */
	final void doTrack(){
		try {
			String registrationId = null;

			if(pushEnabled){
				TrackerLogger.log(0, "Use push notification");
				//Check RegistrationId if push is enabled and registration is true.
				if(this.intent != null && this.intent.getBooleanExtra("key_register_status", false)){
					registrationId = GcmHelper.getRegistrationId(this.context);
					TrackerLogger.log(0, "Try to get registration id from the local: "+registrationId);
				}else
				{
					registrationId = GcmHelper.getRegistrationId(this.context);
					TrackerLogger.log(0, "Try to get registration id from the local: "+registrationId);
				}

				// Without a token, registration starts and isRegistering is set. This makes
				// onReceive exit until registration finishes.
				if(registrationId == null || registrationId.length() < 1){  
					if(registerGcm()){
						TrackerPrefs.setRegistering(this.context, true);
						TrackerLogger.log(0, "Registering GCM...");
						taskRunning = false; //Set task is not running. Wait next session to make tracking.
						return;
					}
				}	
			}

			String url = "";
			// Package-replaced actions always use the upgrade URL, whatever version is stored.
			if(this.intent != null && this.intent.getAction() != null && (this.intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")|| this.intent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))){
				url = TrackerConfig.getUpgradeUrl(this.context);
			}else
			{
				String lastAppVersion = TrackerPrefs.getAppVersion(this.context);
				//Check app version for tracking upgrade download information 
				if(lastAppVersion == null) {
					url = TrackerConfig.getDownloadUrl(this.context);
					if(url == null)
						throw new NullPointerException("The af_TrackerURL must be set in AndroidManifest.xml");
					//Set referrer for download tracking
					String referrer = TrackerPrefs.getReferrer(this.context);
					if(!TextUtils.isEmpty(referrer)){
						url += "&"+referrer;
					}					
				}
				else{
					String currentAppVersion = AppInfo.getAppVersion(this.context);
					// An unchanged version sends nothing.
					if(currentAppVersion.equals(lastAppVersion))
					{
						return;
					}
					//The app is upgraded or downgraded
					url = TrackerConfig.getUpgradeUrl(this.context);
					//Check registration id is changed 
					if(pushEnabled && !TrackerPrefs.getRegistrationId(this.context).equals(registrationId)){
						url = TrackerConfig.getUpgradeRegIdUrl(this.context);
					}
				}				
			}

			postRequest(url, registrationId);
		} catch (Exception e) {
			TrackerLogger.log(3, "doTrack Exception: "+e.getMessage());
		}				
	}

	//Send request to server by post method
	private void postRequest(String url, String registrationId){
		try
		{

			// The network call runs off the calling thread. taskRunning keeps further onReceive
			// calls out until TrackRequestTask clears it.
			trackingThread = new Thread(new TrackRequestTask(this,url, registrationId));
			taskRunning = true;
			trackingThread.start();

		}catch(Exception e)
		{
			TrackerLogger.log(3, "post Exception: "+e.getMessage());
		}
	}

	private String getReferrer(Intent intent){
		String referrer = null;
		try{			
			// A stored referrer wins over the intent's "referrer" extra. Any exception leaves the
			// result null.
			referrer = TrackerPrefs.getReferrer(context);
			if(referrer == null && intent != null){
				referrer = intent.getStringExtra("referrer");
			}

		}catch(Exception e){			
		}
		return referrer;
	}

	//Create the parameters for tracking download.
	final String encodeParams(String registrationId){
		try{	
			String imei = AppInfo.getImei(context);
			String encodeImei = null;
			// An IMEI of one character or less is left out.
			if(imei != null && imei.length()>1){
				try {					
					byte [] buffer = Base64.encode(imei.getBytes(), Base64.DEFAULT);
					encodeImei = new String(buffer);					
				} catch (Exception e) {
					encodeImei = null;
				}
			}

			String odinId = AppInfo.getOdinId(context);

			String operator = AppInfo.getOperator(context);

			String networkType = AppInfo.getNetworkType(context);

			String packageName = this.context.getApplicationContext().getPackageName();

			JSONObject jsonObj = new JSONObject();
			try {							
				String appStoreName = TrackerConfig.getAppStoreName(context);
				// af_appstore is sent only for stores other than Google Play.
				if(appStoreName != null && !appStoreName.equals("GooglePlay")){
					jsonObj.put("af_appstore", appStoreName);
				}
				//App package name.
				if(packageName != null)
					jsonObj.put("af_packagename", packageName);
				//Imei. Encoded by Base64
				if(encodeImei != null)
					jsonObj.put("af_imei", encodeImei.trim());
				//OdinId
				if(odinId != null)
					jsonObj.put("af_odin", odinId);
				//Udid. Encoded by Base64
				if(AppInfo.getUdid(context) != null){
					String encodeUdid =null;
					String udid = AppInfo.getUdid(context);
					if(udid != null){
						try {					
							byte [] buffer = Base64.encode(udid.getBytes(), Base64.DEFAULT);
							encodeUdid = new String(buffer);
							jsonObj.put("af_udid", encodeUdid.trim());
						} catch (Exception e) {

						}
					}
				}

				//Current app version
				if(AppInfo.getAppVersion(context) != null)
					jsonObj.put("af_version", AppInfo.getVersionName(context));
				//Sim operator
				if(operator != null)
					jsonObj.put("af_operator", operator);
				//Connected network type
				if(networkType != null)
					jsonObj.put("af_networktype", networkType);				
				//Device make
				if(AppInfo.getDeviceMake() != null)
					jsonObj.put("af_ua_make", AppInfo.getDeviceMake());
				//Device model
				if(AppInfo.getDeviceModel() != null)
					jsonObj.put("af_ua_model", AppInfo.getDeviceModel());
				//OS: Android. not change
				jsonObj.put("af_ua_os", "Android");
				//Android OS version
				if(AppInfo.getOsVersion() != null)
					jsonObj.put("af_ua_os_version", AppInfo.getOsVersion());
				//Screen size
				if(AppInfo.getScreenSize() != null)
					jsonObj.put("af_ua_screensize", AppInfo.getScreenSize());
				//Android id
				if(AppInfo.getAndroidId(context) != null)
					jsonObj.put("af_android_id", AppInfo.getAndroidId(context));				
				//Google advertising id
				if(AppInfo.getAdvertisingId(context) != null)
					jsonObj.put("af_advertising_id", AppInfo.getAdvertisingId(context));
				//SDk version
				jsonObj.put("af_sdkver", sdkVersion);				
				//GCM registrationId of the device
				if(registrationId != null)
					jsonObj.put("af_devicetoken", registrationId);

				TrackerLogger.log(0, "MimezaAppDownloadTracker Parameter: "+jsonObj.toString());
				TrackerLogger.log(4, "Acme download tracking initialized ...");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				TrackerLogger.log(3, "encodeParams Exception: "+e.getMessage());
			}

			// After a JSONException this still returns the fields that were added before the
			// failure.
			return jsonObj.toString();
		}catch(Exception e){
		}
		return null;
	}

	private void startWaitingTask(){
		try { 
			if(waitingTimer == null){
				//Delay tracking. Wait 60 second for referrer
				TrackerLogger.log(0, "Start the waiting task ");
				waitingTimer = new Timer();
				// 60000 ms is 60 seconds. The timer fires WaitingTimerTask, which calls doTrack
				// unless DownloadCountListener cancels it first.
				waitingTimer.schedule(new WaitingTimerTask(this), 60000L);
				waitingTaskRunning = true;
			}else{
				TrackerLogger.log(0, "Timer already schedule");
			}
		} catch (Exception e) {
			TrackerLogger.log(3, e.getMessage());
		}		
	} 

	//Parse referrer string
	void splitReferrer(String referrer){
		try {			
			String publisher = null;

			StringTokenizer tokens = new StringTokenizer(referrer, "&");

			while (tokens.hasMoreElements()) {
				String param = tokens.nextToken();

				if(param.startsWith("af_publisher"))
				{
					int index = param.indexOf("=")+1;

					publisher = param.substring(index);

					TrackerLogger.log(0, "Referrer publisher matched: "+publisher);

					break;
				}					
			}

			if(publisher != null)
			{
				byte[] decodeBytes = Base64.decode(publisher, Base64.DEFAULT);
				String decodedStr = new String(decodeBytes);

				TrackerLogger.log(0, "referrerSplitter decodedStr: "+decodedStr);
				TrackerPrefs.setPublisher(this.context, decodedStr);
			}

		} catch (Exception e) {
			TrackerLogger.log(0, "referrerSpliter Exception: "+e.getMessage());
		}
	}

	//Download settings for Enable/Disable features
	private void fetchSettings(String url){
		try
		{

			if(url != null)
			{
				// A new thread is started for each call. The task itself sets settingsFetched.
				Thread thread = new Thread(new SettingsFetchTask(this,url));				
				thread.start();

			}else{
				TrackerLogger.log(0, "GetSettings : URL null");
			}

		}catch(Exception e)
		{
			TrackerLogger.log(3, "post Exception: "+e.getMessage());
		}
	}

	//Parse Setting feature
	final void parseSettings(String jsonResponse){
		try {			
			TrackerLogger.log(0, "parseData of Settings: "+jsonResponse);

			if(jsonResponse != null && jsonResponse.length()>1)
			{
				JSONObject jObject = new JSONObject(jsonResponse);
				//Enable/Disable debug mode to view log for debugging. 
				if(jObject.has("af_DebugMode"))
				{
					String afDebugMode = jObject.getString("af_DebugMode");
					if(afDebugMode !=null)
					{
						TrackerPrefs.setDebugFlag(context,afDebugMode);
						// The logger is re-initialised so that the new debug flag takes effect at
						// once.
						TrackerLogger.init(context);

					}					
				}
				//Enabl/Disable in-App conversion tracking
				if(jObject.has("af_InAppTracking"))
				{
					String afTracking = jObject.getString("af_InAppTracking");
					if(afTracking !=null)
					{
						TrackerPrefs.setInAppTrackingFlag(context,afTracking);

					}					
				}
				//Enabl/Disable offline tracker
				if(jObject.has("af_OfflineTracker"))
				{
					String offlineTracker = jObject.getString("af_OfflineTracker");
					if(offlineTracker !=null)
					{
						TrackerPrefs.setOfflineTracker(context,offlineTracker);

					}					
				}
				//Network timeout
				if(jObject.has("af_NetworkTimeOut"))
				{
					String networkTimeOut = jObject.getString("af_NetworkTimeOut");
					if(networkTimeOut !=null)
					{
						TrackerPrefs.setNetworkTimeOut(context,networkTimeOut);

					}					
				}
				if(jObject.has("af_SessionTimeOut"))
				{
					String sessionTimeOut =jObject.getString("af_SessionTimeOut");
					if(sessionTimeOut !=null)
					{
						TrackerPrefs.setSessionTimeOut(context,sessionTimeOut);
					}					
				}

				if(jObject.has("af_pnt"))
				{
					String pnt =jObject.getString("af_pnt");
					if(pnt !=null)
					{
						TrackerPrefs.setPnt(context, pnt);
					}					
				}
				if(jObject.has("af_ak"))
				{
					String assetKey = jObject.getString("af_ak");
					TrackerLogger.log(1, "setting ASSET_KEY");
					TrackerPrefs.setAssetKey(context, assetKey);
				}
				//Subdomain prefix for the tracker base URL
				if(jObject.has("af_r53")){
					// A valid label rewrites the live baseUrl, and any other value restores the
					// unprefixed base. The raw value is stored either way, and trackDownload
					// validates it again before using it.
					String afR53 =jObject.getString("af_r53").trim();
					if(!afR53.equalsIgnoreCase("0")&& !afR53.equalsIgnoreCase("") && isHostLabel(afR53))
					{	
						if(baseTrackerUrl.contains("https://")){	 
							TrackerConfig.baseUrl = baseTrackerUrl.replace("https://","https://"+afR53+".");
						}else{
							TrackerConfig.baseUrl = baseTrackerUrl.replace("http://","http://"+afR53+".");
						}
					} else{
						TrackerConfig.baseUrl = baseTrackerUrl;
					}					
					TrackerPrefs.setR53(context, afR53);				
				}				
			}

		} catch (Exception e) {
			TrackerLogger.log(3, "parseData: "+e.getMessage());
		}
	}

	//Subdomain prefix may only contain host name characters
	private static boolean isHostLabel(String value){
		return value != null && value.matches("[A-Za-z0-9.-]+");
	}

	//Parse download response from server to get the params of publisher and installedDate
	final void parseDownloadResponse(String jsonResponse){
		try {
			TrackerLogger.log(0,"parseDownlaodResponse : "+jsonResponse);
			TrackerLogger.log(4,"Acme Download tracking successful with : "+jsonResponse);
			if(jsonResponse != null && jsonResponse.length() > 1)
			{
				JSONObject jObject = new JSONObject(jsonResponse);
				
				if(jObject.has("af_publisher"))
				{
					String publisher = jObject.getString("af_publisher");
					if(publisher !=null)
					{
						TrackerPrefs.setPublisher(context, publisher);
					}					
				}
				if(jObject.has("af_installDate"))
				{
					String installDate = jObject.getString("af_installDate");
					if(installDate !=null)
					{
						TrackerPrefs.setInstallDate(context,installDate);
					}
				}
				if(jObject.has("af_tid"))
				{
					String tid = jObject.getString("af_tid");
					if(tid !=null)
					{
						TrackerPrefs.setDownloadTid(context,tid);
					}
				}
				if(jObject.has("af_subid"))
				{
					String subId = jObject.getString("af_subid");
					if(subId !=null)
					{
						TrackerPrefs.setDownloadSubId(context,subId);
					}
				}				
			} 
		}
		catch(Exception e){
			TrackerLogger.log(3, "parseDownloadResponse: "+e.getMessage());
		}
	}

	final boolean pingServer(){
		//Ping server to check Internet connection
		int connectTimeout = 0;
		try
		{
			// A timeout that cannot be parsed is logged and stays 0.
			if(TrackerPrefs.getNetworkTimeOut(context) != null)
			{
				connectTimeout = Integer.parseInt(TrackerPrefs.getNetworkTimeOut(context));
			}
		}catch(Exception e)
		{
			TrackerLogger.log(3,"pingServer networkTimeOut Exception: "+e.getMessage());
		}
		MetaEntry metaResponse = SyncHttpClient.get(TrackerConfig.pingUrl,connectTimeout);

		if(metaResponse != null){

			// Only an HTTP 200 counts as reachable. A null response or any other status returns
			// false.
			if(metaResponse.statusCode == 200)
				return true;				
		}
		return false;
	}

	/**
	 * Returns true only when Play services are available and a sender ID is configured. A missing
	 * ID throws, the exception is caught and false is returned, so doTrack goes on to post without
	 * a token.
	 */
	private boolean registerGcm()
	{
		try
		{
			if(GcmHelper.isPlayServicesAvailable(context))
			{
				GcmHelper.initialize(context);

				String senderId = TrackerConfig.getSenderId(context);

				if(TextUtils.isEmpty(senderId))
					throw new NullPointerException("The SENDER_ID must not be null or empty. It should be configured in AndroidManifest.xml like <meta-data android:name=\"SENDER_ID\" android:value=\"senderid:[YOUR_SENDER_ID]\"/>");

				GcmHelper.register(context,senderId);
				return true;
			}
		}catch(Exception e)
		{
			return false;
		}
		return false;
	}

}
