/*
 * Static helpers for a push service. They gather device and network details into a
 * separator-joined string or a JSON object. They derive and store a device identifier through a
 * chain of fallbacks ending in a stored or generated UUID, check the app manifest for the
 * components and permissions the service needs, and start activities or send broadcasts for
 * incoming messages. Most text constants are read by index from the strings table, which the
 * static initializer fills through xorToString(toXorChars(...)). Shared state includes
 * blockedPrefixes (read by isUsableId), declaredPermissions (appended to by checkPushEnvironment),
 * one lazily created PushReceiver and the wake lock kept in WakeLockHolder's singleton.
 */
package cn.jpush.android.zip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.PushContext;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ReflectiveInvoker;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.WakeLockHolder;
import cn.jpush.android.ui.PushActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class JPushUtils {
	/**
	 * Values isUsableId rejects on exact match or as a prefix; four entries are added at class
	 * load and more through addBlockedPrefix, and none are ever removed.
	 */
	private static List<String> blockedPrefixes;
	/**
	 * File on external storage where getOrCreateUuid mirrors its generated identifier and reads it
	 * back when the preference copy is absent; the root is resolved once at class load.
	 */
	private static final String deviceIdFilePath;
	/**
	 * Permissions checkPushEnvironment requires to be granted; five entries are added at load, and
	 * each call that finds the package permission defined appends that permission again.
	 */
	private static final ArrayList<String> declaredPermissions;
	/**
	 * Permissions whose absence only produces a warning, never a failed check.
	 */
	private static final ArrayList<String> requiredPermissions;
	/**
	 * Also warning-only permissions; their warning carries an extra suffix from strings[42].
	 */
	private static final ArrayList<String> optionalPermissions;
	/**
	 * Created on first runtime registration and kept, so unregisterPushReceiver removes the same
	 * instance that was registered.
	 */
	private static PushReceiver pushReceiver;
	/**
	 * 90 decoded constants addressed by fixed index across the class; reordering entries changes
	 * what every lookup receives.
	 */
	private static final String[] strings;
	
	static {
		// Each slot goes through both decoding steps at class load; the table must be filled
		// before any method reads strings[n].
		String[] arrayOfString = new String[90];
		for (int index = 0; index < arrayOfString.length; index++) {
			arrayOfString[index] = xorToString(toXorChars(""));
		}
		strings = arrayOfString;
		blockedPrefixes = new ArrayList<String>();
		for (int index = 0; index < 4; index++) {
			blockedPrefixes.add(xorToString(toXorChars("")));
		}
		deviceIdFilePath = Environment.getExternalStorageDirectory().getPath()
				+ xorToString(toXorChars(""));
		declaredPermissions = new ArrayList<String>();
		requiredPermissions = new ArrayList<String>();
		for (int index = 0; index < 5; index++) {
			declaredPermissions.add(xorToString(toXorChars("")));
		}
		requiredPermissions.add(xorToString(toXorChars("")));
		optionalPermissions = new ArrayList<String>();
		for (int index = 0; index < 4; index++) {
			optionalPermissions.add(xorToString(toXorChars("")));
		}
	}

	/**
	 * Builds a device description string joined by a separator.
	 * 
	 * @param context
	 *            Context
	 * @param sdkVer
	 *            SDK version
	 * @return the device description string
	 */
	public static String buildUserAgent(Context context, String sdkVer) {
		// Release name and API level are concatenated with nothing in between.
		String androidVer = VERSION.RELEASE + "" + Integer.toString(VERSION.SDK_INT);
		String model = Build.MODEL;
		// The identifier comes from ReflectiveInvoker; strings[83] is also the JSON key under
		// which buildDeviceJson stores this same value.
		String imei = ReflectiveInvoker.invoke(context, strings[77], strings[83]);
		String device = Build.DEVICE;
		// A missing channel becomes a single space so the number of fields between separators
		// stays fixed.
		String channel = StringUtils.isEmpty(PushContext.channel) ? " " : PushContext.channel;
		// The flag is "1" when the APK path starts with strings[88]; it stays "0" for strings[86],
		// for any other path and for an empty path.
		String packageFlag = "0";
		String sourceDir = context.getApplicationInfo().sourceDir;
		if (StringUtils.isEmpty(sourceDir)) {
			Logger.error();
		} else {
			Logger.verbose();
			if (sourceDir.startsWith(strings[88])) {
				packageFlag = "1";
			} else if (sourceDir.startsWith(strings[86])) {
				packageFlag = "0";
			} else {
				Logger.debug();
			}
		}
		String resolution;
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		// strings[85] replaces the resolution when no display metrics are available.
		if (display == null) {
			resolution = strings[85];
		} else {
			resolution = display.widthPixels + "" + display.heightPixels;
		}
		// Eight fields in fixed order: version, model, identifier, device, channel, sdkVer,
		// package flag, resolution, each joined by strings[87].
		return androidVer + strings[87] + model + strings[87] + imei + strings[87] + device
				+ strings[87] + channel + strings[87] + sdkVer + strings[87] + packageFlag
				+ strings[87] + resolution;
	}

	/**
	 * Builds the device description as a JSON string.
	 * 
	 * @param context
	 *            Context
	 * @param sdkVer
	 *            SDK version
	 * @return the device description json string
	 */
	public static String buildDeviceJson(Context context, String sdkVer) {
		String androidVer = VERSION.RELEASE + "" + Integer.toString(VERSION.SDK_INT);
		String model = Build.MODEL;
		String imei = ReflectiveInvoker.invoke(context, strings[77], strings[83]);
		String device = Build.DEVICE;
		String channel = StringUtils.isEmpty(PushContext.channel) ? " " : PushContext.channel;
		// Unlike buildUserAgent, this adds the network type and leaves out the package flag and
		// resolution.
		String network = getNetworkType(context);
		JSONObject userJson = new JSONObject();
		// A JSONException is swallowed, so keys put before the failure stay and the returned JSON
		// may hold only some fields.
		try {
			userJson.put(strings[84], androidVer);
			userJson.put(strings[81], model);
			userJson.put(strings[83], imei);
			userJson.put(strings[79], device);
			userJson.put(strings[82], channel);
			userJson.put(strings[80], network);
			userJson.put(strings[78], sdkVer);
		} catch (JSONException e) {
		}
		return userJson.toString();
	}

	/**
	 * The grant is checked for this package through PackageManager; a null context or empty name
	 * throws IllegalArgumentException instead of returning false.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (context == null || TextUtils.isEmpty(permission)) {
			throw new IllegalArgumentException(strings[52]);
		}
		PackageManager pm = context.getPackageManager();
		if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * True when any package on the device defines the permission, whether or not it is granted to
	 * this app.
	 */
	private static boolean isPermissionDefined(Context context, String permission) {
		if (context == null || TextUtils.isEmpty(permission)) {
			throw new IllegalArgumentException(strings[52]);
		}
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Only a receiver declared in this package's manifest counts; one registered at runtime is not
	 * found by getReceiverInfo.
	 */
	public static boolean isReceiverDeclared(Context context, String className) {
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context.getPackageName(), className);
		try {
			pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Same manifest lookup as isReceiverDeclared, applied to services.
	 */
	private static boolean isServiceDeclared(Context context, String className) {
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context.getPackageName(), className);
		try {
			pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Same manifest lookup as isReceiverDeclared, applied to activities.
	 */
	private static boolean isActivityDeclared(Context context, String className) {
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context.getPackageName(), className);
		try {
			pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Matches receivers for the action that carry this package's name as a category, across all
	 * packages.
	 */
	public static boolean hasReceiverForAction(Context context, String action, boolean flag) {
		PackageManager pm = context.getPackageManager();
		Intent it = new Intent(action);
		it.addCategory(context.getPackageName());
		List<ResolveInfo> resolves = pm.queryBroadcastReceivers(it, 0);
		if (resolves.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Limits the query to this package, then requires the resolved receiver's class name to equal
	 * className exactly.
	 */
	private static boolean isReceiverRegisteredForAction(Context context, String className,
			String action) {
		PackageManager pm = context.getPackageManager();
		Intent it = new Intent(action);
		it.setPackage(context.getPackageName());
		List<ResolveInfo> resolves = pm.queryBroadcastReceivers(it, 0);
		for (ResolveInfo ri : resolves) {
			if (ri.activityInfo != null && ri.activityInfo.name.equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries services for the action across all installed packages, not only this one.
	 */
	private static boolean hasServiceForAction(Context context, String action, boolean flag) {
		PackageManager pm = context.getPackageManager();
		Intent it = new Intent(action);
		List<ResolveInfo> resolves = pm.queryIntentServices(it, 0);
		if (resolves.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-activity context such as a
	 * service; the data type comes from strings[2].
	 */
	public static void openApkFile(Context context, String apkPath) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(strings[1]);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				strings[2]);
		context.startActivity(intent);
	}

	/**
	 * False when there is no active network or it is not yet connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[9]);
		NetworkInfo net = cm.getActiveNetworkInfo();
		if ((net != null) && net.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public static short getShortCode(Context mContext) {
		return PreferenceUtil.getShortCode(mContext);
	}

	/**
	 * The external storage state is compared with strings[0]; any other state counts as not
	 * mounted.
	 */
	public static boolean isSdcardMounted() {
		boolean sdcardMounted = Environment.getExternalStorageState().equals(strings[0]);
		if (!sdcardMounted) {
			Logger.verbose();
		}
		return sdcardMounted;
	}

	/**
	 * A NameNotFoundException from getApplicationInfo is the "not installed" result.
	 */
	public static boolean isPackageInstalled(Context mContext, String pkgname) {
		boolean installed = false;
		try {
			mContext.getPackageManager().getApplicationInfo(pkgname, 0);
			installed = true;
		} catch (NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * dip to px
	 * 
	 * @param context
	 * @param dip
	 * @return px
	 */
	public static int dipToPx(Context context, float dip) {
		// The cast truncates toward zero: 10 dip at density 1.5 gives 15, and 3 dip at 1.5 gives
		// 4.5, which becomes 4.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale);
	}

	/**
	 * The package's launcher intent is tried first; if there is none and className is given, an
	 * explicit intent with category strings[12] is built. A failure in startActivity is logged and
	 * reported as false.
	 */
	public static boolean startApp(Context context, String pkgName, String className) {
		if (context == null) {
			throw new IllegalArgumentException(strings[10]);
		}
		if (TextUtils.isEmpty(pkgName)) {
			Logger.warn();
			return false;
		}
		Intent i = getLaunchIntent(context, pkgName);
		try {
			if (i == null) {
				if (TextUtils.isEmpty(className)) {
					Logger.verbose();
					return false;
				}
				i = new Intent();
				i.setClassName(pkgName, className);
				i.addCategory(strings[12]);
			}

			// setFlags replaces any flags the launcher intent already carried.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(i);
			return true;
		} catch (Exception e) {
			Logger.fatal();
			return false;
		}
	}

	/**
	 * getPackageInfo acts as the existence check, so a missing package yields null. An installed
	 * package without a launcher activity also yields null from getLaunchIntentForPackage.
	 */
	private static Intent getLaunchIntent(Context context, String pkgName) {
		Intent intent;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_GIDS);
			if (pi == null) {
				return null;
			}
			intent = pm.getLaunchIntentForPackage(pkgName);
		} catch (NameNotFoundException e) {
			return null;
		}
		return intent;
	}

	/**
	 * The intent has no component; callers such as openMessage set the target. The boolean goes
	 * under strings[28], the message under strings[26], and the category is this package.
	 */
	public static Intent buildMessageIntent(Context ctx, PushMessage pushMsg, boolean flag) {
		Intent intent = new Intent();
		intent.putExtra(strings[28], flag);
		intent.putExtra(strings[26], pushMsg);
		intent.setAction(strings[27]);
		intent.addCategory(ctx.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	// Opens the message in PushActivity.
	public static void openMessage(Context ctx, PushMessage pushMsg) {
		Intent intent = buildMessageIntent(ctx, pushMsg, false);
		intent.setClass(ctx, PushActivity.class);
		ctx.startActivity(intent);
	}

	/**
	 * The subtype name is appended directly to the type name; strings[8] is returned when there is
	 * no active network or no type name.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[9]);
		String network = strings[8];
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			String type = info.getTypeName();
			String subType = info.getSubtypeName();
			network = type == null ? strings[8] : (type + (subType != null ? "" + subType
					: ""));
		}
		return network;
	}

	/**
	 * Upper-cased with the default locale; an empty string means no active network.
	 */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[9]);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getTypeName().toUpperCase(Locale.getDefault());
	}

	/**
	 * Returns the hashed wifi mac address combined with the device model.
	 * 
	 * @param context
	 * @return hashed mac address, or null when it is not available
	 */
	private static String getWifiMacHash(Context context) {
		// Any exception, including from the Wi-Fi service lookup, leads to null, as does an empty
		// address.
		try {
			WifiManager wm = (WifiManager) context.getSystemService(strings[14]);
			String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
			if ((m_szWLANMAC == null) || (m_szWLANMAC.equals(""))) {
				return null;
			}

			Logger.debug();
			// The model is appended before hashing, so the same address on a different model
			// hashes differently.
			return digestHex(m_szWLANMAC + Build.MODEL);
		} catch (Exception e) {
			Logger.info();
		}
		return null;
	}

	/**
	 * Each char is narrowed to its low byte before hashing, so characters above 255 lose their
	 * high bits. The algorithm is named by strings[6], and a failure returns an empty string.
	 */
	private static String digestHex(String string) {
		try {
			MessageDigest m = MessageDigest.getInstance(strings[6]);
			char[] cs = string.toCharArray();
			byte[] bs = new byte[cs.length];
			for (int j = 0; j < cs.length; j++) {
				bs[j] = (byte) cs[j];
			}
			byte[] hash = m.digest(bs);
			StringBuffer hashString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				int b = hash[i] & 0xFF;
				if (b < 16)
					hashString.append("");
				hashString.append(Integer.toHexString(b));
			}
			return hashString.toString();
		} catch (Exception e) {
			Logger.verbose();
		}
		return "";
	}

	/**
	 * Resolves this package's activity for action strings[62] and category strings[12], then
	 * targets it by class name; it returns silently when nothing resolves.
	 */
	public static void launchMainActivity(Context context) {
		String mainAct = null;
		Intent launchIntent = new Intent(strings[62]);
		String pkgName = context.getPackageName();
		launchIntent.setPackage(pkgName);
		if (!StringUtils.isEmpty(mainAct)) {
			launchIntent.putExtra(strings[55], mainAct);
		}
		launchIntent.addCategory(strings[12]);
		PackageManager packageManager = context.getPackageManager();
		ResolveInfo info = packageManager.resolveActivity(launchIntent, 0);
		Logger.debug();
		if (info == null) {
			return;
		}
		launchIntent.setClassName(pkgName, info.activityInfo.name);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager powerMgr = (PowerManager) context.getSystemService(strings[7]);
		return powerMgr.isScreenOn();
	}

	/**
	 * Registering with a null receiver only returns the current sticky battery broadcast. The
	 * level extra is returned when the status is charging or full; otherwise the result is -1, as
	 * it is when the extra is absent.
	 */
	public static int getChargingLevel(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(strings[5]));
		int status = intent.getIntExtra(strings[4], -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		if (isCharging) {
			  return intent.getIntExtra(strings[3], -1);
		}
		return -1;
	}

	/**
	 * The added prefix stays for the life of the process and affects every later isUsableId call.
	 */
	public static void addBlockedPrefix(String blocked) {
		blockedPrefixes.add(blocked);
	}

	/**
	 * Rejects empty values, values shorter than 10 characters and any value starting with a
	 * blocked entry; for example, a 9-character ID fails before the prefix loop.
	 */
	private static boolean isUsableId(String id) {
		if (StringUtils.isEmpty(id)) {
			return false;
		}
		if (id.length() < 10) {
			return false;
		}
		for (int i = 0; i < blockedPrefixes.size(); i++) {
			if (id.equals(blockedPrefixes.get(i)) || id.startsWith(blockedPrefixes.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A usable cached value is returned unchanged. Otherwise a new value is generated and written
	 * over the old one even if it also fails isUsableId, so the next call generates again.
	 */
	public static String getDeviceId(Context context) {
		String id = PreferenceUtil.getString(context, strings[25], "");
		if (!StringUtils.isEmpty(id) && isUsableId(id)) {
			return id;
		}
		id = generateDeviceId(context);
		PreferenceUtil.putString(context, strings[25], id);
		return id;
	}

	/**
	 * Fallback order: telephony device ID (only with permission strings[75]), then the
	 * secure-settings value strings[74], then the hashed Wi-Fi MAC, then getOrCreateUuid.
	 */
	private static String generateDeviceId(Context context) {
		String id = "";
		try {
			if (hasPermission(context, strings[75])) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(strings[76]);
				id = tm.getDeviceId();
			}

			if (isUsableId(id)) {
				return id;
			}

			id = Secure.getString(context.getContentResolver(), strings[74]);

			boolean isNotBadId = isUsableId(id);
			// The secure-settings value is also rejected when its lower-cased form equals
			// strings[73].
			if (!StringUtils.isEmpty(id) && isNotBadId && !strings[73].equals(id.toLowerCase(Locale.getDefault()))) {
				return id;
			}

			id = getWifiMacHash(context);
			if (!StringUtils.isEmpty(id) && isUsableId(id)) {
				return id;
			}

			String uuid = getOrCreateUuid(context);
			if (uuid == null) {
				uuid = "";
			}
			return uuid;
		} catch (Exception e) {
			Logger.info();
		}

		return getOrCreateUuid(context);
	}

	/**
	 * Three stores are used: private preferences strings[24] under key strings[23], PreferenceUtil
	 * under strings[21], and the external file. The private preferences are always checked first.
	 */
	private static String getOrCreateUuid(Context context) {
		Logger.verbose();
		String id = context.getSharedPreferences(strings[24], 0).getString(
				strings[23], null);
		if (!StringUtils.isEmpty(id)) {
			return id;
		}

		// Without mounted external storage, a random UUID is created once and committed to the
		// private preferences. The external-storage path never writes there.
		if (!isSdcardMounted()) {
			SharedPreferences sp = context.getSharedPreferences(
					strings[24], Context.MODE_PRIVATE);
			String uuid = sp.getString(strings[23], null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				Editor editor = sp.edit();
				editor.putString(strings[23], uuid);
				editor.commit();
			}
			return uuid;
		}

		String uuid = PreferenceUtil.getString(context, strings[21], null);
		if (uuid != null)
			return uuid;

		File idFile = new File(deviceIdFilePath);

		if (idFile.exists()) {
			try {
				// Only the first line is used, and it is copied into PreferenceUtil so later calls
				// skip the file; an empty file falls through to generating a new value.
				ArrayList<String> data = CryptoUtils.readLines(new FileInputStream(idFile));
				if (data.size() > 0) {
					String id_sdcard = data.get(0);
					PreferenceUtil.putString(context, strings[21], id_sdcard);
					Logger.debug();
					return id_sdcard;
				}
			} catch (FileNotFoundException e) {
			}
		}

		String timestamp = System.currentTimeMillis() + "";
		// A name-based UUID built from the current millisecond count, passed through
		// StringUtils.encode.
		uuid = StringUtils.encode(UUID.nameUUIDFromBytes(timestamp.getBytes()).toString());
		// The value is saved to preferences before the file write, so a failed write still returns
		// a stored value.
		PreferenceUtil.putString(context, strings[21], uuid);

		FileOutputStream outputStream = null;
		try {
			// If the file cannot be created, the value is returned without writing the file. If
			// the file already exists, the stream below overwrites it.
			idFile.createNewFile();
		} catch (IOException e1) {
			Logger.info();
			return uuid;
		}
		try {
			outputStream = new FileOutputStream(idFile);

			outputStream.write(uuid.getBytes());
			outputStream.flush();
			Logger.debug();
		} catch (IOException e) {
			Logger.info();
		} finally {
			// The stream is closed in finally so a failed write does not leave it open.
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
			}
		}

		return uuid;
	}

	/**
	 * Any earlier lock is released first, so the holder tracks at most one held lock. The new lock
	 * is acquired with no timeout and stays held until releaseWakeLock.
	 */
	public static void acquireWakeLock(Context context) {
		releaseWakeLock();
		PowerManager pm = (PowerManager) context.getSystemService(strings[7]);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, strings[47]);
		WakeLockHolder.getInstance().setWakeLock(wl);
		if (!WakeLockHolder.getInstance().getWakeLock().isHeld()) {
			WakeLockHolder.getInstance().getWakeLock().acquire();
		}
		Logger.verbose();
	}

	/**
	 * The holder keeps the released lock object; only acquireWakeLock replaces it.
	 */
	public static void releaseWakeLock() {
		WakeLock wl = WakeLockHolder.getInstance().getWakeLock();
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
			}
			Logger.verbose();
		}
	}

	/**
	 * The launcher activity must be a subclass of InstrumentedActivity or
	 * InstrumentedListActivity. A null resolve result, an unloadable class or any other exception
	 * gives false.
	 */
	private static boolean isInstrumentedActivityDeclared(Context context) {
		try {
			Intent intent = new Intent(strings[62]);
			intent.setPackage(context.getPackageName());
			intent.addCategory(strings[12]);
			PackageManager pm = context.getPackageManager();
			ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
			ActivityInfo mainActInfo = resolveInfo.activityInfo;
			if (mainActInfo == null) {
				return false;
			}
			Class<?> mainClass = Class.forName(mainActInfo.name);
			if (mainClass == null) {
				return false;
			}

			if (InstrumentedActivity.class.isAssignableFrom(mainClass)) {
				return true;
			} else if (InstrumentedListActivity.class.isAssignableFrom(mainClass)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * With no strings[49] value the result is false, and with no strings[50] schedule it is true.
	 */
	public static boolean isInActiveSchedule(Context context) {
		try {
			String msg_push_time = PreferenceUtil.getString(context, strings[49], "");
			if (msg_push_time.equals("")) {
				Logger.debug();
				return false;
			}

			String active_push = PreferenceUtil.getString(context, strings[50], "");
			if (StringUtils.isEmpty(active_push)) {
				Logger.debug();
				return true;
			} else {
				Logger.debug();
			}

			String active_days = active_push.split("")[0];
			String active_time = active_push.split("")[1];
			char[] weekdays = active_days.toCharArray();
			String[] active_time_array = active_time.split(strings[48]);
			Calendar mCal = Calendar.getInstance();
			int today = mCal.get(Calendar.DAY_OF_WEEK);
			int hour_of_day = mCal.get(Calendar.HOUR_OF_DAY);

			// Each day digit d matches Calendar.DAY_OF_WEEK d+1, where Sunday is 1, so digit 0 is
			// Sunday. The hour bounds are inclusive: with hours 8 and 20, any time from 08:00
			// through 20:59 on a listed day returns true.
			for (char day : weekdays) {
				if (today == (Integer.valueOf(String.valueOf(day)) + 1)) {
					int min_hour = Integer.valueOf(active_time_array[0]);
					int max_hour = Integer.valueOf(active_time_array[1]);
					if (hour_of_day >= min_hour && hour_of_day <= max_hour) {
						return true;
					}
				}
			}

			return false;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * The stored value is JSON with start and end hour and minute. A missing field, negative
	 * value, minute above 59 or hour above 23 gives false, as does malformed JSON.
	 */
	public static boolean isInQuietTime(Context context) {
		String quietTime = PreferenceUtil.getString(context, strings[68], "");
		if (TextUtils.isEmpty(quietTime)) {
			return false;
		}
		try {
			int startHour, startMin, endHour, endMin;
			JSONObject quietTimeJson = new JSONObject(quietTime);
			startHour = quietTimeJson.optInt(strings[70], -1);
			startMin = quietTimeJson.optInt(strings[67], -1);
			endHour = quietTimeJson.optInt(strings[69], -1);
			endMin = quietTimeJson.optInt(strings[71], -1);
			if (startHour < 0 || startMin < 0
					|| endHour < 0 || endMin < 0
					|| startMin > 59 || endMin > 59
					|| endHour > 23 || startHour > 23) {
				return false;
			}
			
			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMin = cal.get(Calendar.MINUTE);
			
			// Same-day window, edges inclusive: for 9:30 to 18:00, 9:15 is false, 9:30 and 12:00
			// are true, and 18:01 is false.
			if (startHour < endHour) {
				if ((currentHour > startHour && currentHour < endHour)
						|| (currentHour == startHour && currentMin >= startMin)
						|| (currentHour == endHour && currentMin <= endMin)) {
					return true;
				} else {
					return false;
				}
			} else if (startHour == endHour) {
				if (currentHour == startHour
						&& (currentMin >= startMin && currentMin <= endMin)) {
					return true;
				} else {
					return false;
				}
			} else if (startHour > endHour) {
				if ((currentHour > startHour && currentHour <= 23)
						|| (currentHour >= 0 && currentHour < endHour)
						|| (currentHour == startHour && currentMin >= startMin)
						|| (currentHour == endHour && currentMin <= endMin)) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Parse packet's type from received byte array type packet
	 * 
	 * @param packets
	 * @return int type
	 */
	public static int parsePacketType(byte[] packets) {
		// Returns byte 3 as an unsigned value from 0 to 255, for example 0xF0 gives 240. A null or
		// shorter-than-6 array gives -1, which no real byte value can equal.
		if (packets == null || packets.length < 6) {
			return -1;
		}
		int identify = 0;
		int packetSize = 4;
		for (int i = 0; i < packetSize - 2; i++) {
			int matched = packets[i] & 0xFF;
			identify = (identify << 8) + matched;
		}

		int version = packets[2] & 0xFF;
		int type = packets[3] & 0xFF;

		int flag = 0;
		for (int i = 0; i < 2; i++) {
			int device = packets[packetSize + i] & 0xFF;
			flag = (flag << 8) + device;
		}

		Logger.debug();
		return type;
	}

	public static void sendMessageBroadcast(Context context, PushMessage msg) {
		try {
			// Only receivers holding the permission formatted from strings[57] and the target
			// package receive the broadcast. Extra data is attached only when hasExtraData is
			// true.
			Intent intent = new Intent(strings[61]);
			intent.putExtra(strings[54], msg.senderId);
			intent.putExtra(strings[60], msg.title);
			intent.putExtra(strings[56], msg.message);
			intent.putExtra(strings[59], msg.contentType);
			intent.putExtra(strings[55], msg.extras);
			if (msg.hasExtraData()) {
				intent.putExtra(strings[58], msg.extraData);
			}
			intent.addCategory(msg.appPackage);
			context.sendBroadcast(intent, String.format(
					strings[57], msg.appPackage));
			Logger.debug();

			// Action 1018 is reported only after the broadcast is sent; an exception before it
			// skips the report.
			ServiceInterface.reportAction(msg.messageId, 1018, context);
		} catch (Exception e) {
			Logger.error();
		}
	}

	/**
	 * The first failing manifest check logs an error and leaves serviceFlag false. The result is
	 * true only when the app key is set and serviceFlag is true. serviceFlag is set either when
	 * the package permission is defined and every declared permission is granted, or when
	 * PushReceiver is missing and is registered at runtime instead.
	 */
	public static boolean checkPushEnvironment(Context context) {
		Logger.verbose(strings[31], strings[40]);
		boolean serviceFlag = false;
		/* Check if the PushService has been declared */
		if (!isServiceDeclared(context, PushService.class.getCanonicalName())) {
			Logger.error(strings[31], strings[37]
					+ PushService.class.getCanonicalName());
		} else if (!hasServiceForAction(context, strings[43], false)) {
			Logger.error(strings[31], strings[36]);
		} else if (!hasServiceForAction(context, strings[44], false)) {
			Logger.error(strings[31], strings[39]);
		} else {
			isServiceDeclared(context, DownloadService.class.getCanonicalName());
			/* Check if the PushReceiver has been declared */
			if (isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
				if (isReceiverRegisteredForAction(context, PushReceiver.class.getCanonicalName(),
						strings[33])) {
					// Only a warning: PushReceiver being found for action strings[33] does not
					// fail the check.
					Logger.warn(strings[31], strings[30]);
				}

				if (!hasReceiverForAction(context, strings[16], true)) {
					Logger.error(strings[31], strings[32]);
				} else if (!isReceiverDeclared(context, AlarmReceiver.class.getCanonicalName())) {
					Logger.error(strings[31], strings[35]
							+ AlarmReceiver.class.getCanonicalName());
				} else {
					/* Check if the PushActivity has been declared */
					isActivityDeclared(context, PushActivity.class.getCanonicalName());
					PackageManager pm = context.getPackageManager();
					Intent activityIntent = new Intent(strings[27]);
					activityIntent.addCategory(context.getPackageName());
					pm.queryIntentActivities(activityIntent, 0);

					// The package's own permission is the package name followed by the strings[38]
					// suffix.
					String permission = context.getPackageName() + strings[38];
					if (isPermissionDefined(context, permission)) {
						declaredPermissions.add(permission);
						serviceFlag = true;
						// Stops at the first missing permission, so later ones are not checked or
						// logged.
						for (String per : declaredPermissions) {
							if (!hasPermission(context.getApplicationContext(), per)) {
								Logger.error(strings[31], strings[34] + per);
								serviceFlag = false;
								break;
							}
						}
						if (serviceFlag) {
							// Missing required and optional permissions only log warnings; the
							// result stays true.
							for (String per : requiredPermissions) {
								if (!hasPermission(context.getApplicationContext(), per)) {
									Logger.warn(strings[31], strings[45] + per);
								}
							}
							for (String per : optionalPermissions) {
								if (!hasPermission(context.getApplicationContext(), per)) {
									Logger.warn(strings[31], strings[45] + per + strings[42]);
								}
							}
						}
					} else {
						Logger.error(strings[31], strings[29] + permission);
					}
				}
			} else {
				Logger.error(strings[31], strings[35]
						+ PushReceiver.class.getCanonicalName());

				// Register the receiver at runtime when it is not declared in the manifest
				registerPushReceiver(context);
				// True despite the error logged above, because the runtime registration takes the
				// place of the manifest entry.
				serviceFlag = true;
			}
		}

		boolean licenceFlag = true;
		if (StringUtils.isEmpty(PushContext.appKey)) {
			licenceFlag = false;
			Logger.warn(strings[31], strings[41]);
		}

		// In debug mode this check is skipped, and outside it a failure only warns.
		if (!PushContext.debugMode && !isInstrumentedActivityDeclared(context)) {
			Logger.warn(strings[31], strings[46]);
		}

		if (licenceFlag && serviceFlag) {
			return true;
		}
		return false;
	}

	/**
	 * One receiver instance is registered against five filters. The last three are inside the try,
	 * so a failure there leaves the first two registered.
	 */
	private static void registerPushReceiver(Context context) {
		Logger.debug();
		if (pushReceiver == null) {
			pushReceiver = new PushReceiver();
		}

		IntentFilter receiverFilter = new IntentFilter(strings[20]);
		context.registerReceiver(pushReceiver, receiverFilter);

		receiverFilter = new IntentFilter(strings[19]);

		context.registerReceiver(pushReceiver, receiverFilter);

		try {
			receiverFilter = new IntentFilter(strings[18]);
			receiverFilter.addDataScheme(strings[17]);

			IntentFilter pkgFilter = new IntentFilter(strings[15]);
			pkgFilter.addDataScheme(strings[17]);

			IntentFilter sdFilter = new IntentFilter(strings[16]);
			// The filter for strings[16] gets system-high priority and this package as a category,
			// matching what hasReceiverForAction queries.
			sdFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			sdFilter.addCategory(context.getPackageName());

			context.registerReceiver(pushReceiver, receiverFilter);
			context.registerReceiver(pushReceiver, pkgFilter);
			context.registerReceiver(pushReceiver, sdFilter);
		} catch (Exception e) {
		}
	}

	/**
	 * Skipped when no receiver was created or when the manifest declares PushReceiver, since
	 * runtime registration happens only when it is not declared. One unregisterReceiver call
	 * removes the receiver from all of its filters, and the instance is kept for reuse.
	 */
	public static void unregisterPushReceiver(Context context) {
		if (pushReceiver == null
				|| isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
			return;
		}
		try {
			context.unregisterReceiver(pushReceiver);
		} catch (Exception e) {
			Logger.error();
		}
	}

	// First decoding step of the obfuscated string literals: an empty or longer string passes as it is
	private static char[] toXorChars(String src) {
		char[] temp = src.toCharArray();
		int len;

		len = temp.length;
		if (len != 1) {
			return temp;
		}
		// For example, a one-char input has its code xored with 9, and xorToString then xors it
		// again with 98.
		temp[0] = (char) (temp[0] ^ 9);
		return temp;
	}

	// Second decoding step: xor each char with a five-value key cycle
	private static String xorToString(char[] instr) {
		char[] temp = instr;
		char first;
		int index = 0;
		int length = temp.length;
		int falseFlag = length == 1 ? 0 : 1;

		// falseFlag 1 checks whether every index is done, and 0 xors the current char in place.
		// The key follows index % 5, so index 7 uses 74 and index 5 wraps back to 98. An empty
		// array returns at once as an interned empty string.
		while (true) {
			switch (falseFlag) {
			case 0:
				temp = instr;
				first = temp[index];

				int key;
				switch (index % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 9;
					break;
				}

				temp[index] = (char) (first ^ key);
				index++;
				length = temp.length;
				falseFlag = length != 0 ? 1 : 0;
				break;
			case 1:
				if (length <= index) {
					return new String(temp).intern();
				}
				falseFlag = 0;
			}
		}
	}
}
