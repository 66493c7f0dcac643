/*
 * Turns a module content XML string with a `data` root into a screen title and an ordered list of
 * `Row` objects, using Android SAX element listeners. The constructor only stores the text.
 * `getTitle` and `getItems` return their initial empty values until `parse()` has run. For each
 * `row` element, the start listener puts a fresh `Row` in the shared `item` field, the `title` and
 * `url` children fill it, and the end listener appends it to `items`.
 */
package com.drasalix.romanblack.TablePlugin;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * This class represents a parser of the module content xml.
 */
public class EntityParser {
    /**
     * Rows in document order; `getItems` returns this same list, and `parse` never clears it, so
     * calling `parse` twice appends the rows again.
     */
    private ArrayList<Row> items = new ArrayList<Row>();
    private String xml = "";
    private String title = "";
    /**
     * The row being built; it is non-null only between a row's start and end tags, which the child
     * listeners check before writing to it.
     */
    private Row item = null;


    /**
     * Constructor.
     * @param xml Module content xml
     */
    EntityParser(String xml) {
        this.xml = xml;
    }

    /**
     * Gets screen title.
     * @return screen title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets list of table items.
     * @return List of table items.
     */
    public ArrayList<Row> getItems() {
        return items;
    }

    /**
     * Parses xml
     */
    public void parse() {
        RootElement root = new RootElement("data");
        // Only a `title` directly under `data` sets the screen title; a `title` inside a `row` is
        // handled by its own listener below.
        Element titleElement = root.getChild("title");
        Element rowElement = root.getChild("row");

        root.setEndElementListener(new EndElementListener() {
            public void end() {
            }
        });

        titleElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                title = body;
            }
        });

        rowElement.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                item = new Row();
            }
        });

        rowElement.setEndElementListener(new EndElementListener() {

            public void end() {
                // A row is added even if it had no `title` or `url` child, in which case those
                // fields keep the `Row` defaults.
                items.add(item);
                item = null;
            }
        });

        rowElement.getChild("title")
                .setEndTextElementListener(new EndTextElementListener() {

                    public void end(String body) {
                        if (item != null)
                        item.setTitle(body);
                    }
                });

        rowElement.getChild("url")
                .setEndTextElementListener(new EndTextElementListener() {

                    public void end(String body) {
                        if (item != null)
                        item.setUrl(body);
                    }
                });

        // Any parse or I/O exception is swallowed, so `title` and `items` keep whatever was
        // gathered before the failure.
        try {
            Xml.parse(new ByteArrayInputStream(xml.getBytes()), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
        }
    }
}
