package com.belverex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.belverex.app.helpers.Logger;

/**
 * Receives the GCM registration id, which the backend keeps, and push messages, which become
 * notifications that open MainActivity on the message's photo.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super();
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		BelverexApplication.getApi().registerGcmToken(registrationId, null);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.log("GCM unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		String photoId = message.getStringExtra("photo_id");
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(BelverexActivity.NOTIFICATION_USER_ID, message.getStringExtra("user_id"));
		intent.putExtra(BelverexActivity.NOTIFICATION_PHOTO_ID, photoId);
		String type = message.getStringExtra("type");
		if (type != null) {
			intent.putExtra(BelverexActivity.NOTIFICATION_TYPE, BelverexActivity.NotificationType.valueOf(type));
		}

		int notificationId = String.valueOf(photoId).hashCode();
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(android.R.drawable.ic_dialog_info)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message.getStringExtra("message"))
			.setAutoCancel(true)
			.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
			.getNotification();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, notification);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.log("GCM error: " + errorId);
	}
}
