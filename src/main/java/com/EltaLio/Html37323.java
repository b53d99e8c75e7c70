/*
 * An Activity that shows HTML content in a WebView and sends special links out to other apps.
 * onCreate configures the WebView, attaches PageWebViewClient and GeoWebChromeClient, and then
 * chooses the first page: a navigation extra mapped into the assets folder, else the saved WebView
 * history, else a URL from a string resource. PageWebViewClient routes every navigation through
 * handleUrl, which either lets the WebView load the URL or turns it into an Intent, recording
 * lastLoadedUrl so a later about:blank can be steered back. lastUrl, pageLoading and resumed are
 * shared between the clients, the refresh menu and the lifecycle callbacks. Geolocation prompts
 * park their callback in the pending fields until onRequestPermissionsResult answers them.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * An Activity with an integrated WebView for displaying app content in HTML format.
 */
public class Html37323 extends AndromoActivity {

    /**
     * -1 means no theme has been resolved yet; onCreate replaces it with ThemeResolver's result
     * only while it still holds -1.
     */
    int themeId = -1;


    /**
     * Static, so one helper serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    private int selectedId = -1;

    /**
     * While false, handleUrl returns from its WebView branch for every URL that reaches it, so the
     * encode-and-open-externally path after that branch only runs when this is true.
     */
    private boolean useCustomSchemes = false;

    /**
     * Assigned in onCreate and set back to null in onRenderProcessGone, which is why later uses
     * check it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; startRefreshAnimation and
     * onPageFinished skip it while null.
     */
    MenuItem refreshItem;
    /**
     * Last URL seen by onPageStarted other than about:blank; the error dialog, its Retry button
     * and the refresh menu all rely on it.
     */
    private String lastUrl;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
     * refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause; the connection error dialog is only shown while this
     * holds.
     */
    private boolean resumed;

    /**
     * Enables Geolocation Support within Webview
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * A geolocation request waiting for the user's answer; a new prompt that arrives before the
     * answer overwrites both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. Lookup, access
     * and invocation failures are all swallowed, so an unavailable method becomes a no-op; a null
     * webView does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or an external app handles it, and
     * tracks the URLs needed to recover from errors.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * Starts empty; handleUrl and the two intent helpers overwrite it, and the about:blank
         * branch reads it to decide where to go back to.
         */
        String lastLoadedUrl = "";

