/*
 * Hosts a WebView screen that loads a bundled HTML page, restored state or a default content URL,
 * and routes link clicks, downloads, geolocation prompts and load errors to Android intents,
 * dialogs or toasts. onCreate configures the WebView and installs ArchiveChromeClient and
 * ArchiveWebViewClient. These inner classes share the activity's fields pageUrl, pageLoading,
 * resumed and the pending geolocation callback and origin with the lifecycle and menu methods.
 * onPageStarted records the page URL and starts the refresh animation, onPageFinished stops it,
 * and the refresh menu item reloads that URL. A geolocation prompt that lacks runtime permission
 * is held in fields and answered later in onRequestPermissionsResult under request code 1.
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

public class Html37445 extends AndromoActivity {
    /**
     * Fine and coarse location are requested together; onRequestPermissionsResult counts the
     * request as granted only if every returned entry is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so the animation start and
     * stop paths both test it first.
     */
    MenuItem refreshItem;
    /**
     * Set to null by onRenderProcessGone after the renderer dies, which is why the lifecycle, key
     * and menu handlers check it before use.
     */
    WebView webView;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
     * -1.
     */
    int themeIndex = -1;
    /**
     * Last URL whose load started, excluding about:blank; used by refresh, by the retry button and
     * to decide whether a load error belongs to the main page.
     */
    private String pageUrl;
    private int pendingIndex = -1;
    /**
     * True between onResume and onPause; the no-connection dialog is only built while this is
     * true.
     */
    private boolean resumed;
    /**
     * When true, sms and smsto links skip their own branch in handleUrlLoading and, like other
     * non-web links, are sent outside the WebView.
     */
    private boolean externalLinksOnly = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can start the
     * refresh animation at once.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every prompt; with its initial
     * false value each prompt is denied immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport in onCreate; the
     * on-screen zoom buttons are hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Held while a rationale dialog or permission request is outstanding, together with
     * pendingGeoOrigin; onRequestPermissionsResult answers it and clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a no-argument WebView method by name through reflection, so a missing method or an
     * exception thrown inside it is swallowed; does nothing once webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
            catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37445_activity_title);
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
        // Parent reachability is delegated to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guard keeps a theme index that is already set from being resolved again.
        if (themeIndex == -1) {
            themeIndex = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html37445_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        // The layout chosen in setContentView() must contain webView1; every later call assumes
        // the cast succeeded.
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
        // Database storage goes under the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility mode and third-party cookies are only set on Lollipop and
        // later, where these APIs exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are turned on only for API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its reported MIME type; if no
        // activity matches, IntentLauncher is given the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException anfe) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String intentPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the check below treats
            // like the empty string.
            intentPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (intentPage != null && !intentPage.equals("")) {
            String fullUrl = "file:///android_asset/Html37445" + intentPage;
            webView.loadUrl(fullUrl);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html37445_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu was built, pageLoading is already true and the
        // animation starts here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when the WebView has history is the back key offered to goBackOverErrorPages; if
        // that reports the key unhandled, default back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Loading pageUrl rather than calling reload() matters after an error, when the page shows
        // about:blank but pageUrl still holds the failed URL; reload() is used only before any
        // page has started.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; clearing resumed stops later load errors from
        // opening a dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 with a stored callback and origin are consumed here. An
        // empty grantResults counts as denied, and [GRANTED, DENIED] gives false. The last
        // argument false means the WebView does not keep the decision.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            else {
                granted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and re-enables the
        // no-connection dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This saved state is what onCreate restores when no navigation extra is present.
            webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is answered with twice the estimated size, so an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * A prompt is denied if geolocation is off, and allowed at once if both permissions are
         * held. Otherwise the callback and origin are stored, and either a rationale dialog or a
         * direct request follows; the request's result comes back in onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37445.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html37445.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37445.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html37445.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String alertMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the same request code 1 that
                                        // onRequestPermissionsResult looks for.
                                        ActivityCompat.requestPermissions(Html37445.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the origin without asking
                                        // the system for permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html37445.this).setMessage(alertMessage).setPositiveButton( android.R.string.ok, dialogButtonListener).setNegativeButton( android.R.string.cancel, dialogButtonListener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog without a button is treated like
                                    // Cancel.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }).create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html37445.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl;

        private ArchiveWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Only errors for the current pageUrl count as a lost connection; errors for resources
         * with other URLs are ignored. The page is blanked, which onPageStarted does not record,
         * so pageUrl still names the failed page. The dialog is only built while the activity is
         * resumed and not finishing.
         */
        private void showNoConnectionDialog(final WebView view, String urlLoading) {
            if (pageUrl != null && pageUrl.equals(urlLoading)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html37445.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads pageUrl, which still holds the failing URL because
                            // about:blank is never stored there.
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }

        /**
         * Stores the URI in lastUrl before trying, so an about:blank load can replay it. Any
         * exception while starting shows the given message, unless its id is 0, and returns false.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorStringResId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch (Exception e) {
                if (errorStringResId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchActionIntent, but IntentLauncher builds the intent from the URI and scheme,
         * and a failure always shows the no-app message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentLauncher.createIntent(uri, scheme);
                startActivity(i);
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag so a menu created later does not restart the animation, then
            // collapses it and pushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that blanking the page after an error does not overwrite
            // the URL used for refresh and retry.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; it and the request-based overload both end in
            // showNoConnectionDialog.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies the WebView is detached, destroyed and nulled; returning
            // true tells the system the app handled the crash and keeps the process alive.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

         public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
             return super.shouldInterceptRequest(view, url);
         }

        /**
         * Returns true when the link was handled outside the WebView or suppressed, false to let
         * the WebView load it. App links go first, then tel, sms, mailto, geo, market and
         * vnd.youtube, then the external-only mode, then special URLs. Most branches record
         * lastUrl for the about:blank replay.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37445.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                        .show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The phone number is pulled from the URI and rebuilt by IntentFactory before
                // ACTION_DIAL opens the dialer.
                Uri telUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchActionIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinksOnly) {
                // open the link outside the WebView
                Uri newUri = null;
                try {
                    // Web URIs still load inside the WebView even in external-only mode.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    urlString = newUri.toString();
                    try {
                        // A missing handler only shows a toast; the link still counts as handled
                        // and true is returned.
                        IntentLauncher.openUrl(view.getContext(), urlString);
                    }
                    catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
                catch (Exception ignored) {
                }

                // the link could not be opened; report it
                if (UriUtils.isWebUri(uri)) {
                    // Reached only when the conversion or launch threw something other than
                    // ActivityNotFoundException; the message depends on how far the attempt got.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (newUri != null) {
                    // A non-null newUri means the conversion succeeded and the failure came
                    // afterwards, so the converted URI is reported.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                // This asset URL is always left to the WebView.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // about:blank replays lastUrl: if its scheme is one of the intent schemes, the URI
                // goes through handleUrlLoading again, otherwise it is loaded in the WebView.
                // lastUrl "tel:123" relaunches the dialer; the initial "" has no scheme and is
                // loaded directly.
                boolean needsIntent = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    needsIntent = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (needsIntent) {
                    handleUrlLoading(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // Any other URL is recorded and left to the WebView.
                lastUrl = urlString;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
              return handleUrlLoading(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
