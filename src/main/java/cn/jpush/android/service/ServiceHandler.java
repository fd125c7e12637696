/*
 * Handles the push service's timed messages on the main looper, chosen by the message's what;
 * values it does not know do nothing.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.ErrorCodes;
import cn.jpush.android.api.TagAliasEntry;

// The push service's timers: keep-alive and socket reset stop it, heartbeat and connect retries run on it,
// and a tag/alias request that had no answer in time tells its callback so.
final class ServiceHandler extends Handler {
    private final PushService service;

    ServiceHandler(PushService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PushService.KEEP_ALIVE_TIMEOUT:
            case PushService.SOCKET_RESET:
                service.stopSelf();
                break;
            // The heartbeat reschedules itself only while alwaysConnect holds; with
            // heartbeatSeconds at 60 the next one comes 60000 ms later, and the long factor keeps
            // the product from overflowing int.
            case 1002:
                service.sendHeartbeat(false);
                if (PushService.alwaysConnect) {
                    sendEmptyMessageDelayed(1002, PushService.heartbeatSeconds * 1000L);
                }
                break;
            case PushService.DELAYED_INIT:
                service.sendHeartbeat(false);
                break;
            case PushService.BACKOFF_CONNECT:
                service.startConnectThread();
                break;
            case PushService.TAGALIAS_TIMEOUT:
                // The request's sequence number must travel as an Integer in obj.
                int seq = (Integer) msg.obj;
                TagAliasEntry entry = ServiceInterface.getTagAlias(seq);
                // The entry is removed before its callback runs, so it is no longer found under
                // seq; when no entry is found, nothing is reported.
                if (entry != null) {
                    ServiceInterface.removeTagAlias(seq);
                    entry.callback.gotResult(ErrorCodes.TIMEOUT, entry.alias, entry.tags);
                }
                break;
            default:
                break;
        }
    }
}