        /**
         * URL-string variant of the error callback; it only forwards the failing URL, so both
         * variants share the same dialog logic.
         */
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @SuppressWarnings("unused")
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final int errorCode = error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Acts only when the failing URL equals lastUrl, the main page that started loading, so
         * failures for other URLs are ignored. It loads about:blank to hide the WebView's own
         * error page; since onPageStarted skips about:blank, lastUrl still holds the failed page
         * for Retry.
         */
        private void showErrorDialog(final WebView view, String failingUrl) {
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog needs a live, visible window, so nothing is shown while paused or
                // finishing; about:blank is still loaded either way.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html37323.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // lastUrl is read when Retry is tapped, not when the dialog opened, so
                            // Retry loads whichever page started most recently.
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        /**
         * Records the URI first, so a later about:blank can route back to it. The Intent comes
         * from IntentLauncher.createIntent with the scheme; any exception while building or
         * starting it shows a toast and gives false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern with a plain Intent for the given action; an errorMessageId of 0 suppresses
         * the toast on failure.
         */
        private boolean launchActionWithToast(String action, Uri uri, int errorMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Both overloads feed handleUrl, where true means the WebView must not load the URL
         * itself.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed, so the WebView loads nothing for it.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Checks run in a fixed order: app links, then the schemes mapped to native actions, then
         * plain WebView loading (with about:blank recovery) when custom schemes are off, and
         * finally web URIs versus external opening when they are on.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Open andromo scheme URLs inside the app
            if (UriUtils.isAppLink(uri)) {
                // The link is consumed whether launchUri succeeds or not; failure only adds a
                // toast with the display form of the URL.
                boolean success = IntentLauncher.launchUri(Html37323.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            // Override scheme load actions with native action
            if ("tel".equals(scheme)) {
                // Only the phone number is kept and rebuilt; ACTION_DIAL opens the dialer with it
                // and does not place the call.
                launchActionWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Let the Webkit handle the URL directly
            if (!useCustomSchemes) {
                // Let the WebView load its own webkit asset page
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }


                // Recovery example: if lastLoadedUrl holds an https page, its scheme is not in the
                // list, so the WebView reloads it. If its scheme is one of the intent-handled
                // ones, handleUrl runs again with it and the external action fires again. In both
                // cases about:blank itself is never loaded here.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // If load fails, the URL shown will be the about:blank page. This is confusing.
                    //  Find the immediately-previous URI if it has available support, auto-navigate.
                    Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                    boolean shouldTryLastUri = false;
                    if (lastLoadedUri != null) {
                        // These schemes are handled by intent actions above
                        String lastScheme = lastLoadedUri.getScheme();
                        if ("andromo".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme)) {
                            shouldTryLastUri = true;
                        }
                    }
                    if (shouldTryLastUri) {
                        // Call this method again with the last URI to navigate away "about:blank"
                        handleUrl(view, lastLoadedUri);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }
                    return true;
                } else {
                    // Any other URL is recorded and handed to the WebView unchanged.
                    lastLoadedUrl = url;
                    return false;
                }
            }

            // Declared outside the try so the catch can tell whether the conversion to an external
            // URI had already succeeded.
            Uri encodedUri = null;
            String encodedUrl = null;
            try {
                // Let Webkit handle these URLs
                if (UriUtils.isWebUri(uri)) {
                    lastLoadedUrl = url;
                    return false;
                }

                // Rebuild the URL and open it with a new Intent
                encodedUri = IntentFactory.toExternalUri(uri);
                encodedUrl = encodedUri.toString();
                try {
                    IntentLauncher.openUrl(view.getContext(), encodedUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = encodedUrl;
                return true;
            } catch (Exception e) {
                // Show a readable form of the URL that failed to open
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (encodedUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(encodedUri)),
                            Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = encodedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = url;
                return true;
            }
        }

        /**
         * Empty override; resource loads need no handling here.
         */
        public void onLoadResource(WebView view,
                                   String url) {
        }

        /**
         * Defers to the default, so no request is intercepted or replaced.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * about:blank is excluded from lastUrl so the blank page loaded after an error never
         * replaces the real page. The loading flag and animation are set before the menu may even
         * exist.
         */
        @SuppressLint("DefaultLocale")
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        /**
         * Clears the loading flag and stops the spinner. It then syncs cookies, which relies on
         * the CookieSyncManager instance created in onCreate.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Detaches and destroys the dead WebView and nulls the field; returning true tells the
         * system the loss was handled so the app process is not killed. Later null checks on
         * webView keep the refresh, back key, save and pause paths from touching it.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone: release the WebView.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            // By returning true, prevent the app from crashing.
            return true;
        }
    }

    /**
     * Grows web storage quotas and answers geolocation prompts, asking for Android location
     * permissions when they are missing.
     */
    final class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size
            long newQuotaBytes = 2 * estimatedSize;
            quotaUpdater.updateQuota(newQuotaBytes);
        }

        /**
         * Disabled geolocation denies at once; both permissions already granted allow at once. In
         * either case the third argument false means the answer is not retained. Otherwise the
         * callback is stored, and the answer comes later from the rationale dialog or from
         * onRequestPermissionsResult.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html37323.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html37323.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The app already has location permissions
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so the listeners and the result handler
                    // can answer the same origin.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If we should show rationale,
                    //  create alert dialog to display rationale for requesting dangerous permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37323.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html37323.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The rationale is shown when the system says so for either permission. OK
                        // goes on to the permission request, while Cancel or dismissing the dialog
                        // denies the origin.
                        final String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener rationaleOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button, continue to request permission code
                                        ActivityCompat.requestPermissions(Html37323.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User clicked CANCEL button
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Create the required rationale AlertDialog!
                        new AlertDialog.Builder(Html37323.this)
                                .setMessage(message)
                                .setPositiveButton("OK", rationaleOnClickListener)
                                .setNegativeButton("Cancel", rationaleOnClickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                        // Returns so the permission request below is not sent twice; OK in the
                        // dialog sends it instead.
                        return;
                    }
                    // Request the permission using a permission request code
                    ActivityCompat.requestPermissions(Html37323.this, locationPermissions, 1);
                }
            } else {
                // Location Geolocation support has been disabled...
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the location request code with a pending callback is handled here; anything else
        // goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            // In case the request code is NOT 1 call a general handler
        } else {
            // Granted only if results exist and all are granted: [GRANTED, DENIED] gives false,
            // and an empty array, as for an interrupted request, also gives false.
            boolean permissionGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            // Clearing the pending state makes a repeated result for code 1 fall through to the
            // superclass instead of invoking a used callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * The parent activity class names come from the string array resource activity_000_classes.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37323_activity_title);
    }

    /**
     * Fixed label reported as this activity's type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only delegates; going back through WebView history is handled earlier in onKeyDown.
     */
    public void onBackPressed() {
        // You can add some logic before the call to the super method.
        //  You can also decide NOT to call super, and DO something else

    super.onBackPressed();
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // You can add some logic before the call to the super method.
        //  You can also replace the super method call with your own logic
        //  but you'll need to manually inflate/set the content view!

        super.onCreate(savedInstanceState);

        // Generate the themeId if not passed in
        if (themeId == -1) {
            // Only reached when no theme was set before onCreate.
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37323_activity_title);


        // Make sure to always do this.. don't remove it!


        @SuppressWarnings("deprecation")
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);

        // The view exists only because setContentView() inflates webview_main.
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl, so the first page already goes through
        // their error, URL and geolocation handling.
        webView.setWebChromeClient(new GeoWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        // Enable JavaScript in the Webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // Database settings
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and newer, mixed content uses compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode and accept third-party cookies
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Enable plugins
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Handle Webview zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download listener to open files
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // Try opening with an external app, but if that fails, launch the browser
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent navigationIntent = getIntent();
        if (navigationIntent != null)
            navigationPage = navigationIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        if (navigationPage != null && !navigationPage.equals("")) {
            String fullTargetPage = "file:///android_asset/" + "Html37323" + navigationPage;
            webView.loadUrl(fullTargetPage);
        } else {
            // Restore the history of the WebView
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html37323_webview_content));
            }
        }

