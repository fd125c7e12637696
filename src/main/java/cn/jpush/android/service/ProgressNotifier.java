package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

// Tells the user that a download cannot start: the storage is not mounted.
final class ProgressNotifier extends Handler {
    static final String NOT_MOUNTED = "Storage is not mounted: the download waits";
    private final Context context;

    ProgressNotifier(DownloadService service, Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        Toast.makeText(context, NOT_MOUNTED, Toast.LENGTH_LONG).show();
    }
}
