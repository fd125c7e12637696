/*
 * Shows the list items carried in a serialized push message as a two-column grid. onCreate takes
 * the message from the launching intent and gives the same item list to the GridAdapter that draws
 * the cells and to the GridItemClickListener that handles taps, so a tapped position indexes the
 * list the adapter shows.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.Logger;

import java.util.List;

public class ListViewActivity extends Activity {
	private static final String extraKey = decode("");
	private PushMessage pushMessage;

	// String constants are stored XOR-masked and unmasked when the class loads.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 72;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 85;
					break;
				default:
					mask = 74;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info();
		super.onCreate(savedInstanceState);
		// Without an intent only a warning is logged and no content view is set.
		if (null != this.getIntent()) {
			pushMessage = (PushMessage) getIntent().getSerializableExtra(extraKey);
			Logger.info();
	    	GridView	gridView = new GridView (this.getApplicationContext());
	    	gridView.setNumColumns(2);
	    	List items = pushMessage.listItems;
	    	gridView.setAdapter(new GridAdapter(this, Integer.MIN_VALUE, items));
	    	gridView.setOnItemClickListener(new GridItemClickListener(this, items));
			this.setContentView(gridView);
			return;
		}

		Logger.warn();
	}

}
