/*
 * Shows a local or configured web page in a WebView inside a toolbar activity and decides what
 * happens to link clicks, load errors, downloads and page location requests. onCreate sets up the
 * WebView, installs LinkWebViewClient and ChromeWebClient, and then picks what to load: a page
 * named by an intent extra under the asset folder, else saved WebView state, else a URL from a
 * string resource. LinkWebViewClient writes the shared loading and currentUrl fields, which drive
 * the refresh item's spinner, the refresh action and the Retry dialog. It also checks each URL's
 * scheme to decide whether another app opens it. ChromeWebClient holds a geolocation callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it for request
 * code 1, while the lifecycle methods forward pause and resume to the WebView and cookie syncing
 * and track whether the activity is in the foreground.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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

/**
 * Fills in the base activity's hooks with fixed answers: layout, analytics title and type,
 * toolbar, detail flag and parent reachability.
 */
public class Html37469 extends AndromoActivity {
    // Location permissions requested for web page geolocation.
    private static String[] locationPermissions = { 
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Helper for determining if the parent activity is reachable.
     */
    private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
    
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Set in onResume and cleared in onPause; the Retry dialog is only built while this is true
     * and the activity is not finishing.
     */
    private boolean resumed;
    /**
     * Becomes null once onRenderProcessGone destroys the view, after which every WebView action in
     * this class is skipped.
     */
    WebView webView;
    /**
     * Last URL reported to onPageStarted other than about:blank, so it still names the real page
     * after an error swaps in the blank page; refresh and Retry both reload it.
     */
    private String currentUrl;
    /**
     * Assigned in onCreateOptionsMenu and null until then, which is why each use checks it first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate asks ThemeResolver only while it still holds -1.
     */
    int themeId = -1;
    
    private int pendingFlag = -1;
    
    /**
     * Fixed at false here, so every scheme not handled earlier in handleUrl falls to its last
     * branch and loads in the WebView; when true, sms and smsto links also go to the external
     * branch.
     */
    private boolean openExternally = false;
    /**
     * While false, every page location request is denied at once and the WebView's geolocation
     * setting is never switched on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom-related WebView settings in onCreate; the on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;
    
    /** Our geolocation on show prompt callback. */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    
    /** Our geolocation on show prompt callback's origin. */
    private String pendingGeoOrigin = null;
    
    /** Handles details of link behavior. */
    final class LinkWebViewClient extends WebViewClient {
        /**
         * Most recent URL that handleUrl handled or let load; when the WebView is sent to
         * about:blank, handleUrl replays this target instead.
         */
        String lastUrl = "";
        
        /** @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String) */
        @Override
        public final void onLoadResource(WebView view, String url) {
        }
        
        /** @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String) */
        @Override 
        public final void onPageFinished(WebView view, String url) {
            // Ends the load and collapses the refresh action view, which stops the spinner that
            // onPageStarted expanded.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            // Pushes cookies the page set into persistent storage after every completed page.
            CookieSyncManager.getInstance().sync();
        }
        
        /** @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap) */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped because handleLoadError loads it in place of a failed page;
            // storing it would make refresh and Retry reload the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            
            // The flag is set before the spinner starts so that a menu created later during this
            // load also expands it.
            loading = true;
            startLoadingIndicator();
        }
        
        /** @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String) */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback form; both overloads pass the failing URL to handleLoadError, which
            // ignores it unless it is the main page.
            handleLoadError(view, failingUrl);
        }

