/*
 * Displays a push message passed in the launching intent. onCreate may re-dispatch the message and
 * sets window flags, then hands the intent to handleIntent, which onNewIntent also uses; by the
 * message's showType it either posts a delayed message to PushHandler or finishes. showContent, a
 * static helper taking the activity, builds a RichPushView or PushNotificationView and keeps it in
 * a field so onDestroy can release it. User actions go to ServiceInterface.reportAction with the
 * stored messageId.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.PushNotificationView;
import cn.jpush.android.data.UrlUtils;
import cn.jpush.android.data.WebPushMessage;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.zip.Logger;

import java.io.File;

public class PushActivity extends Activity {
	private boolean backPressedFlag = false;
	String messageId;
	PushMessage pushMessage;
    PushNotificationView downloadView;
    RichPushView richView;
	ProgressDialog progressDialog;
	public static final String[] strings =
		{decode(""),
		decode(""),
		decode(""),
		decode("")};
	Handler	handler = new PushHandler(this);

	// String constants are stored XOR-masked and unmasked when the class loads.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 90;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 71;
					break;
				case 3:
					mask = 94;
					break;
				default:
					mask = 1;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Logger.debug();
	    super.onCreate(savedInstanceState);
	    if (null != this.getIntent()) {
	        this.pushMessage = (PushMessage)(this.getIntent().getSerializableExtra(PushActivity.strings[0]));
			// Only a message with status 2 is re-dispatched; its status becomes 1 and its source 3
			// before dispatchNotification sees it, so this object no longer matches the check.
			if (pushMessage != null &&
				pushMessage.status == 2) {
				pushMessage.status = 1;
				pushMessage.source = 3;
				NotificationHelper.dispatchNotification(this, pushMessage);
			}

	        // Android requires window features to be requested before a content view is set, and
	        // showContent sets the content view later.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        if(this.pushMessage != null && this.pushMessage.fullScreen) {
	            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }

	        this.handleIntent(this.getIntent());
	        return;
	    }

	    Logger.warn();
	}

	private void handleIntent(Intent intent) {
	    // When this boolean extra is true, nothing is scheduled and the activity is not finished,
	    // whether or not a message is present.
	    boolean skipHandling = intent.getBooleanExtra(PushActivity.strings[1], false);
	    this.pushMessage = (PushMessage)intent.getSerializableExtra(PushActivity.strings[0]);
	    if(this.pushMessage != null) {
	        // messageId is kept apart so back-press and display reports use the message from the
	        // most recent intent.
	        this.messageId = this.pushMessage.messageId;
	    }
	    if(skipHandling) {
	        if(this.pushMessage != null) {
	            return;
	        }
	    } else {
	        if(this.pushMessage != null) {
	            switch(this.pushMessage.showType) {
	                case 0: {
						// Clearing both pending kinds first means a repeated intent, such as one
						// through onNewIntent, replaces any earlier delayed message 4 instead of
						// adding a second.
						this.handler.removeMessages(4);
						this.handler.removeMessages(5);
						this.handler.sendEmptyMessageDelayed(4, 500L);
		                return;
	                }
	                case 1: {
						this.handler.removeMessages(2);
						this.handler.removeMessages(3);
						this.handler.sendEmptyMessageDelayed(2, 500L);
		                return;
	                }
	                case 2: {
		                // showType 2 neither schedules anything nor finishes, so the activity
		                // stays open as it is.
		                return;
	                }
	                default: {
		                new StringBuilder(PushActivity.strings[2]).append(this.pushMessage.showType).toString();
		                Logger.warn();
		                // An unknown show type is logged and the message cancelled, and the break
		                // falls through to finish().
		                NotificationHelper.cancelMessage(this, this.pushMessage, 0);
		                break;
	                }
	            }
	        }

			finish();
	    }
	}

	@Override
	protected void onDestroy() {
	    // Each view and the dialog exist only if they were created, so each release is
	    // null-guarded; dismissing the dialog keeps it from outliving the activity's window.
	    if(this.downloadView != null) {
	        this.downloadView.destroy();
	    }

	    if(this.richView != null) {
	        this.richView.release();
	    }

	    if(this.progressDialog != null) {
	        this.progressDialog.dismiss();
	    }

	    super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // backPressedFlag selects which action code, 1008 or 1006, is reported for this messageId.
	    if(this.backPressedFlag) {
	        ServiceInterface.reportAction(this.messageId, 1008, this);
	    }
	    else {
	        ServiceInterface.reportAction(this.messageId, 1006, this);
	    }

	    this.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    // A repeated launch takes the same path as onCreate and replaces pushMessage and
	    // messageId, but skips the status re-dispatch and window setup.
	    this.handleIntent(intent);
	}

	// Shows the message's page in a rich view or a notification view, preferring the local file when it exists.
	static void showContent(PushActivity activity) {
	    Logger.info();
	    WebPushMessage message = (WebPushMessage) activity.pushMessage;
	    String url = message.url;
	    // Other content types fall through, and nothing is shown or finished here.
	    if(message.contentType == 0) {
	        if(UrlUtils.isValidUrl(url)) {
	            String localPath = message.localPath;
	            if(message.fullScreen) {
	                activity.richView = new RichPushView(activity, message);
	                activity.richView.setCloseListener(new RichViewCloseListener(activity));
	                activity.setContentView(activity.richView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	                // The file check uses localPath with every occurrence of strings[3] removed,
	                // while the view gets the unmodified localPath; an empty or missing path falls
	                // back to the remote url.
	                if(!TextUtils.isEmpty(localPath) && new File(localPath.replace(PushActivity.strings[3], "")).exists()) {
	                    activity.richView.loadUrl(localPath);
	                }
	                else {
	                    activity.richView.loadUrl(url);
	                }
	            }
	            else {
	                activity.downloadView = new PushNotificationView(activity, activity.pushMessage);
	                if(!TextUtils.isEmpty(localPath) && new File(localPath.replace(PushActivity.strings[3], "")).exists()) {
	                    activity.downloadView.load(localPath, false, true);
	                }
	                else {
	                    activity.downloadView.load(url, false, true);
	                }

	                activity.setContentView(activity.downloadView);
	                activity.downloadView.setActionListener(new NotificationViewListener(activity));
	            }

	            ServiceInterface.reportAction(activity.messageId, 1000, activity);
	            return;
	        }

	        // An invalid URL cancels the message and closes the activity instead of showing
	        // anything.
	        NotificationHelper.cancelMessage(activity, activity.pushMessage, 0);
	        activity.finish();
	    }
	}
}
