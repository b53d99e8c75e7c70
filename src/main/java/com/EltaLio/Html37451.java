/*
 * Hosts one WebView screen that loads either a bundled asset page named in an intent extra or a
 * default URL from resources, and hands links with app-specific schemes to other apps. onCreate
 * configures the WebView. The lifecycle callbacks pause and resume it, and the WebView's state is
 * saved into the instance bundle. ChromeClient handles storage quota and the geolocation prompt,
 * parking the WebView's callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers them. WebClient tracks lastLoadedUrl and pendingUrl as pages
 * start, fail and are redirected, and toggles the refresh menu item through pageLoading and
 * updateRefreshState.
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

public class Html37451 extends AndromoActivity {
    /**
     * A value of -1 means the theme is not resolved yet; onCreate resolves it once through
     * ThemeResolver and keeps any value already set.
     */
    int colorThemeId = -1;

    private int lastIndex = -1;
    /**
     * Fixed at false here. In handleUrl, false gives sms and smsto links their own branch, while
     * true sends every non-web URI to an external app through the catch-all branch.
     */
    private boolean handleAllSchemes = false;

    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it, so a
     * menu built in the middle of a load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler in
     * ChromeClient; while it is false, every origin that asks for location is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * The last non-blank URL whose load started. Refresh reloads it, and showLoadError reacts only
     * to failures of exactly this URL.
     */
    private String lastLoadedUrl;

    /**
     * One pending geolocation request kept across the asynchronous permission dialog. geoCallback
     * and geoOrigin are set together, and the permission result clears both after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * True between onResume and onPause; showLoadError checks it so the error dialog is not shown
     * while the activity is in the background.
     */
    private boolean resumed;

    /**
     * Both location permissions are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ParentReachability navigationHelper = new ParentReachability();

    /**
     * Looks up a public no-argument WebView method by name through reflection and invokes it on
     * webView. It does nothing when webView is null, for example after the render process is gone.
     * Lookup, access and invocation exceptions are caught with no effect, so a method that cannot
     * be found or called acts as a no-op.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Method doesn't exist.
            } catch (IllegalAccessException e) {
                // We cannot access the method we're trying to call.
            } catch (InvocationTargetException e) {
                // An exception occurred in the method call.
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper using the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37451_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (colorThemeId == -1)
            colorThemeId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Html37451_activity_title);

        CookieSyncManager.createInstance(this);

        // The clients, download listener and settings below are all applied to this instance, so
        // it must be assigned first; the layout must contain webView1.
        webView = (WebView) findViewById(R.id.webView1);
        WebChromeClient webChromeClient = new ChromeClient();
        webView.setWebChromeClient(webChromeClient);

        // Geolocation is only switched on when the flag is set; otherwise the WebView keeps its
        // default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        WebViewClient webClient = new WebClient();
        webView.setWebViewClient(webClient);

        // Adds "download" support for HTML links that are specifically marked as such.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                // Open the app that will handle this content type.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The server-reported MIME type is attached so that an app registered for that
                // content type can handle the download. If none exists, the URL is passed to
                // IntentLauncher instead.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    // No application is installed to open the content, so hand the URL to the browser.
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        // Mixed content mode and third-party cookie settings only exist from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable the web view's support of plugins.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is only set on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Determine if zoom controls enabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons, while pinch zoom still follows setBuiltInZoomControls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Get the URL of the document we will load only if it is provided in an intent extra.
        String pageUrl = "";
        Intent intent = this.getIntent();
        String url;
        if (intent != null) {
            // A missing extra yields null, which the check below treats the same as an empty
            // string.
            pageUrl = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (pageUrl == null || pageUrl.equals("")) {
            // Launch the web view using the saved state (if available).
            if (savedInstanceState != null) {
                // Restores the history written by onSaveInstanceState instead of reloading the
                // default page, so rotation keeps the user's place.
                webView.restoreState(savedInstanceState);
            } else {
                pageUrl = this.getString(R.string.Html37451_webview_content);
                webView.loadUrl(pageUrl);
            }
        } else {
            url = "file:///android_asset/" + "Html37451" + pageUrl;
            webView.loadUrl(url);
        }

        // Load the ad.
        LinearLayout adPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, adPlaceholder, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Inflates the layout that must provide both webView1 and contentAdLayout, which onCreate and
     * onDelayedAdLoad look up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // refreshItem is kept so WebClient can expand and collapse it. If a load started before
        // the menu existed, onPageStarted could not expand the item, so it is expanded here.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            updateRefreshState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adPlaceholder, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection. stopSync pairs with the startSync in onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        // Cleared after pausing, so a load error reported from now on shows no dialog.
        resumed = false;
    }


    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView history into the bundle that onCreate restores when no intent
            // extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch  (item.getItemId()) {
            case R.id.refresh: {
                // Reload the last started URL if there is one, otherwise reload the current page.
                if(webView != null) {
                    // lastLoadedUrl is preferred because after a load error the WebView shows
                    // about:blank, and reload() would only reload the blank page.
                    if(lastLoadedUrl != null) {
                        webView.loadUrl(lastLoadedUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. When goBackOverErrorPages returns true the key is
        // consumed; otherwise, or when there is no history, the activity's default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Answers storage quota requests and the geolocation prompt. For geolocation it decides
     * between granting at once, asking the user, or refusing.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size without asking; an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With the flag off the origin is refused at once. With both permissions already
            // granted it is allowed without retaining the grant. Otherwise the request is parked
            // and the user is asked.
            if (geolocationEnabled) {
                // Check if the necessary permissions have already been granted.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37451.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html37451.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // Use geolocation.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields because the answer arrives later, either in the dialog
                    // listeners or in onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If we should show an explanation
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37451.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html37451.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // An explanation dialog is shown first. OK triggers the system request
                        // under code 1, while Cancel or dismissing the dialog refuses the parked
                        // origin.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37451.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37451.this);

                        builder.setMessage(message)
                                .setPositiveButton( android.R.string.ok, listener)
                                .setNegativeButton( android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html37451.this, locationPermissions,1);
                        return;
                    }
                }
            } else {
                // Geolocation is not enabled, so don't let the web service use it.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 1, the location request from ChromeClient, is handled here; any other code
        // goes straight to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback == null || geoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                // A single non-granted entry refuses the origin; for example [GRANTED, DENIED]
                // refuses at i = 1. An empty array from a cancelled request also refuses.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // Permission was denied or revoked.
                            geoCallback.invoke(geoOrigin, false, false);
                            geoOrigin = null;
                            geoCallback = null;
                            return;
                        }
                    }

                    // All permissions were granted.
                    geoCallback.invoke(geoOrigin, true, false);
                } else {
                    // Permission was denied or revoked.
                    geoCallback.invoke(geoOrigin, false, false);
                }

                // Cleared so that a later result cannot answer a callback that was already used.
                geoOrigin = null;
                geoCallback = null;
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app opens it, reports
     * load failures, and drives the refresh indicator and cookie sync.
     */
    final class WebClient extends WebViewClient {
        /**
         * The last URL passed through handleUrl or to an external launcher. When the WebView later
         * arrives at about:blank, this decides what to relaunch or load.
         */
        String pendingUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Acts only when the failing URL is the main page in lastLoadedUrl, so failed subresources
         * with other URLs are ignored. The blank page it loads is not recorded by onPageStarted,
         * so lastLoadedUrl still names the failed page for Retry and refresh.
         */
        private void showLoadError(final WebView view, String url) {
            if (lastLoadedUrl != null && lastLoadedUrl.equals(url)) {
                // Silence any attempt to load another resource, as there's no Internet connection.
                view.loadUrl("about:blank");

                // The blank page is loaded regardless, but no dialog is built for an activity that
                // is paused or finishing.
                if (!resumed || isFinishing()) return;

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37451.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");

                // Add the buttons
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry the connection again.
                        if (lastLoadedUrl != null) view.loadUrl(lastLoadedUrl);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Both the older callback and the API 24 variant funnel into showLoadError with the
            // failing URL.
            showLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            final int errorCode = error.getErrorCode();
            showLoadError(view, request.getUrl().toString());
        }

        /**
         * Detaches the WebView from its parent and destroys it, then nulls the field. The null
         * checks elsewhere then turn WebView calls into no-ops.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView's render process has gone away, so destroy the current instance.
            // Returning true prevents the whole app from crashing.
            if(webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item and flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            if (!url.equals("about:blank")) {
                // We will load the lastLoadedUrl variable with the page only if the loaded URL is different than
                // about:blank (accessing a resource that is blocked, for example). If we just set it as about:blank,
                // clicking the Refresh button will do nothing, which is confusing for the user.
                lastLoadedUrl = url;
            }

            // Marks the load as running and expands the refresh item; onPageFinished reverses
            // both.
            pageLoading = true;
            updateRefreshState();
        }

        /**
         * Records pendingUrl before trying, so it is set even if the launch fails. Any exception
         * counts as failure, and an errorMessageId of 0 suppresses the toast.
         */
        private boolean launchActivity(String action, Uri uri, int errorMessageId) {
            pendingUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessageId,
                            Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like launchActivity, but the intent comes from IntentLauncher.createIntent with the
         * scheme as default protocol, and a failure always shows the generic toast.
         */
        private boolean openUriWithApp(Uri uri, String defaultProtocol) {
            pendingUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.createIntent(uri, defaultProtocol);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * The return value follows shouldOverrideUrlLoading: true means the WebView must not load
         * the URI. Checks run in order: app links, then each known scheme, then the
         * handleAllSchemes catch-all, the asset webkit URL, about:blank, and finally ordinary
         * pages, so the first match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlStr = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // Let the app link handler open it.
                if (!IntentLauncher.launchUri(Html37451.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                // Recorded even when the launch failed, so a following about:blank can find it.
                pendingUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The phone number is extracted and rebuilt into a URI before the dialer is opened
                // with ACTION_DIAL.
                uri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchActivity(Intent.ACTION_DIAL,
                        uri,
                        R.string.dialer_not_available);
                return true;
            } else if (!handleAllSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.buildUri(uri,
                    5432);
                // Reached only while handleAllSchemes is false; with it true, sms and smsto fall
                // to the catch-all branch.
                openUriWithApp(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = IntentFactory.buildUri(uri,
                    5418);
                launchActivity(Intent.ACTION_VIEW,
                        uri,
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = IntentFactory.buildUri(uri,
                    5418);
                launchActivity(Intent.ACTION_VIEW,
                        uri,
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                uri = IntentFactory.buildUri(uri,
                    5432);
                launchActivity(Intent.ACTION_VIEW,
                        uri,
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.buildUri(uri,
                    5383);
                launchActivity(Intent.ACTION_VIEW,
                        uri,
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (handleAllSchemes) {
                String appUrlStr = null;
                Uri appUrl = null;

                try {
                    if (UriUtils.isWebUri(uri)) {
                        pendingUrl = urlStr;
                        return false;
                    }

                    appUrl = IntentFactory.toExternalUri(uri);
                    appUrlStr = appUrl.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), appUrlStr);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    pendingUrl = appUrlStr;
                    return true;
                } catch (Exception e) {
                    // Fall through and report the failure below.
                }

                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = urlStr;
                } else if (appUrl != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(appUrl)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = appUrlStr;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = urlStr;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                // This asset URL is left for the WebView to load itself.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // App links like market://search should be intercepted before we apply the URL to the WebView and then
                // receive the about:blank URL.
                boolean handledLink = false;

                // Re-examines the URL that preceded the blank page. For example, a pendingUrl of
                // "mailto:" form is routed back through handleUrl to the mailto branch, while an
                // ordinary page URL is simply loaded again.
                uri = Uri.parse(pendingUrl);
                if (uri != null) {
                    String subScheme = uri.getScheme();
                    if ("andromo".equals(subScheme) ||
                            "tel".equals(subScheme) ||
                            "mailto".equals(subScheme) ||
                            "geo".equals(subScheme) ||
                            "market".equals(subScheme) ||
                            "vnd.youtube".equals(subScheme) ||
                            "sms".equals(subScheme) ||
                            "smsto".equals(subScheme)) {
                        // Known scheme: route it through handleUrl again.
                        handledLink = true;
                    }
                }

                if (handledLink) {
                    handleUrl(view, uri);
                } else {
                    // Load the pending URL instead of the blank page.
                    view.loadUrl(pendingUrl);
                }
                return true;
            } else {
                // Any other URL, such as an ordinary web page, is recorded and loaded by the
                // WebView.
                pendingUrl = urlStr;
                return false;
            }
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 entry point shares all routing with the string variant.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and pendingUrl records it.
            if (url == null || url.equals("")) {
                pendingUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads. It does nothing before the menu
     * exists, and onPageFinished collapses the item again.
     */
    protected final void updateRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Null until onCreateOptionsMenu runs, which is why every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * Null before onCreate assigns it and again after onRenderProcessGone destroys it.
     */
    WebView webView;
}
