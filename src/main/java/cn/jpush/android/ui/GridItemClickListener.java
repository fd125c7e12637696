/*
 * Handles clicks on a grid of messages. The clicked position indexes the same list the grid shows,
 * and that message goes to JPushUtils.openMessage together with the activity the listener was
 * built with.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.JPushUtils;

import java.util.List;

// Opens the list item that was clicked.
final class GridItemClickListener implements AdapterView.OnItemClickListener {
    private final Activity activity;
    private final List<PushMessage> items;

    GridItemClickListener(Activity activity, List<PushMessage> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JPushUtils.openMessage(activity, items.get(position));
    }
}
