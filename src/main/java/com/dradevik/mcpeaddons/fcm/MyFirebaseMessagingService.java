/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token triggers a user update through
 * AddonClient, and each incoming message becomes a local notification. onMessageReceived extracts
 * the title, body and data map separately and passes them to showPushNotification. When the data
 * carries a "url" key, that method builds a MainActivity and HelpActivity back stack and posts on
 * a channel whose id is the url. Otherwise it may apply a retention check against stored
 * preferences, then posts through showNotification, which opens SplashActivity. Both paths post
 * with notification id 0, so each new notification replaces the previous one.
 */
package com.dradevik.mcpeaddons.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.HelpActivity;
import utils.LogUtils;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.SplashActivity;
import com.modsforminecraft.mcpeaddons.R;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
		updateUserData(token);
	}

	/**
	 * Sends the device's id with the new messaging token. The server's reply is only logged.
	 */
	private void updateUserData(String token) {
		HashMap<String,Object> map = new HashMap<>();
		map.put("android_id", AddonClient.getInstance().getDeviceToken());
		map.put("registration_token", token);
		LogUtils.log(LogUtils.getTag(),"Update User Data.. Params :: "+map);
		AddonClient.getInstance().updateUser(map, new AddonClient.ResponseCallback() {
			@Override
			public void onResult(boolean success, String cursor, Object data) {
				LogUtils.log(LogUtils.getTag(),"Update User Data.. "+success+ " :: "+data);
			}
		});
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogUtils.log(LogUtils.getTag(),"Firebase Received : "+remoteMessage.getData());
		LogUtils.log(LogUtils.getTag(), "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			LogUtils.log(LogUtils.getTag(), "Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			LogUtils.log(LogUtils.getTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
		// getNotification returns null for data-only messages, so these getters throw. The empty
		// catch leaves the value null.
		String title = null;
		try{title = remoteMessage.getNotification().getTitle();}
		catch (Exception e){}
		String message = null;
		try{message = remoteMessage.getNotification().getBody();}
		catch (Exception e){}
		Map<String,String> data = null;
		try{data = remoteMessage.getData();}
		catch (Exception e){}

		showPushNotification(title,message,data);

	}

	/**
	 * The title is always the app name and the body is the given message. Tapping reopens
	 * SplashActivity with CLEAR_TOP through a one-shot PendingIntent.
	 */
	private void showNotification(String message){
		LogUtils.log(LogUtils.getTag(),"Firebase : "+message);
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "CHANEL_ID");
		notificationBuilder.setSmallIcon(R.drawable.ic_notification);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		notificationBuilder.setStyle(style);
		notificationBuilder.setContentText(message);
		notificationBuilder.setColor(Color.WHITE);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}


	/**
	 * Returns early only when all three inputs are null. Values read from data go through
	 * getStringValue, so a missing key reads as an empty string.
	 */
	public void showPushNotification(String title, String message, Map data) {
		if(title == null && message == null && data == null)
		{
			return;
		}
		int count = 0;
		if(data.containsKey("url"))
		{
			String url = getStringValue(data, "url");
			Intent resultIntent = new Intent(this, MainActivity.class);
			// Back stack: MainActivity first, then the news page on top
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			if(url != null)
			{
				LogUtils.log(LogUtils.getTag(),"LocalNotification Direct connect to news "+url);
				Intent viewIntent = new Intent(this, HelpActivity.class);
				viewIntent.putExtra("WEBVIEW_TITLE", "News");
				viewIntent.putExtra("WEBVIEW_URL", url);
				stackBuilder.addNextIntent(viewIntent);
			}

			//Start the activity when user taps on notification
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String notificationTitle = getString(R.string.app_name);



			try {

				// A data "message" overrides the notification body, and a message_format
				// containing [COUNT] overrides both. Example: "[COUNT] new addons" with count "5"
				// gives "5 new addons".
				if(data.containsKey("message"))
				{
					message = getStringValue(data, "message");
				}
				if(data.containsKey("message_format") && data.containsKey("count") &&
						getStringValue(data, "message_format").contains("[COUNT]"))
				{
					message = getStringValue(data, "message_format").replace("[COUNT]",getStringValue(data, "count"));
				}
				// The title follows the same precedence: data "title" first, then title_format
				// with [TITLE_COUNT] replaced by title_format_count.
				if(data.containsKey("title"))
				{
					title = getStringValue(data, "title");
				}
				if(data.containsKey("title_format") && data.containsKey("title_format_count") &&
						getStringValue(data, "title_format").contains("[TITLE_COUNT]"))
				{
					title = getStringValue(data, "title_format").replace("[TITLE_COUNT]",getStringValue(data, "title_format_count"));
				}

				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				HashMap<String, NotificationChannel> channels = new HashMap<String, NotificationChannel>();


				NotificationCompat.Builder notificationCompatBuilder;
				// On Android O and later, the channel whose id equals the url is fetched or
				// created, then renamed to the current title. Calling createNotificationChannel on
				// an existing id updates its name. Earlier versions ignore the channel id passed
				// to the builder.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;

					NotificationChannel mChannel = notificationManager.getNotificationChannel(url);
					 if(mChannel == null){
						 mChannel = new NotificationChannel(url, title, importance);
					 }
					// Configure the notification channel.
					 mChannel.setName(title);

					notificationManager.createNotificationChannel(mChannel);
					channels.put(url, mChannel);

					// Collects and logs the channel of each notification still shown, keyed by
					// channel id, without adding duplicates.
					if(notificationManager.getActiveNotifications() != null)
					{
						for (StatusBarNotification activeNotification : notificationManager.getActiveNotifications()){

							LogUtils.log(LogUtils.getTag(),"Notification Channels : "+activeNotification.getNotification().getChannelId());
							NotificationChannel activeChannel = notificationManager.getNotificationChannel(activeNotification.getNotification().getChannelId());
							LogUtils.log(LogUtils.getTag(),"Notification Channels detail : "+activeChannel.getName()+" : "+activeChannel.getDescription());
							if(!channels.containsKey(activeChannel.getId())){
								channels.put(activeChannel.getId(), activeChannel);
							}
						}
					}

					notificationCompatBuilder =
							new NotificationCompat.Builder(this, url);
				}else {
					notificationCompatBuilder =
							new NotificationCompat.Builder(this, url);
				}
				notificationCompatBuilder.setSmallIcon(R.drawable.ic_notification);
				notificationCompatBuilder.setContentTitle(title);



				notificationCompatBuilder.setContentText(message);
				notificationCompatBuilder.setAutoCancel(true);
				notificationCompatBuilder.setGroup(this.getPackageName());
				notificationCompatBuilder.setContentIntent(resultPendingIntent);
				notificationCompatBuilder.setColor(Color.WHITE);
				notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
				// Messages longer than 50 characters get the expanded big-text style. A null
				// message throws here, and the catch below drops the notification.
				if(message.length() > 50)
				{ //Display big notification i.e you will see a drop down notification
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.bigText(message);
					notificationCompatBuilder.setStyle(style);

				}
				Notification notification = notificationCompatBuilder.build();
				notificationManager.notify(count /* ID of notification */, notification);
				LogUtils.log(LogUtils.getTag(),"Push send..");
			}catch (Exception e){e.printStackTrace();}
		}
		else
		{
			// Without a url, a data payload carrying "retention_interval" goes through a time and
			// count check. Any other payload shows the data "message".
			String updateMessage = message;
			if(data.containsKey("retention_interval"))
			{
				// addons_count and message_format_version must be numeric strings. A missing key
				// reads as "", which makes the parse throw.
				int addonsCount = Integer.parseInt(getStringValue(data, "addons_count"));
				long interval = Long.parseLong(getStringValue(data, "retention_interval"));
				String updateMessageFormat = getStringValue(data, "message_format");
				double messageFormatVersion = Double.valueOf(getStringValue(data, "message_format_version"));
				// For version 1, the message reports how many addons were added since the stored
				// count. Example: a stored count of 120 and addons_count 125 give "5". Nothing is
				// shown when add <= 0 or the interval has not passed. With lastNotify 1000,
				// interval 3600 and now 4000, 4600 >= 4000, so the method returns.
				if(messageFormatVersion == 1)
				{ // version 1: message format filled with the number of new addons
					Context context = MyApplication.getAppContext();
					SharedPreferences settings = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
					long lastNotify = settings.getLong("PREF_LAST_TIME_SEC",0);
					int total = settings.getInt("PREF_ADDON_COUNT",0);
					int add = addonsCount - total;
					updateMessage = updateMessageFormat.replace("[COUNT]", String.valueOf(add));
					// Seconds, to match PREF_LAST_TIME_SEC and retention_interval.
					long currentTimeSec = System.currentTimeMillis()/1000;
					LogUtils.log(LogUtils.getTag(),"STAT ::: "+currentTimeSec+" :: "+lastNotify +" :: "+interval+" :: "+(lastNotify+interval < currentTimeSec));
					if(lastNotify + interval >= currentTimeSec || add <= 0)
					{ // interval not elapsed or no new addons: show nothing
						return;
					}
				}else{
					updateMessage = getStringValue(data, "message");
				}
			}else{
				updateMessage = getStringValue(data, "message");
			}
			showNotification(updateMessage);
		}
	}

	/**
	 * A missing key yields "". A key mapped to null yields "null", and other non-string values use
	 * String.valueOf, so Integer 5 becomes "5".
	 */
	private String getStringValue(Map data,String key) {
		return data.containsKey(key) ? (data.get(key) instanceof String ?(String) data.get(key) : String.valueOf(data.get(key))): "";
	}
}
