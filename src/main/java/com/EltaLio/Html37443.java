/*
 * Shows a WebView that loads either a bundled asset page named in the launching intent, a restored
 * saved state, or a page given by a string resource, and decides per link whether the WebView or
 * another app handles it. The inner WebViewClient subclass records the last handled URL and the
 * last started page in fields, and these drive the refresh menu item, the retry dialog on load
 * errors and the toolbar loading indicator. The inner WebChromeClient subclass answers geolocation
 * prompts, parking the page's callback and origin until onRequestPermissionsResult replies for
 * request code 1. Lifecycle methods pause and resume the WebView and cookie syncing and keep the
 * resumed flag that gates dialogs.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html37443 extends AndromoActivity {

    /**
     * Holds -1 until onCreate resolves a theme, so the resolver runs only while the value is still
     * -1.
     */
    int colorTheme = -1;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    private int pendingCode = -1;

    /**
     * When false, sms and smsto links open through startActivityForUri and ordinary URLs stay in
     * the WebView; when true, every URI that isn't a web URI is converted and sent to another app.
     */
    private boolean useExternalHandler = false;

    WebView webView;

    /**
     * Set by onPageStarted to every started page except about:blank, so after an error replaces
     * the page with about:blank it still holds the failed URL for Retry and the refresh item.
     */
    private String reloadUrl;

    /**
     * True only between onResume and onPause; retryOnError shows its dialog only while this is
     * true.
     */
    private boolean resumed;

    /**
     * Kept because the options menu can be built after a page has started; onCreateOptionsMenu
     * reads it to start the indicator late.
     */
    private boolean loading = false;

    /**
     * Null until onCreateOptionsMenu runs, so both indicator paths check it first.
     */
    MenuItem refreshItem;

    /**
     * When false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending page request, stored with geoOrigin while the runtime permission dialog is open and
     * cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    /**
     * Fine and coarse location are requested together, and the result handler allows the page only
     * if every entry was granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Routes each navigation either into the WebView or to another app, and reports page start,
     * finish and errors back to the activity fields.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL handled here, starting as ""; when an about:blank navigation arrives, handleUrl
         * uses it to relaunch an external link or reload the page.
         */
        String lastUrl = "";

        // Replaces the failed page with a blank one and offers to retry the last loaded URL.
        private void retryOnError(final WebView view, String url) {

            boolean retry = reloadUrl != null && reloadUrl.equals(url);

            if (retry) {
                // Blanking hides the error page; onPageStarted skips about:blank, so reloadUrl
                // keeps the failed URL.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37443.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // reloadUrl is read at click time, so Retry loads whatever page was
                            // started last.
                            if (reloadUrl != null) {
                                view.loadUrl(reloadUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }
        }

        /**
         * Records the URI in lastUrl before launching, so even a failed launch is remembered; any
         * exception is caught, a toast appears only for a nonzero message id, and the result tells
         * whether startActivity returned normally.
         */
        private boolean startIntent(String action, Uri uri, int errorResId) {

            lastUrl = uri.toString();

            try {

                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;

            } catch (Exception ex) {

                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like startIntent, but the intent comes from IntentLauncher.createIntent with the scheme,
         * and any failure shows the generic no-app message.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {

            lastUrl = uri.toString();

            try {

                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);

                return true;

            } catch (Exception ex) {

                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        // Returns true when the URL was handled outside the WebView.
        private boolean handleUrl(final WebView view, Uri uri) {

            // Only used in the about:blank branch below.
            boolean shouldOpen = false;

            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are checked before any scheme test and always count as handled, whether or
            // not the launch succeeded.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(com.EltaLio.Html37443.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone links always go to the dialer, whatever useExternalHandler is; ACTION_DIAL
            // opens the dialer with the number without placing a call.
            if ("tel".equals(scheme)) {

                startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);

                return true;
            }

            // With useExternalHandler set, SMS links skip this and fall into the external-handler
            // block below.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                startActivityForUri(IntentFactory.buildUri(uri, 5432), scheme);

                return true;
            }

            // Mail, map, market and video links each open with ACTION_VIEW and their own error
            // message; all return true so the WebView never loads these schemes.
            if ("mailto".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);

                return true;
            }

            if ("geo".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            }

            if ("market".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            }

            if ("vnd.youtube".equals(scheme)) {

                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            }

            // Web URIs return false and load in the WebView; other URIs are converted and opened
            // elsewhere, and a missing app only shows a toast, still counting as handled.
            if (useExternalHandler) {

                Uri launchUri = null;

                String launchUrl = null;

                try {

                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    launchUri = IntentFactory.toExternalUri(uri);

                    launchUrl = launchUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), launchUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = launchUrl;

                    return true;

                } catch (Exception ex) {

                }

                // Reached only when something in the try block threw other than
                // ActivityNotFoundException; the message names the original URI when it is a web
                // URI, else the converted one if conversion got that far, else the original, and
                // every path returns true so the WebView loads nothing.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }

                if (launchUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = launchUrl;
                    return true;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }

            // This asset URL loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url))
                return false;

            if ("about:blank".equalsIgnoreCase(url)) {

                uri = Uri.parse(lastUrl);

                String lastScheme = uri != null ? uri.getScheme() : null;

                shouldOpen = "andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme);

                if (shouldOpen) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = url;

            return false;
        }

        public PageWebViewClient() {
            super();
        }

        public void onLoadResource(WebView webView, String url) {
        }

        /**
         * Ends the loading state begun in onPageStarted, collapses the refresh indicator and
         * flushes cookies through CookieSyncManager.
         */
        public void onPageFinished(WebView webView, String url) {

            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        /**
         * Every page start, including a reload or a retry, expands the refresh indicator.
         */
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            loading = true;
            startRefreshIndicator();
        }

        /**
         * String-based error callback; both error callbacks pass the failing URL to retryOnError.
         */
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

            retryOnError(webView, failingUrl);
        }

        /**
         * For subresource failures the request URL differs from reloadUrl, so retryOnError leaves
         * the page alone.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {

            error.getErrorCode();

            String url = request.getUrl().toString();

            retryOnError(view, url);
        }

        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app alive after the renderer dies, but the view is
            // destroyed and webView set to null, so later code must null-check it.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Passes through, so every request gets WebViewClient's default response.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based variant of link handling; both variants end in handleUrl.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return handleUrl(view, request.getUrl());
        }

        /**
         * Null or empty URLs are swallowed: recorded in lastUrl and reported as handled so nothing
         * loads.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            if (url != null && !url.equals("")) {

                return handleUrl(webView, Uri.parse(url));

            } else {
                lastUrl = url;
                return true;
            }
        }
    }

    /**
     * Grants web storage quota and answers geolocation prompts for the page.
     */
    final class PermissionChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long spaceUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Always allows growth, to twice the estimate: an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // Geolocation is granted at once if both location permissions are held, otherwise
            // deferred to a runtime request, with an explanation dialog first when Android
            // suggests one.
            if (geolocationEnabled) {

                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37443.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html37443.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Saved before asking because the answer arrives later in
                    // onRequestPermissionsResult, which needs both to reply to the page.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Request code 1 is the code onRequestPermissionsResult matches.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37443.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html37443.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html37443.this, locationPermissions, 1);
                    } else {

                        final String msg = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    // OK starts the system request; its result, not this dialog,
                                    // invokes the callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37443.this, locationPermissions, 1);
                                        return;

                                    // Cancel denies the page without remembering the choice.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }

                            }
                        };

                        // Dismissing with back or an outside touch also denies, so the page isn't
                        // left waiting.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(Html37443.this)
                                .setMessage(msg)
                                .setPositiveButton( android.R.string.ok, listener)
                                .setNegativeButton( android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create();

                        dialog.show();
                    }

                } else {
                    // Both permissions held: allow, with retain false so the page is asked again
                    // next time.
                    callback.invoke(origin, true, false);
                }

            } else {
                // Geolocation turned off: every prompt is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    // Calls a WebView lifecycle method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(String methodName) {

        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name; lookup and invocation
                // failures are swallowed, and a null webView after a renderer crash skips the
                // call.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the indicator; onPageFinished collapses it.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37443_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent reachability comes from the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resolved once per instance, only while still at -1.
        if (colorTheme == -1) {
            colorTheme = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37443_activity_title);

        // Must run before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        // Dereferenced right away, so the layout must contain a WebView with this id.
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are set before any loadUrl, so the first navigation already goes through
        // them.
        webView.setWebChromeClient(new PermissionChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie settings were introduced in API level 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API level 7.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that views the URL with its MIME type; if none exists,
        // IntentLauncher opens the URL or shows a toast.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // An intent extra beats saved state, and saved state beats the default resource page.
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if ((url != null) && (!url.equals(""))) {

            url = "file:///android_asset/Html37443" + url;

            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {

            webView.loadUrl(getString(R.string.Html37443_webview_content));
        }

        // onDelayedAdLoad loads the same content ad placement again.
        AdLoader.loadAd(Html37443.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, the indicator starts now rather
        // than waiting for the next onPageStarted.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(Html37443.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history only when it can go back and goBackOverErrorPages
        // reports it handled the key; otherwise default back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Loading reloadUrl rather than calling reload() retries a failed page even after
            // retryOnError replaced it with about:blank; reload() is used only if no page has
            // started.
            case R.id.refresh:

                if (webView != null) {
                    if (reloadUrl != null) {
                        webView.loadUrl(reloadUrl);
                    } else {
                        webView.reload();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView and cookie syncing pause, and clearing resumed stops error dialogs until
        // onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Handled here only for request code 1 with a pending geolocation request; any other
        // result goes to the superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {

            boolean allowed = true;

            // An empty result array, as from an interrupted request, counts as denied, and one
            // denied entry denies the whole request.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The page gets its answer once, then the pending fields are cleared so a stale
            // callback can't be invoked again.
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: the WebView and cookie syncing resume, and retry dialogs may show
        // again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate restores this state only when the intent carries no page extra.
        super.onSaveInstanceState(outState);

        // The WebView state is written to the bundle.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
