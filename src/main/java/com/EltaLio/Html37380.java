/*
 * Hosts one WebView that shows a bundled HTML page or a start URL, and adds location prompting,
 * hand-off of non-web links to other apps and a connection-error dialog. onCreate configures the
 * view and attaches ChromeClient, which handles storage quota and location prompts, and
 * PageClient, which handles navigation routing, load errors and loading state. Shared fields link
 * them: failedUrl is set when a page starts and is reused by the error dialog and the refresh
 * item, pageLoading and refreshItem drive the refresh action view, and geoCallback/geoOrigin hold
 * a pending location prompt until a permission result or dialog answers it. Because renderer loss
 * releases the WebView, later handlers must cope with webView being null.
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

public class Html37380 extends AndromoActivity {
    /**
     * Request code that onRequestPermissionsResult matches to route the result back to the pending
     * location callback.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;
    /**
     * Fine and coarse location are requested together, and the prompt handler grants at once only
     * when both are already held.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static ParentReachability parentChecker = new ParentReachability();

    /**
     * -1 means not yet resolved; onCreate fills it in once per instance.
     */
    int themeId = -1;
    private int lastId = -1;

    /**
     * While false, sms/smsto links go through openIntentForUri and the catch-all external-app
     * branch of handleUrlOverride is skipped, so the asset-root and about:blank checks can be
     * reached.
     */
    private boolean externalAppLinks = false;

    /**
     * Set in onCreate and set to null in onRenderProcessGone, which is why the back key, state
     * saving, refresh and invokeWebView check it first.
     */
    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists and every use checks
     * it.
     */
    MenuItem refreshItem;
    /**
     * Holds the last non-blank URL that started loading, not only failed ones; the error handler
     * compares against it and Retry and refresh reload it.
     */
    private String failedUrl;
    /**
     * True between onResume and onPause, and the error dialog is only shown while it holds.
     */
    private boolean isResumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can show the
     * loading state straight away.
     */
    private boolean pageLoading = false;
    /**
     * While false, WebView geolocation is never switched on and the prompt handler denies every
     * origin.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomSupported = true;
    /**
     * A location prompt waiting for the user; it is cleared after onRequestPermissionsResult
     * answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, doing nothing when the
     * view has been released and ignoring lookup, access and invocation failures.
     */
    private void invokeWebView(String method){
        if (webView != null){
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String origin, String dbName, long oldQuota, long estimatedSize, long totalSize, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Grants location to a page at once only when both permissions are already held; otherwise
         * it stores the callback and either requests permissions directly or shows a rationale
         * dialog first. The answer then comes from onRequestPermissionsResult or from the dialog's
         * deny paths, and the final false argument means the decision is not remembered for later
         * prompts.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled){
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37380.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html37380.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // All location permissions are already granted.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any asynchronous step so later handlers can answer this
                    // origin; a newer prompt overwrites an older pending one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog is skipped only when neither permission needs an
                    // explanation.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37380.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html37380.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No rationale needed, request now.
                        ActivityCompat.requestPermissions(Html37380.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                    } else {
                        // Explain the request before asking again.
                        String msg = getString(R.string.location_permission_request);

                        // OK leads to the system permission request, while Cancel denies the
                        // origin straight away.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37380.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37380.this);
                        builder.setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Cancelling with Back also lands here, so the page gets a
                                    // denial instead of waiting for an answer.
                                    public void onCancel(DialogInterface dialog) {  // User clicked outside android dialog.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                });
                        builder.create()
                                .show();
                    }
                }
            } else {
                // Block access to location services
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Routes navigations to the WebView or to other apps, records the last routed URL, shows the
     * connection-error dialog and keeps the loading state current.
     */
    final class PageClient extends WebViewClient {

        /**
         * Starts empty; the about:blank branch of handleUrlOverride replays this value.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView v, int errorCode, String desc, String failUrl) {
            showConnectionError(v, failUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failUrl = request.getUrl().toString();
            showConnectionError(v, failUrl);
        }

        /**
         * Acts only when the failing URL equals failedUrl, the page most recently started, so
         * failures of other resources are ignored. It swaps the error page for about:blank and
         * shows the dialog only while the activity is resumed and not finishing, because a dialog
         * cannot be shown for an activity that is going away.
         */
        private void showConnectionError(final WebView v, String failUrl){
            if (failedUrl != null && failedUrl.equals(failUrl)){
                v.loadUrl("about:blank");
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37380.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the page that failed, which stays in failedUrl because
                            // onPageStarted skips about:blank.
                            if (failedUrl != null) {
                                v.loadUrl(failedUrl);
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
        }

        /**
         * API 24+ variant, which takes its URI from the request and uses the same routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // A null or empty URL is recorded and blocked by returning true instead of being
            // loaded.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(v, uri);
            }
            lastUrl = url;
            return true;
        }

        /**
         * Records the target as lastUrl before launching, so a following about:blank can
         * re-dispatch it. Any launch exception is caught, and a toast shows unless errorResId is
         * 0; the result says whether an activity started.
         */
        private boolean startIntentWithFallback(String action, Uri data, int errorResId){
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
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
         * Like startIntentWithFallback, but the intent comes from IntentLauncher.createIntent with
         * the scheme, and any failure shows one fixed message.
         */
        private boolean openIntentForUri(Uri uri, String scheme){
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

        /**
         * Central routing: returns true when the navigation was handled outside the WebView or
         * blocked, and false to let the WebView load it. The checks run in order, so with
         * externalAppLinks on, sms links fall into the catch-all external branch, and the
         * asset-root and about:blank checks are only reached with it off.
         */
        private boolean handleUrlOverride(WebView v, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are consumed even when the launch fails, so the WebView never tries to
            // load them itself.
            if (UriUtils.isAppLink(uri)){
                boolean success = IntentLauncher.launchUri(Html37380.this, uri);
                if (!success){
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)){
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }else if (!externalAppLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only reached with externalAppLinks off, because the condition above excludes
                // that case.
                openIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme) ) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalAppLinks) {
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)){
                        // Let the WebView load the URL
                        lastUrl = url;
                        return false;
                    } else {
                        intentUri = IntentFactory.toExternalUri(uri);
                        String intentUrl = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(v.getContext(), intentUrl);
                        } catch (ActivityNotFoundException e){
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    // Picks which URI the failure message names; only a failure after conversion
                    // records the converted URI and returns early.
                    if (UriUtils.isWebUri(uri)){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Load local resources
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)){
                // A navigation to about:blank replays lastUrl: if its scheme is one handled
                // outside the WebView, it is routed again, otherwise it is loaded. For example,
                // with lastUrl "tel:555", the dialer opens again and the WebView keeps its page.
                Uri lastUri = Uri.parse(lastUrl);
                boolean okToLoadLastUrl = false;
                if (lastUri != null){
                    String lastUriScheme = lastUri.getScheme();
                    if ("andromo".equals(lastUriScheme)
                            || "tel".equals(lastUriScheme)
                            || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme)
                            || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme)
                            || "sms".equals(lastUriScheme)
                            || "smsto".equals(lastUriScheme)){
                        okToLoadLastUrl = true;
                    }
                }
                if (okToLoadLastUrl){
                    handleUrlOverride(v, lastUri);
                } else {
                    v.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }

        public void onLoadResource (WebView view, String url){

        }

        /**
         * Clears loading state, collapses the refresh action view and pushes cookies to storage;
         * CookieSyncManager must have been created in onCreate first.
         */
        public void onPageFinished(WebView view, String url){
            pageLoading = false;
            if (refreshItem != null){
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Returning true tells the system the loss was handled so the app process keeps running;
         * the view is detached from its parent before being destroyed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release the WebView once its rendering process is gone.
            if (webView != null){
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * about:blank is excluded so the blank page loaded by the error handler does not replace
         * the real URL that Retry and refresh depend on.
         */
        public void onPageStarted(WebView v, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                failedUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }
    }

    /**
     * Shows loading through the refresh item's action view; before the menu exists this does
     * nothing, and onCreateOptionsMenu catches up using pageLoading.
     */
    protected final void updateRefreshItem(){
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37380_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent reachability is decided by the shared checker for the "material" key.
     */
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Saves the WebView's history so onCreate can restore it when no page path is passed in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The clients are attached before the first load so routing and errors apply to it. The page
     * source goes in this order: a page path from the intent extra, then saved state, then the
     * start URL resource.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // themeId starts at -1 and is resolved only once per instance.
        if (themeId == -1){
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37380_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in the page and lifecycle
        // handlers, which throws if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
        webView.getSettings().setLightTouchEnabled(true);
         webView.getSettings().setDatabaseEnabled(true);
         // Keeps web databases under the app's private data directory, built from the package
         // name.
         webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
         webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls exist only from Lollipop on: mixed content is allowed in compatibility
            // mode and third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(zoomSupported);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomSupported);
        webView.getSettings().setLoadWithOverviewMode(zoomSupported);
        webView.getSettings().setUseWideViewPort(zoomSupported);

        // Passes a download to an app that can view its URL and MIME type; if none exists,
        // IntentLauncher.openUrlOrToast takes over.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e){
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be missing, giving null, and the check below handles that.
            pageUrl = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if (pageUrl != null && !pageUrl.equals(""))
        {
            pageUrl = "file:///android_asset/Html37380" + pageUrl;
            webView.loadUrl(pageUrl);
        } else {
            // A page passed in the intent wins over saved history, which wins over the start URL.
            if(state != null){
                webView.restoreState(state);
            } else {
                webView.loadUrl(getString(R.string.Html37380_webview_content));
            }
        }

        // Load first ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad reloads the same content placement into this layout.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load delayed ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the refresh item is expanded at
        // once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading){
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // This checks for null, so Back falls to the activity if the renderer died and webView
        // was released.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            // Only consumes Back when goBackOverErrorPages reports it handled it; otherwise the
            // activity handles the key.
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if(webView != null){
                    // Reloads failedUrl when known, because after an error the view shows
                    // about:blank and a plain reload would reload the blank page.
                    if(failedUrl != null){
                        webView.loadUrl(failedUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears isResumed so no error dialog opens
        // while paused.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS: {
                // Grants only if every result is granted, e.g. [GRANTED, DENIED] denies, and an
                // empty result array from an interrupted request also denies. The pending prompt
                // is cleared after answering; with nothing pending, the result goes to the
                // superclass.
                if (geoCallback != null && geoOrigin != null) {
                    boolean isAllGranted = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                isAllGranted = false;
                                break;
                            }
                        }
                    } else {
                        isAllGranted = false;
                    }
                    geoCallback.invoke(geoOrigin, isAllGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