        /** @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError) */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, 
                WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with currentUrl in handleLoadError, so an error for a
            // subresource whose URL differs from the page URL shows no dialog.
            handleLoadError(view, request.getUrl().toString());
        }
        
        /** @see android.webkit.WebViewClient#onRenderProcessGone(android.webkit.WebView, android.webkit.RenderProcessGoneDetail) */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app has handled the dead renderer. The WebView
            // is destroyed and set to null, so code below that uses webView must check for null,
            // as onOptionsItemSelected, onSaveInstanceState, callWebViewMethod and onKeyDown do.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                // After removal from its parent the view is destroyed and the field cleared, so
                // later callbacks find null rather than a dead view.
                webView.destroy();
                webView = null;
            }
            
            return true;
        }
        
        /** @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String) */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
            return super.shouldInterceptRequest(view, url);
        }
        
        /** @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest) */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; hands the request URI straight to handleUrl, whose return value
            // tells the WebView whether to load it.
            return handleUrl(view, request.getUrl());
        }
        
        /** @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String) */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Abort if null;
            if ((url == null) || url.equals("")) {
                // A null or empty URL is swallowed: returning true keeps the WebView from loading
                // anything, and lastUrl takes that value.
                lastUrl = url;
                return true;
            }
            
            return handleUrl(view, Uri.parse(url));
        }
        
        /**
         * Decides how the given URI is handled: web links and special schemes are passed to other
         * apps, everything else may be loaded by the WebView.
         * @param view The original WebView that the intent is coming from.
         * @param uri The URI to handle.
         * @return true if the WebView should not load the URI itself, otherwise false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Branches are tested in order and the first match wins, so a tel link is dialed even
            // when openExternally is true.
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            
            // The app's own andromo: links are always opened as screens, never inside this WebView. Returning
            // true even on failure keeps the page from navigating.
            if (UriUtils.isAppLink(uri)) {
                // When launchUri reports false, a toast shows the link's display form, and lastUrl
                // still records the URI.
                boolean result = IntentLauncher.launchUri(Html37469.this, uri);
                if (!result) {
                    Toast.makeText(getApplicationContext(), 
                            getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(uri)), 
                            Toast.LENGTH_SHORT).show();
                }
                
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled from the URI and rebuilt with IntentFactory.buildUri
                // before the dialer opens; with no dialer a toast appears and the page stays put.
                launchIntentOrToast(Intent.ACTION_DIAL, 
                        IntentFactory.buildUri(
                                UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto links go through launchWithPackage, which builds the intent from
                // the scheme rather than using a plain action.
                launchWithPackage(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches each open with ACTION_VIEW and
                // a scheme-specific toast when no app can take them, and all return true so the
                // WebView never loads them.
                launchIntentOrToast(Intent.ACTION_VIEW, 
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, 
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, 
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, 
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // Declared outside the try so the catch block can tell whether the failure came
                // before or after the external URI was built.
                Uri newUri = null;
                String url = null;
                try {
                    // A URI that isWebUri accepts is loaded in place: returning false lets
                    // the WebView load it.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    
                    // Other URIs are converted for outside apps and opened; a missing app is
                    // caught right here with its own toast, so this path still records the URL and
                    // returns true.
                    newUri = IntentFactory.toExternalUri(uri);
                    url = newUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), 
                            R.string.no_app_found_to_open_url, 
                            Toast.LENGTH_SHORT).show();
                    }
                    
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    // Any other exception lands here; the toast names the original URI, or newUri
                    // if conversion had already succeeded, and every path out returns true.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),  
                                        Toast.LENGTH_SHORT).show();
                    } else {
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(), 
                                    getString(R.string.failed_to_open_url,  UriUtils.getDisplayUrl(newUri)), 
                                Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), 
                                    getString(R.string.failed_to_open_url,  UriUtils.getDisplayUrl(uri)), 
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    lastUrl = urlString;
                    return true;
                }
            } else {
                // The asset webkit folder URL always loads in place and is not recorded in
                // lastUrl.
                if (!"file:///android_asset/webkit/".equals(urlString)) {
                    // A jump to about:blank is replaced by the previous target. Example: after an
                    // http link set lastUrl, a following about:blank makes the WebView load that
                    // http page again and returns true so the blank page never shows.
                    if ("about:blank".equalsIgnoreCase(urlString)) {
                        Uri lastUri = Uri.parse(lastUrl);
                        boolean isAppScheme = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            // The scheme list matches the earlier branches of handleUrl, so those
                            // URIs go back through handleUrl to another app rather than into the
                            // WebView.
                            isAppScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                                    || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                    || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                    || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        }
                        if (isAppScheme) {
                            handleUrl(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        
                        return true;
                    }
                    
                    // Ordinary URLs are recorded and return false, so the WebView loads them
                    // itself.
                    lastUrl = urlString;
                    return false;
                } else {
                    return false;
                }
            }
        }
        
        /**
         * Builds an intent for the given URI and scheme and launches it.
         * @param uri The URI to use.
         * @param scheme The scheme of the URI (such as sms or smsto).
         * @return true if the activity was started, otherwise false if an exception occurred.
         */
        private boolean launchWithPackage(Uri uri, String scheme) {
            // Recorded before the attempt, so lastUrl names this URI even when no app accepts it.
            lastUrl = uri.toString();
            
            try {
                // Any exception from building or starting the intent, not only
                // ActivityNotFoundException, turns into a toast and a false result.
                Intent intent = 
                    IntentLauncher.createIntent(uri, scheme);
                
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), 
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            
            return true;
        }
        
        /**
         * Attempts to launch an intent with the given action and URI.
         * @param action The action, such as Intent.ACTION_DIAL.
         * @param uri The URI.
         * @param messageId The ID of the error message to show in a toast, or 0 for no message.
         * @return true if the intent was launched successfully, otherwise false.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int messageId) {
            boolean result;
            // As in launchWithPackage, lastUrl is set before the launch so an about:blank that
            // follows can replay this URI.
            lastUrl = uri.toString();
            
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                // A messageId of 0 suppresses the toast; every caller in handleUrl passes a real
                // message.
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), 
                        messageId,
                        Toast.LENGTH_SHORT).show();
                }
                
                result = false;
            }
            
            return result;
        }
        
        /**
         * Handles a failure to load a web page.
         * @param view The view that is displaying the content that can't be loaded.
         * @param failingUrl The URL that could not be loaded.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the page stored in currentUrl is handled; failures of other URLs
            // are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replace the failed page with a blank one.
                view.loadUrl("about:blank");
                
                // The dialog is built only while the activity is in the foreground and not being
                // torn down; otherwise just the blank page remains.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html37469.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reads currentUrl when tapped, and it still holds the
                                // failed page because about:blank is never stored there.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }    

    /** Chrome client extensions. */
    final class ChromeWebClient extends WebChromeClient {        
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each database quota request is granted double the estimated size. Example: an
            // estimatedSize of 5,000,000 bytes sets the quota to 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        /** @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(java.lang.String, android.webkit.GeolocationPermissions.Callback) */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // The last false means the answer is not remembered, so the page's next request
                // comes through this method again.
                callback.invoke(origin, false, false);
                return;
            }
                
            // Location is granted straight away only if both fine and coarse location are already
            // held.
            if (ContextCompat.checkSelfPermission(Html37469.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html37469.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission already granted so no need to get it now.
                callback.invoke(origin, true, false);
            } else {
                // Set pending callback and origin to be reused in onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                
                // Request directly when no rationale needs to be shown.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html37469.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html37469.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                
                // With no rationale needed, the system prompt appears at once; request code 1 is
                // what onRequestPermissionsResult looks for.
                if (!showRationale) {
                    ActivityCompat.requestPermissions(Html37469.this, locationPermissions, 1);
                } else {
                    // Otherwise an explanation comes first: OK requests the permissions, while
                    // Cancel or dismissing the dialog denies the page's request.
                    String message = getString(R.string.location_permission_request);
                    
                    OnClickListener clickListener = new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html37469.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.
                                        invoke(pendingGeoOrigin, false, false);
                            }
                        }
                    };
                    
                    OnCancelListener cancelListener = new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    
                    new AlertDialog.Builder(Html37469.this)
                        .setMessage(message)
                        .setPositiveButton( android.R.string.ok, clickListener)
                        .setNegativeButton( android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener).create().show();
                }
            }
        }
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Handled here only for request code 1 with a held callback and origin; any other result
        // goes to the base activity.
        if ((requestCode == 1) && 
                (pendingGeoCallback != null) && 
                (pendingGeoOrigin != null)) {
            // Starts false so an empty grantResults array, which the platform sends when the
            // request is interrupted, denies location.
            boolean allowed = false;
            
            // Allowed only when every requested permission was granted.
            if (grantResults.length > 0) {
                allowed = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing both fields means a later result with code 1 and no new prompt goes to the
            // base class instead of reusing a spent callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    /**
     * Starts the spinning refresh icon.
     */
    protected final void startLoadingIndicator() {
        // Expanding the refresh item's action view shows the spinner; before the menu exists
        // nothing happens, and onCreateOptionsMenu catches up using loading.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
     @Override
    protected boolean getHandleCustomWindowColor() {
            return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings given to the base activity for analytics.
        return getString(R.string.Html37469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentReachability helper, passing this activity and the string
        // material.
        return helper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /** @see com.EltaLio.AndromoActivity#onBackPressed() */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }    
    
    
    /** @see AndromoActivity#onCreate(Bundle) */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            
        if (this.themeId == -1) {
            // ThemeResolver runs only when no theme id has been set yet.
            this.themeId = ThemeResolver.resolve(this);
        }
        
        // Set the title to display.
        setToolbarTitle(R.string.Html37469_activity_title );

        // This is required so that the cookie manager will run
        CookieSyncManager.createInstance(this);
        
        // Both clients are installed before any load, so the first page already passes through
        // LinkWebViewClient and ChromeWebClient.
        webView = (WebView)findViewById(R.id.webView1);
            
        webView.setWebChromeClient(new ChromeWebClient());
        // The WebView's own geolocation setting follows the field; ChromeWebClient also checks the
        // field before granting anything.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
                
        webView.setWebViewClient(new LinkWebViewClient());
        // Page scripts get JavaScript, automatic window opening, database storage under the app's
        // databases folder and DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and newer, mixed content loads in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on API 8 and newer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled switches pinch zoom, overview fit and the wide viewport together; with it
        // true, a wide page first appears zoomed out to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {            
            @Override
            public final void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
                // Let another app view the file; otherwise open the URL.
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The file is offered to any app that views its MIME type; if none exists,
                // openUrlOrToast is tried with the URL itself.
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });
        
        // See if there is a page navigation defined.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, and the check below treats that
            // the same as an empty string.
            page = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        } 
        
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html37469" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else { 
            webView.loadUrl(getString(R.string.Html37469_webview_content));
        }
        

        // See if we need to show an ad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad layout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has begun, so the spinner is expanded here if loading
        // is already true.
        refreshItem = menu.findItem(R.id.refresh);
        
        if (loading) {
            startLoadingIndicator();
        }
            
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle web view backward navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            // Back steps through WebView history only when goBackOverErrorPages returns true;
            // otherwise the activity's normal back handling runs.
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Refresh loads currentUrl rather than calling reload(), so after an error the
                // real page replaces about:blank; reload() is used only before any page has
                // started.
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
        
        // Called by name through callWebViewMethod, which does nothing once webView is null.
        callWebViewMethod("onPause");
                
        // This is to stop the cookie manager
        CookieSyncManager.getInstance().stopSync();
        
        // Cleared after pausing so handleLoadError builds no dialog while the activity is in the
        // background.
        resumed = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        
        // This is to start the cookie manager
        CookieSyncManager.getInstance().startSync();
        
        // Set last, once the WebView and cookie syncing have resumed, so the error dialog may
        // appear again.
        resumed = true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is saved.
        if (webView != null) {
            // The saved history is what onCreate restores when it is recreated without a page
            // extra.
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
    
    /**
     * Calls the WebView method with the name (no arguments) of the given method if the method exists.
     * @param name The method name.
     */
    private void callWebViewMethod(String name)
    {
        // Looks up a public no-argument WebView method by name at run time; if the method is
        // missing or throws, the call is silently skipped.
        if (webView != null)
        {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ex) {
                // Ignore.
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }
}
