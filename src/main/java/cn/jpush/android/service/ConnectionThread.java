/*
 * Runs the connection on its own thread against PushService's shared fields: connectionHandle,
 * where 0 means no connection, sessionId, where 0 means not registered, and receiveBuffer, which
 * RecvPush fills.
 */
package cn.jpush.android.service;

// The push service's connection: connects and registers, sends the queued commands,
// then hands each packet that arrives to the service until the connection is lost.
final class ConnectionThread extends Thread {
    static final int RECEIVE_TIMEOUT = 60;
    private final PushService service;

    ConnectionThread(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Stored state is reused only when a handle exists and loads; otherwise the session is
        // reset to 0 before a fresh connection.
        if (service.connectionHandle != 0 && service.loadStoredState()) {
            service.reconnect();
        } else {
            service.sessionId = 0;
            service.initConnection();
        }
        if (service.connectionHandle == 0) {
            return;
        }
        // A connection without a session is retried later instead of being used.
        if (service.sessionId == 0) {
            service.scheduleBackoffReconnect();
            return;
        }
        service.processPendingCommands();
        while (!isInterrupted() && service.connectionHandle != 0) {
            int length = PushProtocol.RecvPush(service.connectionHandle, service.receiveBuffer, RECEIVE_TIMEOUT);
            // A length of 0 just loops to receive again; only a negative length closes the handle.
            if (length > 0) {
                service.handleServerMessage(length);
            } else if (length < 0) {
                service.connectionHandle = PushProtocol.Close(service.connectionHandle);
                break;
            }
        }
        // An interrupted thread schedules no reconnect; every other exit does.
        if (!isInterrupted()) {
            service.scheduleBackoffReconnect();
        }
    }
}
