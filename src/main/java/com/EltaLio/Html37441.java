/*
 * Shows web content in an embedded WebView inside a toolbar activity and routes links that use
 * special schemes to other apps. onCreate configures the view, and then loads a bundled asset page
 * named by an intent extra, the saved back/forward state, or a URL from a string resource, in that
 * order of preference. PageWebViewClient tracks the current page URL and the loading state, which
 * drive the refresh menu item and the retry dialog shown after a load error. ChromeClient answers
 * geolocation prompts by checking runtime permissions; a pending prompt is kept in geoCallback and
 * geoOrigin until onRequestPermissionsResult completes it. The activity lifecycle methods pause
 * and resume the WebView and cookie syncing, and they set the resumed flag the retry dialog
 * depends on.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Html37441 extends AndromoActivity {

    private int unusedId = -1;

    /**
     * Both location permissions are requested together, and ChromeClient allows geolocation only
     * when both are granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles the result
     * itself only when this code comes back with a prompt pending.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;
    /**
     * When false, geolocation is never enabled in the WebView settings and every page prompt is
     * denied.
     */
    private boolean locationEnabled = false;
    /**
     * The prompt waiting on a runtime permission answer, set in ChromeClient and cleared after
     * onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * One flag drives all four zoom and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * When true, handleUrl keeps only web URIs in the WebView and sends other schemes to external
     * apps, which also takes sms links out of their dedicated branch.
     */
    private boolean openExternally = false;
    /**
     * Read by showRetryDialog so that a dialog is only built between onResume and onPause.
     */
    private boolean resumed;
    /**
     * The last main URL that began loading, excluding about:blank; refresh and Retry reload it
     * because the view may be showing about:blank after an error.
     */
    private String currentUrl;
    /**
     * Set on page start and cleared on page finish; onCreateOptionsMenu uses it when the menu is
     * created in the middle of a load.
     */
    private boolean pageLoading = false;
    MenuItem refreshItem;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    WebView webView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37441_activity_title);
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
    protected boolean isDetailActivity() {
    	return false;
    }
    
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
    	return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    int themeId = -1;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is resolved only once, even if onCreate runs again on the same instance.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37441_activity_title);

        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own databases directory, which is built
        // from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
        // they are set behind this version check; compatibility mode lets a secure page load some
        // insecure content as the platform decides.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Enable third-party cookies
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom still works by gesture, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to whatever app can view the URL with its MIME type; when none
        // exists, the URL is passed to IntentLauncher, which opens it or shows a toast.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (android.content.ActivityNotFoundException anfe) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String uriSuffix = "";
        Intent intent = getIntent();
        if (intent != null) {
            uriSuffix = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if (uriSuffix != null && !uriSuffix.equals("")) {
            // Use a specific page mentioned in the intent to override the default URI
            String uri = "file:///android_asset/Html37441" + uriSuffix;
            webView.loadUrl(uri);
        } else {
            // Saved WebView history is used only when no page was requested, so an explicit
            // navigation extra always wins over restored state.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html37441_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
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
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is ignored, and nothing happens once webView is null, for example after the
     * render process has gone.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException unused) {
            } catch (IllegalAccessException unused) {
            } catch (InvocationTargetException unused) {
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // From here on, a load error still swaps in about:blank but shows no dialog.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item reference is kept so that page start and finish can expand and collapse it
        // later.
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the refresh item is expanded now to
        // match the current state.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Expanding the refresh action view marks a load in progress; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // currentUrl is preferred over reload() because after an error the view holds
                // about:blank, and reload() would only reload the blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history through goBackOverErrorPages; the key goes to the
        // superclass only when there is no history or that call returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Enable geolocation if granted
        if (requestCode == LOCATION_PERMISSIONS_REQUEST && geoCallback != null && geoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as denial;
            // otherwise every entry must be granted.
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The origin is granted or denied without being retained, and the pending fields are
            // cleared so the same callback is not invoked twice.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView back/forward list in the bundle, which onCreate restores when no
            // navigation page is requested.
            webView.saveState(outState);
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL routed through handleUrl; when the view is sent to about:blank, it is
         * replayed or reloaded.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so failed sub-resources
         * with other URLs leave the page alone. Loading about:blank replaces the error page, and
         * onPageStarted skips about:blank, so currentUrl still points at the failed page for
         * Retry.
         */
        private void showRetryDialog(final WebView view, final String failingUrl) {
            // Only show the dialog while the activity is resumed and not finishing
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html37441.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error code is read but not used; the failing URL alone decides whether the
            // dialog appears.
            int errorCode = error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Returning true reports the crash as handled. The view is detached, destroyed and nulled,
         * so the null checks in refresh, the back key, lifecycle forwarding and state saving skip
         * it afterwards.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Prevent the app from terminating
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Persists the cookies from the finished page so they outlive the process.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrl, so scheme routing is the same on every API level.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns false and shows a toast when building or starting the intent throws; handleUrl
         * ignores this result and consumes the link anyway.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.EltaLio.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Passing 0 as errorResourceId suppresses the toast when no app can take the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Schemes are checked in a fixed order: app links, tel, sms/smsto, mailto, geo, market,
         * vnd.youtube, then the openExternally branch, then in-view loading. Returning true stops
         * the WebView from loading the URL, and false lets it proceed; lastUrl is updated on most
         * paths for the about:blank replay below.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                boolean opened = IntentLauncher.launchUri(Html37441.this, uri);
                if (opened == false) {
                    Toast.makeText(getApplicationContext(), getString(com.EltaLio.R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                // Consume the intent link, even if we weren't able to handle it
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Only the phone number is taken from the tel link and rebuilt into a dial URI, so
                // the dialer opens prefilled without placing a call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), com.EltaLio.R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), com.EltaLio.R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), com.EltaLio.R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), com.EltaLio.R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), com.EltaLio.R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally) {
                // These start as null so the catch block can tell whether the conversion to an
                // external URI finished before the exception was thrown.
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // Continue with the WebView
                        lastUrl = url;
                        return false;
                    }
                    else {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        // A missing app is caught here and shown as a toast; any other exception
                        // from this block reaches the outer catch.
                        try {
                            IntentLauncher.openUrl(view.getContext(), fallbackUrl);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), com.EltaLio.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = fallbackUrl;
                        return true;
                    }
                }
                catch (Exception e) {
                    // A web URI that failed is reported by its formatted display URL and then
                    // consumed, even though web URIs normally stay in the view.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            else {
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url)) {
                    // A navigation to about:blank is replaced by the previous URL. If that URL
                    // used one of the specially routed schemes, it is dispatched again, e.g.
                    // lastUrl "tel:123" reopens the dialer; otherwise it is loaded in the view.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean handled = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        handled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    // Dispatch the last URL again if it used one of the specially handled schemes
                    if (handled) {
                        handleUrl(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Any other URL loads in the WebView and becomes the new lastUrl.
                lastUrl = url;
                return false;
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the size the page asked for, e.g. an estimated 5 MB gives a 10 MB
            // quota, so growth has headroom before the next request.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Only a location-enabled activity with both permissions already granted answers at
            // once; every other case either denies or waits for the user.
            if (locationEnabled) {
                if (ContextCompat.checkSelfPermission(Html37441.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html37441.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Geolocation already approved
                    callback.invoke(origin, true, false);
                }
                else {
                    // Need to request geolocation
                    geoCallback = callback;
                    // Kept so that onRequestPermissionsResult or the dialog listeners below can
                    // answer this prompt later.
                    geoOrigin = origin;
                    // The system permission prompt is shown directly unless Android reports that
                    // an explanation should come first for either permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37441.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html37441.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html37441.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);
                        // Show explanation dialog
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK goes on to the system request, whose result arrives in
                                // onRequestPermissionsResult; Cancel denies the origin at once.
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html37441.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        // Dismissing the explanation with back or by tapping outside denies the
                        // origin, just like Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html37441.this).setMessage(message).setPositiveButton( android.R.string.ok, listener).setNegativeButton( android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            }
            else {
                // With location disabled, every page request is denied and not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
}
