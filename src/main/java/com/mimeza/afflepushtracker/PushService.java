/*
 * Receives push messages and turns them into tracked events and notifications. onMessage,
 * overridden from the base service, drops pushes until the stored version matches the installed
 * app or when pushes are disabled, stores the push id, logs push_receive, then either hands the
 * payload to the foreground listener or posts a notification whose tap restarts this service with
 * action_open_popup. onHandleIntent routes that action to handlePushOpen, routes action_stop_timer
 * to clearing the timer state, and passes anything else to the base class. The open, receive and
 * deep-link paths each arm one alarm under a shared request code that later delivers
 * action_stop_timer. The customHandled field, written in onMessage, tells handlePushOpen whether
 * to call the manifest-named callback receiver.
 */
package com.mimeza.afflepushtracker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mimeza.prefs.AppInfo;
import com.mimeza.prefs.BitmapCache;
import com.mimeza.prefs.TrackerConfig;
import com.mimeza.prefs.TrackerLogger;
import com.mimeza.prefs.TrackerPrefs;
import com.mimeza.affledowloadtracker.MimezaAppDownloadTracker;
import com.mimeza.affleinapptracker.MimezaInAppTracker;

import java.util.List;

public class PushService extends com.mimeza.gcm.GcmBaseIntentService {

	/**
	 * Action of the intent given straight to the callback receiver's onReceive in handlePushOpen;
	 * it is not broadcast.
	 */
	public static final String ACTION_PUSH_RECEIVER = "com.affletrackersdk.ACTION_PUSH_RECEIVER";
	/**
	 * Request code shared by both timer PendingIntent builders; with the same action and component
	 * their intents match, so cancelling one clears a pending stop-timer alarm set by another
	 * path.
	 */
	private static int timerRequestCode = 1;
	private boolean selfStopDisabled;

	/**
	 * Set by onMessage before a foreground push reaches handlePushOpen; while true, handlePushOpen
	 * skips the callback receiver.
	 */
	boolean customHandled = false;

