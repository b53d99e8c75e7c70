/*
 * Hosts one WebView that shows bundled HTML pages or a configured start URL, inside an activity
 * with a toolbar, a refresh item and a content ad. onCreate configures the WebView and attaches
 * two inner clients. HtmlChromeClient answers storage quota and geolocation prompts.
 * HtmlWebViewClient decides for each navigation whether the WebView loads the URL or another app
 * opens it, and shows a retry dialog on load errors. Both share the activity's fields: currentUrl
 * drives refresh and retry, isLoading and refreshMenuItem drive the loading indicator, and
 * geolocationCallback with geolocationOrigin hold a pending location prompt until
 * onRequestPermissionsResult answers it.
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
 * The layout set by setContentView() must contain the webView1 WebView and the contentAdLayout
 * container, which onCreate and onDelayedAdLoad look up by id.
 */
public class Html37335 extends AndromoActivity {

    /**
     * Set in onCreate and set back to null when the render process dies, so the lifecycle, key and
     * menu handlers check it for null before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded as a loading indicator
     * while a page loads and collapsed when the page finishes.
     */
    MenuItem refreshMenuItem;

    /**
     * -1 marks a theme not yet resolved; onCreate resolves it only in that case.
     */
    int themeId = -1;

    /**
     * When false, sms and smsto links go through launchIntent and the fallback branch of handleUrl
     * is skipped; when true, those links reach the fallback branch instead.
     */
    private boolean useIntentFallback = false;
    private boolean isLoading = false;
    /**
     * True between onResume and onPause; the error dialog is only shown while this is true.
     */
    private boolean isResumed;
    /**
     * Last URL whose load started, other than about:blank; refresh, the retry button and the check
     * that an error belongs to the visible page all read it.
     */
    private String currentUrl;

