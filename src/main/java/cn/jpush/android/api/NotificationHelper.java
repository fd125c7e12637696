/*
 * Builds, posts and cancels Android notifications for push messages. Work enters through
 * dispatchNotification, which moves off the service's main thread. processNotification then
 * downloads any big picture or extra file, and either rebroadcasts a scheduled message or calls
 * showNotification. showNotification either goes through a per-channel PushNotificationBuilder and
 * announces the result by broadcast, or builds a Notification itself through buildNotification.
 * Notification ids come from an Adler32 checksum of the group key or message id, so a cancel must
 * use the same key and offset as the post. Ids posted on the builder path go into a shared
 * concurrent queue, which caps how many stay shown and which cancelAll drains.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushContext;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.PushMessageDetail;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.zip.CryptoUtils;
import cn.jpush.android.zip.HttpUtil;
import cn.jpush.android.zip.JPushUtils;
import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.PathUtils;
import cn.jpush.android.zip.PreferenceUtil;
import cn.jpush.android.zip.StringUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.Adler32;

/**
 * Holds only static members, so the string table and the id queue below are shared by every caller
 * in the process.
 */
public final class NotificationHelper
{
  /**
   * Lookup table of 38 entries, filled once by the static block and read by index everywhere else:
   * action names, extra keys, resource names and log text.
   */
  private static final String[] strings;
  /**
   * Ids posted on the builder path of showNotification, oldest first; a concurrent queue because
   * posting runs on worker threads while cancelAll may run elsewhere.
   */
  private static Queue<Integer> notificationQueue;

