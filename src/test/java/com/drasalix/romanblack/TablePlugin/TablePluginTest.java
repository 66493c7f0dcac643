/*
 * Tests TablePlugin's title, list and tap, and provides the static helpers open, list and rowTitle
 * that TableDetailsTest and TableExample use to reach the screen the way the host app and a user
 * do.
 */
package com.drasalix.romanblack.TablePlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appbuilder.sdk.android.Widget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TablePluginTest {
    /**
     * Its title "Menu" differs from any widget title the tests pass, so assertions can tell which
     * one the screen shows.
     */
    static final String XML = "<data><title>Menu</title>"
            + "<row><title>One</title><url>http://a/1</url></row>"
            + "<row><title>Two</title><url>http://a/2</url></row></data>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the module as the host app does. */
    static TablePlugin open(Widget widget) {
        Intent intent = new Intent().putExtra("Widget", widget);
        return Robolectric.buildActivity(TablePlugin.class, intent).setup().get();
    }

    static ListView list(TablePlugin plugin) {
        // setContentView(listView) makes the ListView the only child of the content frame, so
        // child 0 is the list.
        return (ListView) ((ViewGroup) plugin.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The text that the list shows for row i. */
    static String rowTitle(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row each call.
        TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.romanblack_table_row_title);
        return row.getText().toString();
    }

    @Test
    public void showsParsedTitleAndEveryRowInOrder() {
        TablePlugin plugin = open(new Widget("Widget title", tmp.getRoot().getPath(), 1, XML));
        ListView list = list(plugin);

        // The screen title comes from the XML title, not from the widget's "Widget title".
        assertEquals("Menu", plugin.getTitle().toString());
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? "One" : "Two", rowTitle(list, i));
        }
    }

    @Test
    public void tapOnRowStartsDetailsWithRowAndWidget() {
        Widget widget = new Widget("", tmp.getRoot().getPath(), 1, XML);
        TablePlugin plugin = open(widget);
        list(plugin).performItemClick(null, 1, 0);

        Intent started = shadowOf(plugin).getNextStartedActivity();
        assertEquals(TableDetails.class.getName(), started.getComponent().getClassName());
        assertEquals("http://a/2", ((Row) started.getSerializableExtra("item")).getUrl());
        // Compares the content XML because the Widget class defines no equals.
        assertEquals(widget.getContentXml(), ((Widget) started.getSerializableExtra("Widget")).getContentXml());
    }
}
