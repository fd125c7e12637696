package cn.jpush.android.ui;

// The close button of the notification view closes the page as the rich view's close icon does.
final class NotificationViewListener extends RichViewCloseListener {
    NotificationViewListener(PushActivity activity) {
        super(activity);
    }
}