        // The ad goes into contentAdLayout with the CONTENT placement; onDelayedAdLoad repeats the
        // same call later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);


    }

    /**
     * Override hook used to inflate the layout that holds webView1 and contentAdLayout.
     */
    protected void setContentView() {
        // You can replace this with your own layout procedure
        //  if you have something custom

        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a load has already started, so the animation is started
        // here if onPageStarted ran first.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        // You can add some logic before the call to the super method.
        //  You can also replace the super method call with your own logic
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this does nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
                // Add menu click handlers.
            case R.id.refresh:
                if (webView != null) {
                    if (lastUrl != null) {
                        // lastUrl is preferred because after an error the WebView shows
                        // about:blank, and reload would only reload that blank page.
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves WebView history into the bundle; onCreate restores it only when no navigation extra is
     * present.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        if (webView != null) {
            // The WebView's history is saved. Fields such as lastUrl start fresh after the
            // activity is recreated.
            webView.saveState(outState);
        }
    }

    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Pauses the WebView through reflection, stops cookie syncing and clears resumed so no error
     * dialog opens while paused.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Mirror of onPause: resumes the WebView and cookie syncing, and allows error dialogs again.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onStart() {
        super.onStart();

    }

    public void onStop() {
        super.onStop();

    }

    /**
     * Reloads the content ad into the same layout and placement as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * When the WebView has history, goBackOverErrorPages decides; true consumes the key, otherwise
     * the default handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
