package cn.jpush.android.api;

import android.app.ListActivity;

// The base of an app's main list activity, by which the SDK knows that the app is set up for it.
public class InstrumentedListActivity extends ListActivity {
}
