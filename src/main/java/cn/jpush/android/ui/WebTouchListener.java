package cn.jpush.android.ui;

import android.view.MotionEvent;
import android.view.View;

// A touch on the page shows the close icon for a while.
final class WebTouchListener implements View.OnTouchListener {
    private final RichPushView view;

    WebTouchListener(RichPushView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        RichPushView.showCloseIcon(view);
        return false;
    }
}