	@Override
	public void onHandleIntent(final Intent intent) {

		try {
			// A null action throws on the next line and the catch drops the intent without
			// reaching the base class.
			final String action = intent.getAction();
			if (action.equals("action_open_popup")) {
				handlePushOpen(intent.getExtras());

			} else if (action.equals("action_stop_timer")) {

				// Fired by the alarm from createTimerIntent or createTimerIntentWeb: clears the
				// timer flag and resets the web-open parameters to the fallback value, closing the
				// window opened by the last open, receive or deep link.
				TrackerLogger.log(0, "Stop the timer at: "
						+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
				TrackerPrefs.setPnsTimer(getApplicationContext(), false);
				TrackerPrefs.setWebOpenParams(getApplicationContext(), TrackerPrefs.fallback);

			} else {
				// Every other action goes to the base service unchanged.
				super.onHandleIntent(intent);
			}
		} catch (final Exception e) {
			
		}

	}

	private void handlePushOpen(Bundle data) {

		TrackerLogger.log(1, "handlePushOpen called: ");
		// From here on, start requests for this service are queued on the in-app tracker's looper
		// instead of the thread made in onCreate.
		super.setLooper(MimezaInAppTracker.getHandlerLooper());
		// Web-open parameters left from a deep link are reset before the push open is recorded.
		TrackerPrefs.setWebOpenParams(getApplicationContext(), TrackerPrefs.fallback);

		try {

			boolean isPushReceiveEvent = TrackerConfig
					.isPushReceiveEvent(getApplication().getApplicationContext());
			TrackerLogger.log(0, "handlePushOpen isPushReceiveEvent: "
					+ isPushReceiveEvent);
			// When receive events are tracked, onMessage already armed the timer at receive time,
			// so the open arms it only otherwise.
			if (!isPushReceiveEvent) {
				
				
				TrackerLogger.log(0, "Start the timer at: "
						+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				long timerMillis = 0;

				if (TrackerPrefs.getPnt(this) != null) {
					try {
						// The stored value is read as seconds: "30" gives 30000 ms. A value that
						// does not parse leaves timerMillis at 0, so the alarm fires at once.
						timerMillis = Integer.parseInt(TrackerPrefs.getPnt(this)) * 1000;
					} catch (Exception e) {
						TrackerLogger.log(3,
								"handlePushOpen getPNT Exception: " + e.getMessage());

					}

				} else {
					// Without a stored value the poll interval is scaled by 1000 the same way.
					timerMillis = (TrackerConfig.getPollInterval(this) * 1000);
				}
				TrackerLogger.log(0, "handlePushOpen getPNT: " + timerMillis);
				// Cancelling first drops a pending stop-timer alarm, so a repeated open restarts
				// the countdown from now rather than keeping the older deadline.
				mgr.cancel(createTimerIntent());
				mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerMillis,
						createTimerIntent());
				// Marks the timer as running until action_stop_timer clears it.
				TrackerPrefs.setPnsTimer(this, true);

			}

			// The push_open event is recorded whether or not a timer was armed.
			MimezaInAppTracker.inAppTrackerViewName(this, null, null,
					"push_open", null);
			TrackerLogger.log(4, "Acme push notification open successful");
			// After a foreground delivery the custom listener gets the payload from onMessage, so
			// the receiver is skipped; a missing payload or receiver also skips it.
			if (!customHandled) {
				BroadcastReceiver callbackReceiver = getCallbackReceiver();

				if (data != null && callbackReceiver != null) {
					Intent intent = new Intent(ACTION_PUSH_RECEIVER);
					intent.putExtras(data);
					// onReceive runs directly on this thread with the service as context, not
					// through the broadcast system.
					callbackReceiver.onReceive(this, intent);
				}

			}
		} catch (Exception e) {
			TrackerLogger.log(1, "handlePushOpen Exception: " + e);
		}
	}

	@Override
	protected String[] getSenderIds(final Context context) {
		TrackerLogger.logToFile(context, 1, "PushService getSenderIds Call: ");
		String[] senderIds = null;
		try {
			final String senderId = TrackerConfig.getSenderId(context);
			if (TextUtils.isEmpty(senderId)) {
				throw new NullPointerException(
						"The SENDER_ID must not be null or empty. It should be configured in "
								+ "AndroidManifest.xml like <meta-data android:name=\"SENDER_ID\" android:value=\"senderid:[YOUR_SENDER_ID]\"/>");
			}
			senderIds = new String[] { senderId };
		} catch (final Exception e) {
			TrackerLogger.log(3, "getSenderIds Exception: " + e.getMessage());
			senderIds = null;
		}
		return senderIds;
	}

	/**
	 * Builds the PendingIntent that starts this service with action_stop_timer; null if building
	 * fails.
	 */
	private PendingIntent createTimerIntent() {
		PendingIntent intents = null;
		try {
			final Intent stopTimerIntent = new Intent(this, PushService.class);
			stopTimerIntent.setAction("action_stop_timer");
			intents = PendingIntent.getService(this.getApplicationContext(), timerRequestCode,
					stopTimerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (final Exception e) {
			intents = null;
		}
		return intents;
	}

	/**
	 * Same stop-timer intent built from the given context, because handleDeeplink runs on an
	 * instance made with new PushService(), as MimezaDeepLinkingActivity does; it matches
	 * createTimerIntent's intent, so either can cancel the other's alarm.
	 */
	private PendingIntent createTimerIntentWeb(Context context) {
		Log.i("Acme", "createTimerPendingIntentWeb called");
		PendingIntent intents = null;
		try {
			final Intent stopTimerIntent = new Intent(context, PushService.class);
			stopTimerIntent.setAction("action_stop_timer");

			intents = PendingIntent.getService(context, timerRequestCode, stopTimerIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (final Exception e) {
			Log.i("Acme", "createTimerPendingIntentWeb Exception" + e);
			intents = null;
		}
		return intents;
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		
		try {
			// A stored version that is null or differs from the installed one ends handling:
			// stored "1.2" with installed "1.3" exits here, before any event or notification.
			final String appVersion = TrackerPrefs.getAppVersion(context);
			final String currentVersion = AppInfo.getAppVersion(context);
			if (appVersion == null || !currentVersion.equals(appVersion)) {
				TrackerLogger.log(0,
						"Exit because still not register success to server...");
				return;
			}
			
			// The push_enable setting saved by MimezaNotificationConfigurator also stops the push
			// before its id is stored.
			if(!MimezaNotificationConfigurator.getInstance(context).isPushEnabled()){
				TrackerLogger.log(1,"Push Notification disable");
				return;
			}


			final Bundle extras = intent.getExtras();
			// Key "r" holds the push id; an empty or missing one is stored as the literal
			// "pushId", while null extras throw and end in the catch.
			String pushId = extras.getString("r");
			
			if (TextUtils.isEmpty(pushId)) {
				pushId = "pushId";
			}
			TrackerPrefs.setPushId(this, pushId);
			
			


			if (TrackerConfig.isPushReceiveEvent(context)) {
				
				// Receive events arm the stop timer now, which is why handlePushOpen skips its own
				// timer in this mode.
				startPushReceiveTimer();

			}
			
			MimezaInAppTracker.inAppTrackerViewName(this, null, null,"push_receive", null);
			TrackerLogger.log(4, "Acme push notification receive successful");
			// In the foreground the registered listener handles the push instead of a notification
			if (isAppInForeground(context)) {
				// Set before handlePushOpen runs so it skips the callback receiver for this push.
				customHandled = true;
				MimezaCustomNotification customNotification = MimezaNotificationConfigurator.getInstance(context)
						.getCustomNotification();
				if (customNotification != null) {
					// A foreground push counts as opened at once: handlePushOpen records push_open
					// and may arm the timer, then the listener gets the same extras.
					handlePushOpen(intent.getExtras());
					customNotification.onMimezaPushReceive(intent.getExtras());
					
				} else {
					// Without a listener a foreground push is only logged; no notification is
					// shown.
					TrackerLogger.log(1,
							"Please Register MimezaCustomNotification Listener");
				}
			} else {
				customHandled = false;
				// Cleared so a later handlePushOpen on this instance does not skip the callback
				// receiver.
				showPushNotification(context, intent.getExtras());
			}
		} catch (final Exception e) {
			TrackerLogger.log(3, "onMessage PushService: " + e.getMessage());
		}
	}

	@Override
	protected void stopSelfSafely(final int startId) {
		try {
			// selfStopDisabled is not assigned in this class, so it keeps false and each call
			// reaches the base stop.
			if (!selfStopDisabled) {
				super.stopSelfSafely(startId);
			}
		} catch (final Exception e) {
		}
	}
	
	
	private boolean isAppInForeground(Context context)
	{
		try{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is checked; if it belongs to another package the result is false
		// without looking at process importance.
		List<RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
		if (runningTaskInfo != null && runningTaskInfo.size() > 0)
		{
			ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
			if(context.getApplicationInfo().packageName.equals(componentInfo.getPackageName()))
			{
				// Since Android 5 the app's own task is listed in the background too, so the
				// importance of the app's process tells whether the user sees it
				RunningAppProcessInfo appProcess = new RunningAppProcessInfo();
				ActivityManager.getMyMemoryState(appProcess);
				return appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		}catch (Exception e) {
			
		}
		// Also the result when the task list is empty or any lookup throws.
		return false;
	}

	@Override
	protected void onUnregistered(final Context context, final String deviceId) {
               

        
	}

	@Override
	protected void onRegistered(final Context context, final String deviceId) {
		try {
			TrackerLogger.log(0,"onRegistered");
			// The registering flag is cleared and the registered flag set before the download
			// tracker receives an intent with key_register_status true.
			final MimezaAppDownloadTracker downloadTracker = new MimezaAppDownloadTracker();
			final Intent registerIntent = new Intent();
			registerIntent.putExtra("key_register_status", true);
			TrackerPrefs.setRegistering(context, false);
			TrackerPrefs.setRegistered(context, true);
			downloadTracker.onReceive(context, registerIntent);
            
          
		} catch (final Exception e) {

		}
        
   
	}

	@Override
	protected void onError(final Context context, final String errorId) {
	
        
	}


	private void showPushNotification(final Context context, final Bundle extras) {
		
		try {
			if (extras == null) {
				return;
			}
		
			TrackerLogger.log(0, "extras: " + extras);
			// Only pushes whose "ad2csrc" extra is exactly "1", with push enabled, become
			// notifications; the rest are only logged.
			final String ad2cTag = extras.getString("ad2csrc");
		
			
			if (MimezaNotificationConfigurator.getInstance(context).isPushEnabled() && !TextUtils.isEmpty(ad2cTag) && ad2cTag.equals("1")) {
				
				
				// A missing title falls back to ApplicationInfo.name and a missing message to an
				// empty string.
				final String title = extras.getString("title") == null ? context
						.getApplicationInfo().name : extras.getString("title");
				final String message = extras.getString("message") == null ? ""
						: extras.getString("message");

				// The number from "r" serves as notification id and as the open PendingIntent's
				// request code: "id=42" gives 42, so a later push with the same number replaces
				// this notification and its extras; without '=' each push gets id 0.
				final int requestCode = parseNotificationId(extras.getString("r"));
				final String imageUrl = extras.getString("image_url");
				Notification notification = null;
				// An image URL selects the picture layout, which itself falls back to text when
				// the bitmap cannot be loaded.
				if (TextUtils.isEmpty(imageUrl)) {
					notification = buildTextNotification(context, requestCode, extras, title,
							message);
				} else {
					notification = buildBigPictureNotification(context, requestCode, extras, title,
							message, imageUrl);
				}
				// Throwing here sends a failed build to the catch, so it is logged and nothing is
				// posted.
				if (notification == null) {
					throw new NullPointerException("Notification could not be null");
				}
				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(requestCode, notification);
			} else {
				TrackerLogger
						.log(0,
								"Push is disable or the source of push message may not come from Ad2c server to be generated.");
			}
		} catch (final Exception e) {
			TrackerLogger.log(3, "showPushNotification Exception: " + e.getMessage());
		}
	}

	// Reads the number after '=' in the push id, 0 if there is none
	private int parseNotificationId(final String pushId) {
		int parsedId = 0;
		try {
			if (TextUtils.isEmpty(pushId)) {
				return 0;
			}
			// Only the piece after the first '=' is read: "a=7=9" gives 7, while "a=x" logs a
			// NumberFormatException and gives 0.
			final String[] parsed = pushId.split("=");
			if (parsed.length > 1) {
				try {
					parsedId = Integer.parseInt(parsed[1]);
				} catch (final NumberFormatException e) {
					TrackerLogger.log(3,
							"NumberFormatException - " + e.getMessage());
				}
			}
		} catch (final Exception e) {
			parsedId = 0;
		}
		return parsedId;
	}

	private BroadcastReceiver getCallbackReceiver() {
		BroadcastReceiver receiver = null;
		try {

			// Looks up this service's own manifest entry and reads its callback_receiver
			// meta-data; with no meta-data, info.metaData is null and the lookup ends in the last
			// catch with a null result.
			final ComponentName component = new ComponentName(this, getClass());
			final PackageManager packageManager = getPackageManager();
			final ServiceInfo info = packageManager.getServiceInfo(component,
					PackageManager.GET_META_DATA);
			final String className = info.metaData.getString("callback_receiver");
			if (className != null) {
				// The named class needs an accessible no-argument constructor for newInstance.
				final Class<?> clazz = Class.forName(className);
				final Object object = clazz.newInstance();
				if (object instanceof BroadcastReceiver) {
					receiver = (BroadcastReceiver) object;
				} else {
					// This exception is caught by the generic catch below, so a wrong type also
					// just yields null.
					throw new IllegalArgumentException("The class " + className
							+ " must be an instance of BroadcastReceiver");
				}
			}
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final Exception e) {
		}
		if (receiver == null) {
			TrackerLogger.log(0, "Couldn't get the activity class");
		}
		return receiver;
	}

	private Notification buildBigPictureNotification(final Context context, final int requestCode,
			final Bundle bundleExtras, final String title, final String message,
			final String imageUrl) {
		Bitmap bitImage = null;
		Notification pushNot = null;
		try {
			if (imageUrl != null && !imageUrl.equals("")) {
				final Resources res = context.getResources();
				final DisplayMetrics dm = res.getDisplayMetrics();
				// The bitmap is requested at full screen width and 192 dp high: at density 2.0, h
				// is 384 px.
				final float dp = 192;
				final int w = dm.widthPixels, h = (int) (dp * dm.density);

				bitImage = BitmapCache.getInstance(context).getBitmap(context, imageUrl, w, h);

			}
			// A null bitmap, from an empty URL or a failed load, falls back to the plain text
			// notification.
			if (bitImage == null) {
				pushNot = buildTextNotification(context, requestCode, bundleExtras, title, message);
			} else {
				final NotificationCompat.Builder mBuilder = createBuilder(context, requestCode,
						bundleExtras);
				
				// Only the picture notification asks for maximum priority.
				mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

				// BigPictureStyle shows title and message again as the expanded title and summary.
				mBuilder.setContentTitle(title).setContentText(message)
						.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitImage)
								.setBigContentTitle(title).setSummaryText(message));

				pushNot = mBuilder.build();
			}
		} catch (final Exception e) {
			pushNot = null;
		}
		return pushNot;
	}

	private Notification buildTextNotification(final Context context, final int requestCode,
			final Bundle bundleExtras, final String title, final String message) {
		Notification pushNot = null;
		NotificationCompat.Builder textBuilder;
		try {
			textBuilder = createTextBuilder(context, requestCode, bundleExtras, title, message);
			pushNot = (textBuilder == null) ? null : textBuilder.build();
		} catch (final Exception e) {
			pushNot = null;
		}

		return pushNot;
	}

	private NotificationCompat.Builder createTextBuilder(final Context context,
			final int requestCode, final Bundle bundleExtras, final String title,
			final String message) {
		NotificationCompat.Builder mBuilder = null;
		try {
			final PendingIntent pendingIntent = createOpenPendingIntent(context, requestCode,
					bundleExtras);

			// BigTextStyle lets long messages expand beyond one line; auto-cancel removes the
			// notification when tapped.
			mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true).setContentTitle(title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());

			MimezaNotificationConfigurator config = MimezaNotificationConfigurator.getInstance(this);
			int defaults = 0;

			if (config.soundFile > 0) {
				Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/"
						+ config.soundFile);
				mBuilder.setSound(uri);
			} else if (config.soundEnabled) {

				defaults |= Notification.DEFAULT_SOUND;
			}
			if (config.vibrateEnabled) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			// setDefaults is called only when sound or vibration defaults were picked, leaving the
			// builder unchanged otherwise.
			if (defaults != 0) {
				mBuilder.setDefaults(defaults);
			}
			// Without a configured icon the application icon is used.
			if (config.icon > 0) {
				mBuilder.setSmallIcon(config.icon);
			} else {
				mBuilder.setSmallIcon(context.getApplicationInfo().icon);
			}

		} catch (final Exception e) {
		}
		// May return null if any step throws, which buildTextNotification turns into a null
		// notification.
		return mBuilder;
	}

	/**
	 * Shares the open intent, sound, vibration and icon setup with createTextBuilder but leaves
	 * title, text and style to the caller.
	 */
	private NotificationCompat.Builder createBuilder(final Context context, final int requestCode,
			final Bundle bundleExtras) {
		NotificationCompat.Builder mBuilder = null;
		try {
			final PendingIntent pendingIntent = createOpenPendingIntent(context, requestCode,
					bundleExtras);

			mBuilder = new NotificationCompat.Builder(context).setAutoCancel(true).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());

			MimezaNotificationConfigurator config = MimezaNotificationConfigurator.getInstance(this);
			int defaults = 0;

			if (config.soundFile > 0) {
				Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/"
						+ config.soundFile);
				mBuilder.setSound(uri);
			} else if (config.soundEnabled) {

				defaults |= Notification.DEFAULT_SOUND;
			}
			if (config.vibrateEnabled) {
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (defaults != 0) {
				mBuilder.setDefaults(defaults);
			}
			if (config.icon > 0) {
				mBuilder.setSmallIcon(config.icon);
			} else {
				mBuilder.setSmallIcon(context.getApplicationInfo().icon);
			}

		} catch (final Exception e) {
		}
		return mBuilder;
	}

	private PendingIntent createOpenPendingIntent(final Context context, final int requestCode,
			final Bundle extras) {
		PendingIntent pendingIntent = null;
		try {
			// Each tap restarts this service with action_open_popup and the full push extras,
			// which handlePushOpen receives as its data.
			final Intent openIntent = new Intent(this, PushService.class);
			openIntent.setAction("action_open_popup");
			openIntent.putExtras(extras);

			// FLAG_CANCEL_CURRENT with the per-push request code replaces an earlier open intent
			// that used the same code, so the pending extras are the newest ones.
			pendingIntent = PendingIntent.getService(context, requestCode, openIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		} catch (final Exception e) {
			pendingIntent = null;
		}
		return pendingIntent;
	}

	/**
	 * Same timer as in handlePushOpen, armed at receive time and also setting the push-receive
	 * timer flag.
	 */
	private void startPushReceiveTimer() {

		try {
			TrackerLogger.log(0, "PushReceive Start the timer at: "
					+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long timerMillis = 0;

			if (TrackerPrefs.getPnt(this) != null) {
				try {
					// Seconds from the stored value, e.g. "45" gives 45000 ms; an unparsable value
					// leaves 0.
					timerMillis = Integer.parseInt(TrackerPrefs.getPnt(this)) * 1000;
				} catch (Exception e) {
					TrackerLogger.log(3,
							"handlePushReceive setTimerForPushReceive getPNT Exception: "
									+ e.getMessage());
				}

			} else {
				timerMillis = (TrackerConfig.getPollInterval(this) * 1000);
			}
			TrackerLogger.log(0, "setTimerForPushReceive getPNT: " + timerMillis);
			mgr.cancel(createTimerIntent());
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerMillis,
					createTimerIntent());

			TrackerPrefs.setPushReceiveTimer(getApplicationContext(), true);
			TrackerPrefs.setPnsTimer(this, true);

		} catch (Exception e) {

		}

	}
	/**
	 * Works on a plain instance with the passed context, storing the link's campaign parameters
	 * and arming the stop timer.
	 */
	public void handleDeeplink(Context context, Intent sourceIntent, Uri targetUri) {

		try {
			String reid = null;
			Log.i("Acme","SharedPreferenceManager.getFlagPNSTimer: ..." + TrackerPrefs.isPnsTimer(context));

			// Each of af_cid, ad2csrc, type and eventid must be present: a missing one makes
			// toString throw, and nothing is stored or armed. For
			// ?af_cid=5&ad2csrc=1&type=p&eventid=9 the reid is "5" and the stored parameters are
			// "&ad2csrc=1&type=p&eventid=9&af_webopen=1".
			reid = targetUri.getQueryParameter("af_cid").toString();
			String af_ad2csrc = "ad2csrc=" + targetUri.getQueryParameter("ad2csrc").toString();
			String af_type = "type=" + targetUri.getQueryParameter("type").toString();
			String af_eventid = "eventid=" + targetUri.getQueryParameter("eventid").toString();

			String openParams = "&" + af_ad2csrc + "&" + af_type + "&" + af_eventid
					+ "&af_webopen=1";
			TrackerPrefs.setWebOpenParams(context, openParams);

			TrackerPrefs.setReid(context, reid);

			// The web-open parameters last until the stop-timer alarm resets them to the fallback
			// value.
			startWebOpenTimer(context);

		} catch (Exception e) {
			TrackerLogger.log(1, "inAppBrowserDeeplinking Exception- : " + e);
		}

	}
	/**
	 * Arms the shared stop-timer alarm from the given context and records an af_webopen event.
	 */
	private void startWebOpenTimer(Context context) {

		try {
			TrackerLogger.log(0, "Start the timer at: "
					+ DateFormat.format("hh:mm:ss", System.currentTimeMillis()));
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long timerMillis = 0;

			
			if (TrackerPrefs.getPnt(context) != null) {
				try {
					timerMillis = Integer.parseInt(TrackerPrefs.getPnt(context)) * 1000;
				} catch (Exception e) {
					TrackerLogger.log(3,
							"handleWebOpen getPNT Exception: " + e.getMessage());

				}

			} else {
				timerMillis = (TrackerConfig.getPollInterval(context) * 1000);
			}
			TrackerLogger.log(0, "handleWebOpen getPNT: " + timerMillis);
			// Cancelling first replaces a timer armed by an earlier push open or receive, since
			// the intents match.
			mgr.cancel(createTimerIntentWeb(context));
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerMillis,
					createTimerIntentWeb(context));
			TrackerPrefs.setPnsTimer(context, true);

			MimezaInAppTracker.inAppTrackerViewName(context, null, null,
					"af_webopen", null);

		} catch (Exception e) {
			TrackerLogger.log(1, "handlePushOpen Exception: " + e);
		}
	}
}
