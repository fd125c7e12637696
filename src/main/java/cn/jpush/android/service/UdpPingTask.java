/*
 * Sends one UDP datagram to ServiceInterface.primaryHost and primaryPort, built in order from a
 * two-byte length header, the bytes of the first entry in strings, two bytes derived from value,
 * and the caller's data. The entries in strings are set once, when the class loads, by passing
 * fixed literals through decode. Socket and I/O failures are logged and swallowed, so run never
 * throws them to its caller, and the socket is closed on every path.
 */
package cn.jpush.android.service;

import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.ZipUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Both fields are final and set only by the constructor, so each run builds its packet from the
 * same value and the same data array reference.
 */
final class UdpPingTask implements Runnable{
    final int value;
    final byte[] data;

    UdpPingTask(final int value, final byte[] data) {
        this.value = value;
        this.data = data;
    }

    @Override
    public final void run() {
        DatagramSocket ds = null;
        try {

            // ZipUtil.toBytes is asked for two bytes of value, and they are placed right after the
            // type bytes.
            byte[] version = ZipUtil.toBytes(value, 2);
            ds = new DatagramSocket();
            InetAddress local = InetAddress.getByName(ServiceInterface.primaryHost);

            byte[] type = strings[0].getBytes();
            int fullLength = type.length + data.length + version.length;
            // The header keeps the low 16 bits of a length that leaves out the header itself, high
            // byte first: a total of 300 gives 0x01 then 0x2C.
            short shrtLength = (short) fullLength;
            byte[] header = new byte[]{(byte) ((shrtLength >> 8) & 0xFF),(byte) (shrtLength & 0xFF)};
            byte[] trueData = new byte[2 + data.length + type.length+ header.length];
            System.arraycopy(header, 0, trueData, 0, header.length);
            System.arraycopy(type, 0, trueData, header.length, type.length);
            System.arraycopy(version, 0, trueData, header.length+ type.length, version.length);
            System.arraycopy(data, 0, trueData, 6, data.length);

            DatagramPacket p = new DatagramPacket(trueData, trueData.length,
                    local, ServiceInterface.primaryPort);
            new StringBuilder(strings[2]).append(local).append(strings[1]).append(ServiceInterface.primaryPort).toString();
            Logger.info();
            ds.setSoTimeout(5000);
            ds.send(p);
        } catch (SocketException e) {
            Logger.warn();
        } catch (IOException e) {
            Logger.warn();
        } finally {
            // Closing in finally releases the socket whether the send succeeded or threw.
            if (ds != null) {
                ds.close();
            }
        }
    }
    /**
     * Filled once by the static initializer below, before any task runs.
     */
    private static final String[] strings;
    static {
        strings = new String[]{decode(""), decode(""), decode("")};
    }

    /**
     * XORs each char with one of five keys picked by its index mod 5: index 7 gives 7 % 5 = 2, key
     * 50. Running it twice restores the input, and the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
