package cn.jpush.android.ui;

import android.view.View;

import cn.jpush.android.service.ServiceInterface;

// Closes the message's page and reports that the user closed it.
class RichViewCloseListener implements View.OnClickListener {
    private final PushActivity activity;

    RichViewCloseListener(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ServiceInterface.reportAction(activity.messageId, 1006, activity);
        activity.finish();
    }
}
