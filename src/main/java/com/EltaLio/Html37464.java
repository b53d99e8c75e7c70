/*
 * Shows web content in a WebView, loading either an asset page named by an intent extra, the saved
 * WebView state or a default URL from a string resource. CustomWebViewClient routes each link by
 * scheme, letting the WebView load it or launching an outside app, and offers a retry dialog when
 * the main page fails. CustomWebChromeClient answers geolocation prompts, which may wait on a
 * runtime permission request finished in onRequestPermissionsResult. Fields shared between the
 * clients and the activity (baseUrl, pageLoading, resumed, geoCallback/geoOrigin) link page events
 * to the refresh menu item, the error dialog and the lifecycle.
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
import java.lang.reflect.Method;

/**
 * Displays a webpage that is bundled with the app.
 */
public class Html37464 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one helper; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    WebView webView;
    /**
     * Never reassigned in this class, so it stays false: sms/smsto links then go to
     * startExternalIntent, and the block that opens other non-web schemes externally is skipped.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restart the
     * refresh animation when the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs, so each use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    @SuppressWarnings("UnusedDeclaration") int colorTheme = -1;

    /**
     * While false, every geolocation prompt is denied at once and the WebView setting is left
     * unset.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives all five zoom-related WebView settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Pending geolocation answer: set only while a permission dialog or system request is
     * outstanding and cleared once the permission result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Passed to refresh button (if shown)
    private String baseUrl;

    private int lastCode = -1;

    /**
     * True between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failure inside the call is silently ignored, and nothing happens once
     * webView is null, such as after the render process died.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            Method m;
            try {
                //noinspection JavaReflectionMemberAccess
                m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Handles storage quota and geolocation prompts from page content.
     */
    final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated need, e.g. an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Make sure this feature is enabled
            if (!geolocationEnabled) {
                // Deny, with the last argument false so the WebView does not remember the answer
                // and asks again next time.
                callback.invoke(origin, false, false);
                return;
            }

            // Already granted? Save some time. (API level 23+)
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37464.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html37464.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Both permissions already held: allow without retaining, so the check repeats on
                // the next prompt.
                callback.invoke(origin, true, false);
                return;
            }

            // Wait for user before responding

            // Remember the request until the user responds
            geoCallback = callback;
            // Kept so the later dialog button or permission result can answer this same WebView
            // request.
            geoOrigin = origin;

            // Show the API method to ask for the permission (API level 23+)
            // Or, show a dialog if needed

            if (ActivityCompat.shouldShowRequestPermissionRationale(Html37464.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html37464.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // A rationale is due: OK starts the system request (answered in
                // onRequestPermissionsResult), while Cancel or dismissing the dialog denies
                // straight away.
                final String message = getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html37464.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            default:
                                // Nothing
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37464.this);
                builder.setMessage(message);
                builder.setPositiveButton( android.R.string.ok, listener);
                builder.setNegativeButton( android.R.string.cancel, listener);
                builder.setOnCancelListener(cancelListener);
                builder.create().show();
                //noinspection UnnecessaryReturnStatement
                return;


            } else {
                // No rationale needed, so the system request starts directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html37464.this, locationPermissions, 1);
                //noinspection UnnecessaryReturnStatement
                return;
            }
        }
    }

    /**
     * Decides how each navigation is handled and tracks page load state; lastUrl records the most
     * recent handled target so a later about:blank navigation can replay it.
     */
    final class CustomWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh item's action view, which stops
            // the progress animation started in onPageStarted.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies to persistent storage after each page finishes.
            CookieSyncManager.getInstance().sync(); // Ensure we retain cookies
        }

        /**
         * about:blank is skipped because showRetryDialog loads it after a failure; storing it
         * would make Retry and Refresh reload the blank page instead of the failed one.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Remember base url for later
            if (!url.equals("about:blank"))
                baseUrl = url;
            pageLoading = true;
            showRefreshProgress();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // Older error callback; shares the retry path with the newer overload.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error code is read but its value is discarded.
            error.getErrorCode();

            final String failingUrl = request.getUrl().toString();
            // This overload also fires for sub-resources; showRetryDialog filters those out by
            // comparing the failing URL to baseUrl.
            showRetryDialog(view, failingUrl);
        }

        private void showRetryDialog(final WebView view, final String failingUrl) {
            if (baseUrl != null && baseUrl.equals(failingUrl)) {
                // Stop load of failed page, get rid of animation
                view.loadUrl("about:blank");

                // Skips the dialog while the activity is paused or finishing; the page has still
                // been blanked.
                if (resumed && !isFinishing()) {
                    // Create dialog to ask to retry the load
                    final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html37464.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");

                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Redo load
                            if (baseUrl != null) {
                                // baseUrl still holds the failed URL because onPageStarted ignored
                                // the about:blank load.
                                view.loadUrl(baseUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer API overload; routes through the same scheme handling as the string overload.
            return handleUrlScheme(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Just ignore empty links
            if (url == null || url.equals("")) {
                // Returning true cancels the navigation; lastUrl is set to the null or empty
                // value.
                lastUrl = url;
                return true;
            }

            // Parse url for special handling
            final Uri uri = Uri.parse(url);

            // Apply the scheme
            return handleUrlScheme(view, uri);
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, false to
         * let the WebView load it. Checks run in order: app links, tel, then the known external
         * schemes, then the general external path, then WebView loading; sms/smsto with
         * externalSchemesEnabled false skip all of these and reach startExternalIntent at the end,
         * e.g. "sms:123".
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Handle the app's own pseudo-scheme
            if (UriUtils.isAppLink(uri)) {
                // Returns true even when the launch fails, after a toast, so the WebView never
                // loads the app link itself.
                if (!IntentLauncher.launchUri(Html37464.this, uri)) {
                    //noinspection deprecation
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel links always open the dialer with the number extracted from the URI, whatever
            // externalSchemesEnabled is.
            if ("tel".equals(scheme)) {
                // For tel: scheme - parse Uri to retrieve phone number
                final Uri phoneNumber = UriUtils.getPhoneNumber(uri);

                startIntentWithFallback(
                        Intent.ACTION_DIAL,
                        IntentFactory.buildUri(phoneNumber, 5432),
                        R.string.dialer_not_available
                );
                return true;
            } else if ((externalSchemesEnabled) || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                // Entered when external schemes are enabled or the scheme is not sms/smsto. Each
                // known scheme below launches its own intent with its own fallback message and
                // returns true even if no app was found.
                if ("mailto".equals(scheme)) {
                    startIntentWithFallback(
                            Intent.ACTION_VIEW,
                            IntentFactory.buildUri(uri, 5418),
                            R.string.no_email_clients_configured
                    );
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithFallback(
                            Intent.ACTION_VIEW,
                            IntentFactory.buildUri(uri, 5418),
                            R.string.no_app_found_to_open_map_location
                    );
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentWithFallback(
                            Intent.ACTION_VIEW,
                            IntentFactory.buildUri(uri, 5432),
                            R.string.no_app_found_to_open_market_link
                    );
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentWithFallback(
                            Intent.ACTION_VIEW,
                            IntentFactory.buildUri(uri, 5383),
                            R.string.no_app_found_to_open_url
                    );
                    return true;
                }
                // With external schemes on, web URIs are left to the WebView and any other scheme
                // is converted and opened outside the app.
                if (externalSchemesEnabled) {
                    Uri intentUri = null;
                    String intentUrl = null;
                    try {
                        // Avoid launching known web links
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        // Otherwise, attempt intent launch
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentUrl = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUrl);
                        } catch (final ActivityNotFoundException nfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUrl;
                        return true;
                    } catch (Exception e) {
                        // Ignore exceptions
                    }

                    // Reached only when something in the try block threw; the toast names the web
                    // URI, the converted URI if conversion got that far, or the original URI.
                    if (UriUtils.isWebUri(uri)) {
                        //noinspection deprecation
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        //noinspection deprecation
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        //noinspection deprecation
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }

                // Special-case internal useless urls
                if ("file:///android_asset/webkit/".equals(url)) {
                    // Lets the WebView load this URL without recording it in lastUrl.
                    return false;
                }

                // On an empty page, go back to the previous url
                if ("about:blank".equalsIgnoreCase(url)) {
                    // A navigation to about:blank replays the previous target: if lastUrl used one
                    // of the externally handled schemes, e.g. "mailto:a@b", its handling runs
                    // again; otherwise lastUrl is loaded in the WebView. Returning true keeps
                    // about:blank itself from loading.
                    boolean foundMatch = false;
                    final Uri previousUri = Uri.parse(lastUrl);
                    if (previousUri != null) {
                        final String previousScheme = previousUri.getScheme();
                        foundMatch = "andromo".equals(previousScheme) || "tel".equals(previousScheme) ||
                                "mailto".equals(previousScheme) || "geo".equals(previousScheme) ||
                                "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) ||
                                "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                    }
                    if (foundMatch) {
                        handleUrlScheme(view, previousUri); }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Ordinary link: recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
            // Reached only for sms/smsto while externalSchemesEnabled is false.
            startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
            return true;
        }

        /**
         * Records lastUrl before launching, so the about:blank replay sees it even when the launch
         * fails; any exception gives a toast and false, which the caller here ignores.
         */
        private boolean startExternalIntent(Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Builds a plain intent from the action and URI; a fallbackTextId of 0 suppresses the
         * toast, and callers in this class ignore the returned result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackTextId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Toast to let user know no suitable app
                if (fallbackTextId != 0)
                    Toast.makeText(getApplicationContext(), fallbackTextId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Detaches and destroys the crashed WebView and nulls the field; returning true reports
         * the crash as handled so the app process is not killed. Methods that use webView
         * afterwards check it for null.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release the crashed web view
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported to analytics for this activity type.
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37464_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return (navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back-key presses that the WebView can handle are consumed earlier in onKeyDown; this
        // only forwards to the base class.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findViewById below needs the layout holding webView1; this class supplies it only
        // through its setContentView() override.
        super.onCreate(savedInstanceState);

        // Set theme
        if (colorTheme == -1)
            colorTheme = ThemeResolver.resolve(this);

        // Title
        setToolbarTitle(R.string.Html37464_activity_title);

        // Set up web view
        //noinspection deprecation
        CookieSyncManager.createInstance(this);

        // Both clients are attached before any loadUrl, so the first load already goes through the
        // scheme handling and error callbacks.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        if (geolocationEnabled) {
            // Enabled only when the flag is set, matching the early denial in
            // onGeolocationPermissionsShowPrompt.
            webView.getSettings().setGeolocationEnabled(true);
        }
        final WebViewClient client = new CustomWebViewClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path is built from the package name under /data/data.
        final String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
            // third-party cookies are accepted.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is turned on for API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads open with an app that views the URL and MIME type; if no such activity exists,
        // IntentLauncher.openUrlOrToast is used instead.
        DownloadListener downloadListener = new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        };
        webView.setDownloadListener(downloadListener);

        // Link to the goods!
        String navigationPage = "";
        final Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            navigationPage = "file:///android_asset/Html37464" + navigationPage;
            webView.loadUrl(navigationPage);
        } else {
            if (savedInstanceState != null) {
                // Saved state is restored only when no navigation page was passed.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html37464_webview_content));
            }
        }

        // Load ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let webview handle key for back navigation
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // When this returns false, the key falls through to the base class handling.
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }

        // Event not handled
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forward the pause to the web view
        invokeWebViewMethod("onPause");
        // Cookie syncing pauses with the activity, and clearing resumed keeps error dialogs from
        // opening while paused.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a pending prompt: code 1 matches requestPermissions, and both stored fields
        // must still be set.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Every entry must be granted: empty results, e.g. from an interrupted request, count
            // as denied, and [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0; // blank grantResults == denied
            for (int value : grantResults) {
                if (value != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // Answer is not retained, so the WebView asks again on its next prompt.
            geoCallback.invoke(geoOrigin, granted, false);

            // Done
            geoCallback = null;
            // Cleared so a later result cannot answer the same request twice.
            geoOrigin = null;
        } else {
            // Other request codes, or results with no pending prompt, go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void setContentView() {
        // This layout must hold webView1 and contentAdLayout, both looked up in onCreate.
        setContentView(R.layout.webview_main);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Remember refresh icon
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after onPageStarted already ran, so the animation is restarted
        // here when a load is in progress.
        if (pageLoading)
            showRefreshProgress();

        // Standard menu logic
        return super.onCreateOptionsMenu(menu);
    }

    protected final void showRefreshProgress() {
        // Set animation for refresh icon
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress animation;
            // onPageFinished collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers baseUrl because after an error the WebView shows about:blank, and
                    // reload() would reload that blank page.
                    if (baseUrl != null)
                        webView.loadUrl(baseUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forward the resume to the web view
        invokeWebViewMethod("onResume");
        // Cookie syncing resumes with the activity, and setting resumed allows the retry dialog
        // again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The WebView state saved here is restored in onCreate only when no navigation page extra
        // is present.
        super.onSaveInstanceState(outState);
        // The WebView state is saved.
        if (webView != null)
            webView.saveState(outState);
    }
}
