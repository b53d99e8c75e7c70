/*
 * Shows bundled HTML pages in a WebView and hands links it should not load itself to other apps
 * through intents. onCreate sets up the WebView and picks the first page: an asset page named by
 * an intent extra, else state restored from the saved Bundle, else a URL from a string resource.
 * ChromeWebClient answers storage-quota and geolocation prompts. A pending geolocation answer is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult settles it.
 * PageWebViewClient routes each link, tracks lastUrl and the loading flag that the refresh item
 * and the error dialog read, and drops the WebView if its renderer dies. Pause and resume are
 * forwarded to the WebView and to cookie syncing.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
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

public class Html37377 extends com.EltaLio.AndromoActivity {
    /**
     * Last URL that started loading, excluding about:blank; it is set in onPageStarted and read by
     * refresh, by error retry and by showConnectionError.
     */
    private String lastUrl;
    /**
     * Null before onCreate finds the view and after onRenderProcessGone destroys it, so the
     * methods that use it check for null first.
     */
    WebView webView;
    /**
     * True between onResume and onPause; the connection-error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    /**
     * Set when the options menu is built; until then it is null and the loading-indicator calls
     * skip it.
     */
    MenuItem refreshMenuItem;
    /**
     * Requested together under request code 1, the same code that onRequestPermissionsResult
     * matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 means not yet resolved; onCreate resolves the theme once.
     */
    int themeId = -1;


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Html37377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent class names come from a string array resource rather than from code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    private static final com.EltaLio.AndromoActivity.ParentReachability navigationHelper;

    static {
        navigationHelper = new ParentReachability();
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int savedIndex = -1;
    /**
     * When true, handleUrl sends every non-web link to another app. sms and smsto links then skip
     * their own branch and go through the external branch. With the initial false, web pages stay
     * in the WebView.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so the indicator
     * still appears if the menu is built in mid-load.
     */
    private boolean loading = false;
    /**
     * While false, the WebView geolocation setting stays off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The WebView must be found and configured, and its clients set, before the first page loads,
     * because the clients route links and errors from that first load on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1)
            themeId = com.EltaLio.ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Html37377_activity_title);

        // createInstance must run before the getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on API 21 and above; older
        // versions keep their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // When zoomEnabled is true, pinch zoom works but no on-screen zoom buttons are drawn.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type. If no
        // activity matches, the bare URL is passed to IntentLauncher.openUrlOrToast.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String navUrl = "";
        Intent callingIntent = getIntent();
        if (callingIntent != null)
            navUrl = callingIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");

        if (navUrl != null && !navUrl.equals("")) {
            navUrl = "file:///android_asset/Html37377" + navUrl;
            webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html37377_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the content ad layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Keeps the refresh item so the loading indicator can expand and collapse its action view;
        // if a load is already running, the indicator expands at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading)
            showLoadingIndicator();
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

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the WebView has history, goBackOverErrorPages gets the back key first; if it
        // returns true the key is consumed, otherwise default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloading lastUrl matters after a connection error: the WebView then shows
                // about:blank, which lastUrl never holds, so reload() would only reload the blank
                // page.
                if (lastUrl != null)
                    webView.loadUrl(lastUrl);
                else
                    webView.reload();
            }

            // The refresh item counts as handled even when there is no WebView.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        // The WebView method is called by name through reflection, and a failed lookup or call is
        // ignored.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Pending geolocation request: filled in before the system permission request is made and
     * cleared once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is answered here; anything else goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result counts as a denial
            boolean anyRejected = grantResults.length == 0;
            if (grantResults.length > 0) for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    anyRejected = true;
                    break;
                }
            }

            // The origin is allowed only if every result is GRANTED; for example, {GRANTED,
            // DENIED} sets anyRejected and denies it. The last argument false means the decision
            // is not retained.
            geoCallback.invoke(geoOrigin, !anyRejected, false);

            // Clearing both fields makes later results with code 1 fall through to the superclass
            // until a new prompt arrives.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        // Restarts cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list that onCreate restores when no page extra is given.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it; the three caught
     * exceptions are ignored, so a missing method or a failed call is a no-op.
     */
    private void callWebViewMethod(String name) {
        if (webView == null)
            return;

        try {
            WebView.class.getMethod(name).invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    final class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (ActivityCompat.checkSelfPermission(Html37377.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(Html37377.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            geoCallback = callback;
            geoOrigin = origin;

            // A rationale dialog is shown first if the system says one is due for either
            // permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html37377.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html37377.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                final android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html37377.this, locationPermissions, 1);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                // Cancel denies the origin directly, without asking the system.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            default:
                                break;
                        }
                    }
                };

                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch also counts as a
                        // denial.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37377.this);
                builder
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
            } else {
                // No rationale is needed, so the system request goes out directly.
                ActivityCompat.requestPermissions(Html37377.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Passing this as the message id tells launchIntent to show no toast on failure.
     */
    private static final int NO_APP_FOUND = 0;

    /**
     * Routes each navigation either into the WebView or to an external intent. It tracks loading
     * state for the refresh indicator, swaps failed pages for about:blank, and drops the WebView
     * when its renderer dies.
     */
    @SuppressWarnings("deprecation")
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrl dealt with, including ones handed to other apps; the about:blank
         * branch uses it to return there.
         */
        String currentUrl = "";

        private void showConnectionError(final WebView view, String url) {
            // Failures of any URL other than lastUrl, such as a sub-resource, are ignored.
            if (lastUrl == null || !lastUrl.equals(url))
                return;

            // The error page is replaced with a blank page even when no dialog follows.
            view.loadUrl("about:blank");

            // No dialog is shown while paused or finishing; the blank page stays.
            if (!resumed || isFinishing())
                return;

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37377.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry reloads lastUrl, which onPageStarted never sets to about:blank.
                    if (lastUrl != null)
                        view.loadUrl(lastUrl);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        private boolean launchIntent(final String action, final Uri intentUri, final int notFoundMsgResId) {
            // Recorded before the attempt, so returning to about:blank can launch it again. Any
            // exception ends in a toast unless NO_APP_FOUND is given, and the return value says
            // whether an activity started.
            currentUrl = intentUri.toString();
            try {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (final Exception ignore) {
                if (notFoundMsgResId != NO_APP_FOUND)
                    Toast.makeText(getApplicationContext(), notFoundMsgResId, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        private boolean launchUriIntent(final Uri intentUri, final String scheme) {
            // Unlike launchIntent, a failure here always shows the generic no-app toast.
            currentUrl = intentUri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception ignore) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            boolean external = true;
            // A null or empty URL is recorded in currentUrl and reported as handled, so the
            // WebView does not load it.
            if (url == null || url.equals(""))
                currentUrl = url;
            else
                external = handleUrl(view, Uri.parse(url));
            return external;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based callback on API 24+ uses the same routing as the String version.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * links, tel, sms/smsto, mailto, geo, market, vnd.youtube, the openExternally branch, the
         * asset webkit URL, about:blank, and then everything else. For example, an https link with
         * openExternally false only updates currentUrl and returns false, so the WebView loads it.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean external = false;

            // App links go to IntentLauncher.launchUri, which shows a toast with the display URL
            // on failure. They count as handled either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37377.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number taken from the link is opened with ACTION_DIAL, which fills in
                // the dialer without placing a call.
                Uri intentUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = IntentFactory.buildUri(uri, 5432);
                launchUriIntent(intentUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri intentUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri intentUri = IntentFactory.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri intentUri = IntentFactory.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentFactory.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri intentUri = null;
                String strUri = null;
                try {
                    // Even with openExternally, web URLs stay in the WebView and only update
                    // currentUrl.
                    if (UriUtils.isWebUri(uri)) {
                        currentUrl = url;
                        return external;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    strUri = intentUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), strUri);
                    } catch (final android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = strUri;
                    return true;
                } catch (final Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = strUri;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                    }
                }
                external = true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return external;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Going back to the blank error page: reopen the last handled URL instead
                Uri lastUri = Uri.parse(currentUrl);
                boolean shouldNavigate = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    // For these schemes, handleUrl runs again so the external app opens again; any
                    // other last URL is reloaded in the WebView. For example, after a mailto link,
                    // going back to about:blank reopens the mail app.
                    shouldNavigate = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                }

                if (shouldNavigate)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(currentUrl);

                // about:blank itself is never loaded through this branch.
                external = true;
            } else {
                // An ordinary link is recorded and left for the WebView to load.
                currentUrl = url;
            }
            return external;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Excluding about:blank keeps refresh and retry aimed at the real page once the error
            // page is showing.
            if (!url.equals("about:blank"))
                lastUrl = url;
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            // The request URL is turned into a string so that showConnectionError can compare it
            // with lastUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Removes and destroys the dead WebView and nulls the field, so later null checks skip
            // it. Returning true tells the system the crash was handled, so the app process is not
            // killed.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }
}
