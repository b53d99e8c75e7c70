/*
 * Shows HTML content in a WebView inside a toolbar activity and hands links the page cannot
 * display itself to other apps. onCreate configures the WebView, attaches PageWebViewClient and
 * WebChromeHandler, and picks the first page from an intent extra, then saved state, then a string
 * resource. PageWebViewClient keeps currentUrl and the loading flag, which drive the refresh menu
 * item and error retries, and records lastUrl so that a later about:blank navigation can replay
 * the previous target. WebChromeHandler parks a page's geolocation callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it under request code 1.
 */
package com.EltaLio;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The lifecycle callbacks forward pause and resume to the WebView and stop or start cookie
 * syncing. The resumed flag they set decides whether a load error may open a dialog.
 */
public class Html37385 extends AndromoActivity {
    /**
     * Requested together under request code 1, so onRequestPermissionsResult can match the answer
     * to a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one instance serves every activity of this class; isParentReachable passes it
     * this activity and "material".
     */
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
    /**
     * Last non-blank URL whose load started. Refresh reloads it, and handleLoadError reacts only
     * to failures whose URL equals it.
     */
    private String currentUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; the no-connection dialog is built only while it is true.
     */
    private boolean resumed;
    WebView webView;
    /**
     * -1 marks the theme as unresolved, so onCreate resolves it at most once per instance.
     */
    int themeId = -1;
    private int pendingIndex = -1;
    private boolean handleCustomSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
     * menu may be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Checked both by the WebView setting in onCreate and by the prompt handler; while it is
     * false, every page request for location is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the four zoom and viewport settings in onCreate; the on-screen zoom buttons
     * stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a page's pending location answer across the runtime permission dialog, together with
     * geoOrigin. It is cleared after onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     * Before the menu exists this does nothing, and onCreateOptionsMenu applies the state later.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The clients and settings are attached before any loadUrl or restoreState call, so the very
     * first page already goes through PageWebViewClient.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        this.setToolbarTitle(R.string.Html37385_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // fetch it with getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeHandler());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mode lets some insecure content load on secure pages.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are switched on only above API level 7, where setPluginState is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to another app as a VIEW intent carrying the server's MIME type. If
        // no app handles that type, IntentLauncher gets the bare URL instead.
        this.webView.setDownloadListener(new DownloadListener(){

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html37385.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(Html37385.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent i = this.getIntent();
        if (i != null) {
            page = i.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (!(page == null || page.equals(""))) {
            this.webView.loadUrl("file:///android_asset/Html37385" + page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html37385_webview_content));
        }
        // Loads the content-placement ad into the layout's ad container; onDelayedAdLoad repeats
        // the same call.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu was inflated, so the expanded loading state is
        // applied here as well.
        if (this.loading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The key is consumed only when goBackOverErrorPages returns true; otherwise the base class
     * handles Back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history before it closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            if (goBackOverErrorPages(this.webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loading currentUrl is preferred over reload(). After an error the WebView shows about:blank,
     * and reload() would only reload that blank page. The item counts as handled even when the
     * WebView has been destroyed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * WebView.onPause is looked up by reflection. A missing method or a failed call is passed
     * over, and the rest of onPause still runs; onResume uses the same pattern.
     */
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            Method method = null;
            try {
                method = WebView.class.getMethod("onPause");
            }
            catch (NoSuchMethodException noSuchMethodException) {
                // empty catch block
            }
            if (method != null) {
                try {
                    method.invoke(this.webView);
                }
                catch (InvocationTargetException e) {
                    // empty catch block
                }
                catch (IllegalAccessException e) {
                    // empty catch block
                }
            }
        }
        // Cookie syncing stops while the activity is paused, and onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For results {GRANTED, DENIED} the loop breaks at index 1, so the page receives false.
        // For {GRANTED, GRANTED} it reaches the end, and the page receives true. The third
        // argument, false, asks WebView not to remember the decision.
        boolean result = true;
        // Other request codes, or code 1 arriving with no pending callback, go to the base class.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // Location is granted only when every result is granted; an empty result array,
            // which Android delivers when the request is interrupted, counts as a denial.
            if (grantResults.length > 0) {
                int count = grantResults.length;
                int index = 0;
                while (true) {
                    if (index >= count) {
                        // All entries were granted, so the page gets true. The pending pair is
                        // cleared so that a later result cannot answer it a second time.
                        this.geoCallback.invoke(this.geoOrigin, result, false);
                        this.geoCallback = null;
                        this.geoOrigin = null;
                        return;
                    }
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) break;
                    ++index;
                }
            }
            // Reached on an empty result array or on the first denied entry.
            result = false;
            this.geoCallback.invoke(this.geoOrigin, result, false);
            this.geoCallback = null;
            this.geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            Method method = null;
            try {
                method = WebView.class.getMethod("onResume");
            }
            catch (NoSuchMethodException noSuchMethodException) {
                // empty catch block
            }
            if (method != null) {
                try {
                    method.invoke(this.webView);
                }
                catch (InvocationTargetException e) {
                    // empty catch block
                }
                catch (IllegalAccessException e) {
                    // empty catch block
                }
            }
        }
        // Restarts the cookie syncing that onPause stopped, then marks the activity as resumed so
        // error dialogs may show again.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * WebView state is saved here.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Pairs with restoreState in onCreate, which is used only when no page extra was given.
        // After onRenderProcessGone the field is null and no WebView state is saved.
        super.onSaveInstanceState(savedInstanceState);
        if (this.webView != null) {
            this.webView.saveState(savedInstanceState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * onCreate looks up webView1 and contentAdLayout by id, so this layout must contain both
     * views.
     */
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Decides for each URL whether the WebView loads it or another app takes it. It records the
     * last handled target in lastUrl, so that an about:blank navigation can replay it.
     */
    final class PageWebViewClient
    extends WebViewClient {
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Only a failure of the main URL held in currentUrl leads to the blank page and the
         * dialog. Retry reloads currentUrl as it stands when the button is clicked.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (Html37385.this.currentUrl != null && Html37385.this.currentUrl.equals(failingUrl)) {
                // The error page is replaced with a blank page; Back in onKeyDown steps over it and
                // the failed page.
                view.loadUrl("about:blank");
                if (Html37385.this.resumed && !Html37385.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37385.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){

                        public final void onClick(DialogInterface dlg, int choice) {
                            if (Html37385.this.currentUrl != null) {
                                view.loadUrl(Html37385.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

                        public final void onClick(DialogInterface dlg, int choice) {
                            dlg.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns false to let the WebView load the URL itself, or true when the URL was consumed
         * here. Checks run in a fixed order: app links, tel, sms and smsto when custom schemes are
         * off, mailto, geo, market, vnd.youtube, the custom-scheme path, the asset webkit URL,
         * about:blank, and finally ordinary URLs.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37385.this, uri)) {
                    Toast.makeText(Html37385.this.getApplicationContext(), Html37385.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                // An app link counts as handled even when no app opened it; the toast is the only
                // sign of failure.
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Only the extracted phone number is kept. The dialer is opened, so no call is
                // placed without the user.
                this.launchAction("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With handleCustomSchemes on, sms links skip this branch and go to the custom-scheme
            // path below.
            if (!Html37385.this.handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs are left to the WebView; anything else is converted to an external URI and
            // opened. Any exception during conversion or launch ends up at the failure toasts
            // after the labeled block.
            if (Html37385.this.handleCustomSchemes) {
                Uri intentUri = null;
                String intentUrl = null;
                resolve: {
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentUrl = intentUri.toString();
                    }
                    catch (Exception exception1) {
                        // Leaving the block here skips the launch attempt, and intentUri stays
                        // null unless the conversion had already produced it.
                        break resolve;
                    }
                    try {
                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUrl);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(Html37385.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // The converted form is recorded even when no app was found, so a later
                        // about:blank replays what was actually attempted.
                        this.lastUrl = intentUrl;
                        return true;
                    }
                    catch (Exception exception2) {
                        // fall through to the failure message below
                    }
                }
                // Reached only on failure, since each success path above returns. The toast names
                // the most specific URI that is available.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(Html37385.this.getApplicationContext(), Html37385.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
                if (intentUri != null) {
                    Toast.makeText(Html37385.this.getApplicationContext(), Html37385.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = intentUrl;
                    return true;
                }
                Toast.makeText(Html37385.this.getApplicationContext(), Html37385.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }
            // This asset URL is loaded by the WebView without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A navigation to about:blank re-runs the previous target. If lastUrl holds a phone
            // number such as tel:123, it goes back through handleUrl and reopens the dialer; an
            // ordinary page URL is simply loaded in the WebView again.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean externalScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalScheme = true;
                    }
                }
                if (externalScheme) {
                    this.handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Every other URL is recorded and loaded by the WebView itself.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the target before launching, so it is kept even when the launch fails. handleUrl
         * ignores the returned boolean and reports the URL as handled either way.
         */
        private boolean launchIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                Html37385.this.startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(Html37385.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchIntent, this sets lastUrl first. An errorMessageId of 0 suppresses the toast
         * when no app accepts the intent.
         */
        private boolean launchAction(final String action, final Uri uri, final int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Html37385.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html37385.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state that onPageStarted began, collapses the refresh item and flushes
         * cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            Html37385.this.loading = false;
            if (Html37385.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html37385.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that the blank page shown after an error does not replace
            // the URL that Retry and refresh reload.
            if (!url.equals("about:blank")) {
                Html37385.this.currentUrl = url;
            }
            Html37385.this.loading = true;
            Html37385.this.updateRefreshItem();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.handleLoadError(view, failingUrl);
        }

        @TargetApi(value=Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Uses the request URL as the failing URL, so an error on a subresource matters only
            // when its URL equals currentUrl.
            String failingUrl = request.getUrl().toString();
            this.handleLoadError(view, failingUrl);
        }

        /**
         * Returning true keeps the app alive after the renderer dies. The dead WebView is detached
         * and destroyed, and the null field makes onKeyDown, refresh, onPause, onResume and
         * onSaveInstanceState skip it.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html37385.this.webView != null) {
                ((ViewGroup) Html37385.this.webView.getParent()).removeView(Html37385.this.webView);
                Html37385.this.webView.destroy();
                Html37385.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(value=Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url != null) {
                if (url.equals("")) {
                    this.lastUrl = url;
                    return true;
                }
                return this.handleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

    }

    /**
     * Answers the page's storage quota and geolocation requests; the geolocation answer may wait
     * for the runtime permission flow.
     */
    final class WebChromeHandler
    extends WebChromeClient {
        private WebChromeHandler() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database exceeds its quota, the new quota is twice the estimated size;
            // an estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * If both location permissions are already held, the page is answered at once. Otherwise
         * the callback is parked and the permissions are requested, first through an explanation
         * dialog when Android asks for a rationale.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Html37385.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37385.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html37385.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Html37385.this.geoCallback = callback;
                Html37385.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html37385.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html37385.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html37385.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener mHandler = new DialogInterface.OnClickListener(){

                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                // Any other id leaves the page's request unanswered.
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Html37385.this, locationPermissions, 1);
                                    return;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Cancel refuses the page's request directly, without asking
                                    // Android for the permissions.
                                    Html37385.this.geoCallback.invoke(Html37385.this.geoOrigin, false, false);
                                    return;
                                }
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener(){

                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button counts as a refusal.
                            Html37385.this.geoCallback.invoke(Html37385.this.geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html37385.this).setMessage(message).setPositiveButton(android.R.string.ok, mHandler).setNegativeButton(android.R.string.cancel, mHandler).setOnCancelListener(cancelHandler).create().show();
                } else {
                    // No rationale is needed, so the permissions are requested at once, and
                    // onRequestPermissionsResult answers the page.
                    ActivityCompat.requestPermissions(Html37385.this, locationPermissions, 1);
                }
                return;
            }
            // Location is turned off for this activity, so the page is refused without any prompt.
            callback.invoke(origin, false, false);
        }

    }

}