    /**
     * When false, every geolocation prompt is denied at once and onCreate leaves the WebView's
     * geolocation setting untouched.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Together with geolocationOrigin, this holds a geolocation prompt that waits on a runtime
     * permission request; onRequestPermissionsResult answers it and clears both.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Requested together under request code 1, the code that onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static ParentReachability reachabilityChecker = new ParentReachability();

    /**
     * Calls a public no-argument WebView method by name through reflection; onPause and onResume
     * use it to pause and resume the WebView. A missing method or an exception inside the call is
     * ignored, and nothing happens once the WebView has been destroyed.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
                //Ignore
            }
        }
    }

    /**
     * Browser-side callbacks for the WebView: storage quota growth and geolocation permission
     * prompts.
     */
    class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page estimates, whatever the current or total usage; for
            // example, an estimate of 5 MB yields a 10 MB quota.
            long multiplier = 2; // multiplied by estimatedSize
            quotaUpdater.updateQuota(estimatedSize * multiplier);

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Permissions already held grant the prompt at once; otherwise the prompt is stored
            // and a rationale dialog or a direct permission request follows, so the answer arrives
            // later.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37335.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html37335.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    // The final false means WebView does not remember the decision, so the page is
                    // asked again on a later request.
                    callback.invoke(origin, true, false);

                } else {

                    // Kept so the dialog listeners or onRequestPermissionsResult can answer this
                    // prompt later.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // The explanation dialog is shown only when the system says a rationale is due
                    // for either permission; otherwise the request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37335.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html37335.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String locationPermissionRequest = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Returns without answering the prompt;
                                        // onRequestPermissionsResult answers it when the user
                                        // responds.
                                        ActivityCompat.requestPermissions(Html37335.this, locationPermissions, 1);
                                        return;
                                    // The cancel button denies the prompt immediately.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37335.this);
                        builder.setMessage(locationPermissionRequest)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Dismissing the dialog without a button also denies the
                                    // prompt, so the page is not left waiting for an answer.
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                    }
                                });
                        android.support.v7.app.AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        ActivityCompat.requestPermissions(Html37335.this, locationPermissions, 1);
                    }

                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }


    /**
     * For request code 1 with a pending prompt, access is granted only if the result array is
     * non-empty and every entry is PERMISSION_GRANTED. For example, [GRANTED, DENIED] gives false,
     * and an empty array also gives false. Other codes, and code 1 with no pending prompt, go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1:
                if (geolocationCallback != null && geolocationOrigin != null) {
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    geolocationCallback.invoke(geolocationOrigin, granted, false);
                    // Cleared so that a later code-1 result without a new prompt falls through to
                    // the superclass instead of reusing an answered callback.
                    geolocationCallback = null;
                    geolocationOrigin = null;
                    return;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Page-side callbacks: it routes every navigation through handleUrl, turns load errors on the
     * current page into a retry dialog, and tracks the loading state for the refresh indicator.
     */
    class HtmlWebViewClient extends WebViewClient {

        /**
         * The last URL that was loaded or handed to another app; a later navigation to about:blank
         * replays it.
         */
        String lastLoadedUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so errors for other URLs are ignored.
         * The view is blanked so the error page is not shown. The dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void showErrorDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Loading about:blank triggers onPageStarted, which skips about:blank, so
                // currentUrl still names the failed page for Retry and refresh.
                view.loadUrl("about:blank");
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37335.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Reloads the failed page, since blanking the view left currentUrl
                                // unchanged.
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
        }

        /**
         * Removes the dead WebView from its parent and destroys it, then returns true to report
         * the crash as handled. Afterwards webView is null and the handlers that check it do
         * nothing.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Older error callback, which receives the failing URL as a string.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        /**
         * Newer error callback; only the request URL is passed on to decide whether the dialog
         * applies.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showErrorDialog(view, request.getUrl().toString());
        }

        /**
         * lastLoadedUrl is set before the attempt, so a failed launch is still what an about:blank
         * navigation replays. Any exception, including no matching app, shows a toast and returns
         * false.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts a plain action-plus-URI intent; a toastResId of 0 means a failure shows nothing.
         */
        private boolean startIntentActivity(String action, Uri uri, int toastResId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastResId != 0) {
                    Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the navigation was handled here and false to let the WebView load it.
         * Checks run in a fixed order: app links, the tel, sms/smsto, mailto, geo, market and
         * vnd.youtube schemes, the optional fallback, the asset base URL and about:blank; anything
         * left is loaded by the WebView. The scheme branches return true even when the launch
         * failed, so the WebView never loads those schemes itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String urlScheme = uri.getScheme();
            String urlString = uri.toString();
            // Tested before any scheme, so a URI that UriUtils counts as an app link never reaches
            // the scheme branches below.
            boolean isAppLoad = UriUtils.isAppLink(uri);
            if (isAppLoad) {
                if (!IntentLauncher.launchUri(Html37335.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }
            // The number is taken out of the URI and opened with the DIAL action, which fills in
            // the dialer without placing a call.
            if ("tel".equals(urlScheme)) {
                Uri phoneUri = UriUtils.getPhoneNumber(uri);
                phoneUri = IntentFactory.buildUri(phoneUri, 5432);
                String action = "android.intent.action.DIAL";
                int toastResId = R.string.dialer_not_available;
                startIntentActivity(action, phoneUri, toastResId);
                return true;
            }
            if (!useIntentFallback && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                uri = IntentFactory.buildUri(uri, 5432);
                launchIntent(uri, urlScheme);
                return true;
            }
            if ("mailto".equals(urlScheme)) {
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                String action = "android.intent.action.VIEW";
                int toastResId = R.string.no_email_clients_configured;
                startIntentActivity(action, mailUri, toastResId);
                return true;
            }
            if ("geo".equals(urlScheme)) {
                uri = IntentFactory.buildUri(uri, 5418);
                String action = "android.intent.action.VIEW";
                int toastResId = R.string.no_app_found_to_open_map_location;
                startIntentActivity(action, uri, toastResId);
                return true;
            }
            if ("market".equals(urlScheme)) {
                uri = IntentFactory.buildUri(uri, 5432);
                String action = "android.intent.action.VIEW";
                int toastResId = R.string.no_app_found_to_open_market_link;
                startIntentActivity(action, uri, toastResId);
                return true;
            }
            if ("vnd.youtube".equals(urlScheme)) {
                uri = IntentFactory.buildUri(uri, 5383);
                String action = "android.intent.action.VIEW";
                int toastResId = R.string.no_app_found_to_open_url;
                startIntentActivity(action, uri, toastResId);
                return true;
            }

            // Web URIs go back to the WebView. Any other scheme is converted by
            // IntentFactory.toExternalUri and opened outside the app. A missing app only shows a
            // toast, and the link still counts as handled.
            if (useIntentFallback) {
                int toastResId = 0;
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastLoadedUrl = urlString;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try{
                        IntentLauncher.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        toastResId = R.string.no_app_found_to_open_url;
                        Toast.makeText(
                                getApplicationContext(),
                                toastResId,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (fallbackUri != null) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = fallbackUrl;
                            return true;
                        }
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = urlString;
                    return true;
                }
            }

            // This asset base URL is always left to the WebView, even when it arrives as a
            // navigation.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(urlString)) {
                uri = Uri.parse(lastLoadedUrl);
                boolean handledScheme = false;
                if (uri != null) {
                    String scheme = uri.getScheme();
                    handledScheme = "andromo".equals(scheme)
                                || "tel".equals(scheme)
                                || "mailto".equals(scheme)
                                || "geo".equals(scheme)
                                || "market".equals(scheme)
                                || "vnd.youtube".equals(scheme)
                                || "sms".equals(scheme)
                                || "smsto".equals(scheme);
                }

                if (handledScheme) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }

                return true;
            }

            // An ordinary URL is recorded and then loaded by the WebView.
            lastLoadedUrl = urlString;
            return false;
        }

        /**
         * Newer navigation callback; it passes the request URI straight to handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        /**
         * A null or empty URL is recorded and cancelled without reaching handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            if (urlStr == null || urlStr.equals("")) {
                lastLoadedUrl = urlStr;
                return true;
            }
            Uri url = Uri.parse(urlStr);
            return handleUrl(view, url);
        }

        /**
         * about:blank is skipped so that blanking the view after an error keeps currentUrl on the
         * page to retry.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            isLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

    }


    /**
     * Does nothing before the menu exists, which is why onCreateOptionsMenu checks isLoading again
     * once it has the refresh item.
     */
    protected final void showLoadingIndicator() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * Returns the class names listed in the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the key "material" to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
            return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37335_activity_title);

        // This must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new HtmlWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // A databases folder under the app's private data directory, built from the package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        this.webView.getSettings().setDatabasePath(databasePath);

        this.webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, pages may mix secure and insecure content in compatibility mode
        // and may set third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden. When zoom
        // is on, overview mode and a wide viewport fit pages to the screen width.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is handed to an app that can view its URL with the given MIME type. If no
        // such app exists, IntentLauncher opens the URL or shows a toast.
        this.webView.setDownloadListener(new DownloadListener() {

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

        String pageToLoad = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (pageToLoad != null && !pageToLoad.equals("")) {
            webView.loadUrl("file:///android_asset/Html37335" + pageToLoad);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html37335_webview_content));
        }

        // Loads the content-placement ad into the container from the layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView history and state; onCreate restores it when there is no
        // navigation extra.
        if (webView != null) {
            webView.saveState(bundle);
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

}