  static
  {
    // Decodes the XOR-masked string table
    String[] decoded = new String[38];
    String[] target = decoded;
    int index = 0;
    String encoded = "";
    // Starts at -1 so the first pass takes the default branch and fills slot 0; every later case
    // writes the current slot and moves to the next.
    int step = -1;
    decoding:
    while (true)
    {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      // a one-character string is masked once before the length check
      boolean maskNext = length == 1;
      // Each character is XORed with one of five keys chosen by its position modulo 5, so the key
      // cycle restarts every five characters.
      while (maskNext || position < length)
      {
        if (position % 5 == 0)
          chars[position] = ((char)(chars[position] ^ ':'));
        else if (position % 5 == 1)
          chars[position] = ((char)(chars[position] ^ 0x6));
        else if (position % 5 == 2)
          chars[position] = ((char)(chars[position] ^ 'O'));
        else if (position % 5 == 3)
          chars[position] = ((char)(chars[position] ^ 'w'));
        else
          chars[position] = ((char)(chars[position] ^ 'U'));
        position++;
        // After the first pass, the loop runs only while position is below the length.
        maskNext = false;
      }
      // Interning makes equal decoded entries share one String instance.
      String value = new String(chars).intern();
      // A fixed state machine: the default case stores slot 0 and sets step 0, case k stores slot
      // k+1 and sets step k+1, and case 36 stores slot 37 and leaves the loop, so all 38 slots are
      // filled exactly once.
      switch (step)
      {
        case 0:
          target[index] = value;
          index = 2;
          target = decoded;
          encoded = "";
          step = 1;
          break;
        case 1:
          target[index] = value;
          index = 3;
          target = decoded;
          encoded = "";
          step = 2;
          break;
        case 2:
          target[index] = value;
          index = 4;
          target = decoded;
          encoded = "";
          step = 3;
          break;
        case 3:
          target[index] = value;
          index = 5;
          target = decoded;
          encoded = "";
          step = 4;
          break;
        case 4:
          target[index] = value;
          index = 6;
          target = decoded;
          encoded = "";
          step = 5;
          break;
        case 5:
          target[index] = value;
          index = 7;
          target = decoded;
          encoded = "";
          step = 6;
          break;
        case 6:
          target[index] = value;
          index = 8;
          target = decoded;
          encoded = "";
          step = 7;
          break;
        case 7:
          target[index] = value;
          index = 9;
          target = decoded;
          encoded = "";
          step = 8;
          break;
        case 8:
          target[index] = value;
          index = 10;
          target = decoded;
          encoded = "";
          step = 9;
          break;
        case 9:
          target[index] = value;
          index = 11;
          target = decoded;
          encoded = "";
          step = 10;
          break;
        case 10:
          target[index] = value;
          index = 12;
          target = decoded;
          encoded = "";
          step = 11;
          break;
        case 11:
          target[index] = value;
          index = 13;
          target = decoded;
          encoded = "";
          step = 12;
          break;
        case 12:
          target[index] = value;
          index = 14;
          target = decoded;
          encoded = "";
          step = 13;
          break;
        case 13:
          target[index] = value;
          index = 15;
          target = decoded;
          encoded = "";
          step = 14;
          break;
        case 14:
          target[index] = value;
          index = 16;
          target = decoded;
          encoded = "";
          step = 15;
          break;
        case 15:
          target[index] = value;
          index = 17;
          target = decoded;
          encoded = "";
          step = 16;
          break;
        case 16:
          target[index] = value;
          index = 18;
          target = decoded;
          encoded = "";
          step = 17;
          break;
        case 17:
          target[index] = value;
          index = 19;
          target = decoded;
          encoded = "";
          step = 18;
          break;
        case 18:
          target[index] = value;
          index = 20;
          target = decoded;
          encoded = "";
          step = 19;
          break;
        case 19:
          target[index] = value;
          index = 21;
          target = decoded;
          encoded = "";
          step = 20;
          break;
        case 20:
          target[index] = value;
          index = 22;
          target = decoded;
          encoded = "";
          step = 21;
          break;
        case 21:
          target[index] = value;
          index = 23;
          target = decoded;
          encoded = "";
          step = 22;
          break;
        case 22:
          target[index] = value;
          index = 24;
          target = decoded;
          encoded = "";
          step = 23;
          break;
        case 23:
          target[index] = value;
          index = 25;
          target = decoded;
          encoded = "";
          step = 24;
          break;
        case 24:
          target[index] = value;
          index = 26;
          target = decoded;
          encoded = "";
          step = 25;
          break;
        case 25:
          target[index] = value;
          index = 27;
          target = decoded;
          encoded = "";
          step = 26;
          break;
        case 26:
          target[index] = value;
          index = 28;
          target = decoded;
          encoded = "";
          step = 27;
          break;
        case 27:
          target[index] = value;
          index = 29;
          target = decoded;
          encoded = "";
          step = 28;
          break;
        case 28:
          target[index] = value;
          index = 30;
          target = decoded;
          encoded = "";
          step = 29;
          break;
        case 29:
          target[index] = value;
          index = 31;
          target = decoded;
          encoded = "";
          step = 30;
          break;
        case 30:
          target[index] = value;
          index = 32;
          target = decoded;
          encoded = "";
          step = 31;
          break;
        case 31:
          target[index] = value;
          index = 33;
          target = decoded;
          encoded = "";
          step = 32;
          break;
        case 32:
          target[index] = value;
          index = 34;
          target = decoded;
          encoded = "";
          step = 33;
          break;
        case 33:
          target[index] = value;
          index = 35;
          target = decoded;
          encoded = "";
          step = 34;
          break;
        case 34:
          target[index] = value;
          index = 36;
          target = decoded;
          encoded = "";
          step = 35;
          break;
        case 35:
          target[index] = value;
          index = 37;
          target = decoded;
          encoded = "";
          step = 36;
          break;
        case 36:
          target[index] = value;
          // Breaks out of the labeled outer loop, which ends decoding.
          break decoding;
        default:
          target[index] = value;
          index = 1;
          target = decoded;
          encoded = "";
          step = 0;
      }
    }
    strings = decoded;
    // Created after the table so the queue starts empty on class load.
    notificationQueue = new ConcurrentLinkedQueue<Integer>();
  }

