package cn.jpush.android.zip;

// Logs how long the handling of a message took.
public final class MessageTimer {
    private final String tag;
    private final String name;
    private final long start = System.currentTimeMillis();

    public MessageTimer(String tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    public void stop() {
        Logger.debug(tag, name + (System.currentTimeMillis() - start));
    }
}
