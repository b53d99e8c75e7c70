/*
 * Shows bundled HTML pages from the app's asset folder in a WebView: the page named by a path in
 * the launching intent, the restored history, or a default URL from resources. onCreate configures
 * the WebView and attaches two inner clients: a chrome client for storage quota and geolocation
 * prompts, and a view client for page progress, load errors and link routing. They share state
 * through activity fields. reloadUrl holds the page to refresh or retry. pageLoading and
 * refreshMenuItem drive the refresh action view. The pending location callback and origin carry a
 * geolocation prompt across a runtime permission request. The lifecycle methods forward pause and
 * resume to the WebView and switch cookie syncing on and off.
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

public class Html37397 extends AndromoActivity {
    /**
     * Last URL whose load started, never about:blank; the refresh item reloads it, and load errors
     * only count when their URL equals it.
     */
    private String reloadUrl;

    /**
     * True between onResume and onPause; the connection-error dialog is only shown while this is
     * set.
     */
    private boolean resumed;
    MenuItem refreshMenuItem;
    private int pendingIndex = -1;

    /**
     * When true, sms and smsto links skip their dedicated branch and non-web links are handed to
     * outside apps; it starts false here.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting and the prompt handling; while false every
     * origin asking for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all applied
     * together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt whose answer waits on the runtime permission dialog;
     * onRequestPermissionsResult answers it and then clears both pending fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;

    int themeId = -1;


    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ParentReachability parentChecker = new ParentReachability();

    /**
     * Calls a public no-argument WebView method by name through reflection; it returns quietly
     * when the WebView is null or no such method exists, and exceptions from the call are caught
     * and dropped, so lifecycle forwarding never throws.
     */
    private void invokeWebViewMethod(String methodName) {

        if (webView == null) {
            return;
        }

        Method method;

        try {

            // getMethod finds only public methods whose parameter list is empty, so the name must
            // match such a method exactly.
            method = WebView.class.getMethod(methodName);

        } catch (NoSuchMethodException e) {
            return;
        }

        try {

            method.invoke(webView);

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Html37397_activity_title);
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

        // The answer comes from the shared checker, given this activity and the key "material".
        return parentChecker.isReachable(this, "material");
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

        // -1 marks the theme as not yet resolved, so it is looked up once and kept for later
        // calls.
        if (themeId == -1) {

            themeId = ThemeResolver.resolve(this);
        }


        setToolbarTitle(R.string.Html37397_activity_title);

        // The sync manager must exist before getInstance is used in onPause, onResume and
        // onPageFinished, so it is created before the WebView starts loading.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppChromeClient());

        if (geolocationEnabled) {

            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Web databases go into the app's private databases directory under its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
        // older levels skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so pinch zoom works
        // without overlay controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as an ACTION_VIEW intent carrying the URL and its
        // MIME type; if no app takes that pair, IntentLauncher.openUrlOrToast is tried with the
        // bare URL.
        webView.setDownloadListener(new DownloadListener() {
                
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {

                    startActivity(i);

                } catch (ActivityNotFoundException ex) {

                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }

        });

        // getStringExtra can return null, so the check below tests both null and the empty start
        // value.
        String targetUrl = "";
        Intent callingIntent = getIntent();
        if (callingIntent != null) {

            targetUrl = callingIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if (targetUrl != null && ! targetUrl.equals("")) {

            targetUrl = "file:///android_asset/Html37397" + targetUrl;

            webView.loadUrl(targetUrl);

        } else if (savedInstanceState != null) {

            // Saved history is used only when no page was named in the intent, so an explicit page
            // always wins over restored state.
            webView.restoreState(savedInstanceState);

        } else {

            webView.loadUrl(getString(R.string.Html37397_webview_content));
        }

                                          
        // The content ad is loaded once here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a load started before the menu existed, updateRefreshItem ran while this item was
        // null, so the loading state is applied again now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {

            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (webView != null && webView.canGoBack()) {

                // Only a true result from goBackOverErrorPages consumes the back key; otherwise
                // the default back handling runs, which can leave the screen.
                if (goBackOverErrorPages(webView)) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh:

                if (webView != null) {

                    // reloadUrl is preferred over reload() because after an error the WebView
                    // shows about:blank, and reload() would reload that blank page instead of the
                    // failed one.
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

    @Override
    public void onPause() {

        super.onPause();

        // Pausing the WebView and stopping cookie sync mirror the calls in onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a stored prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 &&
                pendingLocationCallback != null &&
                pendingLocationOrigin != null) {

            boolean permissionGranted = false;
            // Access counts as granted only when there is at least one result and every result is
            // granted; an empty array, as on an interrupted request, means denial.
            if (grantResults.length > 0) {

                permissionGranted = true;
                for (int result : grantResults) {

                    if (result != PackageManager.PERMISSION_GRANTED) {

                        permissionGranted = false;
                        break;
                    }
                }
            }

            // Passing false for retain means the WebView asks again next time instead of
            // remembering this answer.
            pendingLocationCallback.invoke(pendingLocationOrigin, permissionGranted, false);

            // Clearing both fields stops a later permission result from answering the same prompt
            // twice.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        }
        else {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        // Set last so error dialogs are allowed again only after resume work is done.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The WebView's history and state are saved here.
        if (webView != null) {

            // This state is restored in onCreate, but only when the intent names no page.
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
     * Answers storage-quota and geolocation requests raised by pages in the WebView.
     */
    final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            //bump up the limit by 2x
            long newQuota = estimatedSize*2;
            // The quota becomes twice the page's estimate, so an estimate of 5 MB yields 10 MB
            // whatever the current quota is.
            quotaUpdater.updateQuota(newQuota);
        }

        @Override

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {

                // With both permissions already held, the origin is granted at once and nothing is
                // stored as pending.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37397.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html37397.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);

                    return;
                }

                // Stored before either path below, because the rationale dialog and the permission
                // request both answer the prompt later.
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;

                // When the system advises explaining either permission, a dialog comes first: OK
                // starts the request, while Cancel or dismissing denies the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html37397.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html37397.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_NEGATIVE:

                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:

                                    // The request result arrives in onRequestPermissionsResult,
                                    // which answers the stored callback.
                                    ActivityCompat.requestPermissions(Html37397.this, locationPermissions, 1);
                                    return;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html37397.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
                    return;
                }

                // No explanation is needed, so the permissions are requested directly under code
                // 1.
                ActivityCompat.requestPermissions(Html37397.this, locationPermissions, 1);
            }
            else {

                // With geolocation off, each origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page progress, turns main-page load errors into a retry dialog and routes links
     * either to the WebView or to other apps.
     */
    final class AppWebViewClient extends WebViewClient {

        /**
         * Last URL routed or launched; when the WebView then asks to load about:blank, this value
         * is replayed instead.
         */
        String lastUrl = "";

        @SuppressWarnings("deprecation")
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Clearing the loading flag and collapsing the refresh action view undo what
            // onPageStarted set.
            pageLoading = false;

            if (refreshMenuItem != null) {

                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is skipped so the blank page loaded after an error does not replace the
            // URL the Retry button and refresh need.
            if (! url.equals("about:blank")) {

                reloadUrl = url;
            }

            pageLoading = true;

            updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {

            // Both error callbacks end in handleLoadError, which decides from the URL alone.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {

            @SuppressWarnings("unused")
            final int errorCode = error.getErrorCode();

            // This callback also reports subresource errors, but handleLoadError acts only when
            // the URL equals reloadUrl, the main page.
            String failingUrl = request.getUrl().toString();

            handleLoadError(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            // The dead WebView is removed from its parent, destroyed and nulled; the null checks
            // in onKeyDown, the refresh item, onSaveInstanceState and invokeWebViewMethod then
            // skip it.
            if (webView != null) {

                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();

                webView = null;
            }

            // Returning true tells the system the app handled the lost renderer, so the app
            // process is not killed.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

            // The request-based overload goes through the same routing as the string overload.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {

            // A null or empty URL is blocked, and that value is stored as lastUrl.
            if (urlString == null || urlString.equals("")) {

                lastUrl = urlString;

                return true;
            }

            return handleUrlOverride(view, Uri.parse(urlString));
        }

        /**
         * Returns true when the WebView must not load the URI itself. Tests run in order: app
         * links, then tel, sms and smsto, mailto, geo, market and vnd.youtube, then the external
         * mode, and finally the in-WebView rules.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {

            String scheme = uri.getScheme();

            String urlString = uri.toString();

            if (UriUtils.isAppLink(uri)) {

                // A launch failure only shows a toast, and the link is still consumed.
                if (!IntentLauncher.launchUri(Html37397.this, uri)) {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {

                // Each scheme branch returns true even when no app is found, because launchIntent
                // shows its own failure message.
                launchIntent(
                        Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;

            } else if ((! openExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                // This branch is taken only while links are not opened externally; otherwise sms
                // links fall to the external branch.
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {

                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {

                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {

                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {

                launchIntent(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;

            } else if (openExternally) {

                // Web URIs stay in the WebView; others are converted and opened outside. Any
                // exception from that path drops to the toast choice below.
                Uri goUri = null;
                String goUrl = null;

                try {

                    if (UriUtils.isWebUri(uri)) {

                        lastUrl = urlString;

                        return false;
                    }

                    goUri = IntentFactory.toExternalUri(uri);

                    goUrl = goUri.toString();

                    try {

                        IntentLauncher.openUrl(view.getContext(), goUrl);

                    } catch (ActivityNotFoundException ex) {

                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = goUrl;

                    return true;

                } catch (Exception ex) {

                    // fall back to the error message below
                }

                // The toast names the original URI, except when conversion succeeded, in which
                // case it names the converted one and records it.
                if (UriUtils.isWebUri(uri)) {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();

                } else if (goUri != null) {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(goUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = goUrl;

                    return true;

                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;

                return true;

            } else {

        		// This asset URL is always left for the WebView to load.
        		if ("file:///android_asset/webkit/".equals(urlString)) {

                    return false;
                }

                if ("about:blank".equalsIgnoreCase(urlString)) {

                    // About:blank is swapped for the last routed URL. A recorded scheme from the
                    // list is routed again, relaunching its app; any other recorded URL is loaded
                    // into the WebView.
                    Uri lastUri = Uri.parse(lastUrl);

                    boolean isSupportedScheme = false;

                    if (lastUri != null) {

                        String lastScheme = lastUri.getScheme();

                        isSupportedScheme = (
                                "andromo".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                        		"sms".equals(lastScheme) ||
                        		"smsto".equals(lastScheme)
                        			);
                    }

                    if (isSupportedScheme) {

                        handleUrlOverride(view, lastUri);

                    } else {

                        view.loadUrl(lastUrl);
                    }

                    return true;
                }

                // Ordinary URLs load inside the WebView and are remembered for the about:blank
                // replay.
                lastUrl = urlString;

                return false;
            }
        }

        /**
         * Records the URI before trying, so the about:blank replay works even if the launch fails.
         * Any exception shows the message unless the id is 0, and the result tells whether an
         * activity was started.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {

            lastUrl = uri.toString();

            try {

                Intent intent = new Intent(action, uri);

                startActivity(intent);

                return true;

            } catch (Exception ex) {

            	if (errorMessageId != 0) {
            		
	                Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            	}
            }

            return false;
        }

        /**
         * Same as launchIntent, except IntentLauncher builds the intent from the URI and scheme,
         * and the failure message is fixed.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {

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
         * Acts only when the failing URL is the page in reloadUrl. The error page is replaced with
         * about:blank, and a dialog is offered only while the activity is resumed and not
         * finishing.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {

            if (reloadUrl != null && reloadUrl.equals(failingUrl)) {

                view.loadUrl("about:blank");

                if (resumed && (! isFinishing())) {

                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html37397.this);

                    alertBuilder.setTitle("No Internet connection");

                    alertBuilder.setMessage("Please check your connection and try again.");

                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {

                                     if (reloadUrl != null) {

                                         // reloadUrl still holds the failed page because
                                         // onPageStarted ignores about:blank, so Retry reloads it.
                                         view.loadUrl(reloadUrl);
                                     }
                                 }
                             }
                    );

                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {

                                     dialog.dismiss();
                                 }
                             }
                    );

                    android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();

                    alertDialog.show();
                }
            }
        }
    }

    /**
     * The expanded action view serves as the loading indicator; onPageStarted and
     * onCreateOptionsMenu expand it and onPageFinished collapses it. With no menu yet, nothing
     * happens.
     */
    protected final void updateRefreshItem() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
}
