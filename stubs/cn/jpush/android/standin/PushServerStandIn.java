package cn.jpush.android.standin;

import cn.jpush.android.PacketType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Plain stand-in for the push server, on loopback only. It answers PushService's UDP address query,
 * registers devices (or refuses them when told), acknowledges the other requests, records every
 * request it gets, and sends message and category packets when told. Not the real server.
 */
public final class PushServerStandIn implements AutoCloseable {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final int ACK_TYPE = 10;

    private final ServerSocket server;
    private final DatagramSocket reports;
    private final DatagramSocket query;
    private final List<String> requests = new ArrayList<String>();
    private final Queue<int[]> refusals = new LinkedList<int[]>();
    private final List<String> refusalReasons = new ArrayList<String>();
    private DataOutputStream client;
    private long nextSession = 1000;
    private volatile boolean closed;

    // tcpPort takes the connection and the UDP reports; queryPort answers the address query. 0 takes a free port.
    public PushServerStandIn(int tcpPort, int queryPort) throws IOException {
        server = new ServerSocket(tcpPort, 5, LOOPBACK);
        reports = new DatagramSocket(server.getLocalPort(), LOOPBACK);
        query = new DatagramSocket(queryPort, LOOPBACK);
        start(this::accept);
        start(this::answerQueries);
        start(this::readReports);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getQueryPort() {
        return query.getLocalPort();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    // The reply names this server under the keys that PushService reads; its hidden keys are all empty in this build.
    private void answerQueries() {
        byte[] buffer = new byte[1024];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                query.receive(packet);
                record("Query");
                byte[] reply = ("{\"\":\"" + LOOPBACK.getHostAddress() + ":" + getPort() + "\"}").getBytes("UTF-8");
                query.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readReports() {
        byte[] buffer = new byte[4096];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                reports.receive(packet);
                record("Report\n" + new String(packet.getData(), 2, packet.getLength() - 2, "UTF-8"));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void accept() {
        while (!closed) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                synchronized (this) {
                    client = new DataOutputStream(socket.getOutputStream());
                }
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    String request = new String(frame, "UTF-8");
                    record(request);
                    answer(request.substring(0, request.indexOf('\n')));
                }
            } catch (IOException e) {
                // the client went away: wait for the next one
            }
        }
    }

    private void answer(String call) throws IOException {
        if (call.equals("RegPush")) {
            int[] refusal;
            String reason;
            synchronized (this) {
                refusal = refusals.poll();
                reason = refusal == null ? null : refusalReasons.remove(0);
            }
            if (refusal == null) {
                long session = nextSession++;
                byte[] token = ("token-" + session).getBytes("UTF-8");
                send(packet(PacketType.REGISTER.ordinal(), ByteBuffer.allocate(8 + token.length)
                        .putShort((short) 0).putInt((int) session).putShort((short) token.length).put(token).array()));
            } else {
                byte[] text = reason.getBytes("UTF-8");
                send(packet(PacketType.REGISTER.ordinal(), ByteBuffer.allocate(4 + text.length)
                        .putShort((short) refusal[0]).putShort((short) text.length).put(text).array()));
            }
        } else if (!call.equals("Stop")) {
            send(packet(ACK_TYPE, new byte[2]));
        }
    }

    // A packet: two identifying bytes, a version, the type, two flag bytes, then the body.
    static byte[] packet(int type, byte[] body) {
        return ByteBuffer.allocate(6 + body.length).putShort((short) 0).put((byte) 1).put((byte) type)
                .putShort((short) 0).put(body).array();
    }

    private synchronized void send(byte[] packet) throws IOException {
        if (client == null) {
            throw new SocketException("no client");
        }
        client.writeInt(packet.length);
        client.write(packet);
        client.flush();
    }

    private synchronized void record(String request) {
        requests.add(request);
        notifyAll();
    }

    // The next registration is refused with this code (1007 with the reason: the device id is refused).
    public synchronized void refuseNextRegistration(int code, String reason) {
        refusals.add(new int[] {code});
        refusalReasons.add(reason);
    }

    // A message of type 9: its kind (0 a notification or custom message, 3 a config, 5 settings, 15 tag/alias, 20 a tag/alias
    // result ...), id, title, content and the message's own text.
    public void sendMessage(int kind, int msgId, String title, String content, String text) throws IOException {
        byte[] titleBytes = title.getBytes("UTF-8");
        byte[] contentBytes = content.getBytes("UTF-8");
        byte[] textBytes = text.getBytes("UTF-8");
        ByteBuffer body = ByteBuffer.allocate(4 + 1 + 4 + 2 + titleBytes.length + 2 + contentBytes.length + 3 + textBytes.length);
        body.putInt(0).put((byte) kind).putInt(msgId);
        body.putShort((short) titleBytes.length).put(titleBytes);
        body.putShort((short) contentBytes.length).put(contentBytes);
        body.put((byte) 0).putShort((short) textBytes.length).put(textBytes);
        send(packet(9, body.array()));
    }

    // A category packet: 6 and 14 carry an id, 8 bytes, the category and a package; 7 and 11 an id, the category and a
    // package; 16 and 17 8 bytes, an id and the category.
    public void sendCategory(int type, int code, int id, String category, String packageName) throws IOException {
        ByteBuffer body = ByteBuffer.allocate(160).putShort((short) code);
        if (type == 6 || type == 14) {
            body.putInt(id).putLong(id).put(fixed(category, 100)).put(fixed(packageName, 30));
        } else if (type == 7 || type == 11) {
            body.putInt(id).put(fixed(category, 100)).put(fixed(packageName, 30));
        } else {
            body.putLong(id).putShort((short) id).put(fixed(category, 100));
        }
        send(packet(type, body.array()));
    }

    private static byte[] fixed(String text, int size) throws IOException {
        byte[] bytes = new byte[size];
        byte[] source = text.getBytes("UTF-8");
        System.arraycopy(source, 0, bytes, 0, Math.min(source.length, size - 1));
        return bytes;
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    // Waits until count requests start with the prefix; returns them.
    public synchronized List<String> await(String prefix, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<String> found = new ArrayList<String>();
            for (String request : requests) {
                if (request.startsWith(prefix)) {
                    found.add(request);
                }
            }
            long left = end - System.currentTimeMillis();
            if (found.size() >= count || left <= 0) {
                return found;
            }
            wait(left);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
        reports.close();
        query.close();
        synchronized (this) {
            if (client != null) {
                client.close();
            }
        }
    }
}