  /**
   * Cancels and forgets every id that showNotification queued; poll removes each id as it goes, so
   * a second call right after does nothing unless new ids were offered meanwhile.
   */
  public static void cancelAll(Context context)
  {
    while (true)
    {
      Integer id = notificationQueue.poll();
      if (id == null)
        break;
      // Each id leaves the queue before it is cancelled, so an exception from cancelNotification
      // would stop the drain while later ids stay queued.
      cancelNotification(context, id.intValue());
    }
  }

  public static void cancelNotification(Context context, int id)
  {
    new StringBuilder(strings[2]).append(id).toString();
    Logger.debug();
    // A null context falls back to the application context kept by PushContext.
    if (context == null)
      context = PushContext.appContext;
    ((NotificationManager)context.getSystemService(strings[1])).cancel(id);
  }

  /**
   * The mode argument is not read; the id is derived with offset 0, matching the id
   * showNotification posts under.
   */
  public static void cancelMessage(Context context, PushMessage message, int mode)
  {
    new StringBuilder(strings[3]).append(message.messageId).toString();
    Logger.debug();
    if (context == null)
      context = PushContext.appContext;
    ((NotificationManager)context.getSystemService(strings[1])).cancel(getNotificationId(message, 0));
  }

  /**
   * Takes a raw key rather than a message and cancels both the offset-0 and offset-1 ids derived
   * from it, because generateId gives different ids for the two offsets.
   */
  public static void cancelByKey(Context context, String key)
  {
    new StringBuilder(strings[0]).append(key).toString();
    Logger.debug();
    if (context == null)
      context = PushContext.appContext;
    NotificationManager manager = (NotificationManager)context.getSystemService(strings[1]);
    manager.cancel(generateId(key, 0));
    manager.cancel(generateId(key, 1));
  }

  /**
   * Returns null when the big-picture layout cannot be built; showNotification treats null as
   * "post nothing". requestCode also serves as the PendingIntent request code, and callers pass
   * the notification id.
   */
  public static Notification buildNotification(Context context, int requestCode, Intent intent, PushMessage message, boolean useAppIcon, boolean viaBroadcast)
  {
    int icon = -1;
    if (useAppIcon)
    {
      Logger.debug();
      try
      {
        // The application icon is read from the package's own info; if the lookup fails, icon
        // stays -1 and the message's icon type is used instead.
        icon = context.getPackageManager().getPackageInfo(context.getPackageName(), 256).applicationInfo.icon;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        Logger.exception();
      }
    }
    // Covers both useAppIcon being false and the package lookup having failed.
    if (icon < 0)
      icon = getIconResource(message.iconType);
    Notification notification = new Notification();
    notification.when = System.currentTimeMillis();
    notification.icon = icon;
    notification.tickerText = message.tickerText;
    notification.flags = getNotificationFlags(message.notifyFlags);
    // Priorities outside 0 to 3 keep this lights-only default.
    int defaults = Notification.DEFAULT_LIGHTS;
    switch (message.priority)
    {
    case 0:
      defaults = Notification.DEFAULT_ALL;
      break;
    case 1:
      defaults = Notification.DEFAULT_SOUND;
      break;
    case 2:
      defaults = Notification.DEFAULT_VIBRATE;
      break;
    case 3:
      defaults = Notification.DEFAULT_LIGHTS;
      break;
    default:
      break;
    }
    notification.defaults = defaults;
    // useDefaults overrides the priority mapping with 3, which is DEFAULT_SOUND (1) plus
    // DEFAULT_VIBRATE (2), and quiet time then clears every default.
    if (message.useDefaults)
    {
      notification.defaults = 3;
      if (JPushUtils.isInQuietTime(context))
        notification.defaults = 0;
    }
    PendingIntent pendingIntent;
    // The broadcast form is used when showNotification routes the tap through its extra-entries
    // intent; otherwise the intent opens an activity. FLAG_UPDATE_CURRENT replaces extras on an
    // existing PendingIntent with the same request code.
    if (viaBroadcast)
      pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    else
      pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // A local big-picture file replaces the title and text layout with a custom RemoteViews
    // holding only the image, so setEventInfo is skipped on this path.
    if (!StringUtils.isEmpty(message.bigPicPath))
    {
      try
      {
        Bitmap bitmap = BitmapFactory.decodeFile(message.bigPicPath);
        if (bitmap == null)
        {
          Logger.warn();
          // A file that cannot be decoded drops the notification instead of falling back to a
          // plain one.
          return null;
        }
        // Looks up one drawable-style id and one layout id from the app's R class by name; both
        // must resolve to positive ids or the whole notification is dropped.
        HashMap<String, Integer> imageIds = getResourceIds(strings[24], new String[] { strings[26] });
        Integer imageId = imageIds.get(strings[26]);
        HashMap<String, Integer> layoutIds = getResourceIds(strings[23], new String[] { strings[25] });
        Integer layoutId = layoutIds.get(strings[25]);
        if ((imageId == null) || (layoutId == null) || (imageId.intValue() <= 0) || (layoutId.intValue() <= 0))
        {
          Logger.warn();
          return null;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId.intValue());
        views.setImageViewBitmap(imageId.intValue(), bitmap);
        notification.contentView = views;
        notification.contentIntent = pendingIntent;
        return notification;
      }
      catch (Exception e)
      {
        Logger.exception();
        // Any failure while building the custom view, including reflection errors not caught
        // inside getResourceIds, also yields null.
        return null;
      }
    }
    setEventInfo(notification, message.title, message.tickerText, pendingIntent);
    return notification;
  }

