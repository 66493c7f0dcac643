/*
 * Runs as a JUnit test under Robolectric and reuses TablePluginTest.open, list and rowTitle plus
 * TableDetailsTest.settle, so it takes the same path from widget to row screen as the tests.
 */
package com.drasalix.romanblack.TablePlugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.appbuilder.sdk.android.Widget;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start example, not a test: does the host app's part under Robolectric. It opens the
 * module with the content xml file -Dtable, prints the table, taps the row titled -Drow (the first
 * by default) and prints what the row's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TableExample {

    @Test
    public void run() throws Exception {
        // Without -Dtable, Paths.get gets null and throws. The file is read as UTF-8.
        String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("table"))), "UTF-8");
        // A fresh temp folder means no page is cached yet. The empty title makes the row screen
        // fall back to its default title.
        Widget widget = new Widget("", Files.createTempDirectory("table").toString(), 1, xml);
        TablePlugin plugin = TablePluginTest.open(widget);
        ListView list = TablePluginTest.list(plugin);

        System.out.println("Table: " + plugin.getTitle());
        // Stays 0 when -Drow is unset, because equals(null) is false. If several rows share the
        // title, the last one wins, since the loop does not stop.
        int tapped = 0;
        for (int i = 0; i < list.getCount(); i++) {
            String row = TablePluginTest.rowTitle(list, i);
            System.out.println("  " + (i + 1) + ". " + row);
            if (row.equals(System.getProperty("row"))) {
                tapped = i;
            }
        }

        list.performItemClick(null, tapped, 0);
        Intent intent = shadowOf(plugin).getNextStartedActivity();
        TableDetails details = Robolectric.buildActivity(TableDetails.class, intent).setup().get();
        String page = TableDetailsTest.settle(details);
        System.out.println("Tapped row " + (tapped + 1) + "; screen title: " + details.getTitle());
        if (page != null) {
            // Runs of whitespace collapse to single spaces before the first 300 characters are
            // printed.
            String start = page.replaceAll("\\s+", " ");
            System.out.println("Page: " + start.substring(0, Math.min(300, start.length())));
        } else {
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Lets a delayed close run, so the finishing check below reports it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        System.out.println(details.isFinishing() ? "The screen closed." : "The screen stays open.");
    }
}
