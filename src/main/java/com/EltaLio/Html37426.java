/*
 * Hosts one WebView that shows a bundled HTML asset page or a configured start URL, sends non-web
 * links to other apps through intents, and answers location permission prompts from pages.
 * onCreate sets up the WebView and its two clients, then loads the asset page named in the launch
 * intent, or else the saved WebView state, or else the default URL string. The page client records
 * currentUrl at each page start so that the refresh item and the Retry button in the
 * connection-error dialog can load it again. It also sets and clears isPageLoading, which expands
 * and collapses the refresh item's action view. A location prompt parks its callback and origin in
 * fields that the dialog listeners or onRequestPermissionsResult later answer, and the lifecycle
 * methods pause and resume the WebView and cookie syncing while keeping isResumed current.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html37426 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static ParentReachability parentReachability = new ParentReachability();
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
     * -1.
     */
    int themeResId = -1;

    private int savedId = -1;
    /**
     * When true, handleUrlLoading leaves web URIs to the WebView and opens other URIs through an
     * external app, and sms/smsto links no longer take their own branch.
     */
    private boolean useSystemBrowser = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built during a load still starts the refresh animation.
     */
    private boolean isPageLoading = false;
    /**
     * While false, WebView geolocation stays off and every location prompt from a page is denied
     * at once without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives pinch zoom, overview mode and wide viewport together, while the on-screen
     * zoom buttons stay hidden either way.
     */
    private boolean zoomControlsEnabled = true;
    /**
     * Pending location request; callback and origin are set before asking the user and cleared
     * once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, and reflection
     * failures are swallowed. Nothing happens while webView is null, for example after
     * onRenderProcessGone has destroyed it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading. Before the menu exists it does
     * nothing, so onCreateOptionsMenu checks isPageLoading again after it finds the item.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Last main-frame URL that started loading other than about:blank; it survives the blank page
     * that replaces a failed load, so refresh and Retry reach the failed page.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is only shown while it is
     * true.
     */
    private boolean isResumed;
    /**
     * Becomes null after the render process dies, which is why most uses check it first.
     */
    WebView webView;
    MenuItem refreshMenuItem;


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37426_activity_title);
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
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed key "material".
        return parentReachability.isReachable(this, "material");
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

        // Resolve the theme once; a value already set, anything but -1, is kept.
        if (this.themeResId == -1) {
            this.themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37426_activity_title);

        // The CookieSyncManager instance must exist before getInstance() is called in onResume,
        // onPause and onPageFinished, or those calls throw.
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
        // Web SQL databases go under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed HTTP/HTTPS content loads in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
        } else {
            // Plugin state is set only on releases newer than ECLAIR_MR1; the empty branch leaves
            // older releases untouched.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        // Keeps pinch zoom from the line above but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // Downloads are not saved by the WebView; they are handed to any app that views the URL
        // with the given MIME type, with IntentLauncher.openUrlOrToast as the fallback when no app
        // matches.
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

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the check below tests both
            // null and empty.
            page = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html37426" + page;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Html37426_webview_content);
                webView.loadUrl(url);
            }
        }

        // Banner ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that page-load callbacks can expand and collapse this item's action view.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isPageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key with WebView history left is intercepted; if goBackOverErrorPages
        // returns false, default handling runs, which may close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // After a failed load the WebView shows about:blank, so reload() would only
                    // reload that blank page; currentUrl still holds the page that failed.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView and cookie sync are paused together, and isResumed turns false so no error
        // dialog opens in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or a result with no pending location prompt, go to the default
        // handling.
        if (requestCode != 1 || geolocationCallback == null || geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granted only if every result is granted; an empty array, as from an interrupted request,
        // counts as denial. For example {GRANTED, DENIED} gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // The third argument, false, means the WebView does not remember the answer, so the
        // origin's next location request goes through this path again.
        geolocationCallback.invoke(geolocationOrigin, granted, false);
        // Clearing both fields ends the pending request so a later result cannot answer it twice.
        geolocationCallback = null;
        geolocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirror of onPause: resume the WebView through reflection and restart cookie sync.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history that onCreate restores when no page extra is given.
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


    /**
     * WebChromeClient that grows storage quotas and handles the runtime location permission flow
     * for page geolocation prompts.
     */
    final class ArchiveChromeClient extends WebChromeClient {

        private ArchiveChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Location turned off for this screen: deny without asking.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Call back immediately if we already have permission
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37426.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html37426.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before the dialog or request, because the dialog listeners and
            // onRequestPermissionsResult answer through these fields, not through the parameters.
            geolocationCallback = callback;
            geolocationOrigin = origin;

            // Check to see if we should warn the client
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html37426.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html37426.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A rationale dialog appears first when the system says one is due: OK starts the
                // permission request, while Cancel or dismissing the dialog denies the page.
                String title = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Same request code 1 that onRequestPermissionsResult checks.
                                ActivityCompat.requestPermissions(Html37426.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geolocationCallback.invoke(geolocationOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37426.this);
                builder.setMessage(title)
                        .setPositiveButton( android.R.string.ok, onClickListener)
                        .setNegativeButton( android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener);
                builder.create().show();

                return;
            }

            // Request permission
            ActivityCompat.requestPermissions(Html37426.this, locationPermissions, 1);
        }
    }

    /**
     * WebViewClient that decides which URLs load in place and which go to other apps, and turns
     * main-page load errors into a retry dialog.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or launched; an about:blank navigation is turned back into
         * this URL.
         */
        String lastLoadedUrl = "";

        /**
         * Starts the given action on the URI and returns true on success. Any exception shows the
         * fallback toast unless fallbackMessageId is 0, and the URI is recorded as lastLoadedUrl
         * before the attempt, even if it then fails.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastLoadedUrl = uri.toString();

            // Attempt to handle the intent, showing an error message on failure
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startIntentWithFallback, but IntentLauncher builds the intent from the URI and
         * scheme, and failure always shows the no-app toast.
         */
        private boolean launchIntentFromUri(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            Intent intent;

            // Attempt to build an intent from the URI, showing an error message on failure
            try {
                intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL is consumed here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in order: app links, tel, sms/smsto (only with
         * useSystemBrowser off), mailto, geo, market, vnd.youtube, then the system-browser branch,
         * then in-WebView rules.
         */
        private boolean handleUrlLoading(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed; a failed launch only shows a toast with the URI's
            // display form.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37426.this, uri)) {
                    String appName = UriUtils.getDisplayUrl(uri);
                    String message = getString(R.string.failed_to_open_url, appName);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dialer gets a URI rebuilt from the number taken out of the tel link; a
                // missing dialer shows a toast.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useSystemBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentFromUri(IntentFactory.buildUri(uri, 5432), scheme);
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
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useSystemBrowser) {
                // Web URIs stay in the WebView by returning false. Any other URI is converted to
                // an external form and opened outside, with failures reported by toast, and it is
                // always consumed.
                Uri webUri = null;
                String webUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }
                    webUri = IntentFactory.toExternalUri(uri);
                    webUrl = webUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), webUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = webUrl;
                    return true;
                } catch (Exception e) {
                    String message;
                    // The toast names the original URI, or the converted one if conversion
                    // succeeded before the failure.
                    if (UriUtils.isWebUri(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri)));
                    } else {
                        if (webUri != null) {
                            message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(webUri));
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = webUrl;
                            return true;
                        } else {
                            message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                        }
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                    return true;
                }
            } else {
                // This exact asset URL always loads in place.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Go back to lastLoadedUrl, handing external schemes to their apps again
                    uri = Uri.parse(lastLoadedUrl);
                    // about:blank is replaced by lastLoadedUrl. If that URL had one of the
                    // external schemes, it goes through handleUrlLoading again to reopen its app;
                    // otherwise the WebView reloads it.
                    boolean isExternalUri = false;
                    if (uri != null) {
                        scheme = uri.getScheme();
                        isExternalUri =
                                "andromo".equals(scheme) ||
                                        "tel".equals(scheme) ||
                                        "mailto".equals(scheme) ||
                                        "geo".equals(scheme) ||
                                        "market".equals(scheme) ||
                                        "vnd.youtube".equals(scheme) ||
                                        "sms".equals(scheme) ||
                                        "smsto".equals(scheme);
                    }
                    if (isExternalUri) {
                        // The recursion ends because lastLoadedUrl is not about:blank here, so
                        // this branch is not reached again.
                        handleUrlLoading(view, uri);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }
                    return true;
                }
            }

            // Any other URL, such as an ordinary http page, is recorded and loaded by the WebView.
            lastLoadedUrl = url;
            return false;
        }


        /**
         * Only a failure of the page in currentUrl counts; a failing subresource such as an image
         * has a different URL and is ignored.
         */
        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) return;

            // Replacing the failed page with about:blank hides the WebView's own error page;
            // Back in onKeyDown steps over it and the failed page.
            view.loadUrl("about:blank");

            // Alert the user
            if (!isResumed || isFinishing()) return;
            // The check above means the blank page is always loaded but the dialog only appears on
            // a resumed activity that is not finishing.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37426.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (currentUrl != null) {
                        // currentUrl still points at the failed page because onPageStarted skips
                        // about:blank.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh action view and flushes cookies to
            // storage after each page.
            isPageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Remember the URL for refresh and retry
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Set even for about:blank, so the refresh animation runs for the blank error page
            // too.
            isPageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads lead to the same dialog, keyed on the failing URL.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is detached from its parent, destroyed and nulled so later null
            // checks skip it. Returning true tells the system the crash was handled, so the app
            // process keeps running.
            if (webView != null) {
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

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // The request-based overload passes its URI straight to the shared routing.
            return handleUrlLoading(webView, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
            // A null or empty URL is consumed without loading anything, and lastLoadedUrl takes
            // that value.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);
                return handleUrlLoading(webView, uri);
            }
        }
    }
}
