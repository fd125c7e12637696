package cn.jpush.android.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push protocol's native library, which no registry serves: written here from
 * PushService's calls. One TCP connection a handle. Each call sends one frame: a 4-byte length,
 * then the call's name and its arguments as a JSON object, in UTF-8, separated by a newline.
 * The server answers with frames of a 4-byte length and one packet, laid out as PushService reads it.
 * Calls that send return the frame's number (>= 0), or -1 when the handle has no connection.
 */
public final class PushProtocol {
    static final int CONNECT_TIMEOUT_MS = 5000;
    private static final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
    private static int nextHandle = 1;

    static final class Connection {
        Socket socket;
        DataInputStream in;
        DataOutputStream out;
        int sent;
    }

    private static synchronized Connection get(int handle) {
        return connections.get(handle);
    }

    public static synchronized int InitConn() {
        int handle = nextHandle++;
        connections.put(handle, new Connection());
        return handle;
    }

    // 0 when connected to the server, -1 when not.
    public static int InitPush(int handle, String host, int port) {
        Connection connection = get(handle);
        if (connection == null) {
            return -1;
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            connection.in = new DataInputStream(socket.getInputStream());
            connection.out = new DataOutputStream(socket.getOutputStream());
            connection.socket = socket;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static int send(int handle, String call, Object... namesAndValues) {
        Connection connection = get(handle);
        if (connection == null || connection.out == null) {
            return -1;
        }
        try {
            JSONObject arguments = new JSONObject();
            for (int index = 0; index + 1 < namesAndValues.length; index += 2) {
                arguments.put((String) namesAndValues[index], namesAndValues[index + 1]);
            }
            byte[] frame = (call + "\n" + arguments).getBytes("UTF-8");
            synchronized (connection) {
                connection.out.writeInt(frame.length);
                connection.out.write(frame);
                connection.out.flush();
                return connection.sent++;
            }
        } catch (IOException | JSONException e) {
            return -1;
        }
    }

    public static int RegPush(int handle, String deviceInfo, String version, String sdkVersion) {
        return send(handle, "RegPush", "device", deviceInfo, "version", version, "sdk", sdkVersion);
    }

    // Fills buf with the next packet and returns its length: 0 when none came within the time-out, -1 when the connection is lost.
    public static int RecvPush(int handle, byte[] buf, int timeoutSeconds) {
        Connection connection = get(handle);
        if (connection == null || connection.in == null) {
            return -1;
        }
        try {
            connection.socket.setSoTimeout(timeoutSeconds * 1000);
            int length = connection.in.readInt();
            byte[] packet = new byte[length];
            connection.in.readFully(packet);
            int copied = Math.min(length, buf.length);
            System.arraycopy(packet, 0, buf, 0, copied);
            return copied;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int RepPush(int handle, long sessionId, byte type, String data) {
        return send(handle, "RepPush", "session", sessionId, "type", type, "data", data);
    }

    public static int TagAlias(int handle, long sessionId, String appKey, String data, int seq) {
        return send(handle, "TagAlias", "session", sessionId, "appKey", appKey, "data", data, "seq", seq);
    }

    public static int GetRegIdV2(int handle, long sessionId, String regId, String appKey) {
        return send(handle, "GetRegIdV2", "session", sessionId, "regId", regId, "appKey", appKey);
    }

    public static int UnRegIdV2(int handle, long sessionId) {
        return send(handle, "UnRegIdV2", "session", sessionId);
    }

    public static int EnChannel(int handle, long sessionId, String id, String appKey) {
        return send(handle, "EnChannel", "session", sessionId, "id", id, "appKey", appKey);
    }

    public static int UnChnelId(int handle, long sessionId, String id, String appKey) {
        return send(handle, "UnChnelId", "session", sessionId, "id", id, "appKey", appKey);
    }

    public static int PushTime(int handle, long sessionId, String appKey, String data) {
        return send(handle, "PushTime", "session", sessionId, "appKey", appKey, "data", data);
    }

    public static int MsgResponse(int handle, int code, long sessionId, byte type, int msgId) {
        return send(handle, "MsgResponse", "code", code, "session", sessionId, "type", type, "msgId", msgId);
    }

    public static int HbJPush(int handle, long sessionId) {
        return send(handle, "HbJPush", "session", sessionId) >= 0 ? 0 : -1;
    }

    public static int Stop(int handle) {
        return send(handle, "Stop");
    }

    // Closes the handle's connection; returns 0, the handle of no connection.
    public static int Close(int handle) {
        Connection connection;
        synchronized (PushProtocol.class) {
            connection = connections.remove(handle);
        }
        if (connection != null && connection.socket != null) {
            try {
                connection.socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return 0;
    }
}
