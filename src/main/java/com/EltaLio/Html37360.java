/*
 * Shows bundled HTML pages or a configured start URL in a WebView inside a toolbar activity with a
 * banner ad, and routes links, downloads, load errors and geolocation prompts. onCreate configures
 * the WebView and installs two inner clients. The chrome client answers location prompts, parking
 * the callback and origin in activity fields until onRequestPermissionsResult or a dialog answers
 * them. The view client decides per URL whether the WebView loads it or an outside app receives an
 * intent, recording currentUrl in onPageStarted and lastRequestedUrl during routing; load errors,
 * the refresh item and about:blank navigations read these back. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and isResumed gates the error dialog.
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

public class Html37360 extends AndromoActivity {
    //region Variables
    //**********************************************************************************************
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Assigned in onCreate from the layout; the refresh item, back key, lifecycle hooks and
     * saveState all check it for null because a renderer crash clears it.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; page callbacks expand it while a page loads and
     * collapse it when loading ends, so each use checks for null.
     */
    MenuItem refreshItem;
    /**
     * Last main-frame URL reported by onPageStarted other than about:blank; it survives the blank
     * page shown after an error, so Retry and the refresh item can load the page that failed.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError reads it to decide whether a dialog may
     * be shown.
     */
    private boolean isResumed;
    /**
     * -1 means the theme is not yet resolved; onCreate fills it from ThemeResolver only in that
     * case.
     */
    int themeId = -1;

    private int savedMode = -1;

    /**
     * When true, sms and smsto links skip their dedicated branch and, like every other non-web
     * link not matched earlier, are converted with IntentFactory.toExternalUri and opened outside
     * the app.
     */
    private boolean handleIntentsExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can show the loading state at once.
     */
    private boolean isPageLoading = false;
    /**
     * Read both when the WebView settings are built and at each prompt; while false, every site is
     * refused location without the user being asked.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    // Pending geolocation prompt, answered once the permission request returns
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Only one prompt can be pending: a second prompt before the result arrives replaces both
     * fields, so only the latest callback gets answered.
     */
    private String geoOrigin = null;

    //**********************************************************************************************
    //endregion

    //region Helper Methods
    //**********************************************************************************************
    private void invokeWebViewMethod(String methodName) {
        // Calls a public no-argument WebView method by name through reflection; returning early on
        // a null webView keeps onResume and onPause working after a renderer crash.
        if (webView == null) {
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included; a missing,
            // inaccessible or throwing method is swallowed by the catches below, so callers never
            // see a failure.
            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Invalid method name
        } catch (IllegalAccessException e) {
            // Method not accessible
        } catch (InvocationTargetException e) {
            // Underlying WebView threw exception
        }
    }

    /**
     * Expanding the refresh item's action view marks a load in progress and onPageFinished
     * collapses it. Before the menu is inflated this does nothing, and onCreateOptionsMenu catches
     * up using isPageLoading.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    //**********************************************************************************************
    //endregion

    //region Overridden Methods
    //**********************************************************************************************
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37360_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************
        return false;
        //******************************************************************************************
        //endregion
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a shared string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // The check goes through one static checker shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

        //**********************************************************************************************
    //endregion

    //region Methods
    //**********************************************************************************************
    @Override
    protected void setContentView() {
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************
        setContentView(R.layout.webview_main);
        //******************************************************************************************
        //endregion
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html37360_activity_title);

        // The cookie sync manager has to exist before onResume, onPause and onPageFinished call
        // getInstance on it, so it is created before any page can load.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());
        // The setting is turned on only when the flag allows it; the chrome client separately
        // refuses prompts while the flag is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content and third-party cookie settings exist only from API 21; compatibility mode
        // lets some insecure subresources load on secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Applied only above API 7, where setPluginState exists.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The four zoom flags follow zoomEnabled together, while the on-screen zoom buttons stay
        // hidden, so pinch zoom is the only control when enabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that can view the URL with its MIME type; if none
        // matches, IntentLauncher.openUrlOrToast is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // Start page priority: a page path from the launching intent, then WebView state saved
        // before recreation, then the configured default URL. Since the extra wins, a recreated
        // activity launched with a page reloads that page instead of restoring its history.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the check below treats
            // like an empty page.
            page = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html37360" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html37360_webview_content));
        }

        // The banner is requested here and again by onDelayedAdLoad into the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
        //******************************************************************************************
        //endregion
    }

    @Override
    public void onStart() {
        super.onStart();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************


        //******************************************************************************************
        //endregion
    }
    @Override
    public void onResume() {
        super.onResume();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************
        invokeWebViewMethod("onResume");
        // WebView resume and cookie syncing restart together and onPause stops both; isResumed
        // then allows handleLoadError to show its dialog.
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
        //******************************************************************************************
        //endregion
    }
    @Override
    public void onPause() {
        super.onPause();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // With isResumed false, load errors still blank the page but show no dialog until the next
        // onResume.
        isResumed = false;
        //******************************************************************************************
        //endregion
    }
    @Override
    public void onStop() {
        super.onStop();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************


        //******************************************************************************************
        //endregion
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************


        //******************************************************************************************
        //endregion
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************
        if (webView != null) {
            // The WebView state is saved so that onCreate can restore history and the current
            // page.
            webView.saveState(outState);
        }
        //******************************************************************************************
        //endregion
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
        //******************************************************************************************
        //endregion
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************


        //******************************************************************************************
        //endregion
    }
    // Menu Methods:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = R.menu.webview_options_menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
        // Kept so the page callbacks can expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed found refreshItem null in updateRefreshItem,
        // so the loading state is applied here.
        if (isPageLoading) {
            updateRefreshItem();
        }
        //region User Changes
        // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
        //******************************************************************************************


        //******************************************************************************************
        //endregion
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //region User Changes
            // !!!!!!!!!!!!!!!!!   You can change code below within this block  !!!!!!!!!!!!!!!!!!!!!
            //******************************************************************************************

            //******************************************************************************************
            //endregion
            case R.id.refresh:
                // currentUrl is loaded instead of calling reload because after a load error the
                // WebView shows about:blank, while currentUrl still holds the failed address;
                // reload is used only before any page has started.
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                // The item is consumed even when webView is null after a renderer crash.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //**********************************************************************************************
    //endregion

    //region WebView Classes
    //**********************************************************************************************
    final class AppWebChromeClient extends WebChromeClient {
        // Handle geolocation permission prompts from the WebView
        private static final int GEO_PERMISSION_REQUEST_CODE = 1;

        /**
         * Answers a site's location request in one of three ways: refuse at once when geolocation
         * is disabled, allow at once when fine and coarse location are both granted, or park the
         * callback and ask. The third argument false means the answer is not retained, so later
         * requests prompt again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Check for built-in permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37360.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html37360.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Need to request the permissions
            geoCallback = callback;
            // The answer arrives later, from the dialog listeners or onRequestPermissionsResult,
            // so the callback and origin live in activity fields until then.
            geoOrigin = origin;
            // An explanation dialog comes first when the system says either permission needs one;
            // OK requests both permissions, while the negative button or cancelling the dialog
            // refuses the site.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html37360.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html37360.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Need to explain....
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code must match the literal 1 that
                                // onRequestPermissionsResult checks.
                                ActivityCompat.requestPermissions(Html37360.this, locationPermissions, GEO_PERMISSION_REQUEST_CODE );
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
                new android.support.v7.app.AlertDialog.Builder(Html37360.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // No explanation is needed, so the system permission dialog is requested directly.
                ActivityCompat.requestPermissions(Html37360.this, locationPermissions, GEO_PERMISSION_REQUEST_CODE );
            }
        }
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database outgrows its quota the new quota is twice the estimated size,
            // so an estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }
    final class AppWebViewClient extends WebViewClient {
        /**
         * Most recent URL routed by this client; when the page later navigates to about:blank this
         * value is loaded or re-dispatched in its place.
         */
        String lastRequestedUrl = "";

        /**
         * Builds the intent through IntentLauncher.createIntent from the URI and its scheme; any
         * exception, not only a missing activity, becomes a generic toast. The URL is recorded
         * before the attempt, so it is remembered even when nothing opens.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            lastRequestedUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern for a plain action and URI; an errorResId of 0 makes a failure silent
         * instead of showing a toast.
         */
        private boolean startIntentOrToast(String action, Uri uri, int errorResId) {
            lastRequestedUrl = uri.toString();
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
         * Handles URL override logic for both legacy and request-based callbacks.
         * @param view The WebView instance
         * @param uri The URI being loaded
         * @return true if the URL was handled, false to let WebView handle it
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Order matters: app links, tel and the fixed-scheme branches run before the
            // external-handling switch, so those schemes are always consumed here whatever
            // handleIntentsExternally says.
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Handle Android Intent URIs
            if (UriUtils.isAppLink(uri)) {
                // The app link is consumed even when nothing opens it; the user only gets a toast
                // with a display form of the URI.
                boolean started = IntentLauncher.launchUri(Html37360.this, uri);
                if (!started) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Only the phone number is taken from the URI to build the dial URI, and
                // ACTION_DIAL opens the dialer with it rather than placing the call.
                startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are handled here only with external handling off; otherwise they fall
            // through to the external branch below.
            if (!handleIntentsExternally) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }
            }
            if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // When external handling is on, every remaining URL is opened outside the WebView and
            // consumed, except URIs that UriUtils reports as web links. Those are passed back to
            // the WebView (return false).
            if (handleIntentsExternally) {
                // safeUriString starts as the original string, so lastRequestedUrl still gets a
                // value when conversion throws before it is replaced.
                String safeUriString = uriString;
                Uri safeUri = null;
                try {
                    // Web URIs return here and load in the WebView, skipping the conversion, the
                    // toasts and the trailing assignment.
                    if (UriUtils.isWebUri(uri)) {
                        lastRequestedUrl = uriString;
                        return false;
                    }
                    // Non-web URIs are converted by IntentFactory.toExternalUri and the converted
                    // string is what IntentLauncher.openUrl receives.
                    safeUri = IntentFactory.toExternalUri(uri);
                    safeUriString = safeUri.toString();
                    IntentLauncher.openUrl(view.getContext(), safeUriString);
                } catch (ActivityNotFoundException ex) {
                    // A missing handler gets a generic toast; any other exception gets a toast
                    // naming the URL, in the form chosen by the branches below.
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    // Unparseable or unsupported URI - sanitize error message
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (safeUri != null) {
                        // safeUri is non-null only when toExternalUri succeeded and the failure
                        // came later, in openUrl, so the converted form is shown.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(safeUri)),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // The link is consumed whether it opened or failed, and its converted form is
                // remembered.
                lastRequestedUrl = safeUriString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // A navigation to about:blank is replaced by the last requested URL. Example:
                // after a mailto link, a following about:blank sends that mailto URI through this
                // method again and reopens the mail app; after an ordinary page URL, that page is
                // loaded instead.
                Uri lastRequestedUri = Uri.parse(lastRequestedUrl);
                boolean handled = false;
                if (lastRequestedUri != null) {
                    String lastRequestedScheme = lastRequestedUri.getScheme();
                    // The listed schemes are those the earlier branches handle plus one
                    // app-specific scheme; only these are re-dispatched, and anything else is
                    // loaded directly.
                    handled = "andromo".equals(lastRequestedScheme) ||
                              "tel".equals(lastRequestedScheme) ||
                              "mailto".equals(lastRequestedScheme) ||
                              "geo".equals(lastRequestedScheme) ||
                              "market".equals(lastRequestedScheme) ||
                              "vnd.youtube".equals(lastRequestedScheme) ||
                              "sms".equals(lastRequestedScheme) ||
                              "smsto".equals(lastRequestedScheme);
                }
                if (handled) {
                    // The recursive call's result is ignored; the about:blank navigation itself is
                    // consumed either way.
                    handleUrlOverride(view, lastRequestedUri);
                } else {
                    view.loadUrl(lastRequestedUrl);
                }
                return true;
            } else {
                // Every other URL loads in the WebView and becomes the new lastRequestedUrl.
                lastRequestedUrl = uriString;
                return false;
            }
        }

        /**
         * Handles load errors for both legacy and request-based callbacks.
         * @param view The WebView instance
         * @param failingUrl The URL that failed to load
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            // Only failures of the main page count: the failing URL must equal currentUrl, so a
            // failed image or script at a different address shows nothing.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // The page is replaced with about:blank first, even when no dialog can be shown.
                // Back in onKeyDown then steps over it and the failed page.
                view.loadUrl("about:blank");
                // Dialogs need a resumed, non-finishing activity; otherwise the blank page stays
                // without a prompt and the refresh item remains the way to retry.
                if (!isResumed || isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37360.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reads currentUrl when tapped, which still names the failed page
                        // because onPageStarted skips about:blank.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        // ====================================================================
        // String-based callbacks
        // ====================================================================

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed without loading
            if (url == null || url.equals("")) {
                lastRequestedUrl = url;
                return true;
            }
            // This string overload parses the URL and shares handleUrlOverride with the
            // request-based overload below.
            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shares handleLoadError with the request-based overload, so both report errors the
            // same way.
            handleLoadError(view, failingUrl);
        }

        // ====================================================================
        // Request-based callbacks
        // ====================================================================

        /**
         * URL override callback with full request context.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request's URI goes straight to handleUrlOverride, so both overloads route links
            // identically.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Error callback with error codes.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This overload can also report subresource failures; handleLoadError filters those
            // out by comparing with currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Handle WebView renderer process crashes.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies, the WebView is destroyed and the field set to null.
            // Returning true keeps the app process alive. From this point every webView use must
            // check for null.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        // ====================================================================
        // Other WebViewClient Methods
        // ====================================================================

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the refresh item ends the loading state set in
            // onPageStarted.
            isPageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // sync pushes cookies set by this page to persistent storage without waiting for the
            // periodic sync started in onResume.
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank, which handleLoadError loads over failed pages, never replaces
            // currentUrl, so the failed address stays available for Retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            isPageLoading = true;
            updateRefreshItem();
        }
        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }
    //**********************************************************************************************
    //endregion

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves within WebView history; if there is no history, or goBackOverErrorPages
        // returns false, the activity handles the key normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Handle geolocation permissions request result from application
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result, or a
        // location result with no stored callback, goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            return;
        }
        boolean permissionsGranted = false;
        // Location is granted only if at least one result arrived and every result is granted; an
        // empty array, as after an interrupted request, counts as denial.
        if (grantResults.length > 0) {
            permissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }
        geoCallback.invoke(geoOrigin, permissionsGranted, false);
        // Clearing the pending fields means a later duplicate result goes to the superclass
        // instead of answering a callback twice.
        geoCallback = null;
        geoOrigin = null;
    }
}
