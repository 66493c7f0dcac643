/*
 * Drives TableDetails under Robolectric against a local JDK HttpServer that serves PAGE at /page
 * and counts each hit, with a TemporaryFolder as the widget's cache path. Each screen is reached
 * the way a user reaches it: through TablePlugin and a tap on row 0. The page is fetched off the
 * main thread, so settle pumps the main looper until the WebView gets data, the screen finishes or
 * a toast appears. The cases cover download and caching, the offline cache fallback, failures that
 * toast and then close, missing row or url, mail links, recreation and error logging.
 */
package com.drasalix.romanblack.TablePlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appbuilder.core.ErrorLogger.ErrorLogger;
import com.appbuilder.sdk.android.Widget;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TableDetailsTest {
    /**
     * Both the WebView data and the cache file are compared with PAGE byte for byte. Any change to
     * its line breaks, including the newline that ends the script's line comment, makes the tests
     * fail.
     */
    private static final String PAGE = "<html><body>Page\n<script>// a comment\n</script></body></html>\n";
    /**
     * Must equal the toast text TableDetails shows exactly, because assertToastThenClosed compares
     * it with assertEquals.
     */
    private static final String NO_CONNECTION = "To retrieve data, you must have an Internet connection.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private final AtomicInteger downloads = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /page are served and counted. /missing and /other get the server's 404
        // and leave downloads unchanged.
        server.createContext("/page", exchange -> {
            downloads.incrementAndGet();
            // The length in characters equals the byte count only because PAGE is all ASCII.
            exchange.sendResponseHeaders(200, PAGE.length());
            exchange.getResponseBody().write(PAGE.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Widget widget(String title, String url) {
        String row = url == null ? "<row><title>Row</title></row>" : "<row><title>Row</title><url>" + url + "</url></row>";
        // Order 3 puts the cache folder at table-3 under tmp, the same folder cacheFile uses.
        return new Widget(title, tmp.getRoot().getPath(), 3, "<data>" + row + "</data>");
    }

    /** Opens the module and taps its row, as the host app and a user do. */
    private ActivityController<TableDetails> open(Widget widget) {
        // Going through TablePlugin also creates the table-3 folder, as the real flow does.
        TablePlugin plugin = TablePluginTest.open(widget);
        TablePluginTest.list(plugin).performItemClick(null, 0, 0);
        Intent intent = shadowOf(plugin).getNextStartedActivity();
        return Robolectric.buildActivity(TableDetails.class, intent).setup();
    }

    private File cacheFile(String url) throws Exception {
        // Mirrors Row.getUrlMd5: 32 zero-padded hex digits. The default charset here gives the
        // same bytes as UTF-8 for these ASCII urls.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes());
        return new File(tmp.getRoot(), "table-3/" + String.format("%032x", new BigInteger(1, md5)));
    }

    private static WebView webView(TableDetails details) {
        return details.findViewById(R.id.romanblack_tableDetails);
    }

    /** Runs the main looper while the download thread works, until the screen shows or gives up. */
    static String settle(TableDetails details) throws InterruptedException {
        // 1000 rounds with 10 ms sleeps bound the wait to about ten seconds. A timeout also
        // returns null.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(webView(details)).getLastLoadDataWithBaseURL() != null) {
                return shadowOf(webView(details)).getLastLoadDataWithBaseURL().data;
            }
            // These exits also return null, so callers must check for themselves whether the
            // screen finished or a toast appeared.
            if (details.isFinishing() || ShadowToast.getTextOfLatestToast() != null) {
                return null;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static void assertToastThenClosed(TableDetails details) {
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        // The toast appears while the screen is still open; the close is posted with a delay that
        // five seconds of looper time run.
        assertFalse(details.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(details.isFinishing());
    }

    private static void goOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network tells the app there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void onlineDownloadsCachesAndShowsPageWithProgress() throws Exception {
        TableDetails details = open(widget("Table", url("/page"))).get();

        assertEquals(PAGE, settle(details));
        assertEquals(PAGE, new String(Files.readAllBytes(cacheFile(url("/page")).toPath())));
        // A non-empty widget title becomes the screen title. With an empty one, as in
        // offlineShowsCachedCopyUnderDefaultTitle, the title falls back to "HTML page".
        assertEquals("Table", details.getTitle().toString());

        WebView web = webView(details);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "about:blank", null);
        // The progress dialog shows only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        client.onPageFinished(web, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        client.onPageStarted(web, "about:blank", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the progress dialog finishes the whole screen, not just the dialog.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
    }

    @Test
    public void failedDownloadOrOfflineWithoutCacheToastsAndCloses() throws Exception {
        TableDetails failed = open(widget("", url("/missing"))).get();
        settle(failed);
        assertToastThenClosed(failed);

        // Clears the first toast so that settle on the offline screen does not return at once on
        // the stale one.
        ShadowToast.reset();
        goOffline();
        TableDetails offline = open(widget("", url("/page"))).get();
        settle(offline);
        assertToastThenClosed(offline);
        // Neither the 404 case nor the offline case without a cache file reaches /page.
        assertEquals(0, downloads.get());
    }

    @Test
    public void offlineShowsCachedCopyUnderDefaultTitle() throws Exception {
        // The folder is made here because the file is written before open() would create it.
        new File(tmp.getRoot(), "table-3").mkdirs();
        Files.write(cacheFile(url("/page")).toPath(), "<p>cached</p>".getBytes());
        goOffline();
        TableDetails details = open(widget("", url("/page"))).get();

        // Compared trimmed, so only the cached text itself has to match.
        assertEquals("<p>cached</p>", settle(details).trim());
        assertEquals("HTML page", details.getTitle().toString());
    }

    @Test
    public void rowWithoutPageOrIntentWithoutItemClosesScreen() throws Exception {
        TableDetails noUrl = open(widget("", null)).get();
        settle(noUrl);
        assertTrue(noUrl.isFinishing());

        // The intent carries a Widget but no "item" extra.
        Intent noItem = new Intent().putExtra("Widget", widget("", url("/page")));
        TableDetails details = Robolectric.buildActivity(TableDetails.class, noItem).setup().get();
        settle(details);
        assertTrue(details.isFinishing());
        assertEquals(0, downloads.get());
    }

    @Test
    public void linksSendMailOrLoadInPlaceAndSurviveRecreation() throws Exception {
        ActivityController<TableDetails> controller = open(widget("", url("/page")));
        settle(controller.get());
        WebView web = webView(controller.get());
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:me@example.org?subject=Hi&body=Text"));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"me@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));

        // An http url whose path merely contains "mailto" loads in place and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, url("/mailto-form")));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.recreate();
        assertEquals(PAGE, settle(controller.get()));
        // The recreated screen shows the page again without a second request to /page.
        assertEquals(1, downloads.get());

        goOffline();
        controller.recreate();
        settle(controller.get());
        web = webView(controller.get());
        // Offline, following a link to another page ends in the no-connection toast and then a
        // delayed close.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url("/other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertToastThenClosed(controller.get());
    }

    @Test
    public void errorIsRecordedThenThrown() {
        // An empty intent has no extras, so create fails with NullPointerException. TableDetails
        // records it with ErrorLogger and rethrows it as a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(TableDetails.class, new Intent()).setup());

        List<com.appbuilder.core.ErrorLogger.Error> errors = ErrorLogger.getErrors();
        // The prefix is matched exactly as TableDetails writes it, spelling included.
        assertTrue(errors.get(errors.size() - 1).getDescription()
                .startsWith("TableDeatails.create() java.lang.NullPointerException"));
    }
}
