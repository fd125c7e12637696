/*
 * Keeps one long-lived push connection for the app and turns what arrives on it into broadcasts,
 * notifications and settings. PushProtocol calls use an integer handle in connectionHandle; 0
 * means no connection. A UDP lookup (pingServer) picks the host and port, and connect() then
 * registers and stores the returned session id and token. Requests made while offline go into
 * pendingQueue as delimited command strings. processPendingCommands replays them once the
 * connection is up, and onDestroy saves them through CommandQueue. handleServerMessage decodes the
 * shared receiveBuffer by packet type, while the Handler's delayed messages drive keep-alive,
 * backoff reconnects and tag/alias timeouts.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.PacketType;
import cn.jpush.android.PushContext;
import cn.jpush.android.api.DispatchTask;
import cn.jpush.android.api.ErrorCodes;
import cn.jpush.android.api.TagAliasEntry;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.MessageParser;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.Counters;
import cn.jpush.android.zip.DeviceTags;
import cn.jpush.android.zip.JPushUtils;
import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.MessageTimer;
import cn.jpush.android.zip.PreferenceUtil;
import cn.jpush.android.zip.StringUtils;
import cn.jpush.android.zip.ZipUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
    /**
     * Table of decoded strings built in the static block below. Code everywhere refers to entries
     * by their position, so the order of the encoded array must not change.
     */
    public static final String[] strings;

    // the string table is stored XOR-obfuscated and decoded once when the class loads
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "" };
        // The decoded table is the same length as the encoded one, so every index used elsewhere
        // in the class lands on the matching entry.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Reverses the per-character XOR. Each char is XORed with a key picked by its position modulo
     * 5: positions 0 and 4 use 64, 1 uses 80, 2 uses 100 and 3 uses 17. For example, index 7 gives
     * 7 % 5 = 2, so key 100. XOR undoes itself, so the same routine serves both ways. The result
     * is interned, so equal decoded strings share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Session id given by the server at registration; 0 means no registered session. Many send
     * paths check it before talking to the server directly.
     */
    protected long sessionId = 0;
    /**
     * Token returned together with sessionId; it is persisted after it and read back by
     * loadStoredState.
     */
    protected String sessionToken = null;
    /**
     * Handle from PushProtocol.InitConn; 0 means no open connection. Close() returns the value to
     * store back here.
     */
    protected int connectionHandle = 0;
    protected byte[] receiveBuffer = new byte[1024 * 2];
    /**
     * Commands waiting for a usable connection, each stored as a prefix followed by delimited
     * fields. The queue* helpers skip exact duplicates, processPendingCommands drains it, and
     * onDestroy writes what is left to CommandQueue.
     */
    Queue<String> pendingQueue = new LinkedList<String>();
    ConnectionThread connectThread;
    /**
     * All timed work (keep-alive, backoff, delayed init, tag/alias timeouts) goes through this
     * handler, keyed by the message codes declared below.
     */
    private Handler handler = new ServiceHandler(this);
    private boolean connectedBefore;
    private boolean stoppedBefore;
    private boolean ready = false;
    /**
     * Set to false by onCreate when context init or the environment check fails; onStartCommand
     * then only posts SOCKET_RESET.
     */
    private boolean initialized = true;
    boolean autoStart = true;
    /**
     * When true, processPendingCommands asks ServiceInterface to restart the service after
     * replaying the queue.
     */
    private static boolean restartRequested = false;
    /**
     * Gates scheduleAlarm; when false no wake-up alarm is set.
     */
    private static boolean alarmEnabled = true;
    public static long mainThreadId;
    /**
     * In always-connect mode, onCreate and onStartCommand refuse to start without a network, and
     * message 1002 is posted after login.
     */
    static boolean alwaysConnect = false;
    static String host = decode("");
    /**
     * Port used by InitPush. pingServer may overwrite it and host from the lookup reply.
     */
    static int port = 3000;
    static String backupHost = decode("");

    /**
     * Lookup address used by pingServer; it is replaced by the entry picked from
     * pendingRegistrations when that entry splits.
     */
    private static String ipAddress = decode("");
    private static String ipPort = decode("");
    /**
     * UDP lookup port base: any value except 80 is sent to serverPort + 10000 (default 19000), and
     * 80 is used as is.
     */
    private static int serverPort = 9000;
    /**
     * Persisted and bumped once, on the first processPendingCommands run where it is still 0 or
     * less.
     */
    private  static int reportCount = 0;

    public static boolean sdkEnabled = false;
    public static boolean encrypted = false;
    public static boolean keepAliveEnabled = true;
    public static int retryLimit = 2;
    /**
     * Minimum time between report-worker runs from sendHeartbeat: 3 600 000 ms, i.e. one hour.
     */
    public static long updateIntervalMs = 60 * 60 * 1000;
    /**
     * Heartbeat period in seconds. It sets the alarm delay and caps reconnect backoff at half of
     * it in milliseconds; applyRemoteConfig replaces it with minutes × 60.
     */
    public static int heartbeatSeconds = 300;
    public static boolean pushEnabled = true;

    /**
     * Delay before the KEEP_ALIVE_TIMEOUT message: 10 s by default, multiplied by 1000 in
     * scheduleKeepAlive.
     */
    private static int keepAliveSeconds = 10;
    public static String channelName = strings[71];
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = false;
    public static boolean extraEnabled = false;

    /**
     * Candidate lookup endpoints, each a host plus ipPort. serverIndex picks one, and pingServer
     * rotates it modulo 3 after failures.
     */
    private static List<String> pendingRegistrations = new ArrayList<String>();
    public static int serverIndex = 0;

    static {
        // Exactly three entries are added here, which is why pingServer advances serverIndex with
        // % 3.
        pendingRegistrations.add(ipAddress + "" + ipPort);
        pendingRegistrations.add(strings[187] + ipPort);
        pendingRegistrations.add(strings[186] + ipPort);
    }

    static boolean reportEnabled = true;
    static String appKey = decode("");
    private ChannelWorker pushWorker;

    /**
     * Set to 0 on heartbeat failures and by scheduleBackoffReconnect; incremented when a heartbeat
     * returns 0.
     */
    int missedBeats;
    /**
     * Exponent for reconnect backoff. processPendingCommands resets it after a successful login,
     * so delays start again at 3 s.
     */
    private int backoffCount;
    long lastHeartbeatTime;
    int failedPings;
    /**
     * Keys of the last 200 delivered messages (kept in arrival order), used to drop repeated
     * pushes. It is static, so it spans service instances within the process.
     */
    private static Queue<String> recentMessages = new LinkedList<String>();

    public static void setRestartRequested(boolean restartRequested) {
        PushService.restartRequested = restartRequested;
    }

    public static boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public static void setAlarmEnabled(boolean alarmEnabled) {
        PushService.alarmEnabled = alarmEnabled;
    }

    public static void setHost(String host) {
        PushService.host = host;
    }

    public static void setBackupHost(String backupHost) {
        PushService.backupHost = backupHost;
    }

    public static void setPort(int port) {
        PushService.port = port;
    }

    public static void setIpAddress(String ipAddress) {
        PushService.ipAddress = ipAddress;
    }

    public static void setIpPort(String ipPort) {
        PushService.ipPort = ipPort;
    }

    public static void setServerPort(int serverPort) {
        PushService.serverPort = serverPort;
    }

    public static void setReportCount(int reCount){
        PushService.reportCount = reCount;
    }

    public static void setAlwaysConnect(boolean alwaysConnect) {
        PushService.alwaysConnect = alwaysConnect;
    }

    public static void setKeepAliveSeconds(int keepAliveSeconds) {
        PushService.keepAliveSeconds = keepAliveSeconds;
    }

    public static void setReportEnabled(boolean reportEnabled) {
        PushService.reportEnabled = reportEnabled;
    }

    public static boolean isSdkSupported() {
        return true;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendCategoryBroadcast(String category, String packageName, String intentId, String action) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            intent.putExtra(strings[47], packageName);
        }
        intent.putExtra(strings[46], intentId);
        intent.addCategory(category);
        this.sendBroadcast(intent, String.format(strings[48], category));
    }

    /**
     * Removing any pending KEEP_ALIVE_TIMEOUT before posting keeps a single timer. Repeated calls
     * push the deadline back rather than stacking messages.
     */
    final void scheduleKeepAlive() {
        new StringBuilder(strings[78]).append(keepAliveSeconds).append("").toString();
        Logger.debug();
        this.handler.removeMessages(KEEP_ALIVE_TIMEOUT);
        this.handler.sendEmptyMessageDelayed(KEEP_ALIVE_TIMEOUT, 1000 * keepAliveSeconds);
    }

    static final int KEEP_ALIVE_TIMEOUT = 1001;
    static final int SOCKET_RESET = 1003;

    /**
     * Handler codes: DELAYED_INIT and BACKOFF_CONNECT both lead to connecting, and each scheduling
     * path checks or removes the other so only one attempt is queued. 1002 is used as a literal
     * elsewhere.
     */
    static final int DELAYED_INIT = 1004;
    static final int BACKOFF_CONNECT = 1005;
    static final int TAGALIAS_TIMEOUT = 1006;

    /**
     * Receive timeout in milliseconds for the UDP lookup reply.
     */
    private static final int CHECK_LOGIN_TIMEOUT = 3000;
    /**
     * Time of the last successful lookup. connect() zeroes it after a failed receive so the next
     * pingServer is not throttled.
     */
    long lastRequestTime;
    /**
     * Resolves the push host and port over UDP. The method returns at once if the last success was
     * under 10 minutes ago (600 000 ms). It sends the 128-byte packet from buildRegisterPacket and
     * waits up to 3 s for a JSON reply. Host, port and the primary/secondary addresses for
     * ServiceInterface come from that reply.
     */
    public final void pingServer() {
        if(Math.abs( System.currentTimeMillis() - this.lastRequestTime) < 10 * 60 * 1000) {
    		Logger.info();
    		return;
    	}
		
        DatagramSocket ds = null;
    	try {
            ds = new DatagramSocket();
            DatagramPacket dp;
            byte[] buf = new byte[1024];
            
	        String ipInfo = pendingRegistrations.get(serverIndex);
	        
	        if(ipInfo != null && ipInfo.indexOf("") > 0) {
	        	
	            new StringBuilder(strings[82]).append(ipInfo).toString();
	            Logger.info();
	        	String[] ips = ipInfo.split(strings[91]);
	        	ipAddress = ips[0];
	        	ipPort = ips[1];
	        }	        
	        
			InetAddress serverAddress;
			try {
				serverAddress = InetAddress.getAllByName(ipAddress)[0];
			} catch (UnknownHostException e) {
				// If the name does not resolve, the lookup falls back to treating ipPort as the
				// host to resolve.
				serverAddress = InetAddress.getByName(ipPort);
                new StringBuilder(strings[85]).append(ipAddress).toString();
                Logger.info();
			}
            byte[] packdata = buildRegisterPacket();

            // buildRegisterPacket always returns 128 bytes, so this evaluates to 128; the 256 cap
            // never applies to it.
            int realLen = packdata.length > 256 ? 256 : packdata.length;
            
		    if (serverPort == 80) {
		    	new StringBuilder(strings[88]).append(serverPort).toString();
		    	Logger.info();
		    	dp = new DatagramPacket(packdata, realLen, serverAddress, serverPort);
		    } else {
		    	new StringBuilder(strings[89]).append(serverPort + 10000).toString();
		    	Logger.info();
		    	dp = new DatagramPacket(packdata, realLen, serverAddress, serverPort + 10000);
		    }		    
		    ds.setSoTimeout(CHECK_LOGIN_TIMEOUT);
           	ds.send(dp);
        	       	
            DatagramPacket recdp = new DatagramPacket(buf, buf.length);
            Logger.debug(strings[14],strings[84]);
            ds.receive(recdp);
            byte[] realbuf = new byte[recdp.getLength()];  
            System.arraycopy(recdp.getData(), 0, realbuf, 0, realbuf.length);            
            
            String jsStr = new String(realbuf);
            
            new StringBuilder(strings[83]).append(jsStr).toString();
            Logger.info();
            backupHost = null;
                    	
        	JSONObject jo = new JSONObject(jsStr);
        	String ipportStr = jo.optString(strings[81], "");
        	String primaryAddress = jo.optString(strings[87], "");
        	String backupiphost = jo.optString(strings[86], "");
        	int cindex = ipportStr.indexOf(':');
            // A reply address without ':' changes only host and keeps the current port; "h:5000"
            // sets host h and port 5000.
            if (cindex == -1) {
            	host = ipportStr;
            }
            else{
            	Logger.debug(strings[14],strings[90]);
            	host = ipportStr.substring(0, cindex);
            	port = Integer.parseInt(ipportStr.substring(cindex+1));
            }

            // Secondary and primary addresses are applied only when non-empty and of the form
            // host:port with the colon after at least one character.
            if(!"".equals(backupiphost)) {
                int colonIndex = backupiphost.indexOf(':');
                if (colonIndex > 0) {
                    ServiceInterface.setSecondaryHost(backupiphost.substring(0, colonIndex));
                    ServiceInterface.setSecondaryPort(Integer.parseInt(backupiphost.substring(colonIndex + 1)));
                }
            }

            if(!"".equals(primaryAddress)) {
                int colonIndex = primaryAddress.indexOf(':');
                if (colonIndex > 0) {
                    ServiceInterface.setPrimaryHost(primaryAddress.substring(0, colonIndex));
                    ServiceInterface.setPrimaryPort(Integer.parseInt(primaryAddress.substring(colonIndex + 1)));
                }
            }
            lastRequestTime = System.currentTimeMillis();
		    
            return;
	    } catch (Exception e) {
	    	Logger.debug(strings[14],strings[80]);
	    	if (serverPort != 80) {
	    		serverPort = 80;
	    		pingServer();
			    serverIndex = ((serverIndex+1)%3);
			    PreferenceUtil.putInt(this.getApplicationContext(),strings[79],serverIndex);
			    return;
	        }   
	    	serverPort = 9000;
	    } finally {
	    	if (ds != null) {
	    		ds.close();
	    	}
	    }
	}
	
	/**
	 * Builds the fixed 128-byte lookup request: a two-byte header, then a string at 2, the
	 * operator code as an int at 34, the low 32 bits of sessionId at 38, appKey at 42, a string at
	 * 92, and the encrypted flag at 102. Offsets must stay in step with what the server expects.
	 */
	private byte[] buildRegisterPacket() {
	    byte[] sendbuf;
		String imei = JPushUtils.getNetworkType(this);
        TelephonyManager tmgr = (TelephonyManager) getSystemService(strings[1]);
        String imsi =  tmgr.getNetworkOperator();
        String signstr =strings[96]+imei;
               
        // getNetworkOperator gives the operator digits. Empty or non-numeric text leaves mcc at 0
        // rather than failing the request.
        int mcc = 0;
        try{
             mcc = Integer.valueOf(imsi).intValue();
        }catch(Exception e){    
        }
        
        sendbuf = new byte[128];
        byte[] buf = {0x00,0x50};
       
        System.arraycopy(buf, 0, sendbuf, 0, buf.length);
        ZipUtil.writeString(sendbuf, signstr , 2);
        ZipUtil.writeInt(sendbuf,mcc,34);
        // id (4 bytes)
        ZipUtil.writeInt(sendbuf,(int)sessionId,38);
        
        // Keys over 50 chars are cut to 49 in the shared static appKey, so every later use sees
        // the shortened key: a 60-char key becomes 49 chars.
        if(appKey.length()>50){
       	 appKey = appKey.substring(0,49);
        }
        ZipUtil.writeString(sendbuf, appKey, 42);           
        ZipUtil.writeString(sendbuf,strings[30],92);            
        ZipUtil.writeInt(sendbuf,encrypted?1:0,102);
               
        return sendbuf;
	}
		
	/**
	 * Drops the saved session file so the next start registers afresh. onCreate calls it when the
	 * stored app key differs from the current one.
	 */
	private void clearStoredState() {
        Logger.debug();
        try {
            this.deleteFile(strings[121]);
        } catch (Exception x) {
        }
    }

    /**
     * Reads the session file written by connect(): 8 bytes of big-endian id, then token bytes
     * taken one char per byte. Returns true only when a non-zero id was read. A missing file
     * resets the id to 0. Other read errors keep whatever was parsed so far.
     */
    protected final boolean loadStoredState() {
        try {
            byte[] lbuf = new byte[8];
            FileInputStream fis = this.openFileInput(strings[121]);
            fis.read(lbuf, 0, 8);
            sessionId = 0;
            for (int p = 0; p < 8; p++) {
                sessionId = (sessionId << 8) + (lbuf[p] & 0xFF);
            }
            StringBuilder sb = new StringBuilder();
            int current = fis.read();
            while (current != -1) {
                sb.append((char) current);
                current = fis.read();
            }
            fis.close();
            sessionToken = sb.toString();
        } catch (FileNotFoundException fnfe) {
            Logger.exception();
            sessionId = 0;
        } catch (IOException ioe) {
            Logger.exception();
        }

        if (0 == sessionId) {
            return false;
        }
        Logger.debug();
        return true;
    }

    /**
     * Re-registers on the existing handle without opening a new connection.
     */
    protected final void reconnect() {
        this.connect(false, false);
    }

    /**
     * Opens a fresh connection (closing any old handle), resolves the server, then registers.
     */
    protected final void initConnection() {
        this.connect(false, true);
    }

    /**
     * With shouldOpen, opens the connection and runs the UDP lookup first. If InitPush fails it
     * closes the handle, schedules a backoff reconnect and returns. Registration sends device ids,
     * package, app key and version, then reads one reply. Success stores the session; error 1007
     * records the blocked prefix and retries once. The badKey flag stops that retry from
     * repeating.
     */
    private void connect(boolean badKey, boolean shouldOpen) {
        if (shouldOpen) {
            // if the current connection handle is nonzero, close it
            if (0 != this.connectionHandle) {
                this.connectionHandle = PushProtocol.Close(this.connectionHandle);
            }

            this.connectionHandle = PushProtocol.InitConn();

            //Do ping to get available server first. 
            pingServer();

            new StringBuilder(strings[172]).append(host).append(strings[177]).append(port).toString();
            Logger.debug();
            
            int result = PushProtocol.InitPush(this.connectionHandle, host, port);
            if (0 != result) {
                Logger.debug();
                // the connection failed. close the handle
                if (0 != this.connectionHandle) {
                    this.connectionHandle = PushProtocol.Close(this.connectionHandle);
                }
                this.scheduleBackoffReconnect();
                return;
            }
        }
        // Registration only runs with an open handle, so a reconnect() with no connection does
        // nothing.
        if (0 != this.connectionHandle) {
            TelephonyManager tmgr = (TelephonyManager) this.getSystemService(strings[1]);

            String imei = JPushUtils.getDeviceId(this.getApplicationContext());
            String imsi = null;
            // The subscriber id is read only when the permission check passes; otherwise the field
            // is sent as a single space, the same as a null IMEI.
            if (JPushUtils.hasPermission(this.getApplicationContext(), strings[175])) {
                imsi = tmgr.getSubscriberId();
            }

            if (imei == null) {
                imei = " ";
            }
            if (imsi == null) {
                imsi = " ";
            }

            String un = this.getPackageName();

            // Fields are joined with one separator: ids, package name, app key.
            String ai = imei + strings[122] + imsi + strings[122] + un + strings[122] + appKey;
            String version = getVersionName();
            String sdkVersion = JPushUtils.buildUserAgent(this.getApplicationContext(), strings[30]);

            new StringBuilder(strings[173]).append(ai).toString();
            Logger.debug();
            new StringBuilder(strings[170]).append(version).toString();
            Logger.debug();

            Logger.debug();

            PushProtocol.RegPush(this.connectionHandle, ai, version, sdkVersion);

            //verify received data
            int receivedLen;
            receivedLen = PushProtocol.RecvPush(this.connectionHandle, this.receiveBuffer, 30);
            // No reply or an error value ends the attempt. Zeroing lastRequestTime makes the next
            // pingServer query the lookup server instead of skipping.
            if (receivedLen <= 0) {
                Logger.error(strings[14], strings[174] + receivedLen);
                this.lastRequestTime = 0;
                return;
            }

            int packetType = JPushUtils.parsePacketType(this.receiveBuffer);

            if (packetType != PacketType.REGISTER.ordinal()) {
                new StringBuilder(strings[178]).append(packetType).toString();
                Logger.error();
                return;
            }
            // Registration reply layout: bytes 6-7 hold a big-endian status code. For example,
            // bytes 0x03 0xEF give 1007.
            int recvErr = 0;
            for (int b = 0; b < 2; b++) {
                recvErr = (recvErr << 8) + (this.receiveBuffer[6 + b] & 0xFF);
            }

            // Success layout: session id in bytes 8-11, token length in 12-13, token from byte 14.
            // The length is clamped to 2048 - 14 = 2034 so a bad length cannot read past the
            // buffer.
            if (recvErr == 0) {
                long id = 0;
                for (int b = 0; b < 4; b++) {
                    id = (id << 8) + (this.receiveBuffer[8 + b] & 0xFF);
                }

                int tokenLen = 0;
                for (int b = 0; b < 2; b++) {
                    tokenLen = (tokenLen << 8) + (this.receiveBuffer[12 + b] & 0xFF);
                }
                tokenLen = Math.min(tokenLen, this.receiveBuffer.length - 14);
                byte[] tk = new byte[tokenLen];
                for (int b = 0; b < tk.length; b++) {
                    tk[b] = (byte) (this.receiveBuffer[14 + b] & 0xFF);
                }

                String token = new String(tk);
                new StringBuilder(strings[171]).append(id).toString();
                Logger.info();

                this.sessionId = id;
                this.sessionToken = token;
                // Saves id then token in the layout loadStoredState expects. ByteBuffer writes
                // big-endian, matching its byte-by-byte read. Write errors are only logged, and
                // the session stays in memory.
                try {
                    FileOutputStream fos = this.openFileOutput(strings[121], Context.MODE_PRIVATE);
                    fos.write(ByteBuffer.allocate(8).putLong(this.sessionId).array());
                    fos.write(this.sessionToken.getBytes());
                    fos.close();
                } catch (FileNotFoundException fnfe) {
                    Logger.exception();
                } catch (IOException ioe) {
                    Logger.exception();
                }
            } else if (recvErr == 1007) {
                int reasonsLen = 0;
                for (int b = 0; b < 2; b++) {
                    reasonsLen = (reasonsLen << 8) + (this.receiveBuffer[8 + b] & 0xFF);
                }
                reasonsLen = Math.min(reasonsLen, this.receiveBuffer.length - 10);
                byte[] tk = new byte[reasonsLen];
                for (int b = 0; b < tk.length; b++) {
                    tk[b] = (byte) (this.receiveBuffer[10 + b] & 0xFF);
                }
                String reason = new String(tk);
                new StringBuilder(strings[176]).append(reason).toString();
                Logger.error();
                JPushUtils.addBlockedPrefix(reason);
                // One retry on the same handle (shouldOpen false) with badKey true, so a second
                // 1007 does not recurse again.
                if (!badKey) {
                    this.connect(true, false);
                }
            } else {
                Logger.error(strings[14],strings[169] + recvErr);
                String msg = RegistrationErrors.describe(recvErr);
                if (msg != null) {
                    Logger.error(strings[14],strings[168] + msg);
                }
                // Error 1006 stores 24 × 3600 = 86 400 under the key applyRemoteConfig uses for
                // the heartbeat period, then reloads settings so the change takes effect.
                if (1006 == recvErr) {
                    PreferenceUtil.putInt(this.getApplicationContext(), strings[158], 24 * 3600);
                    PreferenceUtil.loadSettings(getApplicationContext());
                } else if (1007 == recvErr) {
                    Logger.info();
                }
            }
        }
    }
    
    /**
     * Returns the app's versionName cut to 30 chars, or a fixed fallback if the package lookup
     * fails.
     */
    private String getVersionName() {
	    String version = "";
	    try {
	        PackageInfo pi = this.getPackageManager().getPackageInfo(
	                this.getPackageName(), 0);
	        version = pi.versionName;
	        if (version.length() > 30) {
	            Logger.error(strings[14],strings[57]);
	            version = version.substring(0, 30);
	        }
	    } catch (Exception e) {
	        version = strings[56];
	    }
	    return version;
	}    

    /**
     * Runs after a successful login. It resets the backoff, drains pendingQueue and sends each
     * command by its prefix. It then reports the stop state if one is stored, and sends a
     * device/version report (behaviour type 1). It can also trigger a restart, post 1002 in
     * always-connect mode, and record the first report count.
     */
    protected final void processPendingCommands() {
        Logger.debug();
        // reset the reconnect backoff
        this.backoffCount = 0;
        String pendingCommand = null;
        while ((pendingCommand = this.pendingQueue.poll()) != null) {
            new StringBuilder(strings[23]).append(pendingCommand).toString();
            Logger.debug();
            // Each branch picks the command by prefix and takes its fields from the split parts,
            // so the order of fields must match how the queue* helpers built the string.
            if (pendingCommand.startsWith(strings[9])) {
                // split the command into its tokens
                String[] tokens = pendingCommand.split("");
                PushProtocol.GetRegIdV2(this.connectionHandle,
                        this.sessionId, tokens[1], tokens[2]);
            } else if (pendingCommand.startsWith(strings[25])) {
                // split the command into its tokens
                String[] tokens = pendingCommand.split("");
                // For this branch the first field is the behaviour byte and the rest of the string
                // after the second separator is the payload.
                byte behavior_type = Integer.valueOf(tokens[1]).byteValue();
                String extra = pendingCommand.substring(pendingCommand.indexOf("",
                        pendingCommand.indexOf("") + 1) + 1);
                if (extra == null) {
                    continue;
                }
                int result = PushProtocol.RepPush(this.connectionHandle,
                        this.sessionId, behavior_type, extra);
                if (result >= 0) {
                    new StringBuilder(strings[3]).append(extra).toString();
                    Logger.verbose();
                } else {
                    new StringBuilder(strings[29]).append(result).toString();
                    Logger.verbose();
                }
            } else if (pendingCommand.startsWith(strings[2])) {
                // Tag/alias commands: part 1 is the app key, part 2 the JSON, part 3 the sequence.
                // A bad sequence falls back to 0. A failed send puts the request back through
                // mergeTagAliasQueue.
                String[] tokens = pendingCommand.split(strings[5]);
                if (tokens.length > 3) {
                    int seq = 0;
                    try {
                        seq = Integer.valueOf(tokens[3]);
                    } catch (Exception e) {
                        // ignored
                    }
                    int result = tagAlias(this.connectionHandle, this.sessionId, tokens[1], tokens[2], seq);
                    if (result >= 0) {
                        Logger.info(strings[14],strings[15]+ tokens[2]);
                    } else {
                        mergeTagAliasQueue(tokens[2],appKey,seq);
                        Logger.info(strings[14],strings[32]+ result);
                    }
                } else {
                    new StringBuilder(strings[33]).append(pendingCommand).toString();
                    Logger.error();
                }
            } else if (pendingCommand.startsWith(strings[7])) {
                String[] tokens = pendingCommand.split("");

                if (tokens.length > 2) {
                    int result = PushProtocol.EnChannel(this.connectionHandle, this.sessionId, tokens[1], tokens[2]);
                    if (result >= 0) {
                        new StringBuilder(strings[17]).append(tokens[1]).append(strings[8]).append(tokens[2]).toString();
                        Logger.verbose();
                    } else {
                        new StringBuilder(strings[22]).append(result).toString();
                        Logger.verbose();
                    }
                } else {
                    new StringBuilder(strings[10]).append(pendingCommand).toString();
                    Logger.error();
                }
            } else if (pendingCommand.startsWith(strings[11])) {
                String[] tokens = pendingCommand.split("");

                if (tokens.length > 2) {
                    int result = PushProtocol.UnChnelId(this.connectionHandle, this.sessionId, tokens[1], tokens[2]);
                    if (result >= 0) {
                        new StringBuilder(strings[16]).append(tokens[1]).append(strings[8]).append(tokens[2]).toString();
                        Logger.verbose();
                    } else {
                    	new StringBuilder(strings[31]).append(result).toString();
                    	Logger.verbose();
                    }
                } else {
                    new StringBuilder(strings[26]).append(pendingCommand).toString();
                    Logger.error();
                }
            } else if (pendingCommand.startsWith(strings[6])) {
                String[] tokens = pendingCommand.split(strings[5]);
                if (tokens.length > 2) {
                    int result = PushProtocol.PushTime(this.connectionHandle,
                            this.sessionId, tokens[1], tokens[2]);
                    if (result >= 0) {
                        new StringBuilder(strings[20]).append(tokens[1]).append(strings[8]).append(tokens[2]).toString();
                        Logger.verbose();
                    } else {
                    	new StringBuilder(strings[18]).append(result).toString();
                    	Logger.verbose();
                    }
                } else {
                    new StringBuilder(strings[19]).append(pendingCommand).toString();
                    Logger.error();
                }
            }
        }
        // With a stored stop setting, the server is told which state applies: behaviour 4 when
        // push is stopped, 5 otherwise. The keep-alive timer is then armed.
        String stopSetting = PreferenceUtil.getString(this.getApplicationContext(), strings[13], strings[24]);
        boolean stopped = stopSetting.equals(strings[4]);
        if (stopped) {
            if (0 != this.connectionHandle) {
                Logger.info();
                JSONObject request = new JSONObject();
                try {
                    request.put(strings[21], this.getPackageName());
                    request.put(strings[12], appKey);
                } catch (JSONException e) {
                    // ignore
                }
                if(ServiceInterface.isPushStopped(PushService.this.getApplicationContext())){
                	PushProtocol.RepPush(this.connectionHandle, this.sessionId, (byte) 4, request.toString());
                } else {
                	PushProtocol.RepPush(this.connectionHandle, this.sessionId, (byte) 5, request.toString());
                }
            }
            this.scheduleKeepAlive();
        }
        
        try {
            String sdkVersion = strings[30];
            String network = JPushUtils.getNetworkType(this);
            TelephonyManager tm = (TelephonyManager) this.getSystemService(strings[1]);
            String carrier = tm.getNetworkOperator();
            // -1 is sent when the app's own package info cannot be read.
            int rid = -1;
            try {
                PackageManager pm = this.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 16384);
                rid = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.exception();
            }
            String info = String.format(strings[28], sdkVersion, network, carrier, rid);
            Logger.debug();
            if (0 != this.connectionHandle) {
                PushProtocol.RepPush(this.connectionHandle, this.sessionId, (byte) 1, info);
            }
        } catch (Exception e) {
            Logger.exception();
        }
        
        if (restartRequested) {
            ServiceInterface.restartService(this.getApplicationContext(), appKey);
        }
        
        if(alwaysConnect){
        	Logger.debug();
        	this.handler.sendEmptyMessageDelayed(1002, 0);
        }
        
        // Only the first pass with a count of 0 or less bumps and persists it, so this happens
        // once per stored value.
        if(reportCount<=0) {
        	reportCount ++;
        	PreferenceUtil.putInt(PushService.this.getApplicationContext(),strings[27],reportCount);
        }
        
    }

	/**
	 * Adds one extra key to the tag/alias JSON and sends it. Invalid JSON or any send exception
	 * returns -1, which callers treat like a failed send and re-queue.
	 */
	private static int tagAlias(int connHandle, long sessionId, String appKey, String tagAlias, int seq){
		try {
			JSONObject jo = new JSONObject(tagAlias);
			jo.put(strings[184], "");
			return PushProtocol.TagAlias(connHandle, sessionId, appKey, jo.toString(), seq);
        } catch (Exception e) {
        	return -1;
        }	
	}
    
    /**
     * Decodes the packet already in receiveBuffer; len is the received length. Types 3 and 9 carry
     * pushes and control commands. 6, 7, 11, 14, 16 and 17 become broadcasts, 10 is ignored
     * quietly and anything else is logged. Without an open handle the packet is dropped.
     */
    protected final void handleServerMessage(int len) {
        if (0 == this.connectionHandle) {
            return;
        }

        int msgType = JPushUtils.parsePacketType(this.receiveBuffer);
        new StringBuilder(strings[115]).append(msgType).toString();
        Logger.info();

        // depending on the message type, handle accordingly..
        if (msgType == 3 || msgType == 9) {
            // Type 9 packets hold length-prefixed title, content and payload; type 3 packets hold
            // one text block split by lines.
            int msgSrc = msgType == 9 ? 1 : 0;
            int msgLen = len;
            new StringBuilder(strings[116]).append(msgLen).toString();
            Logger.debug();

            // Shared header: subtype byte at 10 and a 4-byte message id at 11-14.
            int type = ZipUtil.readUnsigned(this.receiveBuffer, 10, 1);

            // msgId
            int msgId = ZipUtil.readUnsigned(this.receiveBuffer, 11, 4);

            String title = null;
            String content = null;
            String msg = null;

            new StringBuilder(strings[108]).append(type).append(strings[98]).append(msgId).toString();
            Logger.debug();

            if(msgSrc == 1) {
                // title
                int titleLen = ZipUtil.readUnsigned(this.receiveBuffer, 15, 2);
                title = ZipUtil.readString(this.receiveBuffer, 17, titleLen);

                // content
                int contentLen = ZipUtil.readUnsigned(this.receiveBuffer, 17 + titleLen, 2);
                content = ZipUtil.readString(this.receiveBuffer, 17 + titleLen + 2, contentLen);

                int pmsgType = ZipUtil.readUnsigned(this.receiveBuffer, 17 + titleLen + 2 + contentLen, 1);
                new StringBuilder(strings[102]).append(pmsgType).toString();
                Logger.info();

                int pmsgLen =ZipUtil.readUnsigned(this.receiveBuffer, 17 + titleLen + 2 + contentLen+1, 2);
                // Payload type 1 is stored compressed and inflated; 0 is plain text. Any other
                // type leaves msg null, which the delivery path treats as an empty payload.
                if (pmsgType == 1) {
                    msg = ZipUtil.inflateString(this.receiveBuffer,17 + titleLen + 2 + contentLen+1 + 2 , pmsgLen);
                } else if (pmsgType == 0){
                    msg = ZipUtil.readString(this.receiveBuffer, 17 + titleLen + 2 + contentLen +1 +2 , pmsgLen);
                } else {
                    new StringBuilder(strings[104]).append(pmsgType).toString();
                    Logger.error();
                }
            } else {
                // title
                int titleLen = ZipUtil.readUnsigned(this.receiveBuffer, 15, 2);
                String amsg = ZipUtil.readString(this.receiveBuffer, 17, titleLen);
                LineNumberReader br = new LineNumberReader(new StringReader(amsg));
                try {
                    title = br.readLine();
                    if(title == null ) {
                        Logger.error();
                        return;
                    }
                    content = br.readLine();
                    if(content == null ) {
                        Logger.error();
                        return;
                    }
                    // The +2 counts the two line breaks. "Hi\nBody\n{..}" gives 2 + 4 + 2 = 8, so
                    // msg starts at index 8. Anything not longer than curLength + 1 leaves msg
                    // empty.
                    int curLength = title.length() + content.length() + 2;
                    if(amsg.length() > (curLength + 1) ) {
                        msg =amsg.substring(curLength);
                    } else {
                        Logger.debug();
                        msg = "";
                    }
                } catch (IOException e) {
                    Logger.exception();
                    return;
                }
            }
            new StringBuilder(strings[113]).append(title).append(strings[112]).append(content).append(strings[111])
                    .append(msg).toString();
            Logger.debug();

            switch (type) {
	            case 0:
	            case 2:
	                // Pushes are handled only when the packet is longer than 6 bytes. When push is
	                // stopped they are dropped before any acknowledgement is sent.
	                if (6 < len) {
	                    try {
	                    	if(ServiceInterface.isPushStopped(PushService.this.getApplicationContext())) {
	                            Logger.info();
		                    	return;
		                    }
	                    	// Outside the active schedule the message is acknowledged and reported
	                    	// with action code 1030 but not shown.
	                    	if(!JPushUtils.isInActiveSchedule(this.getApplicationContext())){
	                			if (this.connectionHandle != 0) {
	                				PushProtocol.MsgResponse(this.connectionHandle, 0, this.sessionId, (byte)type, msgId);
	                			}
	                			PushMessage msgEntity = MessageParser.parse(this.getApplicationContext(), msg, title, content);
	                			if(null !=  msgEntity) {
	                    			ServiceInterface.reportAction(msgEntity.messageId, 1030, PushContext.appContext);
	                    		}
		                    	Logger.info();
		                    	return;
	                    	}
	                    	
	                    	if(this.connectionHandle != 0){
	                    		new StringBuilder(strings[110]).append(msgId).toString();
	                    		Logger.debug();
	                    		PushProtocol.MsgResponse(this.connectionHandle, 0, this.sessionId, (byte)type, msgId);
							}
	                    	// Every return below calls stop() on the tracker first, so timings are
	                    	// closed on the drop paths too.
	                    	MessageTimer statsTracker = new MessageTimer(strings[14],strings[101]);
	                		if(TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                            	Logger.warn();
                            	statsTracker.stop();
                            	return;
                    		}
	                    	if(!TextUtils.isEmpty(msg)) {
	                    		Logger.debug();
	                    		PushMessage pushentity = MessageParser.parse(PushService.this.getApplicationContext(), msg, title, content);
	                    		if(null != pushentity) {
		                    		String msgkey = pushentity.getMessageKey();
		                    		// A key seen among the last 200 is treated as a repeat and
		                    		// dropped. Past 200, the oldest key is evicted before the new
		                    		// one is added.
		                    		if(recentMessages.contains(msgkey)) { //duplicated drop it
		                    			new StringBuilder(strings[100]).append(msgkey).toString();
		                    			Logger.error();
		                    			statsTracker.stop();
		                    			return;
		                    		}
		                    		if(recentMessages.size() >= 200) { // keep it as a circle
		                    			recentMessages.poll();
		                    		}
		                    		recentMessages.offer(msgkey);
		                    		// Content equal to a reserved value is handled as a special
		                    		// command. Custom messages go out as an ordered broadcast
		                    		// whose permission is formatted from the title. Others become
		                    		// a notification on a worker thread or a plain message
		                    		// broadcast.
		                    		if (content.equalsIgnoreCase(strings[106])) {
                                        MessageParser.handleSpecial(PushService.this.getApplicationContext(), pushentity);
                                    } else if(pushentity.isCustom) {
		                    			pushentity.delivered = true;
		                    			Intent intent = new Intent(strings[109]);
		                    			intent.putExtra(strings[103], content);
		                    			intent.putExtra(strings[105], title);
		                    			intent.putExtra(strings[117], msg);
		                    			intent.addCategory(title);
		                    			PushService.this.sendOrderedBroadcast(intent, String.format(strings[48], title));
		                    		}else {
		                    			pushentity.title = title;
		                    			pushentity.message = content;
		                    			if (!pushentity.isNotification()) {
		                    				JPushUtils.sendMessageBroadcast(this.getApplicationContext(), pushentity);
		                    			} else {
		                    				PushMessage pmsg = PushMessage.asNotification(pushentity);
		                    				new Thread(new DispatchTask(this, pmsg)).start();
		                    			}
		                    		}
	                    		}
		                	} else {
		                		Logger.error();
		                	}
		                	statsTracker.stop();
	                    } catch (Exception e) {
	                        Logger.exception();
	                    }
	                }
	                break;
	            // Remaining subtypes are control commands. Most read their arguments from msg; 13
	            // and 14 take the title as the id, and 9 reports device tags for the app key.
	            case 3:
	            	applyRemoteConfig(msg);
	                break;
	            case 4:
	            	ServiceInterface.restartService(this.getApplicationContext(), appKey);
	                break;
	            case 5:
	            	handleSettings(msg);
	                break;
	            case 6:
	            	saveConfig(msg);
	                break;
	            case 9:
	            	reportDeviceTags(this.getApplicationContext(), appKey);
	                break;
	            case 13:
	            	unregisterRegId(title, appKey);
	                break;
	            case 14:
	            	enableChannel(title, appKey);
	                break;
	            case 15:
	            	bindAlias(msg, 0);
	                break;
	            case 20:
	            	dispatchTagAliasResult(msg);
	                break;
	            default:
	            	new StringBuilder(strings[119]).append(type).toString();
	            	Logger.debug();
	        }
            return;
        } else if (msgType == 6) {
            handleMessageWithExtra(strings[97]);
        } else if (msgType == 7) {
            sendNotificationIntent(strings[118]);
        } else if (msgType == 11) {
            sendNotificationIntent(strings[114]);
        } else if (msgType == 14) {
            handleMessageWithExtra(strings[99]);
        } else if (msgType == 16) {
            handleSimpleMessage(strings[97]);
        } else if (msgType == 17) {
            handleSimpleMessage(strings[99]);
        } else if (msgType != 10) {
            new StringBuilder(strings[107]).append(msgType).toString();
            Logger.debug();
        }
    }
    
    
    /**
     * Decodes a fixed-layout status packet: status in bytes 6-7, id in 8-11, NUL-terminated
     * category from byte 12 (up to 100 bytes), package from byte 112 (up to 30). It broadcasts
     * only when the status is 0.
     */
    private void sendNotificationIntent(String action) {
        Logger.debug();
        int token = 0;
        for (int b = 0; b < 2; b++) {
            token = (token << 8) + (this.receiveBuffer[6 + b] & 0xFF);
        }
        String.format(strings[59], token);
        Logger.debug();

        long curId = 0;
        for (int b = 0; b < 4; b++) {
            curId = (curId << 8) + (this.receiveBuffer[8 + b] & 0xFF);
        }
        String.format(strings[165], curId);
        Logger.debug();
        
        byte[] buf = new byte[100];
        int bp = 0;
        for (; bp < buf.length; bp++) {
            if (this.receiveBuffer[12 + bp] == (byte)0 ) {
                break;
            }
            buf[bp] = (byte) (this.receiveBuffer[12 + bp] & 0xFF);
        }
        String category = new String(buf, 0, bp);
        new StringBuilder(strings[60]).append(category).toString();
        Logger.debug();

        int packageLength = 0;
        byte[] lbuf = new byte[30];
        for (; packageLength < lbuf.length; packageLength++) {
            // Package text starts right after the 100-byte category area, at 12 + 100 = 112,
            // whatever the actual category length.
            if (this.receiveBuffer[12 + 100 + packageLength] == (byte)0 ) {
                break;
            }
            lbuf[packageLength] = (byte) (this.receiveBuffer[12 +100 + packageLength] & 0xFF);
        }
        String packageName = new String(lbuf, 0, packageLength);
        new StringBuilder(strings[164]).append(packageName).toString();
        Logger.debug();
        if (token == 0) {
	        Intent intent = new Intent(action);
	        intent.putExtra(strings[47], packageName);
	        intent.addCategory(category);
	        this.sendBroadcast(intent, String.format(strings[48], category));
        }
    }   

    
    /**
     * Delivers a server tag/alias result to the waiting callback by sequence. Sequence 0 or an
     * unknown entry is ignored. An entry with no callback is logged and left in place. Otherwise
     * the entry is removed and its timeout message cancelled before the callback runs. Any error
     * is swallowed.
     */
    private void dispatchTagAliasResult(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            int errorCode = jo.optInt(strings[92], ErrorCodes.UNKNOWN);
            int sequence = jo.optInt(strings[93]);
            if(sequence==0) return;
            TagAliasEntry tae = ServiceInterface.getTagAlias(sequence);
            if(tae == null) return;
            TagAliasCallback callback = tae.callback;
            new StringBuilder(strings[95]).append(sequence).toString();
            Logger.debug();
            if (null == callback) {
                new StringBuilder(strings[94]).append(sequence).toString();
                Logger.error();
                return;
            }
            ServiceInterface.removeTagAlias(sequence);
            handler.removeMessages(TAGALIAS_TIMEOUT, Integer.valueOf(sequence));
            callback.gotResult(errorCode, tae.alias, tae.tags);
        } catch (Exception e) {
        }
    }    

    
    /**
     * Stores every key of the server config in preferences, then reads one stored flag back. A
     * matching value sends a behaviour-type-3 report when connected.
     */
    private void saveConfig(String config) {
        Logger.debug();
        try {
            JSONObject jo = new JSONObject(config);
            PreferenceUtil.saveJson(this.getApplicationContext(), jo);
        	
            String pushEnabledStr = PreferenceUtil.getString(this, strings[181], strings[183]);
            if (pushEnabledStr.toLowerCase().equals(strings[24])) {
                Logger.debug();
                if (0 != this.connectionHandle) {
                    PushProtocol.RepPush(this.connectionHandle, this.sessionId, (byte) 3, strings[182]);
                }
        	}
        } catch (Exception e) {
            Logger.exception();
        }
    }
    
    
    /**
     * Applies settings pushed by the server. An action value of -1 (absent) ignores the message.
     * For each of report, vibrate and sound, 0 means true and any other present value false.
     * Action 2 passes the values to this service as extras so onStartCommand starts a
     * ChannelWorker. Other actions set the static flags and channel name, and action 0 also asks
     * for an immediate reconnect.
     */
    private void handleSettings(String msg){ 
        Logger.debug();		
    	try {
    		JSONObject jo =  new JSONObject(msg);
    		int action = jo.optInt(strings[75], -1);
    		if(action == -1) return;
    		Map<String,Boolean> params = new HashMap<String,Boolean>();
    		int reportParam = jo.optInt(strings[66],-1);
    		if(reportParam != -1) {
    			// A report value of 0 turns reporting on here at once, ahead of the generic flag
    			// handling below.
    			if(reportParam == 0) {
    				reportEnabled = true;
        			params.put(strings[66], true);
    			} else {
    				params.put(strings[66], false);
    			}
    		}
    		int vibrateParam = jo.optInt(strings[67],-1);
    		new StringBuilder(strings[68]).append(vibrateParam).toString();
    		Logger.debug();
    		if(vibrateParam != -1) {
    			if(vibrateParam == 0) {
        			params.put(strings[67], true);
    			} else {
    				params.put(strings[67], false);
    			}
    		}
    		int soundParam = jo.optInt(strings[70],-1);
    		if(soundParam != -1) {
    			if(soundParam == 0) {
        			params.put(strings[70], true);
    			} else {
    				params.put(strings[70], false);
    			}
    		}
    	
    		params.toString();
    		Logger.debug();
    		if(action == 2){
        		int cmParam =  jo.optInt(strings[73],-1);
    			String chNameStr = strings[71];
        		// Codes 0-3 choose one of four channel names; other values keep the default.
        		if(cmParam != -1) {
    				if(cmParam == 0) {
    					chNameStr = strings[71];
    				} else if(cmParam == 1) {
    					chNameStr = strings[69];
    				} else if(cmParam == 2) {
    					chNameStr = strings[74];
    				}else if( cmParam == 3){
    					chNameStr = strings[72];
    				}	
        		}
        		// configure
        		Intent configIntent = new Intent(PushService.this, PushService.class);
				Bundle bundle = new Bundle();
				bundle.putString(strings[73], chNameStr);
				if(null != params.get(strings[67])) {
					boolean vibrate = params.get(strings[67]);
					bundle.putBoolean(strings[67], vibrate);
				}
				if(null != params.get(strings[70])) {
					boolean sound = params.get(strings[70]);
					bundle.putBoolean(strings[70], sound);
				}
	
				configIntent.putExtras(bundle);
				this.startService(configIntent);
    		} else{
				if(null != params.get(strings[70])) {
					PushService.soundEnabled = params.get(strings[70]);
				}
    			
    			
				if(null != params.get(strings[67])) {
					PushService.vibrateEnabled = params.get(strings[67]);
				}
				
				if(null != params.get(strings[66])) {
					PushService.reportEnabled = params.get(strings[66]);
				}
    			// Same 0-3 mapping as above, but here it changes the static channelName used by
    			// startWorker.
    			int cmParam = jo.optInt(strings[73],-1);
        		if(cmParam != -1) {
    				if(cmParam == 0) {
    					channelName = strings[71];
    				} else if(cmParam == 1) {
    					channelName = strings[69];
    				} else if(cmParam == 2) {
    					channelName = strings[74];
    				} else if(cmParam == 3) {
    					channelName = strings[72];
    				}
        		}
        		if(action == 0){
    				Intent intent = new Intent(PushService.this, PushService.class);
    				Bundle bundle = new Bundle();        				
    				// onStartCommand treats this extra with no delay as "connect now" and sends
    				// BACKOFF_CONNECT at once.
    				bundle.putString(strings[65], strings[65]);
    				intent.putExtras(bundle);
    				this.startService(intent);
    			}      			
    		}
    	} catch (JSONException e) {
    		Logger.exception();    		
    	}
    }
    

    @SuppressWarnings({"boxing"})
    private void handleSimpleMessage(String intentName) {
        try {
            Logger.debug();
            int responseCode = 0;
            for (int b = 0; b < 2; b++) {
                responseCode = (responseCode << 8) + (this.receiveBuffer[6 + b] & 0xFF);
            }

            String.format(strings[59], responseCode);
            Logger.debug();

            
            byte[] buf = new byte[8];
            for (int b = 0; b < buf.length; b++) {
                buf[b] = (byte) (this.receiveBuffer[8 + b] & 0xFF);
            }
            
            StringBuilder sb = new StringBuilder(buf.length * 2);
            for (byte b : buf) {
                sb.append(String.format(strings[62], b & 0xFF));
            }
            String bufStr = sb.toString();
            
            new StringBuilder(strings[64]).append(bufStr).toString();
            Logger.debug();
            
            int curId = 0;
            for (int b = 0; b < 2; b++) {
                curId = (curId << 8) + (this.receiveBuffer[16 + b] & 0xFF);
            }
            new StringBuilder(strings[61]).append(curId).toString();
            Logger.debug();
            
            byte[] lbuf = new byte[100];
            int lbp = 0;
            for (; lbp < lbuf.length; lbp++) {
                if (this.receiveBuffer[18 + lbp] == (byte)0 ) {
                    break;
                }
                lbuf[lbp] = (byte) (this.receiveBuffer[18 + lbp] & 0xFF);
            }
            String category = new String(lbuf, 0, lbp);
            new StringBuilder(strings[60]).append(category).toString();
            Logger.debug();


            if (responseCode == 0) {
            	this.sendCategoryBroadcast(category, null, bufStr, intentName);
            } else {
            	String.format(strings[63],responseCode);
            	Logger.info();
            }
        } catch (Exception x) {
            // ignore bad packets
        	Logger.exception();
        }
	}
		
    @SuppressWarnings({"boxing"})
    private void handleMessageWithExtra(String intentName){
        try {

            Logger.debug();
            
            int responseCode = 0;
            for (int b = 0; b < 2; b++) {
                responseCode = (responseCode << 8) + (this.receiveBuffer[6 + b] & 0xFF);
            }
            String.format(strings[59], responseCode);
            Logger.debug();
            
            long curId = 0;
            for (int b = 0; b < 4; b++) {
                curId = (curId << 8) + (this.receiveBuffer[8 + b] & 0xFF);
            }
            String.format(strings[165], curId);
            Logger.debug();
            
            byte[] buf = new byte[8];
            for (int b = 0; b < buf.length; b++) {
                buf[b] = (byte) (this.receiveBuffer[12 + b] & 0xFF);
            }
            
            StringBuilder sb = new StringBuilder(buf.length * 2);
            for (byte b : buf) {
                sb.append(String.format(strings[62], b & 0xFF));
            }
            String bufStr = sb.toString();
            
            new StringBuilder(strings[64]).append(bufStr).toString();
            Logger.debug();
            
            byte[] lbuf = new byte[100];
            int lbp = 0;
            for (; lbp < lbuf.length; lbp++) {
                if (this.receiveBuffer[20 + lbp] == (byte)0 ) {
                    break;
                }
                lbuf[lbp] = (byte) (this.receiveBuffer[20 + lbp] & 0xFF);
            }
            String category = new String(lbuf, 0, lbp);
            new StringBuilder(strings[60]).append(category).toString();
            Logger.debug();
            

            int packageLength = 0;
            byte[] packageBytes = new byte[30];
            for (; packageLength < packageBytes.length; packageLength++) {
                if (this.receiveBuffer[120 + packageLength] == (byte)0 ) {
                    break;
                }
                packageBytes[packageLength] = (byte) (this.receiveBuffer[120+ packageLength] & 0xFF);
            }
            String packageName = new String(packageBytes, 0, packageLength);
            new StringBuilder(strings[164]).append(packageName).toString();
            Logger.debug();

            if (responseCode == 0) {
            	this.sendCategoryBroadcast(category, packageName, bufStr, intentName);
            } else {
            	String.format(strings[63],responseCode);
            	Logger.info();
            }

        } catch (Exception x) {
            // ignore bad packets
        	Logger.exception();
        }
    }

    /**
     * Applies remote tuning. Heartbeat minutes become seconds: 5 gives 300. Push and keep-alive
     * switches use 0 for off. One value is only persisted. A final action of 0 persists the stop
     * state and stops the service, 1 stops without persisting, and 2 restarts. Absent keys (-1)
     * leave settings alone.
     */
    private void applyRemoteConfig(String msg) {
        Logger.verbose();
        try {
            JSONObject jo = new JSONObject(msg);
            int beats = jo.optInt(strings[65], -1);
            if (-1 != beats) {
            	new StringBuilder(strings[157]).append(Integer.toString(beats)).toString();
            	Logger.debug();
                heartbeatSeconds = 60 * beats;
                PreferenceUtil.putInt(this, strings[158], heartbeatSeconds);
            }
            int value = jo.optInt(strings[155], -1);
            if (-1 != value) {
            	new StringBuilder(strings[154]).append(Integer.toString(value)).toString();
            	Logger.debug();
                if (0 == value) {
                    pushEnabled = false;
                    PreferenceUtil.putString(this, strings[159], strings[4]);
                } else {
                    pushEnabled = true;
                    PreferenceUtil.putString(this, strings[159], strings[24]);
                }

            }
            value = jo.optInt(strings[162], -1);
            if (-1 != value) {
            	new StringBuilder(strings[160]).append(Integer.toString(value)).toString();
            	Logger.debug();
                keepAliveEnabled = (0 == value) ? false : true;
                PreferenceUtil.putInt(this, strings[162], value);

            }
            value = jo.optInt(strings[161], -1);
            if (-1 != value) {
            	new StringBuilder(strings[156]).append(Integer.toString(value)).toString();
            	Logger.debug();
                PreferenceUtil.putInt(this, strings[161], value);
            }          
            
            value = jo.optInt(strings[153], -1);
            if(-1 == value) {
        			return;
        	}
            switch(value) {
                case 0:
                	PreferenceUtil.putString(this, strings[13], strings[4]);
                    Logger.debug();
                    this.stopSelf();
                    break;
                case 1:
                	Logger.debug();
                    this.stopSelf();
                    break;
                case 2:
                    ServiceInterface.restartService(PushService.this.getApplicationContext());
                    break;
                default:    
            }


        } catch (JSONException e) {
        	Logger.exception();
        }
    }

    /**
     * Plans a reconnect with exponential delay: 2^n × 3000 ms, capped at heartbeatSeconds × 500.
     * With 300 s the first five delays are 3, 6, 12, 24 and 48 s. After that only charging level 1
     * keeps retrying, and 6 would give 192 s, capped to 150 s. Nothing is scheduled when push is
     * stopped, offline, or with the screen off and no charge level. A retry already pending also
     * blocks a new one.
     */
    protected final void scheduleBackoffReconnect() {
        Logger.debug(strings[14],strings[43]);
        Counters.reconnects += 1;
        if(!ServiceInterface.isPushStopped(PushService.this.getApplicationContext()) 
        		&& JPushUtils.isNetworkConnected(PushService.this.getApplicationContext())){
            int level = JPushUtils.getChargingLevel(this.getApplicationContext());
            if(JPushUtils.isScreenOn(this.getApplicationContext()) || level > 0){
                int backoff = (int)(Math.pow(2, this.backoffCount) * 3 * 1000);
                this.backoffCount++;
                int maxbackoff = PushService.heartbeatSeconds*500;
                backoff = backoff > maxbackoff ? maxbackoff : backoff;

                if((this.backoffCount <= 5 || level == 1)
                        && !this.handler.hasMessages(BACKOFF_CONNECT) && !this.handler.hasMessages(DELAYED_INIT)) {
	                new StringBuilder(strings[42]).append(backoff).toString();
	                Logger.debug();
	                this.handler.sendEmptyMessageDelayed(BACKOFF_CONNECT, backoff);
                }
            }
        }

        // These counters change on every call, even when no reconnect was scheduled.
        this.missedBeats = 0;
        this.failedPings++;
        
        if(alwaysConnect)
			this.handler.removeMessages(1002);
    }

	/**
	 * Sets up the service once per instance. It checks the environment and syncs the app key,
	 * discarding the stored session when the key changed. It then pulls saved commands from
	 * CommandQueue into pendingQueue, deleting each row once queued. Last it starts the connection
	 * thread and the wake-up alarm.
	 */
	@Override
    public void onCreate() {
        Logger.info();
        mainThreadId = Thread.currentThread().getId();
	
        // Leaving initialized false makes onStartCommand only post SOCKET_RESET.
        if (!PushContext.init(this.getApplicationContext())) {
            this.initialized = false;
            return;
        }
        this.initialized = JPushUtils.checkPushEnvironment(this.getApplicationContext());
        if (!this.initialized) {
            return;
        }
        Logger.debug();
        
        String contextKey = PushContext.appKey;
        if (!StringUtils.isEmpty(contextKey)) {
            PushService.appKey = contextKey;
        }
        // The previous app key is compared before the new one is saved; only a real change wipes
        // the saved session.
        String mAppKey = PreferenceUtil.getString(this.getApplicationContext(), strings[47], "");
        if (!StringUtils.isEmpty(mAppKey)) {
	        if (!mAppKey.equals(appKey)) {
	        	clearStoredState();
	        }
        }
        PreferenceUtil.putString(this.getApplicationContext(), strings[47], appKey);
        PreferenceUtil.loadSettings(this.getApplicationContext());
        
        this.connectedBefore = false;
        this.stoppedBefore = false;

        Context context = PushContext.appContext;
        
        Logger.debug();
        Cursor cursor = null;
        try {
            cursor = CommandQueue.query(context);
            if (null != cursor && cursor.getCount() > 0) {
                new StringBuilder(strings[55]).append(cursor.getCount()).toString();
                Logger.info();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int currentId = cursor.getInt(cursor.getColumnIndex(strings[53]));
                    String curString = cursor.getString(cursor.getColumnIndex(strings[52]));

                    if (pendingQueue.offer(curString)) {
                        new StringBuilder(strings[54]).append(curString).toString();
                        Logger.info();
                       
                        CommandQueue.delete(this.getApplicationContext(), currentId);
                    } 
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            Logger.exception();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        
        
        if (this.connectedBefore) {
            this.ready = true;
        }
        else {
            if (!this.stoppedBefore) {
                this.ready = true;
            }
        }
        Logger.debug();
       
        // ready ends up true whatever the checks above found.
        this.ready = true;
          
        Logger.debug();
		if(this.ready){
			// In always-connect mode the thread starts only with a network; the alarm is scheduled
			// in either case.
			if(!alwaysConnect || JPushUtils.isNetworkConnected(this.getApplicationContext())) {
				this.startConnectThread();
			}
	        this.scheduleAlarm();
		}

    }

    /**
     * Handles intents sent to the service. Each known action queues or sends its request; actions
     * that need a session are skipped while not ready. Tag and channel-name extras are read for
     * any intent. Keep-alive is armed when needed, and an extras-free alarm action re-arms the
     * alarm and starts a delayed connect. It returns START_STICKY on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	new StringBuilder(strings[123]).append(startId).append(strings[135]).append(intent).toString();
    	Logger.verbose();
        // if not initialized OK, stop here
        if (!this.initialized) {
            this.handler.sendEmptyMessageDelayed(SOCKET_RESET, 100);
            return Service.START_STICKY;
        }
        
        if(alwaysConnect){
        	if(!JPushUtils.isNetworkConnected(this.getApplicationContext())) {
            	Logger.verbose();
                this.handler.sendEmptyMessageDelayed(SOCKET_RESET, 100);
                return Service.START_STICKY;
        	} 

        }

        String action = null;
        Bundle arguments = null;
        if(null != intent){
	        action = intent.getAction();
	        arguments = intent.getExtras();
        }
        if (null != action && null != arguments) {
            if (strings[130].equals(action)) {
                String pName = arguments.getString(strings[47]);
                String regId = arguments.getString(strings[138]);
                if(null!=pName) {
	                PushService.appKey = pName;
                }
                // A new connection thread starts only when the handle is unset or the current
                // thread has died.
                if(0 != this.connectionHandle && null != this.connectThread && this.connectThread.isAlive()) {  
                	Logger.debug(strings[14], strings[133]);
                } else {
                	new StringBuilder(strings[149]).append(this.connectionHandle).toString();
                	Logger.debug();
                	this.startConnectThread();
                }
                
                if(this.ready) {
                	this.registerRegId(regId);
                } else {
                	Logger.debug();
                }   
                
            } 
            else if(strings[141].equals(action)) {
            	if(this.ready) {
                    String regId = arguments.getString(strings[138]);
                	this.registerRegId(regId);
                } else {
                	Logger.debug();
                }      
        	} else if(strings[132].equals(action)) {
        		if(this.ready) {
                	String regId = arguments.getString(strings[138]);
                	String appKey = PushService.appKey;
                	this.unregisterRegId(regId, appKey);
                } else {
                	Logger.debug();
                }
        	} else if(strings[118].equals(action)) {
	        	if(this.ready) {
	                String messageId = arguments.getString(strings[138]);
	                String allappkey = PushService.appKey;
	                // Empty id or key is logged only. With no handle, or when the send fails, the
	                // request is queued and a connection started. The finally block then tears
	                // down the connection and stops the service on every outcome, even after a
	                // successful send.
	                try {
	                    if(StringUtils.isEmpty(messageId) || StringUtils.isEmpty(allappkey))
	                    {
	                	    String.format(strings[134],messageId,allappkey);
	                	    Logger.error();
	                    } else if(0 == this.connectionHandle){
		                	Logger.debug();
		                	this.queueUnregister(messageId, allappkey);
		                	startConnectThread();
		                }else{                        
		                    int SendPackageID = PushProtocol.UnChnelId(this.connectionHandle, 
		                    		this.sessionId, messageId, allappkey);
		                    if (SendPackageID < 0) {
		                    	this.queueUnregister(messageId, allappkey);
	                        	startConnectThread();
			                } else {
			                	new StringBuilder(strings[128]).append(SendPackageID).toString();
			                	Logger.info();
			                }	                                  
	                	}
	                }catch(Exception e){
	            	}finally{
	            		this.resetConnection();
	            		this.stopSelf();
	            	}
            	}else{
                	Logger.debug();
                }
            } else if (strings[142].equals(action)) {
                String resultString = arguments.getString(strings[25]);
                if (null != resultString) {
                    if (this.ready) {
                    	new StringBuilder(strings[125]).append(resultString).toString();
                    	Logger.info();
                        if (0 == connectionHandle) {
                            // Sent right away as behaviour type 3 when connected, otherwise or on
                            // failure queued under type 3 for processPendingCommands.
                            queueChannelCommand(Integer.toString(3), resultString);
                        } else {
                            int result = PushProtocol.RepPush(this.connectionHandle, this.sessionId, (byte) 3,
                                    resultString);
                            if (result < 0) {
                                queueChannelCommand(Integer.toString(3), resultString);
                            } else {
                                new StringBuilder(strings[3]).append(resultString).toString();
                                Logger.verbose();
                            }
                        }
                    } else {
                    	Logger.debug();
                    }
                }
            } else if (strings[148].equals(action)) {
                int value = arguments.getInt(strings[127], -1);
                if(-1 != value) {
                    Logger.debug();
                }
            }
            else if (strings[151].equals(action)) {
            	String tag = arguments.getString(strings[77]);
            	String alias = arguments.getString(strings[76]);
            	int binding = arguments.getInt(strings[143], 0);

                // Only keys actually given go into the JSON; the binding extra is the callback
                // sequence, 0 meaning none.
                if(null != tag || null != alias) {
                    JSONObject tagAliasJsonObj = new JSONObject();
                    try {
                        if(null != tag){
                            tagAliasJsonObj.put(strings[77], tag);
                        }
                        if(null != alias){
                            tagAliasJsonObj.put(strings[76], alias);
                        }
                        String tagAliastr = tagAliasJsonObj.toString();
                	    if(tagAliasJsonObj.length()>0) {
	                        if(this.ready) {
	                    		    this.bindAlias(tagAliastr, binding);
	                        } else {
	                    	    new StringBuilder(strings[137]).append(action).toString();
	                    	    Logger.debug();
	                        }
	                    } 
                    } catch (JSONException e) {
                        // ignore for now
                    }
                }
            } else if(strings[114].equals(action)) {
            	if(this.ready) {
                    String intentId = arguments.getString(strings[138]);
                    this.enableChannel(intentId, PushService.appKey);
                } else {
                	new StringBuilder(strings[137]).append(action).toString();
                	Logger.debug();
                }                  
            }
        	else if( strings[145].equals(action)) {
        		if(this.ready) {

                	boolean dnd = arguments.getBoolean(strings[139], true);
                	String dndStartStop = arguments.getString(strings[147]);
                	String newdnd = dnd?"":"";
                	
                	// A request equal to the stored settings is only logged; nothing is sent or
                	// saved.
                	if(PreferenceUtil.getString(PushService.this.getApplicationContext(), strings[139], "").equals(newdnd)
                			&& PreferenceUtil.getString(PushService.this.getApplicationContext(), strings[147],"").equals(dndStartStop))
                	{
                		String log  = strings[124]+dndStartStop;
                    	Logger.debug(strings[14], log);
                	} else {
                	    JSONObject dndJson = new JSONObject();
                	    boolean configReady = true;
                	    try {
						    dndJson.put(strings[139], newdnd);
						    if(!StringUtils.isEmpty(dndStartStop))
							    dndJson.put(strings[147], dndStartStop.replaceAll(strings[126], strings[129]));							
					    } catch (JSONException e) {
						    configReady = false;
					    }
                	
                	    if (configReady) {
                	        String dndConfig = dndJson.toString();
                	        try{
                		        PreferenceUtil.putString(this.getApplicationContext(), strings[139], dndJson.getString(strings[139]));
                		        PreferenceUtil.putString(this.getApplicationContext(), strings[147], dndStartStop);
                	        }catch(Exception e){
                		        Logger.exception();
                	        }
                		
                	        // Settings are saved first, then sent now or queued if there is no
                	        // session or the send fails.
                	        if(0 == this.connectionHandle || 0 == this.sessionId) {
                		        Logger.debug();
                                this.pendingQueue.offer(strings[144] + PushService.appKey + strings[122] + dndConfig);
                                startConnectThread();
                	        } else {
                		        int result = PushProtocol.PushTime(this.connectionHandle, this.sessionId,PushService.appKey , dndConfig);
                		        if(result < 0) {
                			        this.pendingQueue.offer(strings[144] + PushService.appKey + strings[122] + dndConfig);
                    		        startConnectThread();
                		        } else {
                			        Logger.info(strings[14], strings[140]+dndConfig);
                		        }
                		
                	        }
                	    }
                	}

                } else {
                	new StringBuilder(strings[137]).append(action).toString();
                	Logger.debug();
                }            	
        		
        	}else if(strings[131].equals(action)) {
        		stopConnection();
        	}

        }
        if(null != arguments){
        	new StringBuilder(strings[146]).append(arguments.toString()).toString();
        	Logger.verbose();
            // Any intent carrying the tag extra triggers a connect: delay 0 sends BACKOFF_CONNECT
            // now unless a DELAYED_INIT is pending, and a positive delay replaces both pending
            // messages with one DELAYED_INIT.
            String tag = arguments.getString(strings[65]);
            int delay = arguments.getInt(strings[136],0);
            if(null !=  tag) {
                new StringBuilder(strings[37]).append(delay).append(strings[36]).toString();
                Logger.info();
                if(0 == delay){
                	this.handler.removeMessages(BACKOFF_CONNECT);
                	if(!this.handler.hasMessages(DELAYED_INIT)) {
                    	this.handler.sendEmptyMessage(BACKOFF_CONNECT);
                	}
                } else {
                	this.scheduleDelayedConnect(delay);
                }
            }
            // A channel-name extra (from handleSettings action 2) starts a ChannelWorker with the
            // given flags, defaulting to false.
            String channelName = arguments.getString(strings[73]);
            if(null != channelName) {
                new StringBuilder(strings[150]).append(channelName).toString();
                Logger.verbose();
                boolean vibrate = arguments.getBoolean(strings[67], false);
                boolean sound =	arguments.getBoolean(strings[70], false);
                
                ChannelWorker scanner = this.createWorker(this, channelName, vibrate,sound);
                scanner.start();
            }
        }
        boolean stopped = PreferenceUtil.getString(this.getApplicationContext(), strings[13], strings[24]).equals(strings[4]);
        if(alwaysConnect || !this.ready || stopped)
        	this.scheduleKeepAlive();
        if (null != action && null == arguments) {
            if (strings[152].equals(action)) {
                scheduleAlarm();
                this.handler.removeMessages(BACKOFF_CONNECT);
                this.handler.removeMessages(DELAYED_INIT);
            	this.handler.sendEmptyMessageDelayed(DELAYED_INIT, 500);
            }    
        }
	    
        return Service.START_STICKY;
    }

	/**
	 * Cancels pending connect messages so only this delayed one remains; delay is in milliseconds.
	 */
	private void scheduleDelayedConnect(int delay) {
		new StringBuilder(strings[37]).append(delay).append(strings[36]).toString();
		Logger.debug();
	    this.handler.removeMessages(BACKOFF_CONNECT);
	    this.handler.removeMessages(DELAYED_INIT);
		this.handler.sendEmptyMessageDelayed(DELAYED_INIT, delay);
	}

	/**
	 * Stops and closes the native connection and stores the handle Close returns, then interrupts
	 * the connection thread. The thread object is kept so startConnectThread can replace it once
	 * it has died.
	 */
	private void stopConnection() {
		Logger.debug();
		if (0 != this.connectionHandle) {
			PushProtocol.Stop(this.connectionHandle);
            this.connectionHandle = PushProtocol.Close(this.connectionHandle);
        }		    
		if(null != this.connectThread){
			try {
				this.connectThread.interrupt();
			}catch (Exception e){
				Logger.exception();
			}
		}
	}

	/**
	 * Sends the registration-id request now when a session exists; otherwise or on a negative
	 * result it is queued for replay after login.
	 */
	private void registerRegId(String regid) {
		if(0 == this.connectionHandle || 0 == this.sessionId) {
			Logger.debug();
            this.queueRegister(regid, PushService.appKey);
		} else {
			int result = PushProtocol.GetRegIdV2(this.connectionHandle, this.sessionId, regid, PushService.appKey);
			if(result < 0) {
				this.queueRegister(regid, PushService.appKey);
			} else {
				new StringBuilder(strings[185]).append(result).toString();
				Logger.debug();
			}
		}
	}
	
	    
    /**
     * Always re-arms the alarm and tries to start the connection thread, even when the arguments
     * are null and nothing is sent.
     */
    private void enableChannel(String intentId, String allapp_key) {
        this.scheduleAlarm();	    
	    this.startConnectThread();
        if (intentId == null || allapp_key == null) {
        	String.format(strings[44],intentId,allapp_key);
        	Logger.error();
            return;
        }
        if(0 == this.connectionHandle || 0 == this.sessionId) {            
            Logger.debug();
            this.queueEnable(intentId, allapp_key);
            this.startConnectThread();
	    }else{
            int result = PushProtocol.EnChannel(this.connectionHandle, this.sessionId, intentId, allapp_key);
            if (result < 0) {
                this.queueEnable(intentId, allapp_key);
                this.startConnectThread();
            } else {
            	new StringBuilder(strings[45]).append(result).toString();
            	Logger.info();
	        }		
		}
            
    }

	/**
	 * Sends a tag/alias request. A non-zero seq with a registered callback gets a 20 000 ms
	 * TAGALIAS_TIMEOUT, cancelled by dispatchTagAliasResult. Seq 0 takes a new sequence from
	 * preferences. Without a session, or when the send fails, the request is merged into the queue
	 * and a connection started.
	 */
	private void bindAlias(String tag_alias, int seq){
		if(seq != 0){
			TagAliasEntry taentry = ServiceInterface.tagAliasEntries.get(seq);
			if(taentry !=null && taentry.callback != null){
				Message msg = new Message();
				msg.obj =seq;
				msg.what =TAGALIAS_TIMEOUT;
				this.handler.sendMessageDelayed(msg, 20000);
			}
				
		}else{
			seq = PreferenceUtil.nextSequence(this.getApplicationContext());
		} 

		if(0 != this.connectionHandle && 0 != this.sessionId) {
			int result = tagAlias(this.connectionHandle, this.sessionId, PushService.appKey, tag_alias, seq);
			if(result < 0 ) {
				mergeTagAliasQueue(tag_alias,appKey,seq);
				startConnectThread();
			} else {
                Logger.info(strings[14],strings[15]+ tag_alias);
			}
		} else {
			Logger.debug();
            mergeTagAliasQueue(tag_alias,appKey,seq);
            startConnectThread();
		}
	
	}	
	
	/**
	 * Empty arguments are logged and dropped. The send itself uses only the handle and session;
	 * the two arguments matter only for the queued form.
	 */
	private void unregisterRegId(String messageId,String allappkey) {
	        if(StringUtils.isEmpty(messageId) || StringUtils.isEmpty(allappkey)){
	        	String.format(strings[180],messageId,allappkey);
	        	Logger.error();
	        	return ;
	        }
	        if(0 == this.connectionHandle || 0 == this.sessionId) {

                Logger.debug();
                this.queueUnregister(messageId, allappkey);
                
                startConnectThread();
            }else{
                int SendPackageID = PushProtocol.UnRegIdV2(this.connectionHandle, this.sessionId);
                if (SendPackageID < 0) {
                    this.queueUnregister(messageId, allappkey);
                	startConnectThread();
                } else {
                	new StringBuilder(strings[179]).append(SendPackageID).toString();
                	Logger.info();
                }
            }		
	}
    
    
	/**
	 * The queue* helpers build prefix + fields and add the command only when an identical string
	 * is not already waiting, so repeated requests while offline collapse into one.
	 */
	private void queueRegister(String message,String allappkey) {
		String requestMsg = strings[58] + message + "" + allappkey;
		if(this.pendingQueue.contains(requestMsg)){
			return;
		}
		this.pendingQueue.offer(requestMsg);
		
	}

	private void queueUnregister(String messageId,String allappkey) {
		String requestMsg = strings[163] + messageId + "" + allappkey;
		if(this.pendingQueue.contains(requestMsg)){
			return;
		}
		this.pendingQueue.offer(requestMsg);
	}    
     
	
	private void queueEnable(String intentId,String allappkey) {
		String requestMsg = strings[120] + intentId + "" + allappkey;
		if(this.pendingQueue.contains(requestMsg)){
			return;
		}
		this.pendingQueue.offer(requestMsg);
	}
	
    
	/**
	 * Looks at the first queued tag/alias command only. If that one's JSON merges with the new
	 * one, it is removed and its callback entry dropped, so one request covers both. Example:
	 * queued {tag:X, alias:A} plus new {alias:B} gives {tag:X, alias:B}. The result is then queued
	 * under the new seq.
	 */
	private void mergeTagAliasQueue(String newTagAlias, String allapp_key, int seq) {
		for(String str : this.pendingQueue) {
			if(!str.startsWith(strings[167])) continue;
			String[] ps = str.split(strings[5]);
			if(ps.length > 3) {
				String mergetagaliasjs = mergeJsonObjects(ps[2],newTagAlias);
				if(!StringUtils.isEmpty(mergetagaliasjs)){
					newTagAlias = mergetagaliasjs;
					this.pendingQueue.remove(str);
					try {
						ServiceInterface.removeTagAlias(Integer.valueOf(ps[3]).intValue());
					} catch (Exception e){
					}
				}
			}
			break;
		}
		
		String js = strings[167] +allapp_key+ strings[122] + newTagAlias+ strings[122] + seq;
		new StringBuilder(strings[166]).append(newTagAlias).toString();
		Logger.debug();
		this.pendingQueue.offer(js);


	}

    /**
     * Copies the tag and alias values from update over base, keeping base values the update lacks.
     * Returns null if either string is not valid JSON, and the caller then keeps the new request
     * unmerged.
     */
    private static String mergeJsonObjects(String base, String update) {
        try {
            JSONObject baseJson = new JSONObject(base);
            JSONObject updateJson = new JSONObject(update);
            if(updateJson.has(strings[77])) {
                baseJson.put(strings[77], updateJson.get(strings[77]));
            }
            if(updateJson.has(strings[76])) {
                baseJson.put(strings[76], updateJson.get(strings[76]));
            }
			return baseJson.toString();
        } catch (Exception e) {
            e.getMessage();
            Logger.error();
        }
        return null;
    }

	
	
    /**
     * Queues a behaviour-type command with its payload for processPendingCommands.
     */
    private void queueChannelCommand(String type, String payload) {
        this.pendingQueue.offer(strings[0] + type + "" + payload);
    }
	
    
    /**
     * Ensures one connection thread runs. It creates one if none exists, and replaces a finished
     * one after join (which returns at once for a dead thread). A live thread is left alone, so
     * repeated calls are harmless.
     */
    final void startConnectThread() {
    	Logger.debug();        
	    if (null == this.connectThread) {
	    	try {
		    	this.connectThread = new ConnectionThread(this);
		        this.connectThread.start();
		    } catch (Exception e) {
		    	Logger.exception();
	    	}
        } else {
        	if (!this.connectThread.isAlive()) {
           		try {
           			this.connectThread.join();
	           		this.connectThread = new ConnectionThread(this);
	              	this.connectThread.start();
	           	} catch (Exception e) {
	           		Logger.exception();
	        	}
           	}
    	}
    }


    /**
     * Saves queued commands before teardown so the next onCreate can reload them. It then closes
     * the connection, clears all handler messages and unregisters the receiver.
     */
    @Override
    public void onDestroy() {
    	new StringBuilder(strings[35]).append(android.os.Process.myPid()).toString();
    	Logger.debug();
        this.flushPendingQueue();
        // call super
        super.onDestroy();

        this.stopConnection();

        this.handler.removeCallbacksAndMessages(null);
        JPushUtils.unregisterPushReceiver(this.getApplicationContext());
    }
    
    /**
     * Moves every waiting command into CommandQueue, emptying pendingQueue.
     */
    private void flushPendingQueue() {
    	Logger.debug();
        String queuedRequest = null;
        while ((queuedRequest = this.pendingQueue.poll()) != null) {
            CommandQueue.add(this.getApplicationContext(), queuedRequest);
        }
    }


    /**
     * Sets a one-shot RTC_WAKEUP alarm to AlarmReceiver heartbeatSeconds from now: 300 s gives 300
     * 000 ms. The same request code and intent give the same PendingIntent, so a new call replaces
     * the previous alarm.
     */
    private void scheduleAlarm() {
	    new StringBuilder(strings[49]).append(heartbeatSeconds).toString();
	    Logger.debug();
	    int delaySec = heartbeatSeconds;
	    if (alarmEnabled) {
        	Logger.debug();
	    	Intent intent = new Intent(this, AlarmReceiver.class);
			PendingIntent operation = PendingIntent.getBroadcast(this, 0, intent, 0);
	    	AlarmManager mgr = (AlarmManager) this.getSystemService(strings[51]);
	    	mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * delaySec, operation);
            String.format(strings[50],delaySec);
            Logger.info();
        }
	}

    private void resetConnection(){
    	Logger.debug();
    	this.stopConnection();
    	this.scheduleKeepAlive();
    }
    
    /**
     * Starts a worker with the current static channel and flags; sendHeartbeat calls it at most
     * once per update interval.
     */
    final void startWorker() {
        Logger.debug();
        pushWorker = this.createWorker(this, channelName,  vibrateEnabled, soundEnabled);
        pushWorker.start();
    }
    
    /**
     * Sends device tags in batches. A batch closes at 50 tags, past 1000 chars, or at the last
     * tag. 120 short tags go as batches of 50, 50 and 20 with indexes 0, 1 and 2, each with the
     * total count, intentId and sessionId. Batches are sent only while a live connection thread
     * holds an open handle; otherwise they are skipped.
     */
    private void reportDeviceTags(Context ctx, String intentId){
    	
    	Logger.verbose();
    	String[] tags = DeviceTags.collect(ctx);
    	if(null == tags ||0 == tags.length ) {
    		Logger.error();
    		return;
    	}
		int leng = tags.length;

    	int i = 0;
    	int count = 0;
    	int pos = 0;
    	String stags = "";
    	while (pos < leng) {
    		String s = tags[pos];
			if(count == 0){
				stags = stags + "" + s + "";
			} else {
				stags = stags + strings[41] + s + "";
			}
			pos++;
			count++;
			if(count < 50 && stags.length() <=1000 && pos != leng){
				continue;
			}
			// send
			stags = stags +"";
			String sendPackage = String.format(strings[38],leng,i,intentId,this.sessionId,stags);
            Logger.debug();
            if(alwaysConnect)
				this.scheduleKeepAlive();
			if(0 != this.connectionHandle && null != this.connectThread && this.connectThread.isAlive()) {
				int result = PushProtocol.RepPush(this.connectionHandle, this.sessionId, (byte)8, sendPackage);
				if(0 != result ){
					new StringBuilder(strings[40]).append(i).append(strings[39]).append(result).toString();
					Logger.verbose();
				}
			}
			i ++;
			stags = "";
			count = 0;
    	}
    	
    }

    /**
     * Builds a ChannelWorker bound to this service; the caller must start it.
     */
    private ChannelWorker createWorker(Context c, String type, boolean vibrate, boolean sound) {
        ChannelWorker scanner;
        scanner = new ChannelWorker(this, c, type, vibrate, sound);
        return scanner;
    } 

    /**
     * Called on a timer to keep the link alive. If no live connection thread exists it starts one
     * and returns without a heartbeat. Otherwise it sends at most one beat per 30 s unless force
     * is set, updates the counters and may run the report worker. Every path ends by releasing the
     * wake lock.
     */
    void sendHeartbeat(boolean force) {
        try {
            Logger.debug();
            if (null == this.connectThread || !this.connectThread.isAlive()) {
                if (null == this.connectThread) {
                    Logger.debug();
                    this.connectThread = new ConnectionThread(this);
                    this.connectThread.start();
                    return;
                }
                if (!this.connectThread.isAlive()) {
                    Logger.debug();
                    this.connectThread.join();
                    this.connectThread = new ConnectionThread(this);
                    this.connectThread.start();
                }
                return;
            }
            if (force || Math.abs(System.currentTimeMillis() - this.lastHeartbeatTime) >= 30000L) {
                Logger.debug();
                int result = PushProtocol.HbJPush(this.connectionHandle, this.sessionId);
                // A non-zero result counts as failure: counters reset and the connection thread is
                // started. That call does nothing when the thread is still alive.
                if (0 != result) {
                    this.missedBeats = 0;
                    this.failedPings++;
                    Logger.error();
                    this.startConnectThread();
                }
                Counters.heartbeats++;
                this.lastHeartbeatTime = System.currentTimeMillis();
                if (0 == result) {
                    this.missedBeats++;
                    this.failedPings = 0;
                }
                if (!alwaysConnect && reportEnabled) {
                    long lastReport = PreferenceUtil.getLong(this.getApplicationContext(), strings[34], 0L);
                    long now = System.currentTimeMillis();
                    // report again only once the update interval has passed
                    if (lastReport != 0L && now - lastReport <= updateIntervalMs && now >= lastReport) {
                        return;
                    }
                    this.startWorker();
                    PreferenceUtil.putLong(this.getApplicationContext(), strings[34], now);
                }
            }
        } catch (Exception e) {
            Logger.exception();
        } finally {
            JPushUtils.releaseWakeLock();
        }
    }
 
}
