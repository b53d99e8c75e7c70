/*
 * Shows bundled HTML asset pages, or a start URL from resources, in a WebView, and routes each
 * link either to the WebView or to another app through intents. onCreate configures the WebView,
 * attaches a chrome client and a view client, then picks the first page.
 * HtmlWebViewClient.handleUrlOverride decides per scheme where a link goes and records it in
 * lastUrl; onPageStarted records the page actually loading in currentUrl, which refresh and
 * load-error handling reuse. Geolocation prompts are answered directly or parked in
 * pendingLocationCallback/pendingLocationOrigin until onRequestPermissionsResult receives request
 * code 1.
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

public class Html37310 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    WebView webView;
    /**
     * -1 marks "not resolved yet", so onCreate asks ThemeResolver only when no value is set.
     */
    int theme = -1;
    MenuItem refreshItem;
    private int unusedLevel = -1;
    /**
     * When true, SMS links skip their dedicated branch and non-web links are converted and opened
     * outside the app, while http-style links still load in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built during a load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * URL of the last page whose load started, excluding about:blank; refresh, the retry button
     * and handleLoadError all compare against or reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; handleLoadError shows no dialog while it is false.
     */
    private boolean resumed;
    /**
     * While false, the chrome client denies every page's location request at once and onCreate
     * leaves WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together, so pages are either zoomable
     * and fitted to width or neither.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static final String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
    };
    /**
     * Held while a runtime permission request or rationale dialog is outstanding, so the answer
     * can be delivered to the page that asked; onRequestPermissionsResult clears both after
     * answering.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // Calls a no-argument WebView method (e.g. onPause/onResume) by name, ignoring failures.
    private void invokeWebViewMethod(String name) {
        // webView is null after onRenderProcessGone has destroyed it, so lifecycle forwarding
        // stops then.
        if (webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(name).invoke(webView);
        } catch (NoSuchMethodException e) {}
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException e) {}
    }

    /**
     * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
     * it. Until onCreateOptionsMenu stores the item there is nothing to expand.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37310_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (theme == -1) {
            theme = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html37310_activity_title);
        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, requires
        // this instance to exist first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the very first navigation already
        // passes through them.
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed HTTP content in HTTPS pages is allowed in compatibility mode and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through built-in controls while the on-screen zoom buttons
        // are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to whatever app can view the URL with its MIME type; if none
        // exists, IntentLauncher.openUrlOrToast gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is absent, so both null and empty fall
        // through to the other sources.
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html37310" + page;
            webView.loadUrl(url);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html37310_webview_content));
        }

        // Fills contentAdLayout; onDelayedAdLoad repeats the same call for ads loaded later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so page callbacks can toggle the loading indicator; if a load already began
        // before the menu existed, the indicator is shown now.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves back through WebView history before leaving the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        // When goBackOverErrorPages reports false, the key falls through to the default handling,
        // which may close the activity.
        return goBackOverErrorPages(webView) || super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (webView != null) {
            // currentUrl is preferred over reload because after an error the WebView shows
            // about:blank, and reload would only reload that blank page.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        // Pauses WebView timers and media through reflection, stops cookie syncing and marks the
        // activity as no longer in front, which suppresses error dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or a result with no parked geolocation request, goes to the
        // default handling.
        if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only if at least one result exists and every entry is PERMISSION_GRANTED. An
        // empty array, as from an interrupted request, denies; results [GRANTED, DENIED] stop at
        // index 1 with granted still false.
        if (grantResults.length > 0) {
            boolean allGranted = true;
            int i = 0;
            while (true) {
                if (i >= grantResults.length) {
                    granted = allGranted;
                    break;
                }

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                i++;
            }
        }

        // The third argument false means the WebView does not remember this decision, so the page
        // is asked again next time.
        pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);

        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * WebView state is saved; onCreate restores this bundle when no
     * page extra is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Chrome client that grants storage quota and bridges page geolocation prompts to Android
     * runtime permissions.
     */
    final class HtmlChromeClient extends WebChromeClient {
        private HtmlChromeClient() {}

        public final void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size the database asked for; an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled the final else denies immediately without any dialog.
            if (geolocationEnabled) {
                // Both permissions already held: grant at once and park nothing.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37310.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html37310.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;
                // When the system says a rationale should be shown, the user sees an OK/Cancel
                // dialog first; OK starts the permission request and Cancel or dismissing denies
                // the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html37310.this, "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html37310.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(R.string.location_permission_request);
                    android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html37310.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                default:
                                    break;
                            }
                        }
                    };
                    android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    };
                    (new android.support.v7.app.AlertDialog.Builder(Html37310.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // No rationale needed: request directly; the answer arrives in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html37310.this, locationPermissions, 1);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation, tracks loading state and recovers from load failures by swapping in
     * about:blank and replaying lastUrl.
     */
    final class HtmlWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrlOverride or an intent launcher processed, whether it loaded in
         * the WebView or went to another app; the about:blank branch replays it.
         */
        String lastUrl = "";

        private HtmlWebViewClient() {}

        private void handleLoadError(WebView webView, String url) {
            // Only failures of the page recorded in currentUrl count, so a failed image or script
            // inside a page causes no blank page and no dialog.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Loading about:blank triggers shouldOverrideUrlLoading, whose about:blank branch
                // reloads lastUrl; Back in onKeyDown then steps over the blank page and the failed
                // one.
                webView.loadUrl("about:blank");
                // No dialog is shown on an activity that is paused or finishing, since it would
                // not be in front.
                if (!resumed || isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37310.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Retry reloads currentUrl, not the about:blank page now showing.
                        if (currentUrl != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            // lastUrl is recorded before launching, so a failed launch is remembered too; any
            // exception from building or starting the intent becomes a toast.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true keeps the WebView from loading the URI; false lets it load. Branch order
         * matters: app links, then tel, SMS when not opening externally, mailto, geo, market,
         * vnd.youtube, the external mode, the asset root, about:blank, and finally ordinary URLs.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37310.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in and places no call.
                launchIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (openExternally) {
                    Uri externalUri = null;
                    String externalUriString = null;
                    try {
                        // Even in external mode, web URIs are loaded by the WebView itself and
                        // remembered.
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = uriString;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUriString = externalUri.toString();
                        try {
                            IntentLauncher.openUrl(webView.getContext(), externalUriString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUriString;
                        return true;
                    } catch (Exception e2) {
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                            return true;
                        } else if (externalUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = externalUriString;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                            return true;
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // Replaces the blank error page with the last requested URL again.
                    Uri lastUri = Uri.parse(lastUrl);
                    // If the remembered URL used an app-handling scheme, routing is run again for
                    // it instead of loading it in the WebView, which could not display it.
                    boolean launchesApp = false;
                    if (lastUri != null) {
                        scheme = lastUri.getScheme();
                        if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                            launchesApp = true;
                        }
                    }
                    if (launchesApp) {
                        handleUrlOverride(webView, lastUri);
                        return true;
                    }
                    // Returning true cancels about:blank itself; lastUrl loads in its place.
                    webView.loadUrl(lastUrl);
                    return true;
                } else {
                    // Ordinary links load in the WebView and are remembered for later replay.
                    lastUrl = uriString;
                    return false;
                }
            }
        }

        /**
         * An id of 0 launches silently on failure; otherwise the given message is shown as a
         * toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackErrorMessageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (fallbackErrorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackErrorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView webView, String url) {}

        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag, collapses the indicator and writes cookies through to
            // storage after every page.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank is excluded so currentUrl keeps pointing at the real page after an error
            // swap, for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(webView, request.getUrl().toString());
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // webView here is the activity's field, not the parameter. It is detached, destroyed
            // and nulled, and later null checks then skip it; returning true reports the crash as
            // handled so the app process is not killed.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrlOverride(webView, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded in lastUrl and blocked rather than loaded.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(webView, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
