/*
 * Reads the Widget from the launching intent and parses its content XML with EntityParser into a
 * screen title and a list of Row objects, which TableAdapter shows in a ListView. Before the list
 * is built, it creates the module's cache folder at the widget's cache path plus "/table-" and the
 * widget order, and hands that path to the adapter. A tap starts TableDetails with the tapped Row
 * and the same Widget.
 */
package com.drasalix.romanblack.TablePlugin;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.appbuilder.sdk.android.Widget;
import com.appbuilder.sdk.android.AppBuilderModule;

import java.io.File;
import java.util.ArrayList;

/**
 * The module's start screen: the table title and one line per row; a tap opens the row's page.
 */
public class TablePlugin extends AppBuilderModule {

    @Override
    public void create() {
        // An intent without extras makes getExtras() return null, so this line throws
        // NullPointerException.
        final Widget widget = (Widget) getIntent().getExtras().getSerializable("Widget");

        EntityParser parser = new EntityParser(widget.getContentXml());
        parser.parse();
        setTitle(parser.getTitle());
        final ArrayList<Row> items = parser.getItems();

        // TableDetails writes each page into this folder but does not create it.
        File cacheDir = new File(widget.getCachePath() + "/table-" + widget.getOrder());
        cacheDir.mkdirs();

        TableAdapter adapter = new TableAdapter(this, items);
        adapter.setCachePath(cacheDir.getPath());

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent details = new Intent(TablePlugin.this, TableDetails.class);
                // The adapter and this listener share the same items list, so the click position
                // indexes the row the user sees.
                details.putExtra("item", items.get(position));
                details.putExtra("Widget", widget);
                startActivity(details);
            }
        });
        setContentView(listView);
    }
}
