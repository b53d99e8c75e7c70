/*
 * Hosts a full-screen WebView that shows bundled HTML pages or a configured content URL, and sends
 * links with special schemes to other apps through intents. HtmlWebViewClient decides for each
 * navigation whether the WebView loads it or an outside app handles it, and records the last
 * requested URL in lastUrl so that it can replay it later. On a main-page load error it blanks the
 * view and offers a retry. HtmlChromeClient answers page geolocation prompts, and
 * onRequestPermissionsResult completes them when a runtime permission request is needed. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and keep the resumed flag that
 * controls whether error dialogs may appear.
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

public class Html37439 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Main-page URL of the latest load other than about:blank, set in onPageStarted; refresh,
     * Retry and load-error matching all use it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the error dialog is shown only while the activity
     * is in the foreground.
     */
    private boolean resumed;

    /**
     * -1 means no theme has been resolved yet; onCreate fills it in once.
     */
    int themeId = -1;
    private int pendingCode = -1;
    /**
     * When true, non-web links go to outside apps, and sms links skip their own branch and fall
     * into that general external path.
     */
    private boolean useExternalHandler = false;
    /**
     * Set while a page is loading so that onCreateOptionsMenu can expand the refresh item if the
     * menu is built mid-load.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt waiting on a runtime permission request; it is held here until
     * onRequestPermissionsResult or the rationale dialog answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * access only if every one of them is granted.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one reachability object.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    
    final class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String origin, String database, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated; for example, a 5 MB estimate raises the
            // quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If geolocation is turned off for this screen, every prompt is denied without asking
            // the user, and the decision is not remembered (third argument false).
            if (!Html37439.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // The prompt is allowed straight away only when both fine and coarse location are
                // already granted.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html37439.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Html37439.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                } else {
                    // Stores the callback and origin before the request so that the asynchronous
                    // permission result or a dialog button can answer the right prompt.
                    Html37439.this.geoCallback = callback;
                    Html37439.this.geoOrigin = origin;
                    // If the system says a rationale should be shown, the user sees an explanation
                    // first; a positive answer requests the permissions and a negative answer or
                    // cancel denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37439.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html37439.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String permissionMessage = Html37439.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses request code 1, which onRequestPermissionsResult
                                        // matches to find this pending prompt.
                                        ActivityCompat.requestPermissions(Html37439.this, Html37439.locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html37439.this.geoCallback.invoke(Html37439.this.geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html37439.this)
                            .setMessage(permissionMessage)
                            .setPositiveButton( android.R.string.ok, listener)
                            .setNegativeButton( android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Html37439.this.geoCallback.invoke(Html37439.this.geoOrigin, false, false);
                                }
                            })
                            .create()
                            .show();
                    } else {
                        // No rationale is needed, so the request goes straight to the system
                        // dialog with the same request code 1.
                        ActivityCompat.requestPermissions(Html37439.this, locationPermissions, 1);
                    }
                }
            }
        }
    }
    
    final class HtmlWebViewClient extends WebViewClient {
        /**
         * The last navigation target this client saw, including ones handed to outside apps; the
         * about:blank branch of handleUrlOverride replays it.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, String url) {
            // Only failures of the current main page are handled, so errors for images, scripts or
            // other sub-resources with different URLs are ignored.
            if (Html37439.this.currentUrl == null || !Html37439.this.currentUrl.equals(url)) {
                return;
            }
            // Replaces the error page. onPageStarted skips about:blank, so currentUrl still holds
            // the failed URL for Retry and for the refresh item.
            view.loadUrl("about:blank");

                // Showing a dialog on a paused or finishing activity has nowhere to attach, so in
                // that case the page is only blanked.
                if (Html37439.this.resumed && !Html37439.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37439.this);
    builder.setTitle("No Internet connection");
    builder.setMessage("Please check your connection and try again.");
    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Html37439.this.currentUrl != null) {
                view.loadUrl(Html37439.this.currentUrl);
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

        /**
         * Builds an intent for the URL and scheme and starts it, returning false and showing a
         * toast on any failure; lastUrl is recorded first so the target is remembered even if
         * nothing opens it.
         */
        private boolean launchExternalIntent(Uri url, String scheme) {
            lastUrl = url.toString();
            try {
            Intent appIntent = IntentLauncher.createIntent(url, scheme);
             Html37439.this.startActivity(appIntent);
                return true;
            } catch (Exception ex) {
           Toast.makeText(Html37439.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               
            }
            return false;
        }

        /**
         * Returns true when the app has dealt with the URL itself and false when the WebView
         * should load it. Branches are checked in order, so special schemes win over the
         * external-handler setting; sms is the exception, since it is handled here only when
         * useExternalHandler is off.
         */
        private boolean handleUrlOverride(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // special case for andromo: URLs
            if (UriUtils.isAppLink(url)) {
               // App links go to IntentLauncher, and a toast shows the display form of the URL if
               // it cannot launch them.
               if (!IntentLauncher.launchUri(Html37439.this, url)) {
                    Toast.makeText(Html37439.this.getApplicationContext(), Html37439.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            // special case for tel: URLs
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the tel URL and rebuilt before a DIAL intent
                // is sent, so the dialer opens without placing a call.
                Uri dialUrl = IntentFactory.buildUri(UriUtils.getPhoneNumber(url), 5432);
                startIntentWithFallback("android.intent.action.DIAL", dialUrl, R.string.dialer_not_available);
                return true;
            // special case for sms URLs
            } else if (!Html37439.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUrl = IntentFactory.buildUri(url, 5432);
                // The launch result is ignored; the WebView is told the URL was handled either
                // way.
                launchExternalIntent(smsUrl, scheme);
                return true;
            // special case for mailto URLs
            } else if ("mailto".equals(scheme)) {
                Uri mailUrl = IntentFactory.buildUri(url, 5418);
                startIntentWithFallback("android.intent.action.VIEW", mailUrl, R.string.no_email_clients_configured);
                return true;
            // special case for geo URLs
            } else if ("geo".equals(scheme)) {
                Uri mapUrl = IntentFactory.buildUri(url, 5418);
                startIntentWithFallback("android.intent.action.VIEW", mapUrl, R.string.no_app_found_to_open_map_location);
                return true;
            // special case for market URLs
            } else if ("market".equals(scheme)) {
                Uri marketUrl = IntentFactory.buildUri(url, 5432);
                startIntentWithFallback("android.intent.action.VIEW", marketUrl, R.string.no_app_found_to_open_market_link);
                return true;
            // special case for Youtube URLs
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUrl = IntentFactory.buildUri(url, 5383);
                startIntentWithFallback("android.intent.action.VIEW", youtubeUrl, R.string.no_app_found_to_open_url);
                return true;
            // if external handler desired
            } else if (Html37439.this.useExternalHandler) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(url)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(url);
                    externalUrl = externalUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Html37439.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(url)) {
                        Toast.makeText(Html37439.this.getApplicationContext(), Html37439.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html37439.this.getApplicationContext(), Html37439.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html37439.this.getApplicationContext(), Html37439.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            // the error handler loads 'about:blank', so re-load the last url requested
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                boolean replayUrl = false;
                // A lastUrl with one of the special schemes handled above is passed back through
                // this method so that the outside app is launched again; any other lastUrl is
                // loaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    replayUrl =  "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                        "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
                        "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                        "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                }
                if (!replayUrl) {
                    view.loadUrl(lastUrl);
                } else {
                    handleUrlOverride(view, lastUri);
                }
                return true;
            // by default we'll store the URL loaded
            } else {
                // Ordinary URLs load in the WebView, and lastUrl tracks them for a later
                // about:blank replay.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Starts an intent with the given action and URI. On failure it shows the given message
         * and returns false, and an errorMessage of 0 turns the toast off. lastUrl is updated
         * before the attempt.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

            @Override
            public  WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
               
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // Null or empty URLs are blocked by returning true; the equals check comes after
                // the null test so a null URL cannot throw.
                if (urlString != null && !urlString.equals("")) {
                    return handleUrlOverride(view, Uri.parse(urlString));
                }
                lastUrl = urlString;
                return true;
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 24 and later the WebView calls this overload instead, and it goes through
                // the same handleUrlOverride logic.
                return handleUrlOverride(view, request.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Both error callbacks funnel into handleLoadError, which filters by currentUrl.
                handleLoadError(view, failingUrl);
            }
            
            @Override
            @TargetApi(android.os.Build.VERSION_CODES.N)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                error.getErrorCode();
                handleLoadError(view, request.getUrl().toString());
            }
            
            @Override
            public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
 
                // Returning true tells the WebView the app dealt with the dead renderer, so the
                // process keeps running. The view is detached, destroyed and set to null, and the
                // other methods that use webView check for null first.
                if (Html37439.this.webView != null) {
                    ((ViewGroup) Html37439.this.webView.getParent()).removeView(Html37439.this.webView);
                    Html37439.this.webView.destroy();
                    Html37439.this.webView = null;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
                // about:blank is the error placeholder, so it must not replace the real URL that
                // Retry and refresh reload.
                if (!urlString.equals("about:blank")) {
                    Html37439.this.currentUrl = urlString;
                }
                Html37439.this.pageLoading = true;
                // Expands the refresh item's action view for the length of the load;
                // onPageFinished collapses it.
                Html37439.this.updateRefreshItem();
            }
        
            @Override
            public void onPageFinished(WebView view, String url) {
                Html37439.this.pageLoading = false;
                if (Html37439.this.refreshItem != null) {
                    android.support.v4.view.MenuItemCompat.collapseActionView(Html37439.this.refreshItem);
                }
                // Writes the cookies from this page load to storage.
                CookieSyncManager.getInstance().sync();
            }
        }

    /**
     * Looks up a public no-argument WebView method by name and calls it, and ignores any lookup or
     * call failure. It does nothing once the renderer crash handler has cleared webView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * refreshItem is null until the options menu has been created, so calls made before then have
     * no effect; onCreateOptionsMenu repeats the call if a load is still in progress.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37439_activity_title);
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
        // Asks the shared static reachability object with the key "material".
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
        
        // Resolves the theme only when no value has been stored yet.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

         setToolbarTitle(R.string.Html37439_activity_title);

                // Must run before CookieSyncManager.getInstance is used in onResume, onPause and
                // onPageFinished.
                CookieSyncManager.createInstance(this);
            
                this.webView = (WebView) findViewById(R.id.webView1);
                // Both clients are attached before any loadUrl below, so the first page load
                // already passes through the override and error handling.
                this.webView.setWebChromeClient(new HtmlChromeClient());
                if (this.geolocationEnabled) {
                    this.webView.getSettings().setGeolocationEnabled(true);
                }
                this.webView.setWebViewClient(new HtmlWebViewClient());
                this.webView.getSettings().setJavaScriptEnabled(true);
                this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            
                this.webView.getSettings().setLightTouchEnabled(true);
                this.webView.getSettings().setDatabaseEnabled(true);
                // Page database files are stored under this app's own data directory.
                this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
                this.webView.getSettings().setDomStorageEnabled(true);

                // allow mixed secure/non-secure content and accept third party cookies
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and later, mixed-content compatibility mode and third-party
                    // cookies are enabled; older versions skip these calls.
                    this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
                }

                // enable plugins
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
                    this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                }

                // enable zooming by default
                this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
                // Keeps pinch zoom but hides the on-screen zoom buttons; the other zoom-related
                // settings all follow zoomEnabled together.
                this.webView.getSettings().setDisplayZoomControls(false);
                this.webView.getSettings().setSupportZoom(this.zoomEnabled);
                this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
                this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

                // download listener to support downloads via external apps
                this.webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Each download is handed to an app that can view the URL with its MIME type;
                    // if none exists, IntentLauncher opens the URL or shows a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        Html37439.this.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        IntentLauncher.openUrlOrToast(webView.getContext(), url);
                    }
                }});

                // Picks the first page in priority order: a page path passed in the launching
                // intent, then saved WebView state, then the content URL from string resources.
                String pagePath = "";
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    pagePath = activityIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
                }
                if (pagePath != null && !pagePath.equals("")) {
                     String pageUrl = "file:///android_asset/Html37439";
                     pageUrl += pagePath;
                     webView.loadUrl(pageUrl);
                } else if (savedInstanceState != null) {
                    // Pairs with saveState in onSaveInstanceState and restores the back-forward
                    // history after recreation.
                    webView.restoreState(savedInstanceState);
                } else {
                    
                 String contentUrl = getString(R.string.Html37439_webview_content);
                  webView.loadUrl(contentUrl);
                }
                // Loads the content ad into the layout's ad container after the WebView is set up.
                AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
            // Kept so that page start and finish events can expand and collapse this item's action
            // view.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.pageLoading) {
                updateRefreshItem();
            }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the base class reports a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through WebView history and only then falls through to the activity.
        // webView is null after a renderer crash.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            // If going back over error pages does not consume the key, the key falls through to
            // the default handling below.
            if (goBackOverErrorPages(this.webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            if (this.currentUrl != null) {
                // Reloads currentUrl rather than calling reload, because after a load error the
                // view shows about:blank and reload would only refresh that blank page.
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, which stops load errors
        // from opening dialogs until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 with a pending prompt belongs to the geolocation flow; any other result goes to
        // the base class.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean havePermissions = true;
            if (grantResults.length > 0) {
                int count = grantResults.length;
                for (int index = 0; index < count; index++) {
                    // Every result must be granted; for example, [granted, denied] denies the
                    // prompt.
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        havePermissions = false;
                        break;
                    }
                }
            } else {
                // An empty result array, which the system gives when the request is interrupted,
                // counts as a denial.
                havePermissions = false;
            }
            this.geoCallback.invoke(this.geoOrigin, havePermissions, false);
            // Clears the pending prompt so that a later result with code 1 cannot answer it a
            // second time.
            this.geoCallback = null;
            this.geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, and sets resumed so that load errors may show
        // the retry dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is saved into the bundle.
        if (this.webView != null) {
            // Skipped when a renderer crash has already destroyed and cleared the WebView.
            this.webView.saveState(outState);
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
        // Supplies the layout that holds the webView1 and contentAdLayout views used in onCreate.
        setContentView(R.layout.webview_main);
    }

}
