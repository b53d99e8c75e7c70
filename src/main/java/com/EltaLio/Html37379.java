/*
 * Shows HTML content in a WebView, either a bundled asset page named by an intent extra, restored
 * history, or a start URL from resources, after onCreate configures JavaScript, DOM storage, zoom,
 * downloads and two client objects. PageLoadClient intercepts each navigation. It hands tel, sms,
 * mailto, geo, market and other special schemes to outside apps through intents, and remembers in
 * lastUrl what it last handled. It also records in the activity's currentUrl the page that last
 * began loading, so the refresh item and the no-connection retry dialog can load it again.
 * ChromeClient enlarges storage quotas and bridges WebView geolocation prompts to runtime location
 * permissions, parking the callback until onRequestPermissionsResult answers it under request code
 * 1. Lifecycle methods pause and resume the WebView and cookie syncing, and track visibility in
 * resumed, which decides whether the retry dialog may appear.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import java.lang.reflect.Method;

/**
 * Activity that shows HTML content in a WebView.
 * <p>
 * The Back button can be used to navigate backward in the WebView history.
 * </p>
 */
@SuppressWarnings("deprecation")
public class Html37379 extends AndromoActivity {

    /**
     * The value -1 means the theme is not yet resolved; onCreate replaces it only while it still
     * holds -1.
     */
    int themeId = -1;
    private int pendingCode = -1;