  // Sets the title, text and intent that a notification shows
  public static void setEventInfo(Notification notification, CharSequence title, CharSequence text, PendingIntent intent)
  {
    // Writes into the notification's extras bundle instead of calling a builder, so the title and
    // text only reach the UI through whatever reads these extras.
    notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
    notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
    notification.contentIntent = intent;
  }

  public static void dispatchNotification(Context context, PushMessage message)
  {
    // Compares against the thread id PushService recorded; processNotification may perform
    // blocking HTTP downloads, so on that thread the work is handed to a new thread through
    // DispatchTask.
    if (Thread.currentThread().getId() == PushService.mainThreadId)
    {
      Logger.info();
      new Thread(new DispatchTask(context, message)).start();
      return;
    }
    // Any other thread runs the work synchronously.
    processNotification(context, message);
  }

  public static void processNotification(Context context, PushMessage message)
  {
    PushMessage prepared;
    // An icon URL that has not been fetched yet goes through PushMessage.prepareMessage first; a
    // null result drops the message entirely.
    if ((!StringUtils.isEmpty(message.iconUrl)) && (!message.iconFetched))
    {
      PushMessage result = PushMessage.prepareMessage(context, message);
      if (result == null)
      {
        Logger.error();
        prepared = null;
      }
      else
      {
        // The flag is set on the returned object while the original message carries on, so later
        // steps read message, not result.
        result.iconFetched = true;
        prepared = message;
      }
    }
    else
      prepared = message;
    if (null == prepared)
      return;
    // A non-negative scheduleTime means the message is not shown now: its extra file is fetched
    // and the message is sent as a broadcast extra under the action in strings[20].
    if (message.scheduleTime >= 0)
    {
      // A failed extra download cancels the broadcast as well.
      if (null == downloadExtra(context, message))
        return;
      Intent intent = new Intent();
      intent.setAction(strings[20]);
      intent.putExtra(strings[15], message);
      context.sendBroadcast(intent);
      return;
    }
    // A failed big-picture download drops the notification instead of showing it without the
    // picture.
    if (null == downloadBigPicture(context, message))
      return;
    // Passes false for both flags, so buildNotification uses the icon type, not the app icon, and
    // the attachment download branch in showNotification stays enabled.
    showNotification(context, message, false, false);
  }

