package cn.jpush.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jpush.android.data.PushMessage;

import java.util.List;

// The grid of a message's list items, each shown by its title.
final class GridAdapter extends BaseAdapter {
    private final Context context;
    private final List<PushMessage> items;

    // The resource is the item layout the caller asks for; a plain text view stands for each item.
    GridAdapter(Context context, int resource, List<PushMessage> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(items.get(position).title);
        return view;
    }
}
