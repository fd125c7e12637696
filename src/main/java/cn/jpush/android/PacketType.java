package cn.jpush.android;

// The packet types of the push protocol: the ordinal is the type byte of a packet.
public enum PacketType {
    HEARTBEAT, REGISTER, REPORT, MESSAGE
}