  /**
   * Returns the same message on success or when there is nothing to fetch, and null when the
   * fetch, verification or save fails. bigPicFetched stops a message already handled from being
   * downloaded again.
   */
  private static PushMessage downloadBigPicture(Context context, PushMessage message)
  {
    if ((!StringUtils.isEmpty(message.bigPicUrl)) && (!message.bigPicFetched))
    {
      Logger.info();
      byte[] data = HttpUtil.fetchBytes(message.bigPicUrl, 5, 5000L, 4);
      if (data != null)
      {
        try
        {
          int lastIndex = message.bigPicUrl.lastIndexOf("");
          String fileName = message.bigPicUrl.substring(lastIndex + 1);
          // The file goes under a cache directory keyed by the message id, so each message's files
          // are kept apart.
          String path = PathUtils.getCachePath(context, message.messageId) + fileName;
          // The path is recorded on the message only when verifyAndSave reports success; otherwise
          // the message is rejected.
          if (CryptoUtils.verifyAndSave(path, data, context))
          {
            message.bigPicPath = path;
            message.bigPicFetched = true;
            new StringBuilder(strings[5]).append(path).toString();
            Logger.verbose();
            return message;
          }
          Logger.error();
          return null;
        }
        catch (Exception e)
        {
          Logger.exception();
          return null;
        }
      }
      new StringBuilder(strings[4]).append(message.bigPicUrl).toString();
      Logger.warn();
      return null;
    }
    return message;
  }

  /**
   * Same contract as downloadBigPicture, but with no fetched flag, so every call with a non-empty
   * extraUrl downloads again.
   */
  private static PushMessage downloadExtra(Context context, PushMessage message)
  {
    if (!StringUtils.isEmpty(message.extraUrl))
    {
      Logger.info();
      byte[] data = HttpUtil.fetchBytes(message.extraUrl, 5, 5000L, 4);
      if (data != null)
      {
        try
        {
          int lastIndex = message.extraUrl.lastIndexOf("");
          String fileName = message.extraUrl.substring(lastIndex + 1);
          String path = PathUtils.getCachePath(context, message.messageId) + fileName;
          if (CryptoUtils.verifyAndSave(path, data, context))
          {
            message.extraPath = path;
            new StringBuilder(strings[5]).append(path).toString();
            Logger.verbose();
            return message;
          }
          Logger.error();
          return null;
        }
        catch (Exception e)
        {
          Logger.exception();
          return null;
        }
      }
      new StringBuilder(strings[28]).append(message.extraPath).toString();
      Logger.warn();
      return null;
    }
    return message;
  }

