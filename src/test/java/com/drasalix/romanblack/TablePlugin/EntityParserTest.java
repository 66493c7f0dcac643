/*
 * Tests EntityParser on inline XML strings: each case builds a parser, calls parse() and then
 * reads getTitle() and getItems().
 */
package com.drasalix.romanblack.TablePlugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityParserTest {

    private EntityParser parse(String xml) {
        EntityParser parser = new EntityParser(xml);
        parser.parse();
        return parser;
    }

    @Test
    public void readsTitleAndRowsInDocumentOrderAndKeepsRowsWithoutUrl() {
        // The row inside <other> is expected to be left out, so only rows that are direct children
        // of the root count. Two rows are expected here, not three.
        EntityParser parser = parse("<data><title>Menu</title>"
                + "<row><title>One</title><url>http://a/1</url></row>"
                + "<other><row><title>Nested</title></row></other>"
                + "<row><title>No page</title></row></data>");

        assertEquals("Menu", parser.getTitle());
        assertEquals(2, parser.getItems().size());
        assertEquals("One", parser.getItems().get(0).getTitle());
        assertEquals("http://a/1", parser.getItems().get(0).getUrl());
        assertEquals("No page", parser.getItems().get(1).getTitle());
        // A row without a url element keeps Row's default empty url rather than null.
        assertEquals("", parser.getItems().get(1).getUrl());
    }

    @Test
    public void malformedDocumentKeepsRowsParsedBeforeTheFailure() {
        // The second row closes </row> while <title> is still open, so the XML breaks there. The
        // row completed before the break survives, the half-read row does not, and parse() returns
        // without throwing.
        EntityParser parser = parse("<data><row><title>Kept</title></row><row><title>Lost</row>");

        assertEquals(1, parser.getItems().size());
        assertEquals("Kept", parser.getItems().get(0).getTitle());
    }
}
