/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity. onCreate sets up JavaScript,
 * storage, zoom, cookies and downloads, then loads one of three things: an asset page named by the
 * launching intent, the saved WebView state, or a URL from a string resource. A nested chrome
 * client answers database quota and geolocation prompts; it parks a geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult delivers the system
 * answer. A nested WebViewClient routes link loads, handing app links and phone, SMS, mail, map,
 * market and video schemes to other apps through intents. It records lastUrl so a blanked page can
 * be retried. Page start and finish toggle pageLoading and the refresh action view, and lifecycle
 * callbacks pause and resume both the WebView and cookie syncing.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html37383 extends AndromoActivity {
    /**
     * Set to null by onRenderProcessGone after the view is destroyed, so the menu, lifecycle,
     * save-state and key handlers all check it for null before use.
     */
    WebView webView;
    /**
     * A value of -1 means no theme has been chosen yet; onCreate resolves one only in that case.
     */
    int themeId = -1;
    private int pendingIndex = -1;
    /**
     * Switches handleUrlLoading between two routing modes. When true, SMS links skip their own
     * branch, and every non-web URI outside the named schemes is converted and opened outside the
     * WebView.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every page
     * request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom-related settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the last started URL other than about:blank, so refresh and the retry dialog reload
     * the page that failed rather than the blank page shown in its place.
     */
    private String currentUrl;
    /**
     * Stays null until the options menu is created, so the loading indicator calls are no-ops
     * before then.
     */
    MenuItem refreshMenuItem;
    /**
     * Static, so every instance of this activity shares one reachability helper.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * True only between onResume and onPause; the retry dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * Together with pendingGeoOrigin, holds a geolocation prompt awaiting the user's permission
     * choice; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public Html37383() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.themeId == -1) {
            // Runs after super.onCreate, and only when no theme id was set beforehand.
            this.themeId = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Html37383_activity_title);
        // Creates the cookie sync singleton that onResume, onPause and onPageFinished later fetch
        // with getInstance, so it must come before those calls.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html37383.ArchiveChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        // Both clients are installed before any loadUrl below, so the first page already gets link
        // routing, error handling and the loading indicator.
        this.webView.setWebViewClient(new Html37383.LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name, e.g.
        // /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mixed-content mode allows some insecure subresources on secure pages.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugin state is only set on platform levels above ECLAIR_MR1.
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works without on-screen buttons, and wide viewport
        // plus overview mode open pages zoomed out to fit the screen width.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Offers each download URL, with its MIME type, to any app that can view it. When no
        // activity matches, the URL goes to IntentLauncher.openUrlOrToast instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html37383.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    com.EltaLio.IntentLauncher.openUrlOrToast(Html37383.this.webView.getContext(), url);
                }

            }
        });
        String navigationPage = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if(navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html37383" + navigationPage;
            this.webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html37383_webview_content));
        }

        // Fills contentAdLayout with a content-placement ad; onDelayedAdLoad repeats this same
        // call.
        com.EltaLio.AdLoader.loadAd(this, (android.widget.LinearLayout)this.findViewById(R.id.contentAdLayout), com.EltaLio.AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Supplies the layout in which onCreate finds webView1 and contentAdLayout.
     */
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html37383_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the fixed key "material".
        return parentReachability.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu may be built after a page has already started loading, so the indicator state
        // is applied here too.
        this.getMenuInflater().inflate(com.EltaLio.R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                // Reloads currentUrl rather than calling reload(), because after an error the
                // WebView shows about:blank while currentUrl still names the failed page. reload()
                // is used only when no page has started yet; with no WebView the item is still
                // consumed.
                if(this.webView != null) {
                    if(this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator; onPageFinished collapses it
     * again.
     */
    protected final void showLoadingIndicator() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }

    }

    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing; onPause reverses both steps and clears resumed.
        this.callWebViewMethod("onResume");
        android.webkit.CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onPause() {
        super.onPause();
        this.callWebViewMethod("onPause");
        android.webkit.CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the bundle so onCreate can restore it when no
        // navigation page is given.
        if(this.webView != null) {
            this.webView.saveState(outState);
        }

    }

    // Invokes a no-argument WebView method by name via reflection; failures are ignored.
    private void callWebViewMethod(String name) {
        if(this.webView != null) {
            try {
                // getMethod finds only public methods; a missing method ends up in the ignored
                // NoSuchMethodException branch.
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            } catch (NoSuchMethodException e) {
                ;
            }
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key goes back through WebView history before leaving the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            // The key is consumed only when the helper reports it moved back; otherwise it goes to
            // the superclass.
            if (goBackOverErrorPages(this.webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        super.onBackPressed();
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        com.EltaLio.AdLoader.loadAd(this, (android.widget.LinearLayout)this.findViewById(R.id.contentAdLayout), com.EltaLio.AdConfig.AdPlacement.CONTENT);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is answered here; every other
        // result goes to the superclass.
        if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // Granted only when there are results and every one of them is granted.
            boolean granted = false;
            // For example, results {GRANTED, DENIED} stop at the second entry with false, and an
            // empty array leaves false.
            if(grantResults.length > 0) {
                granted = true;
                int count = grantResults.length;

                for(int index = 0; index < count; ++index) {
                    int result = grantResults[index];
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument, false, means the WebView does not keep the decision, so the page
            // is asked again next time.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields keeps a later result from answering the same prompt twice.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Chrome client that extends storage quotas and mediates page geolocation requests against the
     * app's runtime location permissions.
     */
    final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size; for example, an estimate of 5 MB yields a
            // 10 MB quota, whatever the current or total quota is.
            long newQuota = estimatedDatabaseSize * 2L;
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * If geolocation is off, the page is denied at once. If both location permissions are
         * held, it is allowed at once. Otherwise the callback is parked, then either a rationale
         * dialog or the system request follows, and the final answer comes through
         * onRequestPermissionsResult or the dialog's deny paths.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(Html37383.this.geolocationEnabled) {
                boolean hasAccessFineLocationAccess = android.support.v4.content.ContextCompat.checkSelfPermission(Html37383.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                boolean hasAccessCoarseLocationAccess = android.support.v4.content.ContextCompat.checkSelfPermission(Html37383.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                // Both fine and coarse permission must be held; holding only one still goes
                // through the request flow.
                if(hasAccessFineLocationAccess && hasAccessCoarseLocationAccess) {
                    callback.invoke(origin, true, false);
                } else {
                    Html37383.this.pendingGeoCallback = callback;
                    Html37383.this.pendingGeoOrigin = origin;
                    // A rationale is shown when either permission calls for one.
                    boolean showRationaleForFineLocation = ActivityCompat.shouldShowRequestPermissionRationale(Html37383.this, "android.permission.ACCESS_FINE_LOCATION");
                    boolean showRationaleForCoarseLocation = ActivityCompat.shouldShowRequestPermissionRationale(Html37383.this, "android.permission.ACCESS_COARSE_LOCATION");
                    if(showRationaleForFineLocation || showRationaleForCoarseLocation) {
                        String message = Html37383.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    // The negative button tells the page location is denied.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html37383.this.pendingGeoCallback.invoke(Html37383.this.pendingGeoOrigin, false, false);
                                        return;
                                    // The positive button is followed by the system permission
                                    // prompt, and its result is delivered to
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37383.this, Html37383.locationPermissions, 1);
                                    default:
                                }
                            }
                        };
                        // Dismissing the dialog by cancelling denies the page the same way the
                        // negative button does.
                        android.support.v7.app.AlertDialog permissionDialog = (new android.support.v7.app.AlertDialog.Builder(Html37383.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Html37383.this.pendingGeoCallback.invoke(Html37383.this.pendingGeoOrigin, false, false);
                            }
                        }).create();
                        permissionDialog.show();
                    } else {
                        // No rationale is needed, so the system request runs directly, with the
                        // same request code the result handler checks.
                        ActivityCompat.requestPermissions(Html37383.this, Html37383.locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * WebViewClient that decides which URLs load in place and which go to other apps, and that
     * turns main-page load errors into a retry dialog.
     */
    final class LinkWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed or launched, kept so a later about:blank load can retry
         * or re-dispatch it; it starts empty.
         */
        String lastUrl = "";

        LinkWebViewClient() {
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads funnel into showRetryDialog, which acts only when the failing
            // URL is the current page.
            this.showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            this.showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads convert the URL to a Uri and share
            // handleUrlLoading.
            Uri uri = request.getUrl();
            return this.handleUrlLoading(view, uri);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrlLoading(view, uri);
            } else {
                // A null or empty URL is consumed without loading anything.
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Returning true keeps the WebView from loading the URI, and false lets it load in place.
         * The checks run in a fixed order, so an app link is handled before any scheme test. Most
         * branches also record lastUrl for the about:blank branch.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed whether or not the launch works; a failure only shows a toast
            // with the displayable URL.
            if(com.EltaLio.UriUtils.isAppLink(uri)) {
                if(!com.EltaLio.IntentLauncher.launchUri(Html37383.this, uri)) {
                    Toast.makeText(Html37383.this.getApplicationContext(), Html37383.this.getString(R.string.failed_to_open_url, com.EltaLio.UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // Opens the dialer with the extracted phone number through ACTION_DIAL, which
                // shows the number rather than placing the call.
                this.startIntentWithFallback("android.intent.action.DIAL", com.EltaLio.IntentFactory.buildUri(com.EltaLio.UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Html37383.this.externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalIntent(com.EltaLio.IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", com.EltaLio.IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", com.EltaLio.IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", com.EltaLio.IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                this.startIntentWithFallback("android.intent.action.VIEW", com.EltaLio.IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                Uri intentUri;
                String intentUriString;
                if(Html37383.this.externalSchemeHandling) {
                    intentUri = null;
                    intentUriString = null;

                    // Web URIs still load in the WebView. Other URIs are converted by
                    // toExternalUri and opened outside, and a missing handler only shows a toast,
                    // so the link stays consumed.
                    try {
                        if(com.EltaLio.UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }

                        intentUri = com.EltaLio.IntentFactory.toExternalUri(uri);
                        intentUriString = intentUri.toString();

                        try {
                            com.EltaLio.IntentLauncher.openUrl(view.getContext(), intentUriString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html37383.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = intentUriString;
                        return true;
                    } catch (Exception e) {
                        if(com.EltaLio.UriUtils.isWebUri(uri)) {
                            Toast.makeText(Html37383.this.getApplicationContext(), Html37383.this.getString(R.string.failed_to_open_url, com.EltaLio.UriUtils.formatForDisplay(com.EltaLio.UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        } else if(intentUri != null) {
                            Toast.makeText(Html37383.this.getApplicationContext(), Html37383.this.getString(R.string.failed_to_open_url, com.EltaLio.UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentUriString;
                            return true;
                        } else {
                            Toast.makeText(Html37383.this.getApplicationContext(), Html37383.this.getString(R.string.failed_to_open_url, com.EltaLio.UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = url;
                        return true;
                    }
                } else if("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if("about:blank".equalsIgnoreCase(url)) {
                    // The previous page was replaced by a blank page; retry the last URL or re-dispatch its external scheme.
                    intentUri = Uri.parse(this.lastUrl);
                    boolean handled = false;
                    if(intentUri != null) {
                        intentUriString = intentUri.getScheme();
                        if("andromo".equals(intentUriString) || "tel".equals(intentUriString) || "mailto".equals(intentUriString) || "geo".equals(intentUriString) || "market".equals(intentUriString) || "vnd.youtube".equals(intentUriString) || "sms".equals(intentUriString) || "smsto".equals(intentUriString)) {
                            handled = true;
                        }
                    }

                    if(handled) {
                        this.handleUrlLoading(view, intentUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }

                    return true;
                } else {
                    // Any other URL in this mode loads in place and becomes lastUrl.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records lastUrl before the launch so a following about:blank can re-dispatch it. A
         * failure shows a toast and returns false, but handleUrlLoading ignores the result and
         * still reports the load as handled.
         */
        private boolean openExternalIntent(Uri externalIntentUri, String externalScheme) {
            this.lastUrl = externalIntentUri.toString();

            try {
                Intent intent = com.EltaLio.IntentLauncher.createIntent(externalIntentUri, externalScheme);
                Html37383.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html37383.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A fallback id of 0 suppresses the toast; any exception from the launch, not only a
         * missing activity, takes the fallback path.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageResId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html37383.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(fallbackMessageResId != 0) {
                    Toast.makeText(Html37383.this.getApplicationContext(), fallbackMessageResId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * about:blank is left out so currentUrl keeps naming the page that showRetryDialog
         * replaced with a blank page.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!url.equals("about:blank")) {
                Html37383.this.currentUrl = url;
            }

            Html37383.this.pageLoading = true;
            Html37383.this.showLoadingIndicator();
        }

        /**
         * Collapses the refresh action view and syncs cookies after each finished page so they are
         * written out.
         */
        public void onPageFinished(WebView view, String url) {
            Html37383.this.pageLoading = false;
            if(Html37383.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html37383.this.refreshMenuItem);
            }

            android.webkit.CookieSyncManager.getInstance().sync();

        }

        /**
         * Removes the dead WebView from its parent, destroys it and nulls the field. Returning
         * true reports the crash as handled; afterwards the null checks elsewhere keep the
         * activity running without a WebView.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(Html37383.this.webView != null) {
                ((ViewGroup) Html37383.this.webView.getParent()).removeView(Html37383.this.webView);
                Html37383.this.webView.destroy();
                Html37383.this.webView = null;
            }

            return true;
        }

        private void showRetryDialog(final WebView view, final String failingUrl) {
            if(Html37383.this.currentUrl != null && Html37383.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing.
                if(Html37383.this.resumed && !Html37383.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37383.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still names the failed page because
                            // onPageStarted did not record the blank page.
                            if(Html37383.this.currentUrl != null) {
                                view.loadUrl(Html37383.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

        }
    }
}
