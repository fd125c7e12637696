package cn.jpush.android.service;

import android.content.Context;

// Applies the notification channel, vibration and sound that its caller passes it to the push service's settings.
final class ChannelWorker extends Thread {
    private final String channel;
    private final boolean vibrate;
    private final boolean sound;

    ChannelWorker(PushService service, Context context, String channel, boolean vibrate, boolean sound) {
        this.channel = channel;
        this.vibrate = vibrate;
        this.sound = sound;
    }

    @Override
    public void run() {
        PushService.channelName = channel;
        PushService.vibrateEnabled = vibrate;
        PushService.soundEnabled = sound;
    }
}