    /**
     * Static, so every instance of this activity shares one reachability object, which
     * isParentReachable queries.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    WebView webView;
    /**
     * Set by onPageStarted to each URL that starts loading, except about:blank. The refresh item
     * and the retry dialog load this URL, and showNoConnectionDialog compares failing URLs against
     * it.
     */
    private String currentUrl;
    /**
     * True from onResume until onPause; showNoConnectionDialog shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * While false, as initialised here, handleUrl sends sms and smsto links through
     * startActivityForUri and skips the branch that opens other URIs outside the WebView.
     */
    private boolean externalIntentMode = false;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so a menu created
     * during a load still shows the loading state.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves the WebView geolocation setting off, and ChromeClient denies
     * every geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * Set together with pendingGeoOrigin while a location permission request is outstanding;
     * onRequestPermissionsResult answers the callback and clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Calls a no-argument WebView method by reflection.
     */
    private void callWebViewMethod(String name) {
        // Does nothing when the WebView is null, as after onRenderProcessGone. A missing method,
        // access failure or exception thrown inside the called method is swallowed, so the call
        // quietly becomes a no-op.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException exc) {
                // Ignore
            } catch (IllegalAccessException exc) {
                // Ignore
            } catch (InvocationTargetException exc) {
                // Ignore
            }
        }
    }

    /**
     * Updates the refresh menu item while a page is loading.
     */
    protected final void updateRefreshItem() {
        // Expanding the item's action view shows the loading state; onPageFinished collapses it
        // again.
        MenuItem item = this.refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37379_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static object, keyed with the string "material".
        return parentReachability.isReachable(this, "material"); // $NON-NLS-1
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // themeId is resolved only once per instance, while it still holds its -1 sentinel.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        super.setToolbarTitle(R.string.Html37379_activity_title);
        // Force cookie database creation
        CookieSyncManager.createInstance(this);

        // The layout set through setContentView() must contain webView1 by now, otherwise every
        // settings call below throws a NullPointerException.
        this.webView = (WebView) findViewById(R.id.webView1);

        // Chrome client handles database quota and geolocation prompts
        this.webView.setWebChromeClient(new ChromeClient());

        // Geolocation HTML5 API support
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        // Detect when a link is clicked
        this.webView.setWebViewClient(new PageLoadClient());


        // ***
        // *** LOW-LEVEL CONFIGURATION ***

        // Enable JavaScript
        //noinspection all
        this.webView.getSettings().setJavaScriptEnabled(true);
        //noinspection all
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //noinspection all
        this.webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML5 DOM storage feature
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for package com.EltaLio it becomes
        // /data/data/com.EltaLio/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); // $NON-NLS-1
        this.webView.getSettings().setDomStorageEnabled(true);

        // If API version 21 or newer, allow mixed content and third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugin state is only set above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Enable plugins
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Option for Zoom Controls
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);

        // Enable Zoom Controls
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        // Together with the wide viewport, overview mode shows pages zoomed out to fit the screen
        // width when zoom is enabled.
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle file downloads
        this.webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype, long contentLength) {
                // Pairing the URL with its mime type lets an app registered for that type, such as
                // a document viewer, handle the download.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fall back to opening the URL in a browser if no application handles the file's mime type
                    IntentLauncher.openUrlOrToast(Html37379.this.webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below covers both
        // null and the empty string.
        String navPage = "";

        // Load the page passed in the intent, if any
        Intent intent = this.getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE"); // $NON-NLS-1
        }

        // A navigation page from the intent wins over saved state, and saved state wins over the
        // start page.
        if ((navPage == null) || (navPage.equals(""))) {

            // Restore previous state
            if (savedInstanceState != null) {
                // Restores the history that onSaveInstanceState wrote into the bundle.
                this.webView.restoreState(savedInstanceState);
            } else {
                // Load start page
                this.webView.loadUrl(getString(R.string.Html37379_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html37379" + navPage;
            this.webView.loadUrl(url);
        }

        // Add advertisement
        LinearLayout bannerAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout below the WebView content.
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Cached for updateRefreshItem and onPageFinished, which change its action view.
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, the update from onPageStarted found
        // no item, so the loading state is applied here.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add advertisement
        LinearLayout bannerAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Loads the same banner into the same layout as onCreate does.
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key is consumed only when a WebView exists, has history and
        // goBackOverErrorPages reports success; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            if (goBackOverErrorPages(this.webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // Reload using the last started URL when known
                if (this.currentUrl != null) {
                    // Loading currentUrl instead of calling reload matters after a failure: the
                    // WebView then shows about:blank, which onPageStarted does not record, so
                    // currentUrl still names the failed page.
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }
            // The item counts as handled even when the WebView is gone.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The method is looked up by name at run time, so the call is skipped silently if the
        // WebView lacks it.
        callWebViewMethod("onPause"); // $NON-NLS-1
        // Cookie syncing stops while the activity is paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false; // Record WebView was paused
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a result for request code 1 with a prompt still pending is handled here; every
        // other result goes to the superclass.
        if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
            // Permission counts as granted only if the array is non-empty and every entry is
            // granted. [GRANTED, DENIED] stops at the second entry with false, and an empty array,
            // as from an interrupted request, also gives false.
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    } else {
                        permissionGranted = true;
                    }
                }
            }
            // The answer is not retained, so the page is asked again next time. The pending fields
            // are then cleared so a later result cannot answer the same prompt twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume WebView
        callWebViewMethod("onResume"); // $NON-NLS-1
        // Restarts the cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true; // Record WebView was resumed

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current state
        if (this.webView != null) {
            // The WebView's history goes into the
            // bundle that onCreate later restores.
            this.webView.saveState(outState);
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

    @Override
    protected void setContentView() {
        // The layout must provide both webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides for each navigation whether the WebView loads it or an outside app takes it, and
     * reports load progress and errors to the activity.
     */
    final class PageLoadClient extends WebViewClient {

        /**
         * Holds the URL most recently handled or launched. When navigation reaches about:blank,
         * handleUrl uses it either to launch the same app again or to load the page again.
         */
        String lastUrl = "";

        /**
         * Opens a dialog asking confirmation to retry a failed connection. Retries loading
         * the failed URL when user chooses to retry.
         */
        private void showNoConnectionDialog(final WebView webView, String failedUrl) {
            // Only a failure of the page currently loading triggers the dialog, so failed
            // subresources and stale URLs are ignored.
            if ((Html37379.this.currentUrl != null) && Html37379.this.currentUrl.equals(failedUrl)) {

                // Clear failed page
                webView.loadUrl("about:blank"); // $NON-NLS-1

                // Offer new connection attempt only while the activity is visible
                if (Html37379.this.resumed && !Html37379.this.isFinishing()) {

                    // The dialog is built on the activity, not the WebView, so it appears above
                    // the page.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37379.this);
                    builder.setTitle("No Internet connection"); // $NON-NLS-1
                    builder.setMessage("Please check your connection and try again."); // $NON-NLS-1

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() { // $NON-NLS-1

                        public final void onClick(DialogInterface dialog, int which) {
                            // Retries connection when clicked
                            if (Html37379.this.currentUrl != null) {
                                // currentUrl is read when the button is clicked, not when the
                                // dialog was built.
                                webView.loadUrl(Html37379.this.currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { // $NON-NLS-1

                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Launches an intent.
         *
         * @param action          The intent action.
         * @param uri             The URI use to launch the intent.
         * @param messageResource The resource ID of the message to display if the application was not able to resolve the intent.
         * @return 'true' if the intent was started successfully, 'false' if not.
         */
        private boolean launchIntent(String action, Uri uri, int messageResource) {
            // lastUrl is updated before the attempt, so a failed launch still changes it.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception exc) {
                // A message resource of 0 suppresses the toast, and the method just returns false.
                if (messageResource != 0) {
                    Toast.makeText(Html37379.this.getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Launches an intent built for the given URI and scheme.
         */
        private boolean startActivityForUri(Uri uri, final String protocol) {
            // Any exception, including a missing activity, ends in the generic no-app toast and a
            // false result.
            this.lastUrl = uri.toString();
            try {
                Intent sendIntent;
                sendIntent = IntentLauncher.createIntent(uri, protocol);

                startActivity(sendIntent);
                return true;
            } catch (final Exception ex) {
                Toast.makeText(Html37379.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Start an intent for a URL.
         *
         * @param view The WebView
         * @param uri  The URI to process.
         * @return <code>true</code> if the event was handled, <code>false</code> otherwise.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Checks run in a fixed order: app links, then the special schemes, then external
            // mode, then the asset and blank URLs, then the default. Returning true keeps the
            // WebView from loading the URL.
            String scheme = uri.getScheme();
            String urlValue = uri.toString();

            // An app link is consumed, and lastUrl updated, whether or not the launch succeeds; a
            // failure only shows a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37379.this, uri)) {
                    Toast.makeText(Html37379.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) { // $NON-NLS-1
                // Launch Dialer activity with the given telephone number
                // (Return 'true' to prevent WebView from failing)
                launchIntent("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                // Returns true even when no dialer exists, because launchIntent has already shown
                // a toast.
                return true;

            } else if (!Html37379.this.externalIntentMode && ("sms".equals(scheme) || "smsto".equals(scheme))) { // $NON-NLS-1 $NON-NLS-2
                // Override SMS
                startActivityForUri(IntentFactory.buildUri(uri, 5432), scheme);
                // In external mode this branch is skipped, and sms links reach the external-mode
                // branch below instead.
                return true;

            } else if ("mailto".equals(scheme)) { // $NON-NLS-1
                // Launch Email sender intent with the given address
                launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                // Returning true keeps the WebView from trying to load the mailto link as a page.
                return true;

            } else if ("geo".equals(scheme)) { // $NON-NLS-1
                launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                // Returning true keeps the WebView from trying to load the geo link as a page.
                return true;

            } else if ("market".equals(scheme)) { // $NON-NLS-1
                launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                // Returning true keeps the WebView from trying to load the market link as a page.
                return true;

            } else if ("vnd.youtube".equals(scheme)) { // $NON-NLS-1
                launchIntent("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                // Returning true keeps the WebView from trying to load this scheme as a page.
                return true;

            } else if (Html37379.this.externalIntentMode) {
                // Declared outside the try so the catch block can tell whether conversion had
                // already produced a URI before the failure.
                Uri launchUri = null;
                // Start browser activity to view external web pages
                // (Return 'true' to prevent WebView from failing)
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // Let the WebView load app links itself
                        this.lastUrl = urlValue;
                        return false;
                    }
                    // Non-web URIs are converted and opened outside; a missing handler only shows
                    // a toast and the URI still counts as handled.
                    launchUri = IntentFactory.toExternalUri(uri);
                    String url = launchUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException exc) {
                        Toast.makeText(Html37379.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                } catch (Exception exc) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                                Html37379.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils
                                                .getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (launchUri != null) {
                        Toast.makeText(
                                Html37379.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.getDisplayUrl(launchUri)),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = launchUri.toString();
                        return true;
                    } else {
                        Toast.makeText(Html37379.this.getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                                .show();
                    }
                    this.lastUrl = urlValue;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlValue)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlValue)) { //$NON-NLS-1
                // Blank page: handle the last URL again if it had an external scheme,
                // otherwise reload the last URL
                String lastUrlString = this.lastUrl;
                Uri lastUri = Uri.parse(lastUrlString);
                boolean isProtected = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    String[] protectedSchemes = {
                            "andromo",
                            "tel",
                            "mailto", "geo",
                            "market",
                            "vnd.youtube",
                            "sms", "smsto"
                    };
                    for (String protectedScheme : protectedSchemes) {
                        if (protectedScheme != null && protectedScheme.equals(lastScheme)) {
                            isProtected = true;
                            break;
                        }
                    }
                }

                if (isProtected) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL loads in the WebView and becomes the new lastUrl.
            this.lastUrl = urlValue;
            return false;

        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            // Page loaded
            Html37379.this.loading = false;

            // Update menu
            if (Html37379.this.refreshItem != null) {
                // Collapses the action view that updateRefreshItem expanded when the page started.
                android.support.v4.view.MenuItemCompat.collapseActionView(Html37379.this.refreshItem);
            }

            // Flush stored cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped because showNoConnectionDialog loads it after a failure, and
            // currentUrl must keep the failed page for the retry.
            if (!url.equals("about:blank")) {
                Html37379.this.currentUrl = url;
            }

            // Page loading
            Html37379.this.loading = true;

            // Update menu
            Html37379.this.updateRefreshItem();
        }

        /**
         * Older error callback; it passes the failing URL as a string.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                                          String failingUrl) {

            // Handle error
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request,
                                          WebResourceError error) {

            // Handle error
            error.getErrorCode();
            // Both error callbacks end in the same dialog check, keyed by the failing URL as a
            // string.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view,
                                                 RenderProcessGoneDetail detail) {

            // Release the WebView whose render process is gone
            if (webView != null) {
                // The WebView is destroyed and the field set to null, and true is returned so the
                // app keeps running instead of being killed with the renderer. From here on,
                // callWebViewMethod, the refresh handler and onKeyDown check the field for null.
                ((ViewGroup) webView.getParent()).removeView(webView);
                // The WebView is removed from its parent before destroy is called.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegates to the default, which loads every resource normally.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback passes the request's Uri straight to handleUrl, with no empty
            // check.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads; lastUrl takes that value.
            if ((url == null) || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    /**
     * Handles browser-level requests from the page: storage quota growth and geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // Sets the new quota to twice the estimatedSize
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                                                             GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every origin is denied without asking the user.
            if (geolocationEnabled) {

                // Check if location permissions are already granted
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html37379.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Html37379.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                    // Allow the origin without retaining the decision
                    callback.invoke(origin, true, false);

                } else {

                    // The request is delayed until the user replies to the permission request
                    Html37379.this.pendingGeoCallback = callback;
                    Html37379.this.pendingGeoOrigin = origin;

                    // A rationale is shown if the system asks for one for either permission.
                    boolean showToSettings = ActivityCompat.shouldShowRequestPermissionRationale(Html37379.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html37379.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!showToSettings) {

                        // Request the permissions directly
                        ActivityCompat.requestPermissions(Html37379.this, locationPermissions, 1);

                    } else {

                        // Show the explanation for the permission to the user before requesting it
                        String title = Html37379.this.getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the same request code 1 as the direct request, so
                                        // the result arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html37379.this, locationPermissions, 1);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // Declining answers the pending prompt with a denial
                                        // without asking the system for permission.
                                        Html37379.this.pendingGeoCallback.invoke(Html37379.this.pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        // Ignore all other events
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog, by Back or by touching outside it, also
                                // denies the pending prompt.
                                Html37379.this.pendingGeoCallback.invoke(Html37379.this.pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html37379.this);
                        alertDialogBuilder.setMessage(title)
                                .setPositiveButton(android.R.string.ok, onDialogClick)
                                .setNegativeButton(android.R.string.cancel, onDialogClick)
                                .setOnCancelListener(onDialogCancel)
                                .create()
                                .show();
                    }
                }

            } else {

                // Deny the origin without retaining the decision
                callback.invoke(origin, false, false);
            }
        }
    }
}
