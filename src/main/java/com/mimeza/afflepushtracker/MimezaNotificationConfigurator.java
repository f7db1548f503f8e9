package com.mimeza.afflepushtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.mimeza.prefs.TrackerLogger;

public class MimezaNotificationConfigurator {
	

	private static MimezaNotificationConfigurator instance;

	private SharedPreferences preferences;

	int icon;
	int soundFile;
	boolean soundEnabled;
	boolean vibrateEnabled;	
	private boolean pushEnabled;
	private MimezaCustomNotification customNotification;



	public static synchronized MimezaNotificationConfigurator getInstance(Context context){

		try {
			if (instance == null) {
				instance = new MimezaNotificationConfigurator(context);
			}
		} catch (Exception e) {
			
		}
		return instance;
	}

	/**
	 * Enables or disables push notifications and saves the setting
	 * @param pushEnable
	 */
	
	public void setEnablePushNotification(boolean pushEnable){
		try {
			TrackerLogger.log(1, "setEnablePushNotification : "+pushEnable);
			instance.pushEnabled=pushEnable;
			instance.saveSettings();
		} catch (Exception e) {
		}

	}
	
	public boolean isPushEnabled(){
		return this.pushEnabled;
	}

	/**
	 * This method used to configure push notification before loading native notification
	 * @param icon			the resource id of the small icon
	 * @param soundEnabled	used to enable or disable push notification sound
	 * @param vibrateEnabled used to enable or disable push notification vibration
	 * @param soundFileId 	the file id from raw directory
	 * @param customNotificationImpl the listener for pushes received while the app is in the foreground
	 */

	public void config(int icon,boolean soundEnabled,boolean vibrateEnabled,int soundFileId ,MimezaCustomNotification customNotificationImpl){

		try {
			instance.icon = icon;
			instance.soundFile = soundFileId;
			instance.soundEnabled = soundEnabled;
			instance.vibrateEnabled = vibrateEnabled;
			instance.saveSettings();
			customNotification = customNotificationImpl;
		} catch (Exception e) {
		
		}
	}

	private MimezaNotificationConfigurator(Context context) {

		try {
			preferences = getPreferences(context);
			this.icon = preferences.getInt("icon", 0);
			this.soundFile = preferences.getInt("soundfile", 0);
			this.soundEnabled = preferences.getBoolean("sound_enable", true);
			this.vibrateEnabled = preferences.getBoolean("vibrate_enable", true);
			this.pushEnabled = preferences.getBoolean("push_enable", true);
		} catch (Exception e) {
			
		}
	}

	private void saveSettings() {

		try {
			Editor editor = preferences.edit();
			editor.putInt("icon", icon);
			editor.putInt("soundfile", soundFile);
			editor.putBoolean("sound_enable", soundEnabled);
			editor.putBoolean("vibrate_enable", vibrateEnabled);
			editor.putBoolean("push_enable", pushEnabled);
			editor.commit();
		} catch (Exception e) {
			
		}
	}


	private static SharedPreferences getPreferences(Context context){

		try {
			return context.getApplicationContext().getSharedPreferences("notification_configurator", Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
		return null;
	}

	protected  MimezaCustomNotification getCustomNotification(){

		return this.customNotification;
	}

}
