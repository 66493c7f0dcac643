/*
 * Shows one table row's web page in a `WebView`, backed by a copy of the page in a file. `create`
 * reads the `Row` and `Widget` from the intent extras and builds a cache file path from them. A
 * worker thread then downloads the page when online, or falls back to an existing cached file when
 * offline. The worker and the `WebViewClient` callbacks post message codes to `handler`, which
 * runs the progress, page and close steps on the main thread. `currentUrl` and `state` are shared
 * by these callbacks, and `currentUrl` is kept in the module session; when the session already
 * holds a URL, the download is skipped.
 */
package com.drasalix.romanblack.TablePlugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.appbuilder.core.ErrorLogger.DeviceConfig;
import com.appbuilder.core.ErrorLogger.ErrorLogger;
import com.appbuilder.sdk.android.AppBuilderModule;
import com.appbuilder.sdk.android.Widget;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

/**
 * This class intended for viewing the HTML page of a table item.
 */
public class TableDetails extends AppBuilderModule {
    private WebView webView = null;
    private ProgressDialog progressDialog = null;
    private String cachePath = "";
    /**
     * Load stages: `EMPTY` becomes `LOAD_START` in `onPageStarted`, then `LOAD_PROGRESS` in
     * `showProgress`; `hideProgress` returns it to `EMPTY`, and `onPageFinished` sets
     * `LOAD_COMPLETE`.
     */
    private enum states {
        EMPTY, LOAD_START, LOAD_PROGRESS, LOAD_COMPLETE
    }
    /**
     * Values of `Message.what` understood by `handler`; background code sends these codes instead
     * of touching views itself.
     */
    private final int SHOW_PROGRESS = 0;
    private final int HIDE_PROGRESS = 1;
    private final int NEED_INTERNET_CONNECTION = 2;
    private final int LOADING_ABORTED = 5;
    private final int SHOW_WEBVIEW = 6;

    /**
     * A `Handler` made with no looper binds to the thread that creates the activity, so
     * `handleMessage` runs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS:
                    showProgress();
                    break;
                case HIDE_PROGRESS:
                    hideProgress();
                    break;
                case SHOW_WEBVIEW:
                    showWebView();
                    break;
                case NEED_INTERNET_CONNECTION:
                    Toast.makeText(TableDetails.this, "To retrieve data, you must have an Internet connection.", Toast.LENGTH_LONG).show();
                    // Leaves the toast on screen for 5000 ms (5 s) before the activity finishes.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 5000);
                    break;
                case LOADING_ABORTED:
                    closeActivity();
                    break;
            }
        }
    };
    /*
     * Current url that showed on main web view
     */
    private String currentUrl = "";
    private states state = states.EMPTY;
    /**
     * Set once in `create`; later navigation checks this stored value, not the live connection
     * state.
     */
    private boolean isOnline = false;

    /**
     * Constructor.
     */
    public TableDetails() {
    }

    @Override
    public void create() {
        try {
            setContentView(R.layout.romanblack_table_details);
            setTitle("HTML page");

            /*
             * get intent parameters and initialize objects
             */
            Bundle store = getIntent().getExtras();
            // A missing row or an empty URL sends `LOADING_ABORTED`, which dismisses any dialog
            // and finishes the screen.
            final Row item = (Row) store.getSerializable("item");
            if (item == null) {
                handler.sendEmptyMessage(LOADING_ABORTED);
                return;
            }

            if (item.getUrl().length() == 0) {
                handler.sendEmptyMessage(LOADING_ABORTED);
                return;
            }

            /*
             * Get Widget parameters for the title bar, cache path and widget order
             */
            final Widget widget = (Widget) store.getSerializable("Widget");
            if (widget != null) {
                if (widget.getTitle().length() > 0) {
                    setTitle(widget.getTitle());
                }
            }

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                isOnline = true;
            }

            // The value comes from `setSession` in the `WebViewClient`; `null` is turned into `""`
            // so the worker's length check works.
            currentUrl = (String) getSession();
            if (currentUrl == null) {
                currentUrl = "";
            }

            // One file per row and widget, e.g. cache path `/c`, order 3 and hash `ab` give
            // `/c/table-3/ab`.
            cachePath = widget.getCachePath() + "/table-" + widget.getOrder() + "/" + item.getUrlMd5();

            // Network and file work run off the main thread; results reach the UI only through
            // `handler` messages.
            new Thread() {
                @Override
                public void run() {
                    try {
                        final File cache = new File(cachePath);
                        if (isOnline) {
                            // Download only when the session holds no URL; otherwise the code goes
                            // straight to `SHOW_WEBVIEW` without checking that the cache file
                            // exists.
                            if (currentUrl.length() == 0) {
                                String content;
                                try {
                                    URL url = new URL(item.getUrl());
                                    StringBuilder data = new StringBuilder();

                                    try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                                        String line = null;
                                        while ((line = in.readLine()) != null) {
                                            // readLine drops line breaks: put them back so that the
                                            // cached copy keeps the page's lines.
                                            data.append(line).append('\n');
                                        }
                                    }
                                    content = data.toString();

                                    // The old file is deleted only after the whole page has been
                                    // read, so a failed download keeps the previous copy and sends
                                    // `NEED_INTERNET_CONNECTION`.
                                    if (cache.exists()) {
                                        cache.delete();
                                    }
                                    cache.createNewFile();

                                } catch (Exception e) {
                                    handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                                    return;
                                }
                                // A write failure is ignored; `showWebView` then reads whatever
                                // the file holds and loads nothing if it is empty.
                                try {
                                    BufferedWriter bw = new BufferedWriter(new FileWriter(cache));
                                    bw.write(content);
                                    bw.close();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // Offline, the page can be shown only if a cached file already exists.
                            if (!cache.exists()) {
                                handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                                return;
                            }
                        }
                        handler.sendEmptyMessage(SHOW_WEBVIEW);
                    } catch (Exception ex) {
                        // `logError` rethrows as a `RuntimeException`, which nothing on this
                        // thread catches.
                        logError("TableDeatails.Thread.run()", ex);
                    }
                }
            }.start();
        } catch (Exception e) {
            logError("TableDeatails.create()", e);
        }
    }

