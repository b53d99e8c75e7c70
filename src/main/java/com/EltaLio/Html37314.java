/*
 * Shows an HTML page in a WebView under a toolbar. The page is one of three: an asset page named
 * by an intent extra, the saved WebView state, or a default URL from resources.
 * ArchiveWebViewClient sends links with special schemes (tel, sms, mailto, geo, market,
 * vnd.youtube) and app links to other apps through intents, and loads other links in place. When
 * the main page fails to load, it blanks the page and offers a retry dialog. ArchiveChromeClient
 * raises database quotas and runs geolocation prompts through the runtime-permission flow, keeping
 * the pending callback in fields until onRequestPermissionsResult answers it.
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

public class Html37314 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows location only when every requested permission was granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, skipping about:blank. The refresh item reloads it, and
     * showRetryDialog compares failing URLs against it, so the blank page shown after an error
     * never replaces it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is only built while this is true.
     */
    private boolean resumed;
    int themeStyle = -1;
    private int lastIndex = -1;
    /**
     * While false, sms and smsto links go through launchIntentForUri, and other non-special URLs
     * fall through to the asset and about:blank checks or load in the WebView. While true, every
     * non-web URI is converted and opened outside the WebView.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to expand
     * the refresh item when the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView's geolocation setting is left alone and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation request, held only while a permission dialog or system request is
     * outstanding and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Calls a public no-argument WebView method looked up by name. A missing method or a failed
     * call is ignored, and a null webView (after the render process is gone) makes the call a
     * no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the theme as unresolved, so the resolver runs only once per instance.
        if (themeStyle == -1) {
            themeStyle = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37314_activity_title);

        // The sync manager has to exist before the getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        ArchiveChromeClient archiveChromeClient = new ArchiveChromeClient();
		webView.setWebChromeClient(archiveChromeClient);

		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		ArchiveWebViewClient archiveWebViewClient = new ArchiveWebViewClient();
        webView.setWebViewClient(archiveWebViewClient);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data folder, e.g. /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden; the wide
        // viewport and overview mode let pages lay out at their own width and start zoomed out to
        // fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the URL and MIME type; if none exists, the
        // URL is opened through IntentLauncher instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // Starts empty so that a missing intent falls through to the restore-or-default branch
        // below.
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
                
        // Without a navigation extra, a recreated activity restores its WebView history; a fresh
        // start loads the default page named by the string resource.
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html37314_webview_content));
            }
        } else {
            String tempURL = "file:///android_asset/Html37314";
            tempURL += url;
            webView.loadUrl(tempURL);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Loads the same content ad into the same layout again when the base activity asks for a
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the refresh item for updateRefreshItem and onPageFinished. A load that started before
     * the menu existed found a null item, so the item is expanded here instead.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh loads currentUrl instead of calling reload(). After an error the WebView shows
     * about:blank, and reload() would only reload that blank page, while currentUrl still holds
     * the page that failed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                // The event is consumed even when the WebView has been destroyed.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    protected boolean isDetailActivity() {
    	return false;
    }
    
	/**
	 * Resumes the WebView's timers and rendering through reflection, restarts cookie syncing and
	 * marks the activity as visible for the retry dialog.
	 */
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Mirrors onResume in reverse, so no retry dialog is shown while the activity is paused.
	 */
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
	}

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * lastUrl holds the most recent URL loaded in place or handed to another app; the about:blank
     * branch of handleUrlLoading replays it.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URL first, so lastUrl changes even when no app can take the intent. On any
         * exception it shows the given message unless the id is 0, and returns false. The callers
         * in handleUrlLoading ignore the result and consume the link either way.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like startIntentWithFallback, except that IntentLauncher builds the intent from the URI
         * and scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        /**
         * about:blank is skipped so the blank page loaded by showRetryDialog leaves currentUrl
         * pointing at the page that failed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Ends the loading state started in onPageStarted and flushes cookies to storage once the
         * page is done.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }    
            
            CookieSyncManager.getInstance().sync();
        }
        
        /**
         * Pre-N callback: a null or empty URL is consumed so the WebView loads nothing, and
         * lastUrl takes that value.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);

                return handleUrlLoading(view, uri);
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * API 24 and later call this overload; it skips the null and empty checks and goes
         * straight to the shared handler.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * Checks run in a fixed order: app links, then the special schemes, then external-scheme
         * mode, then the asset folder and about:blank. Anything left is recorded and loaded by the
         * WebView. Returning true stops the WebView from loading the URL itself.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed; a failed launch shows a toast with the link's display
            // name, and lastUrl is updated either way.
            if (UriUtils.isAppLink(uri)) {
                boolean result = IntentLauncher.launchUri(Html37314.this, uri);
                if (!result) {
                    String name = UriUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, name), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }

            // The phone number is pulled out of the URI and rebuilt before the dial intent is
            // sent, so the dialer opens without placing the call.
            if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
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
            }

            // In external mode, web URIs load in the WebView and every other URI is converted by
            // IntentFactory and opened outside. A missing handler app gives a toast, but the link
            // is still consumed.
            if (externalSchemeHandling) {
                Uri httpUri = null;
                String httpUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    httpUri = IntentFactory.toExternalUri(uri);
                    httpUrl = httpUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), httpUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = httpUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (httpUri != null) {
                            String name = UriUtils.getDisplayUrl(httpUri);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, name), Toast.LENGTH_SHORT).show();

                            this.lastUrl = httpUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }

                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load its own asset folder
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Hand the last URL to the scheme handlers again, or reload it in the WebView
                Uri lastUri = null;
                boolean shouldOpen = false;

                // Replays the previous target. If lastUrl is "mailto:a@b", its scheme is in the
                // list, so handleUrlLoading sends the mail intent again. If lastUrl is an http
                // page, its scheme is not in the list, so loadUrl loads it in the WebView.
                lastUri= Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    shouldOpen = "andromo".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme)

                            ;
                }

                if (shouldOpen) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            }

            this.lastUrl = url;

            return false;
        }

        /**
         * Passes every request through to the default handling, so nothing is intercepted.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * Acts only when the failing URL is the current page, so failed images or scripts inside a
         * page raise no dialog. The dialog also needs the activity resumed and not finishing, so
         * no window opens while it is in the background or closing.
         */
        private void showRetryDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // The blank page hides the browser's built-in error page; Back in onKeyDown steps
                // over it and the failed page.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37314.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still names the failed page, because onPageStarted
                                // ignored the blank page, so Retry loads the real page again.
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
         * Pre-M callback, reported only for the main page load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        /**
         * The newer callback also reports failed subresources; the URL comparison in
         * showRetryDialog filters those out.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Removes and destroys the dead WebView and nulls the field. The null checks in
         * invokeWebViewMethod, the refresh item, onKeyDown and onSaveInstanceState then skip it.
         * Returning true tells the framework the app has handled the crash, so the app process is
         * not killed.
         */
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    /**
     * Chrome client for web storage quotas and geolocation prompts.
     */
    final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * With both permissions already granted, the origin is allowed without being remembered
         * (retain is false). Otherwise the request is parked in geoCallback and geoOrigin, and the
         * user sees either a rationale dialog or the system request directly. When geolocation is
         * disabled the prompt is denied at once.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37314.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html37314.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37314.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html37314.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the pending origin right away; OK asks the system,
                                // and onRequestPermissionsResult answers the callback afterwards.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37314.this, locationPermissions, 1);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with Back or an outside tap also denies, so the
                        // page is never left without an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html37314.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)

                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html37314.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Handles only request code 1 while a geolocation request is pending. Location is allowed only
     * if at least one result came back and all were granted. For example, [GRANTED, DENIED] gives
     * false, and an empty array from an interrupted request also gives false. The pending fields
     * are then cleared so the callback is answered once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = true;

            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            } else {
                allow = false;
            }

            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Back is taken by the WebView only when it has history and goBackOverErrorPages reports that
     * it went back; otherwise the activity handles the key as usual.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * The toolbar title string doubles as the analytics title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37314_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state is what onCreate restores when no navigation extra is present; with a null
        // webView no WebView state is saved.
        if (webView != null) {
            webView.saveState(outState);
        }
    }
}
