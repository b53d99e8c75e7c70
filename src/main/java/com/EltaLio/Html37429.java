/*
 * Shows an HTML archive in a WebView and decides, for each link followed, whether the WebView
 * loads it or another app opens it. ArchiveWebViewClient sends every navigation through
 * shouldHandleUri and keeps two URLs: lastUrl, the last URL it routed, and currentUrl, the page
 * being shown. When the current page fails to load, it blanks the view and offers a retry.
 * ArchiveChromeClient answers location prompts and, while permission is being requested, parks the
 * callback and origin in fields that onRequestPermissionsResult consumes and clears. The lifecycle
 * methods forward pause and resume to the WebView and to cookie syncing, and keep isResumed, which
 * gates the error dialog.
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

// HTML Archive
public class Html37429 extends AndromoActivity {

    /**
     * -1 means the theme is not yet resolved; onCreate resolves it once.
     */
    int themeId = -1;
    /**
     * Static, so one helper is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null. Its action view is
     * expanded while a page loads and collapsed when the page finishes.
     */
    MenuItem refreshMenuItem;
    /**
     * Assigned in onCreate and set back to null when the renderer process dies, which is why the
     * key, menu, lifecycle and save-state code all check for null.
     */
    WebView webView;

    // Flags related to request for GPS
    private boolean geolocationEnabled = false;
    /**
     * Set together with geolocationOrigin when a page asks for location without granted
     * permission; both are cleared once the permission result arrives.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Requested with request code 1; onRequestPermissionsResult grants location only if every
     * entry is granted.
     */
    private static String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // Whether the activity is currently resumed
    private boolean isResumed;

    /**
     * When true, sms links skip the messaging branch, and any other non-web link is sent to an
     * outside app instead of being loaded in place.
     */
    private boolean useExternalHandlers = false;

    /**
     * The last page started other than about:blank. The error handler, Retry and refresh all use
     * it.
     */
    private String currentUrl;
    /**
     * True between onPageStarted and onPageFinished; a menu created mid-load reads it to show the
     * loading state.
     */
    private boolean isPageLoading = false;

    /**
     * Drives four zoom-related settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    private int unusedIndex = -1;

    // Custom WebViewClient
    final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Holds the last URL routed or launched by this client; when the WebView reaches
         * about:blank, this URL is replayed.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL equals currentUrl, so errors on other URLs leave the
         * page alone. The dialog appears only while the activity is resumed and not finishing,
         * because it needs a live window.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // currentUrl keeps the failed page here, because onPageStarted skips about:blank,
                // so Retry and refresh still target that page.
                view.loadUrl("about:blank");

                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html37429.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Reads currentUrl at click time, so it reloads whatever page is
                            // current then.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank replay can find it. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app has dealt with the link and the WebView must not load it, and
         * false to let the WebView load it. Branches are tried in order: app links, tel, sms (only
         * without external handlers), mailto, geo, market, vnd.youtube, the external-handler
         * branch, the asset root, about:blank, then plain loading. For example, a mailto link
         * starts ACTION_VIEW and returns true, while an https link with useExternalHandlers false
         * updates lastUrl and returns false.
         */
        private boolean shouldHandleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            boolean isSmsUri = "sms".equals(scheme) || "smsto".equals(scheme);

            String uriString = uri.toString();

            // An app link is always consumed; a failure to launch it only shows a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37429.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The phone number is pulled out first, and ACTION_DIAL opens the dialer without
                // placing the call.
                Uri telUri = UriUtils.getPhoneNumber(uri);
                startIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(telUri, 5432), R.string.dialer_not_available);
            }
            else if (isSmsUri && !useExternalHandlers) {
                // Without external handlers, SMS links are handed to a messaging app
                launchUri(IntentFactory.buildUri(uri, 5432), scheme);
            }
            else if ("mailto".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme)) {
                startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            }
            else if (useExternalHandlers) {
                // Declared outside the try so the catch block can tell whether the conversion step
                // finished.
                Uri filteredUri = null;
                String filteredUrl = null;

                try {
                    // Web links still load in the WebView even with external handlers on.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    else {
                        filteredUri = IntentFactory.toExternalUri(uri);
                        filteredUrl = filteredUri.toString();
                    }

                    try {
                        // A missing app only shows a toast; the link still counts as handled.
                        IntentLauncher.openUrl(view.getContext(), filteredUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = filteredUrl;
                    return true;
                }
                catch (Exception e) {
                    // Opening failed: report it with the most specific name available
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }

                    // A non-null filteredUri means the conversion worked and only the opening
                    // failed, so the converted address is shown.
                    if (filteredUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(filteredUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = filteredUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isLastUriHandledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isLastUriHandledScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (isLastUriHandledScheme) {
                    // Its return value is ignored; the call runs only for the launch side effects
                    // of the replay.
                    shouldHandleUri(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
            }
            else {
                lastUrl = uriString;
                return false;
            }

            // Every branch that falls through to here has consumed the link.
            return true;
        }

        /**
         * Passing 0 as resString launches the intent with no toast on failure; the method returns
         * false whenever starting the activity throws.
         */
        private boolean startIntentForUri(String action, Uri uri, int resString) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (resString != 0) {
                    Toast.makeText(getApplicationContext(), resString, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state and flushes cookies through CookieSyncManager, so cookies set
            // by the page are stored.
            isPageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the URL that Retry and refresh need after the error
            // handler blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            isPageLoading = true;
            // The expanded refresh item acts as the loading indicator.
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Path for older API levels; both overloads share one handler.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with currentUrl, so only a failure of the page itself
            // triggers the dialog.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Detaches and destroys the dead WebView and nulls the field; returning true tells the
            // system the crash was handled, so the app process is not killed.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            // Report the renderer crash as handled
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // API 24+ overload; sends the request URL to the same routing as the string overload.
            Uri uri = request.getUrl();
            return shouldHandleUri(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            else {
                return shouldHandleUri(view, Uri.parse(url));
            }
        }
    }

    // Custom WebChromeClient
    final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: for example, an estimate of 5,242,880 bytes yields
            // a quota of 10,485,760.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Does the app already have location permission?
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37429.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                 && android.support.v4.content.ContextCompat.checkSelfPermission(Html37429.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The arguments are origin, allow = true and retain = false, so the grant is
                    // not remembered across prompts.
                    callback.invoke(origin, true, false);
                }
                else {
                    // Store the callback related information in the outer class so it can be used in onRequestPermissionsResult().
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // Display rationale describing why the permission is needed
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37429.this, Manifest.permission.ACCESS_FINE_LOCATION)
                     || ActivityCompat.shouldShowRequestPermissionRationale(Html37429.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // A rationale is shown only when the system reports that the user denied a
                        // permission before.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                                switch (buttonIndex) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user declined, so deny the web view's request
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Initiate the native permission prompt
                                        ActivityCompat.requestPermissions(Html37429.this, permissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Show the rationale dialog; the positive button asks for the permissions
                        new android.support.v7.app.AlertDialog.Builder(Html37429.this)
                                .setMessage(message)
                                .setPositiveButton( android.R.string.ok, listener)
                                .setNegativeButton( android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // Dismissing the dialog counts as a denial, so the page
                                        // still gets an answer.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                    }
                                })
                                .create().show();
                    }
                    else {
                        // Initiate the native permission prompt
                        ActivityCompat.requestPermissions(Html37429.this, permissions, 1);
                    }
                }
            }
            else {
                // With geolocation off, every prompt is refused without being remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    // Updates the refresh menu item while a page is loading
    protected final void updateRefreshItem() {
        // Expanding the action view is the loading signal; onPageFinished collapses it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html37429_activity_title);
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
        // Reachability is decided by the shared static helper.
        return sharedHelper.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (themeId == -1) {
            // Resolved only once, because the field keeps its value after the first call.
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37429_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished; getInstance throws if no instance was created.
        CookieSyncManager.createInstance(this);

        // Configure webView
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load, so the first page is routed and tracked.
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            // Matches the prompt handler, which refuses location whenever geolocationEnabled is
            // false.
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Enable local storage and Web SQL
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps Web SQL data under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow external resources to be mixed in with cleartext traffic
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, HTTPS pages may load some HTTP content, and third-party
            // cookies are turned on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Support zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works, but no on-screen zoom buttons are drawn.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that can view its MIME type; if none exists, the
        // URL goes to IntentLauncher.openUrlOrToast.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype,
                                              long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = this.getIntent();
        if (intent != null)
            page = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html37429" + page;
            webView.loadUrl(url);
        }
        else if (bundle != null) {
            // Restore the saved web view state
            webView.restoreState(bundle);
        }
        else {
            // With no extra and no saved state, the default content URL comes from a string
            // resource.
            webView.loadUrl(getString(R.string.Html37429_webview_content));
        }

        // Load banner ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after loading has started, when onPageStarted found no item to
        // expand, so the loading state is applied here.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (isPageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Requests the content ad again into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back goes through WebView history first; if goBackOverErrorPages returns false, the
        // default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is loaded rather than calling reload(), because after an error
                    // the WebView shows about:blank and reload() would only reload the blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name; lookup or invocation
                // failures are ignored so the lifecycle carries on.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isResumed stops the load-error dialog from appearing while the activity is
        // paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original GPS permission request
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            // Check whether all permissions were granted
            boolean granted = grantResults.length > 0;
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // Tell web view whether permission was granted
            geolocationCallback.invoke(geolocationOrigin, granted, false);

            // Reset members that stored information about the original web view request for GPS
            geolocationCallback = null;
            geolocationOrigin = null;
        }
        else {
            // It's not the GPS related request, process in usual fashion
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // onCreate restores this state only when no navigation page was passed in.
        if (webView != null)
            webView.saveState(bundle);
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
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }
}
