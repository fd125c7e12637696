package cn.jpush.android.api;

import android.app.Activity;

// The base of an app's main activity, by which the SDK knows that the app is set up for it.
public class InstrumentedActivity extends Activity {
}
