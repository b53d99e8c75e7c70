/*
 * Hosts a WebView screen that shows bundled HTML assets or a configured start page, with a
 * toolbar, an ad slot, a refresh menu item and back navigation. onCreate configures the WebView
 * and picks the first page: a navigation-page extra resolved under the asset folder, else the
 * restored WebView state, else a URL from a string resource. PageClient keeps currentUrl and
 * pageLoading up to date; these drive the refresh item's loading indicator, the refresh action and
 * the retry dialog after errors. Its handleUrlOverride sends non-web schemes to other apps through
 * intents. ChromeClient answers geolocation prompts, parking the callback and origin in fields
 * until onRequestPermissionsResult settles them under request code 1.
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

public class Html37365 extends AndromoActivity {
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult matches to answer a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int themeId = -1;
    /**
     * URL of the last page that started loading, excluding about:blank. Refresh reloads it, and
     * showRetryDialog uses it to tell main-page failures apart from other failures.
     */
    private String currentUrl;
    private int savedRequestCode = -1;
    /**
     * True between onResume and onPause; the retry dialog is shown only while this is true.
     */
    private boolean resumed;
    /**
     * While false, sms and smsto links go through launchIntentForUri and handleUrlOverride skips
     * its generic external-scheme branch.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set and cleared by PageClient. onCreateOptionsMenu reads it so that a menu created in the
     * middle of a load still shows the loading state.
     */
    private boolean pageLoading = false;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * While false, the WebView's geolocation setting is left off and ChromeClient denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of the geolocation prompt that is waiting for the permission result;
     * both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method or a failed call is ignored. Nothing happens while webView is null, as after
     * onRenderProcessGone.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView != null){
            try {
                Method method =  WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator; onPageFinished
     * collapses it again. Nothing happens before the options menu exists.
     */
    protected final void refreshMenuIcon(){
        if(this.refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37365_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names come from a resource array, so the list of parent screens is set in resources.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 check keeps a theme that is already resolved from being resolved a second time.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37365_activity_title);



        // The CookieSyncManager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // ChromeClient checks the same flag, so the WebView setting and the prompt handling stay
        // consistent.
        if(geolocationEnabled){
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only on API 21 and above, since these
        // calls exist only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pages get pinch zoom without on-screen buttons, a wide viewport,
        // and an initial fit to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to another app as ACTION_VIEW with the reported MIME type. If no
        // activity accepts that pair, IntentLauncher.openUrlOrToast is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and "".
        String navigationPage = "";

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            navigationPage = startingIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String baseUrl = "file:///android_asset/Html37365" + navigationPage;
            webView.loadUrl(baseUrl);
        } else {
            // Saved state is restored only when no navigation page is given, so an explicit page
            // always wins over the saved history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html37365_webview_content));
            }
        }

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is cached for PageClient. If a load began before the menu was inflated, the
        // indicator is expanded right away.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if(this.pageLoading){
            refreshMenuIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * If goBackOverErrorPages consumes the back key, the event stops here. Otherwise the default
     * handling runs, which reaches onBackPressed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                if (goBackOverErrorPages(webView)) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh loads currentUrl instead of calling reload(). After an error the WebView shows
     * about:blank, and currentUrl still names the page that failed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if(webView != null){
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

    public void onPause() {
        super.onPause();
        // Pauses the WebView's own processing; onResume undoes this through the same reflective
        // helper.
        invokeWebViewMethod("onPause");
        // Cookie sync stops while the screen is in the background and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a result with request code 1 that arrives while a prompt is pending is treated as a
        // geolocation answer; every other result goes to the superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted = false;

            // Access counts as granted only when every result is PERMISSION_GRANTED. An empty
            // result array, as from an interrupted request, counts as denied.
            if (grantResults.length > 0) {
                granted = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
            }

            // The retain flag is false, so the WebView asks again the next time a page requests
            // location.
            this.geoCallback.invoke(this.geoOrigin, granted, false);

            // Clearing the pending prompt makes sure a later result with code 1 is not applied to
            // an origin that has already been answered.
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * The WebView state is written to the bundle. onCreate reads it back through restoreState
     * when no navigation page is given.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            this.webView.saveState(bundle);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Handles storage-quota and geolocation requests raised by page scripts.
     */
    final class ChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, so an estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * When geolocation is disabled, the prompt is denied. When both permissions are already
         * held, it is allowed. Otherwise the prompt is parked in the activity fields, and the
         * permissions are requested either directly or after a rationale dialog.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(Html37365.this.geolocationEnabled){
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html37365.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html37365.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                Html37365.this.geoCallback = callback;
                Html37365.this.geoOrigin = origin;

                // When neither permission needs a rationale, the system request is made directly
                // and its answer comes back in onRequestPermissionsResult.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37365.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html37365.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    // no permission nor resons for asking, issue the request
                    ActivityCompat.requestPermissions(Html37365.this, locationPermissions, 1);
                    return;
                }


                // The rationale text comes from a string resource.
                String message = Html37365.this.getString(R.string.location_permission_request);

                // either the permission was denied before, or we have a reason to ask again
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    // OK starts the system permission request, and its answer comes back in
                    // onRequestPermissionsResult. Cancel denies the pending origin at once.
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html37365.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html37365.this.geoCallback.invoke(Html37365.this.geoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a tap outside is handled like Cancel and
                // denies the origin.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Html37365.this.geoCallback.invoke(Html37365.this.geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Html37365.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Tracks page load state, turns main-page load errors into a retry dialog, and decides which
     * URLs load in the WebView and which go to other apps.
     */
    final class PageClient extends WebViewClient {

        /**
         * The last URL that the override logic handled or let load. When an about:blank navigation
         * shows up, this URL is re-handled or reloaded.
         */
        String lastUrl = "";

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Collapses the loading indicator and flushes cookies to storage once a page finishes.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if(refreshMenuItem != null){
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped because showRetryDialog loads it. This keeps currentUrl on
            // the failed page, so retry and refresh return to that page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            refreshMenuIcon();
        }

        /**
         * Both error callbacks pass the failing URL to showRetryDialog, which filters out failures
         * that are not for the main page.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if(Html37365.this.webView != null){
                ((ViewGroup) Html37365.this.webView.getParent()).removeView(Html37365.this.webView);
                Html37365.this.webView.destroy();
                Html37365.this.webView = null;
            }

            return true;
        }

        /**
         * An empty URL is consumed, so the WebView does not try to load it.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrlOverride(view, uri);
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // Only a failure of currentUrl itself gets the dialog. A failed subresource, such as
            // an image with a different URL, is ignored here.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // The error page is replaced with about:blank even when no dialog follows.
            view.loadUrl("about:blank");

            // The dialog is shown only while the activity is in the foreground and not finishing.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37365.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry loads currentUrl as it stands when the button is pressed.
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
                builder.create().show();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Records the URI in lastUrl and then starts an intent with the given action. Any
         * exception is caught; in that case a toast appears only if fallbackMessage is non-zero,
         * and the method returns false.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (fallbackMessage != 0)
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
            }

            return false;
        }


        /**
         * Builds the intent through IntentLauncher.createIntent for the given scheme. On any
         * failure it shows the generic no-app toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent i = IntentLauncher.createIntent(uri, scheme);

                startActivity(i);

                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the URL is handled outside the WebView or is consumed, and false when
         * the WebView should load it. The checks run in a fixed order: app links, then specific
         * schemes, then the custom-scheme branch, then the asset URL, then about:blank replay, and
         * finally a normal load.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            Uri newUri = null;

            String srcUrl = uri.toString();
            String newUrl = null;

            // App links are checked before any scheme test, so they are opened externally even
            // when their scheme is http.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37365.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // tel links open the dialer with only the phone number taken from the URI. The call
            // reports true even when the launch fails, so the WebView never loads the link.
            if ("tel".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_DIAL,
                        IntentFactory.buildUri(
                                UriUtils.getPhoneNumber(uri),
                                5432),
                        R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are taken here only when customSchemeHandling is off; otherwise they
            // fall through to the generic branch below.
            if (!Html37365.this.customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(
                        IntentFactory.buildUri(
                                uri,
                                5432),
                        scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(
                                uri,
                                5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(
                                uri,
                                5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(
                                uri,
                                5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.buildUri(
                                uri,
                                5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in the WebView. Any other scheme is converted by
            // IntentFactory.toExternalUri and opened externally, and the converted URL becomes
            // lastUrl.
            if (Html37365.this.customSchemeHandling) {
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = srcUrl;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);

                    newUrl = newUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    else {
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();

                            lastUrl = newUrl;
                            return true;
                        }

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = srcUrl;
                    return true;
                }
            }

            // This exact asset URL loads in the WebView without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(srcUrl)) {
                return false;
            }

            // after an error page, re-handle or reload the last url
            if ("about:blank".equalsIgnoreCase(srcUrl)) {
                // Coming back to about:blank replays lastUrl. For example, a lastUrl of
                // "mailto:a@b" is handled again as an external link, while an https URL is loaded
                // into the WebView.
                Uri lastResourceUri = Uri.parse(lastUrl);
                boolean isResource = false;

                if (lastResourceUri != null) {
                    String lastResourceUrlScheme = lastResourceUri.getScheme();

                    // These schemes match the ones routed to other apps above, plus "andromo".
                    isResource =
                            "andromo".equals(lastResourceUrlScheme)
                                    || "tel".equals(lastResourceUrlScheme)
                                    || "mailto".equals(lastResourceUrlScheme)
                                    || "geo".equals(lastResourceUrlScheme)
                                    || "market".equals(lastResourceUrlScheme)
                                    || "vnd.youtube".equals(lastResourceUrlScheme)
                                    || "sms".equals(lastResourceUrlScheme)
                                    || "smsto".equals(lastResourceUrlScheme);
                }

                if (isResource) {
                    // The recursive call's result is ignored; the about:blank navigation itself is
                    // always consumed.
                    handleUrlOverride(view, lastResourceUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Every other URL loads in the WebView and is remembered for a later about:blank
            // replay.
            lastUrl = srcUrl;
            return false;
        }

        /**
         * Leaves request interception to the default WebViewClient behavior.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
