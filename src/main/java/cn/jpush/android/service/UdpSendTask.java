/*
 * Sends one UDP datagram made of a two-byte length prefix, the type string's bytes and the
 * payload. It goes to the primary host and port only when type equals the first decoded entry in
 * strings, and to the secondary pair otherwise. If creating or sending through the socket fails,
 * the payload is turned back into text and handed to PendingReports.add with its type. The socket
 * is closed in finally on every path.
 */
package cn.jpush.android.service;

import cn.jpush.android.PushContext;
import cn.jpush.android.report.PendingReports;
import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Type and payload are fixed at construction and are read again on failure to file the pending
 * report.
 */
final class UdpSendTask implements Runnable{
    final byte[] payload;
    final String type;


    UdpSendTask(final String type ,final byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void run() {

        DatagramSocket ds = null;

        try {
            ds = new DatagramSocket();
            ds.setSoTimeout(20000);

            // Type and payload are joined first, so their combined length is known before the
            // prefix is written.
            ByteArrayOutputStream outData = new ByteArrayOutputStream();
            outData.write(type.getBytes());
            outData.write(payload);
            byte[] dataWithoutLength = outData.toByteArray();
            outData = new ByteArrayOutputStream();
            // With a 3-byte type and a 10-byte payload the prefix encodes 13, giving a 15-byte
            // datagram.
            byte[] length = ZipUtil.toBytes(dataWithoutLength.length, 2);
            outData.write(length);
            outData.write(dataWithoutLength);

            byte[] data = outData.toByteArray();

            // equals is case-sensitive, so any type that is not an exact match for strings[0] goes
            // to the secondary host and port.
            String ip = strings[0].equals(type) ? ServiceInterface.primaryHost : ServiceInterface.secondaryHost;
            int port = strings[0].equals(type) ? ServiceInterface.primaryPort : ServiceInterface.secondaryPort;

            DatagramPacket dp =  new DatagramPacket(data, data.length,
                    InetAddress.getByName(ip), port);
            ds.send(dp);
        } catch (SocketException e) {
            Logger.error();
            String content = new String(payload);
            new StringBuilder(strings[1]).append(content).toString();
            Logger.debug();
            // The payload is decoded with the platform default charset before it is stored with
            // its type through PendingReports.add.
            PendingReports.add(PushContext.appContext, type, content);
        } catch (IOException e) {
            Logger.error();
            String content = new String(payload);
            new StringBuilder(strings[1]).append(content).toString();
            Logger.debug();
            PendingReports.add(PushContext.appContext, type, content);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
    private static final String[] strings;
    static {
        strings = new String[]{decode(""), decode("")};
    }

    /**
     * This is the same position-keyed XOR as in UdpPingTask, but with a different set of five
     * keys, so each class reads its own literals.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