    @Override
    public void pause() {
        // Stops any page load and dismisses the dialog when the screen pauses; the
        // `progressDialog` field keeps its reference afterwards.
        if (webView != null) {
            webView.stopLoading();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void destroy() {
        if (webView != null) {
            webView.stopLoading();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showWebView() {
        try {
            // Points `currentUrl` at the cache file, although the page is loaded below from the
            // file's text rather than from this URL.
            currentUrl = "file://" + cachePath;
            webView = findViewById(R.id.romanblack_tableDetails);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginsEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.clearHistory();

            /*
             * setup WebViewClient to interact with webview and process redirects by self
             */
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Only a start seen while `EMPTY` records the URL and shows progress, so
                    // repeated starts during one load do not stack dialogs.
                    if (state == states.EMPTY) {
                        currentUrl = url;
                        setSession(currentUrl);
                        state = states.LOAD_START;
                        handler.sendEmptyMessage(SHOW_PROGRESS);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The `HIDE_PROGRESS` message puts `state` back to `EMPTY`, so the next
                    // navigation shows progress again.
                    state = states.LOAD_COMPLETE;
                    handler.sendEmptyMessage(HIDE_PROGRESS);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // A mailto: URL opens a chooser to send mail instead of being followed.
                        if (MailTo.isMailTo(url)) {
                            MailTo mt = MailTo.parse(url);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                            startActivity(Intent.createChooser(i, "Send mail..."));
                            return true;
                        }
                        currentUrl = url;
                        setSession(currentUrl);

                        // When offline the `WebView` still tries the URL, because false is
                        // returned, but progress is hidden and the screen closes after the toast.
                        if (!isOnline) {
                            handler.sendEmptyMessage(HIDE_PROGRESS);
                            handler.sendEmptyMessage(NEED_INTERNET_CONNECTION);
                        } else {
                            view.getSettings().setLoadWithOverviewMode(true);
                            view.getSettings().setUseWideViewPort(true);
                            view.setBackgroundColor(Color.WHITE);
                        }
                        return false;

                    } catch (Exception e) {
                        logError("TableDetails.WebViewClient.shouldOverrideUrlLoading()", e);
                        throw new RuntimeException();
                    }
                }
            });

            StringBuilder sb = new StringBuilder();

            // Re-reads the cache line by line, adding newlines back; a missing or unreadable file
            // leaves `sb` empty.
            try (BufferedReader br = new BufferedReader(new FileReader(new File(cachePath)))) {
                String currentLine;
                while ((currentLine = br.readLine()) != null) {
                    sb.append(currentLine);
                    sb.append("\n");
                }
            } catch (Exception e) {
            }

            String html = sb.toString();
            if (html.length() > 0) {
                // Passes the cached text itself as HTML with a null base URL; an empty file loads
                // nothing.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            // hide progress after a delay
            handler.sendEmptyMessageDelayed(HIDE_PROGRESS, 1000);
        } catch (Exception e) {
            logError("TableDetails.showHTML()", e);
        }
    }

    private void showProgress() {
        // Only advances from `LOAD_START`, but a dialog is shown whatever the state.
        if (state == states.LOAD_START) {
            state = states.LOAD_PROGRESS;
        }
        try {
            progressDialog = ProgressDialog.show(this, null, "Loading...", true);
            progressDialog.setCancelable(true);
            // Cancelling the dialog, e.g. with back, sends `LOADING_ABORTED` and closes the
            // screen.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.sendEmptyMessage(LOADING_ABORTED);
                }
            });
        } catch (Exception ex) {
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Resetting to `EMPTY` lets the next `onPageStarted` record its URL and show progress.
        state = states.EMPTY;
    }

    private void closeActivity() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
    }

    /**
     * Records the exception text, device configuration, OS version, device ID and package name
     * with `ErrorLogger`, then always throws a `RuntimeException`, so no caller continues past it.
     */
    private void logError(String description, Exception e) {
        com.appbuilder.core.ErrorLogger.Error error = new com.appbuilder.core.ErrorLogger.Error();
        error.setDate(new Date(System.currentTimeMillis()));
        if (e.getMessage() != null) {
            error.setDescription(description + " " + e.toString() + " " + e.getMessage());
        } else {
            error.setDescription(description + " " + e.toString());
        }
        error.setDeviceConfiguration(DeviceConfig.get());
        error.setDeviceOS(Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
        error.setDeviceUID(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        error.setProjectID(getPackageName());
        ErrorLogger.newError(this, error);
        throw new RuntimeException();
    }
}
