/*
 * Downloads the file or app attached to a push message, shows its progress in a notification, and
 * when it finishes reports the result and either posts a notification or opens the package
 * installer. onHandleIntent reads the message from an intent extra, adds it to the static
 * downloadQueue, shows a zero-progress notification for apps not yet installed, then hands the
 * work to a DownloadRunner with a DownloadCallback. handleDownloadResult and showDownloadStatus
 * are static and take the service instance, so they rely on onCreate having already set
 * notificationManager, the notifier and the layout resource ids. drainQueue works from any
 * Context: it restarts queued messages marked restartable and puts the rest back.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	/**
	 * Shared by every instance and by the static methods. It holds messages accepted for download,
	 * and ConcurrentLinkedQueue lets other threads poll and offer without extra locking.
	 */
	public static ConcurrentLinkedQueue<cn.jpush.android.data.PushMessage> downloadQueue;

	/**
	 * Lookup table filled once by the static initializer. Its indices serve as extra keys, intent
	 * actions, resource names and log prefixes throughout the class.
	 */
	static final String[] strings;

	cn.jpush.android.data.PushMessage currentTask;
	/**
	 * Static, so it is created by the first onCreate and then passed to every DownloadRunner in
	 * the process.
	 */
	private static Bundle extras;
	private ProgressNotifier notifier;

	/**
	 * Built lazily by the first updateProgress call and reused afterwards, so later progress
	 * updates replace the same notification instead of creating new ones.
	 */
	private Notification notification;
	private RemoteViews remoteViews;
	/**
	 * These ids stay 0 unless onCreate finds the resources. A layoutId of 0 or null makes
	 * updateProgress fall back to plain title and text.
	 */
	private Integer titleId = 0x0, progressId = 0x0, iconId = 0x0,
			percentId = 0x0;
	private Integer layoutId = 0x0;

	NotificationManager notificationManager;

	Handler handler = new DownloadHandler(this);

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public DownloadService() {
		super(DownloadService.strings[4]);
	}

	final void showNotification(cn.jpush.android.data.PushMessage message, boolean installed) {
		boolean detail = message.hasDetail();
		// This works out to isAppType() && !installed. An app that is not installed goes to
		// PushReceiver; an installed app or a file message gets the intent from
		// buildMessageIntent.
		boolean toReceiver = (!((!message.isAppType()) || (installed)));

		Intent intent;
		if ((toReceiver)) {
			intent = new Intent();
			intent.putExtra(DownloadService.strings[7], message);
			intent.setClass(getApplicationContext(), PushReceiver.class);
			intent.setAction(DownloadService.strings[20]);
			// actionType is set on the same message object that was placed in the intent just
			// above.
			if ((message.hasDetail())) {
				message.actionType = DownloadService.strings[19];
			} else {
				message.actionType = DownloadService.strings[21];
			}
		} else {
			intent = cn.jpush.android.zip.JPushUtils
					.buildMessageIntent(getApplicationContext(), message, false);
		}

		// Passes 0 here, while onHandleIntent passes 1 for the progress notification.
		int notificationId = cn.jpush.android.api.NotificationHelper.getNotificationId(message, 0);

		Notification built = cn.jpush.android.api.NotificationHelper.buildNotification(getApplicationContext(),
				notificationId, intent, message, detail, toReceiver);
		// If the helper returns null, nothing is posted and the failure is only logged.
		if (built != null) {
			notificationManager.notify(notificationId, built);
		} else {
			cn.jpush.android.zip.Logger.error();
		}
	}

	public static boolean hasPendingDownloads() {
		if (downloadQueue.size() > 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Polls the queue until it is empty. Restartable messages are handed to restartDownload and
	 * dropped from the queue; the others are collected and re-offered only after the loop, because
	 * re-offering inside the loop would poll them again forever. For example, a queue of [A
	 * restartable, B] ends as [B].
	 */
	public static void drainQueue(Context context) {
		int size = DownloadService.downloadQueue.size();
		new StringBuilder(DownloadService.strings[0]).append(size).toString();
		cn.jpush.android.zip.Logger.debug();
		cn.jpush.android.data.PushMessage message = null;
		ArrayList<cn.jpush.android.data.PushMessage> remaining = new ArrayList<>();
		while ((message = DownloadService.downloadQueue.poll()) != null) {
			if ((message.restartable)) {
				new StringBuilder(DownloadService.strings[1]).append(message.messageId)
						.toString();
				cn.jpush.android.zip.Logger.debug();
				ServiceInterface.restartDownload(context, message);
				continue;
			}

			cn.jpush.android.zip.Logger.verbose();
			remaining.add(message);
		}

		for (cn.jpush.android.data.PushMessage item : remaining) {
			DownloadService.downloadQueue.offer(item);
		}
	}

	/**
	 * Builds or refreshes the ongoing progress notification. It uses a custom layout when one was
	 * found in onCreate, and plain title and text otherwise.
	 */
	final void updateProgress(cn.jpush.android.data.PushMessage message, int notificationId, long downloaded,
			long total) {
		String text;
		if ((notification) == null) {
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.when = System.currentTimeMillis();
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.defaults = Notification.DEFAULT_LIGHTS;
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;
		}

		String title = message.title;

		text = DownloadService.strings[5];
		// The division is done in float and the result truncated: 250 of 1000 gives 25.
		// onHandleIntent passes 0 and 0, and 0f/0f is NaN, which casts to 0; the check below keeps
		// the percentage out of the text in that case.
		int percent = (int) ((float) downloaded / total * 100.0F);
		if (total > 0L) {
			text = text + percent + "";
		}

		if ((((layoutId) != null)) && ((layoutId) > 0)) {
			// Title and icon are set only when the views are first built. Later calls change only
			// the percent text and the bar.
			if ((remoteViews) == null) {
				remoteViews = new RemoteViews(getPackageName(), layoutId);
				remoteViews.setTextViewText(titleId, title);
				remoteViews.setImageViewResource(iconId, PushContext.notificationIcon);
			}

			remoteViews.setTextViewText(percentId, percent + "");
			remoteViews.setProgressBar(progressId, 100,
					percent, false);
			notification.contentView = remoteViews;
		} else {
			Intent intent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			cn.jpush.android.api.NotificationHelper.setEventInfo(notification, title, text, pendingIntent);
		}

		// Reusing notificationId makes the system replace the earlier progress notification.
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Looks up one layout id and four view ids through NotificationHelper. If the first map is
	 * empty, layoutId stays 0. A missing key leaves a null, which the null check in updateProgress
	 * handles. Any exception is only logged, so the defaults remain.
	 */
	@Override
	public void onCreate() {
		cn.jpush.android.zip.Logger.debug();
		super.onCreate();

		notifier = new ProgressNotifier(this,
				getApplicationContext());
		notificationManager = ((NotificationManager) getSystemService(DownloadService.strings[13]));
		if ((DownloadService.extras) == null) {
			DownloadService.extras = new Bundle();
		}

		try {
			if (0 == layoutId) {
				HashMap resources = cn.jpush.android.api.NotificationHelper.getResourceIds(
						DownloadService.strings[12],
						new String[] { DownloadService.strings[15] });
				if (resources.size() > 0) {
					layoutId = ((Integer) (resources
							.get(DownloadService.strings[15])));
				}

				resources = cn.jpush.android.api.NotificationHelper.getResourceIds(
						DownloadService.strings[8], new String[] {
								DownloadService.strings[14],
								DownloadService.strings[9],
								DownloadService.strings[10],
								DownloadService.strings[11] });
				if (resources.size() > 0) {
					titleId = ((Integer) (resources.get(DownloadService.strings[14])));
					progressId = ((Integer) (resources
							.get(DownloadService.strings[9])));
					iconId = ((Integer) (resources.get(DownloadService.strings[10])));
					percentId = ((Integer) (resources
							.get(DownloadService.strings[11])));
				}
			}

		} catch (Exception e) {
			cn.jpush.android.zip.Logger.exception();
		}

	}

	@Override
	public void onDestroy() {
		cn.jpush.android.zip.Logger.debug();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		cn.jpush.android.zip.Logger.debug();
		currentTask = ((cn.jpush.android.data.PushMessage) (intent
				.getSerializableExtra(
						DownloadService.strings[7])));

		if ((currentTask) == null) {
			cn.jpush.android.zip.Logger.warn();
			return;
		}

		if ((Environment.getExternalStorageState().equals(
				DownloadService.strings[6]))) {
			if ((currentTask.cancelled)) {
				cn.jpush.android.zip.Logger.debug();
				return;
			}

			if ((currentTask.needReport)) {
				ServiceInterface.reportAction(currentTask.messageId,
						1012, this);
			}

			// contains relies on PushMessage equality, so a message that is redelivered is queued
			// only once.
			if (!(downloadQueue.contains(currentTask))) {
				DownloadService.downloadQueue.offer(currentTask);
			}

			int notificationId = cn.jpush.android.api.NotificationHelper
					.getNotificationId(currentTask, 1);
			cn.jpush.android.data.PushMessage message = currentTask;
			int progressNotificationId = notificationId;
			DownloadService service = this;
			boolean installed = false;
			boolean isWeb = message.isWebType();
			// handled ends up true for web messages, installed apps and file messages. It is false
			// for an app that still needs downloading, and that case also gets a 0% progress
			// notification. The value is passed to DownloadCallback through isWeb.
			boolean handled = isWeb;

			if ((!(handled))) {
				boolean isApp = message.isAppType();

				if ((isApp)) {
					cn.jpush.android.data.AppDownloadInfo app = ((cn.jpush.android.data.AppDownloadInfo) message);
					if (!cn.jpush.android.data.CacheUtils
							.isAppInstalled(app.appId, app.appVersion, service)) {
						service.updateProgress(message, progressNotificationId, 0L, 0L);
					} else {
						installed = true;
					}

				}

				if ((installed) || (message.isFileType())) {
					handled = true;
				} else {
					handled = false;
				}
			}

			isWeb = handled;
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			new DownloadRunner(this, currentTask, DownloadService.extras,
					new DownloadCallback(this, isWeb, notificationId), 3000);
		} else {
			cn.jpush.android.zip.Logger.warn();
			notifier.sendEmptyMessage(0x0);
			return;
		}
	}

	/**
	 * A web message is opened directly. An app with a local path is reported, then notified or
	 * installed according to its flags, unless it is already installed. A file with a path gets a
	 * completion notification, and anything else is only logged.
	 */
	static void handleDownloadResult(DownloadService service, cn.jpush.android.data.PushMessage message) {
		if (message.isWebType()) {
			cn.jpush.android.zip.JPushUtils.openMessage(service.getApplicationContext(), message);
			return;
		}
		String path = message.getFilePath();
		if (message.isAppType() && !TextUtils.isEmpty(path)) {
			cn.jpush.android.data.AppDownloadInfo app = (cn.jpush.android.data.AppDownloadInfo) message;
			String source;
			if (app.hasSource) {
				source = app.source;
			} else {
				source = DownloadService.strings[2];
			}
			PackageInfo info = null;
			try {
				info = service.getPackageManager().getPackageArchiveInfo(path, 16384);
			} catch (Exception e) {
				cn.jpush.android.zip.Logger.exception();
			}
			// If the archive cannot be parsed, info is null and the package name becomes "", so
			// the name carried by the message is used instead.
			String packageName = info != null ? info.packageName : "";
			if (TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(app.packageName)) {
				packageName = app.packageName;
			}
			cn.jpush.android.data.DownloadReporter.report(service, message, packageName, source);
			if (!cn.jpush.android.data.CacheUtils.isAppInstalled(app.appId, app.appVersion,
					service.getApplicationContext())) {
				if (app.notifyOnComplete) {
					service.showNotification(message, false);
				}
				if (app.installOnComplete) {
					cn.jpush.android.zip.JPushUtils.openApkFile(service.getApplicationContext(), path);
				}
				if (!app.notifyOnComplete && !app.installOnComplete) {
					cn.jpush.android.zip.Logger.debug();
				}
				return;
			}
			// Already installed, so showNotification takes the buildMessageIntent path rather than
			// PushReceiver.
			service.showNotification(message, true);
		} else {
			if (message.isFileType() && !TextUtils.isEmpty(path)) {
				service.showNotification(message, false);
				return;
			}
			new StringBuilder(DownloadService.strings[3]).append(path).toString();
			cn.jpush.android.zip.Logger.debug();
		}
	}

	/**
	 * Status 0, web messages and any status other than 1, 2 or 3 post nothing. Statuses 2 and 3
	 * use FLAG_INSISTENT; status 1 uses FLAG_ONGOING_EVENT.
	 */
	static void showDownloadStatus(DownloadService service, int notificationId,
			cn.jpush.android.data.PushMessage message, int status) {
		if (status == 0) {
			return;
		}
		if (!message.isWebType()) {
			int flags = Notification.FLAG_INSISTENT;
			String text;
			if (2 == status) {
				text = DownloadService.strings[16];
			} else if (3 == status) {
				text = DownloadService.strings[18];
			} else {
				if (1 != status) {
					return;
				}
				text = DownloadService.strings[17];
				flags = Notification.FLAG_ONGOING_EVENT;
			}
			String title = message.title;
			Intent intent = new Intent();
			// a retryable status restarts this service with the same message
			if (DownloadRunner.isSuccessCode(status)) {
				intent.setClass(service.getApplicationContext(), DownloadService.class);
				message.retryCount = -1;
				intent.putExtra(DownloadService.strings[7], message);
			}
			Notification statusNotification = new Notification();
			statusNotification.icon = android.R.drawable.stat_sys_download_done;
			statusNotification.when = System.currentTimeMillis();
			statusNotification.flags = flags;
			// Because of FLAG_UPDATE_CURRENT, a pending intent with the same notificationId gets
			// its extras replaced by the current message.
			PendingIntent pendingIntent = PendingIntent.getService(service, notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			cn.jpush.android.api.NotificationHelper.setEventInfo(statusNotification, title, text, pendingIntent);
			service.notificationManager.notify(notificationId, statusNotification);
		}
	}

	// the string table is stored XOR-masked with a five-character key
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[22];

		// Each character's key is picked by its position modulo 5, so positions 0, 5, 10 and so on
		// share the same key.
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 0x77;
					break;
				case 1:
					key = 0x10;
					break;
				case 2:
					key = 0x39;
					break;
				case 3:
					key = 0x73;
					break;
				default:
					key = 0x32;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			// The output has one slot for each of the 22 entries, and each decoded string is
			// interned.
			decoded[index] = new String(chars).intern();
		}

		strings = decoded;
		// Created in the static initializer, so hasPendingDownloads and drainQueue work before any
		// service instance exists.
		downloadQueue = new ConcurrentLinkedQueue<>();
	}

}
