/*
 * Shows bundled or remote HTML in a WebView inside a toolbar activity, with ads, a refresh menu
 * item and hand-off of non-web links to other apps. onCreate sets up the WebView and picks what to
 * load. ArchiveWebViewClient then sends each navigation through handleUrl, keeps the last URL seen
 * in lastUrl and the last real page in reloadUrl, and drives the refresh item and a retry dialog
 * on load errors. ArchiveChromeClient answers page geolocation prompts, holding the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or a
 * rationale dialog settles it. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and keep the resumed flag that the retry dialog checks.
 */
package com.EltaLio;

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

public class Html37416 extends AndromoActivity {
    /**
     * Static, so it is shared by every instance; isParentReachable queries it with the key
     * "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Fine and coarse location are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Null until onCreate finds it, and null again after onRenderProcessGone destroys it.
     */
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
     */
    int themeId = -1;

    /**
     * URL of the last page that started loading, other than about:blank; refresh and the retry
     * dialog reload it.
     */
    private String reloadUrl;
    /**
     * True between onResume and onPause; the retry dialog is only shown while it is true.
     */
    private boolean resumed;
    private int unusedCounter = -1;
    private boolean useCustomSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can show the
     * refresh item as busy.
     */
    private boolean loadingPage = false;
    /**
     * While false, every page geolocation prompt is denied at once and WebView geolocation is
     * never switched on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview-mode and wide-viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held only while a permission request or rationale dialog is open, so the answer can be
     * passed back to the page that asked.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37416_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // For package com.EltaLio this gives /data/data/com.EltaLio/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content uses compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to a VIEW intent with the server's MIME type; if no app takes it,
        // IntentLauncher.openUrlOrToast gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // Content choice in order: a navigation page extra wins, then saved WebView state, then
        // the default URL from resources.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            String url = "file:///android_asset/Html37416" + navigationPage;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html37416_webview_content));
            }
        }

        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Calls a no-argument WebView method by name through reflection
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Any lookup or invocation failure is swallowed, so a missing method simply does
                // nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view marks loading; onPageFinished collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may run before the menu exists, when refreshItem is still null, so the
        // busy state is applied here instead.
        if (loadingPage) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks back through WebView history before leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null && webView.canGoBack())) {
            // Only tried when the WebView has history; returning true consumes the Back key,
            // otherwise the activity handles it.
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloading reloadUrl, not the current page, means refresh after an error reloads
                // the failed page instead of the about:blank that replaced it.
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

    public void onPause() {
        super.onPause();

        // Pauses the WebView, stops cookie syncing and clears resumed so no retry dialog opens
        // while paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the geolocation request in ArchiveChromeClient. Access is granted
        // only when every result is granted. An empty result array, which happens when the
        // request is interrupted, counts as denied.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            boolean allowed = false;
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
            }
            // The false third argument stops WebView from retaining the decision, and clearing
            // both fields keeps a later result from reusing a settled callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        // Any other request code, or a result with nothing pending, goes to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * WebView state is saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37416_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        // Fixed category string reported for analytics.
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Supplies the layout holding the webView1 and contentAdLayout views that onCreate and
     * onDelayedAdLoad look up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ArchiveChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the estimated size; an estimate of 5 MB gets
            // a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Access is allowed at once only when both fine and coarse location are already
                // granted.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html37416.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html37416.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking so the asynchronous answer can reach this origin's
                    // callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // With no rationale needed for either permission the system request goes
                    // straight out; otherwise the rationale dialog comes first and OK sends the
                    // request.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html37416.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html37416.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
                        ActivityCompat.requestPermissions(Html37416.this, locationPermissions, 1);
                    } else {
                        String messageText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // A negative choice denies at once, and the pending fields are
                                    // not cleared here.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37416.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }
                        };
                        // Dismissing the dialog by Back or an outside touch is treated as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html37416.this).setMessage(messageText).setPositiveButton( android.R.string.ok, listener).setNegativeButton( android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is turned off for this activity, so the page is denied without being
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI in lastUrl before launching, so an about:blank that follows can
         * re-dispatch it; any launch failure shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String externalScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, externalScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Records lastUrl, then fires a plain intent; on failure a toast is shown only when
         * errorResId is non-zero.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh item and flushes cookies to storage.
            loadingPage = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that blanking an error page keeps reloadUrl pointing at
            // the failed page.
            if (!url.equals("about:blank")) {
                reloadUrl = url;
            }
            loadingPage = true;
            updateRefreshItem();
        }

        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of the page in reloadUrl is handled; errors for other resources such
            // as images have a different URL and are ignored.
            if ((reloadUrl != null) && (reloadUrl.equals(url))) {
                // Replaces the WebView error page with a blank page, even when no dialog follows.
                view.loadUrl("about:blank");
                // A dialog is not shown while paused or finishing, when the activity may no longer
                // be able to show it.
                if ((!resumed) || (isFinishing())) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html37416.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder.setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (reloadUrl != null) {
                            view.loadUrl(reloadUrl);
                        }
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }
        }

        /**
         * Older callback, which gives the failing URL as a string.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        /**
         * Newer callback, also called for subresources, so the URL match in showRetryDialog
         * filters those out.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String url = request.getUrl().toString();
            showRetryDialog(view, url);
        }

        /**
         * Returning true keeps the app alive after the renderer dies. webView is then null, and
         * the refresh, save-state and Back paths guard for that.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The check keeps a repeated renderer-gone call from touching a view already removed
            // and destroyed.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Defers to the default behaviour, so no request is intercepted.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads funnel into handleUrl, so scheme routing is the same on every API level.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and stored in lastUrl, so nothing loads.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the URL has been handled here or by another app, and false to let the
         * WebView load it itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links go to IntentLauncher.launchUri; success or failure, the WebView does not
            // load them.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37416.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // Each special scheme is consumed even when its intent fails, so the WebView never
            // tries to load it; the helper's boolean result is not used.
            if ("tel".equals(scheme)) { startIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available); return true; }
            if ((!Html37416.this.useCustomSchemes) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) { openExternalUri(IntentFactory.buildUri(uri, 5432), scheme); return true; }
            if ("mailto".equals(scheme)) { startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured); return true; }
            if ("geo".equals(scheme)) { startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location); return true; }
            if ("market".equals(scheme)) { startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link); return true; }
            if ("vnd.youtube".equals(scheme)) { startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url); return true; }
            // With custom schemes on, every remaining URI opens outside the WebView unless
            // UriUtils.isWebUri accepts it. A web URI is left to WebView, and the http, about
            // and asset checks below are never reached.
            if (Html37416.this.useCustomSchemes) {
                Uri processedUri = null;
                String processedUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // A non-web URI is converted by IntentFactory.toExternalUri and opened outside
                    // the WebView; a missing handler only shows a toast.
                    processedUri = IntentFactory.toExternalUri(uri);
                    processedUrl = processedUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), processedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = processedUrl;
                    return true;
                } catch (Exception e) {
                    // When the conversion has already produced a URI, the toast names that URI.
                    // Otherwise it names the input, and a web input is shortened for display
                    // first.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (processedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(processedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = processedUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // The bundled webkit asset folder URL is left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank page replaces the previous URL; re-dispatch or reload that URL
            if ("about:blank".equalsIgnoreCase(url)) {
                // lastUrl holds the previous navigation; if it used a scheme that opens another
                // app, that hand-off is run again, otherwise the previous URL is loaded in place
                // of the blank page.
                Uri previousUri = Uri.parse(lastUrl);
                boolean shouldRedirect = false;
                if (previousUri != null) {
                    String prevScheme = previousUri.getScheme();
                    shouldRedirect = ("andromo".equals(prevScheme)) || ("tel".equals(prevScheme)) || ("mailto".equals(prevScheme)) || ("geo".equals(prevScheme)) || ("market".equals(prevScheme)) || ("vnd.youtube".equals(prevScheme)) || ("sms".equals(prevScheme)) || ("smsto".equals(prevScheme));
                }
                if (shouldRedirect) {
                    handleUrl(view, previousUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // An ordinary URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }
    }
}