  /**
   * Two paths: when useDefaults and notifyEnabled are both set, only PushMessageDetail messages
   * are handled, through the channel's builder. Otherwise the method builds the notification
   * itself. The id always comes from getNotificationId with offset 0, so later cancels by message
   * or group line up.
   */
  public static void showNotification(Context context, PushMessage message, boolean useAppIcon, boolean directOpen)
  {
    Logger.verbose();
    int notificationId = getNotificationId(message, 0);
    if ((message.useDefaults) && (message.notifyEnabled))
    {
      NotificationManager manager = (NotificationManager)context.getSystemService(strings[1]);
      // A plain PushMessage that reaches this branch is neither posted nor broadcast.
      if (message instanceof PushMessageDetail)
      {
        String content = message.tickerText;
        String title = message.title;
        String tag = message.tag;
        String packageName;
        // An explicit package name on the message redirects the tap and received broadcasts to
        // that package's category and permission.
        if (StringUtils.isEmpty(message.packageName))
          packageName = context.getPackageName();
        else
          packageName = message.packageName;
        Map<String, String> extras = new HashMap<String, String>();
        extras.put(strings[11], content);
        if (!TextUtils.isEmpty(title))
          extras.put(strings[17], title);
        if (!StringUtils.isEmpty(tag))
          extras.put(strings[18], tag);
        // Empty content posts nothing but still sends the received broadcast, with id 0, so
        // putExtras leaves out the id extra.
        if (StringUtils.isEmpty(content))
        {
          sendReceivedBroadcast(context, extras, 0, "", packageName, message);
          return;
        }
        // The builder is chosen per message channel and supplies both the category and the
        // Notification.
        PushNotificationBuilder builder = JPushInterface.getPushBuilder(message.channel);
        String category = builder.getCategory();
        Notification notification = builder.buildNotification(content, extras);
        if ((notification == null) || (StringUtils.isEmpty(content)))
        {
          Logger.warn(strings[16], strings[12]);
          return;
        }
        PendingIntent pendingIntent;
        if (!message.isOpenActivity())
        {
          Intent intent;
          // With PushReceiver declared, the tap goes straight to it, and the random UUID in the
          // action makes each intent distinct, so PendingIntents for different notifications do
          // not collapse into one. Without it, the generic action in strings[8] is sent with the
          // package as category, the same shape forwardTap produces.
          if (JPushUtils.isReceiverDeclared(context, PushReceiver.class.getCanonicalName()))
          {
            intent = new Intent(strings[9] + UUID.randomUUID().toString());
            intent.setClass(context, PushReceiver.class);
          }
          else
          {
            Logger.info();
            intent = new Intent(strings[8]);
            intent.addCategory(packageName);
          }
          putExtras(intent, extras, notificationId);
          intent.putExtra(strings[11], content);
          // Stores the target package under strings[19], which forwardTap later reads back as the
          // category.
          intent.putExtra(strings[19], packageName);
          if (!StringUtils.isEmpty(category))
            intent.putExtra(strings[13], category);
          pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
          pendingIntent = PendingIntent.getActivity(context, notificationId, JPushUtils.buildMessageIntent(context, message, false), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        // Unless the channel's builder is disabled, the message's flag type overrides the
        // builder's flags, and empty defaults become sound plus vibrate (3).
        if (!JPushInterface.isBuilderDisabled(message.channel))
        {
          notification.flags = getNotificationFlags(message.notifyFlags);
          if (notification.defaults == 0)
            notification.defaults = 3;
        }
        // Quiet time wins over everything above and silences the notification.
        if (JPushUtils.isInQuietTime(context))
          notification.defaults = 0;
        manager.notify(notificationId, notification);
        // The contains check stops a re-posted id, such as a repeated group key, from entering the
        // queue twice.
        if (!notificationQueue.contains(Integer.valueOf(notificationId)))
          notificationQueue.offer(Integer.valueOf(notificationId));
        // The cap comes from preferences under strings[6] and defaults to Integer.MAX_VALUE,
        // meaning no limit. Only one id is evicted per post: with a cap of 3 and queue [a, b, c],
        // posting d gives size 4, so a is polled and cancelled.
        if (notificationQueue.size() > PreferenceUtil.getInt(context, strings[6], Integer.MAX_VALUE))
        {
          try
          {
            int oldestId = notificationQueue.poll().intValue();
            // An id of 0 is skipped because generateId returns 0 only for an empty key, and that
            // id was never a real post.
            if (oldestId != 0)
              manager.cancel(oldestId);
          }
          catch (Exception e)
          {
            Logger.error();
          }
        }
        ServiceInterface.reportAction(message.messageId, 1018, context);
        // Sent after notify and reportAction, so receivers learn of the notification only once it
        // is posted.
        sendReceivedBroadcast(context, extras, notificationId, category, packageName, message);
      }
      return;
    }
    NotificationManager manager = (NotificationManager)context.getSystemService(strings[1]);
    Notification notification;
    // Messages with extra entries get a broadcast PendingIntent that carries the whole message as
    // an extra; others get the activity intent from buildMessageIntent.
    if ((message.extraEntries != null) && (message.extraEntries.size() > 0))
    {
      Intent intent = new Intent();
      intent.putExtra(strings[15], message);
      intent.setAction(strings[14]);
      intent.addCategory(strings[10]);
      notification = buildNotification(context, notificationId, intent, message, useAppIcon, true);
    }
    else
    {
      Intent intent = JPushUtils.buildMessageIntent(context, message, directOpen);
      notification = buildNotification(context, notificationId, intent, message, useAppIcon, false);
    }
    if (message instanceof PushMessageDetail)
      ((PushMessageDetail)message).payload.length();
    // buildNotification returns null when its big-picture layout failed, and nothing is reported
    // or posted.
    if (notification == null)
    {
      Logger.warn();
      return;
    }
    // With an attachment URL and no app icon requested, neither notify nor reportAction runs here.
    // The notification, manager and id are handed to the download callback, and an updater bound
    // to the main looper, instead.
    if ((!useAppIcon) && (!TextUtils.isEmpty(message.attachmentUrl)))
    {
      NotificationUpdater updater = new NotificationUpdater(context.getMainLooper(), notification, manager);
      String path = context.getFilesDir().getAbsolutePath() + strings[7];
      HttpUtil.download(message.attachmentUrl, path, new DownloadCallback(updater, notificationId, message));
      return;
    }
    // Reports the action before notify, so a failure in notify does not undo the report.
    ServiceInterface.reportAction(message.messageId, 1018, context);
    manager.notify(notificationId, notification);
  }

  // Hands a tapped notification's intent on to the app, in the form it takes when PushReceiver is not declared.
  public static void forwardTap(Context context, Intent tap)
  {
    Intent intent = new Intent(strings[8]);
    intent.addCategory(tap.getStringExtra(strings[19]));
    intent.putExtras(tap);
    context.sendBroadcast(intent);
  }

  /**
   * A non-empty groupKey replaces the message id as the key, so all messages in one group share a
   * notification id and each new post replaces the last.
   */
  public static int getNotificationId(PushMessage message, int offset)
  {
    String key = message.messageId;
    if (!StringUtils.isEmpty(message.groupKey))
      key = message.groupKey;
    return generateId(key, offset);
  }

  private static void sendReceivedBroadcast(Context context, Map<String, String> extras, int notificationId, String category, String packageName, PushMessage message)
  {
    // Builds the "received" broadcast, whose shape depends on whether the message opens an
    // activity.
    Logger.debug(strings[16], strings[35]);
    Intent intent = new Intent(strings[32]);
    putExtras(intent, extras, notificationId);
    if (!StringUtils.isEmpty(category))
      intent.putExtra(strings[13], category);
    if ((message.isOpenActivity()) && ((message instanceof PushMessageDetail)))
    {
      PushMessageDetail detail = (PushMessageDetail)message;
      // Strips the prefix in strings[29] from the target URI in place, so the stored message
      // changes too, and a second call finds nothing left to strip.
      if (detail.targetUri.startsWith(strings[29]))
        detail.targetUri = detail.targetUri.replaceFirst(strings[29], "");
      intent.putExtra(strings[34], detail.targetUri);
      if ((detail.resourceUrls != null) && (detail.resourceUrls.size() > 0))
      {
        StringBuilder builder = new StringBuilder();
        String basePath = PathUtils.getFilePath(context, message.messageId);
        // Joins every resource URL onto the message's file directory; entries starting with
        // strings[30] are first decrypted with CryptoUtils.decryptString.
        for (String resourceUrl : detail.resourceUrls)
        {
          String resource = resourceUrl;
          if (resource.startsWith(strings[30]))
            resource = CryptoUtils.decryptString(resource);
          // The first entry is appended without a separator, and each later one is preceded by the
          // separator.
          if (StringUtils.isEmpty(builder.toString()))
          {
            builder.append(basePath).append(resource);
            continue;
          }
          builder.append("").append(basePath).append(resource);
        }
        intent.putExtra(strings[31], builder.toString());
      }
    }
    intent.addCategory(packageName);
    // Limits delivery to receivers that hold the permission named packageName plus strings[33],
    // and to the package's category.
    context.sendBroadcast(intent, packageName + strings[33]);
  }

  private static void putExtras(Intent intent, Map<String, String> extras, int notificationId)
  {
    for (String key : extras.keySet())
      intent.putExtra(key, extras.get(key));
    // Id 0 marks "no posted notification", as on the empty-content path, so the id extra is left
    // out.
    if (notificationId != 0)
      intent.putExtra(strings[27], notificationId);
  }

  /**
   * Adler32 over the key's bytes in the platform default charset, made non-negative, plus 13889152
   * per offset step. A checksum of 1000 gives 1000 at offset 0 and 13890152 at offset 1. An empty
   * key always gives 0.
   */
  private static int generateId(String key, int offset)
  {
    if (TextUtils.isEmpty(key))
    {
      Logger.debug();
      return 0;
    }
    Adler32 checksum = new Adler32();
    checksum.update(key.getBytes());
    // getValue returns a long of up to 32 bits; casting to int can make it negative, which the
    // next check flips.
    int hash = (int)checksum.getValue();
    if (hash < 0)
      hash = Math.abs(hash);
    int id = hash + 13889152 * offset;
    // Adding the offset term can overflow past Integer.MAX_VALUE, so the sum is made non-negative
    // again.
    if (id < 0)
      id = Math.abs(id);
    return id;
  }

  /**
   * Maps the message's icon type to a fixed resource id; unknown types keep the initial value, the
   * same one as type 1.
   */
  private static int getIconResource(int iconType)
  {
    int icon = 17301586;
    switch (iconType)
    {
    // Type -1 looks up an icon by name in the app's R class; a missing class, field or map entry
    // makes get or intValue throw, resourceId stays 0, and the type-2 id is used instead.
    case -1:
      {
        HashMap<String, Integer> ids = getResourceIds(strings[36], new String[] { strings[37] });
        int resourceId = 0;
        try
        {
          resourceId = ids.get(strings[37]).intValue();
        }
        catch (Exception e)
        {
          Logger.error();
        }
        if (resourceId > 0)
          icon = resourceId;
        else
          icon = 17301618;
        break;
      }
    case 0:
      icon = 17301647;
      break;
    case 1:
      icon = 17301586;
      break;
    case 2:
      icon = 17301618;
      break;
    case 3:
      icon = 17301567;
      break;
    default:
      break;
    }
    return icon;
  }

  // Reads resource ids from the matching inner class of the application's R class by reflection
  public static HashMap<String, Integer> getResourceIds(String typeName, String[] names)
  {
    // Empty or null arguments throw at once instead of returning an empty map.
    if ((StringUtils.isEmpty(typeName)) || (names == null) || (names.length == 0))
      throw new NullPointerException(strings[22]);
    HashMap<String, Integer> ids = new HashMap<String, Integer>();
    try
    {
      String packageName = PushContext.appContext.getPackageName();
      // The app's R class is found by appending strings[21] to the package name, so resources must
      // be generated under the application's own package.
      Class<?> resourceClass = Class.forName(packageName + strings[21]);
      Class<?>[] declaredClasses = resourceClass.getDeclaredClasses();
      for (Class<?> declared : declaredClasses)
      {
        // Only the first nested class whose name contains typeName is read; the match is a
        // substring test, not an exact name.
        if (declared.getName().contains(typeName))
        {
          for (String name : names)
          {
            // A missing field throws NoSuchFieldException, and the catch below then returns
            // whatever names were already read, so callers must check each entry for null.
            Field field = declared.getDeclaredField(name);
            // The fields are static, so the object passed to getInt is ignored.
            ids.put(name, Integer.valueOf(field.getInt(name)));
          }
          return ids;
        }
      }
    }
    catch (Exception e)
    {
      Logger.exception();
    }
    return ids;
  }

  /**
   * Flag type 0, and any value outside 0 to 2, gives FLAG_SHOW_LIGHTS; 1 makes the notification
   * dismiss on tap, and 2 stops it from being cleared.
   */
  private static int getNotificationFlags(int flagType)
  {
    int flags = Notification.FLAG_SHOW_LIGHTS;
    switch (flagType)
    {
    case 0:
      flags = Notification.FLAG_SHOW_LIGHTS;
      break;
    case 1:
      flags = Notification.FLAG_AUTO_CANCEL;
      break;
    case 2:
      flags = Notification.FLAG_NO_CLEAR;
      break;
    default:
      break;
    }
    return flags;
  }
}
