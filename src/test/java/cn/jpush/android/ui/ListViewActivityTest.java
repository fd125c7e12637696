/*
 * Checks that ListViewActivity shows the list items of a PushMessage, given as an intent extra, in
 * a GridView, and that clicking an item starts PushActivity with that item.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.jpush.android.data.PushMessage;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a list entry with only an id and a title, the two fields the grid and the click check
     * read.
     */
    private static PushMessage item(String id, String title) {
        PushMessage item = new PushMessage();
        item.messageId = id;
        item.title = title;
        return item;
    }

    @Test
    public void showsTheItemsAndOpensTheOneClicked() {
        PushMessage msg = new PushMessage();
        msg.messageId = "list-1";
        msg.listItems = new ArrayList<PushMessage>();
        msg.listItems.add(item("item-1", "First"));
        msg.listItems.add(item("item-2", "Second"));
        Intent intent = new Intent(app, ListViewActivity.class).putExtra("", msg);
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();

        // The grid is the first child of the activity's content view, and its adapter holds one
        // entry per list item.
        GridView grid = (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, grid.getAdapter().getCount());
        // getView with no recycled view gives a TextView holding the item's title.
        assertEquals("Second", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());

        // Position 1 and id 1 pick the second item, so the started PushActivity carries item-2
        // under the key at index 0 of PushActivity.strings.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("item-2", ((PushMessage) opened.getSerializableExtra(PushActivity.strings[0])).messageId);
    }
}
