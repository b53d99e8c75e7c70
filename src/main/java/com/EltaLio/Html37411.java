/*
 * Shows HTML content in a WebView with a refresh menu item and a content ad. It loads a bundled
 * asset page named by an intent extra, otherwise restores saved WebView state, otherwise loads a
 * default URL from resources. ChromeClient answers database quota and geolocation prompts; a
 * geolocation prompt that needs runtime permission is parked in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult replies. PageWebClient routes links with
 * non-web schemes to other apps, tracks pageUrl and pageLoading for the refresh item, and swaps
 * failed page loads for a retry dialog. The lifecycle methods forward pause and resume to the
 * WebView and to cookie syncing.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Html37411 extends AndromoActivity {
    /**
     * Static, so every instance of this activity shares one instance; isParentReachable asks it
     * with the key "material".
     */
    private static ParentReachability parentReachability = new ParentReachability();
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult treats the prompt as allowed only if every entry is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshItem;
    /**
     * A value of -1 means no theme has been resolved yet; onCreate resolves one only while it is
     * still -1.
     */
    int themeId = -1;
    private int lastIndex = -1;
    /**
     * While false, sms and smsto links go through startExternalActivity, and the generic
     * external-scheme block in handleUrlScheme is skipped.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still reflects the load.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate does not enable WebView geolocation and ChromeClient denies every
     * geolocation prompt without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * The last URL that started loading other than about:blank; refresh and retry reload it, and
     * showRetryDialog only reacts to failures of exactly this URL.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * This field and pendingGeoOrigin are set together while a geolocation prompt waits on a
     * runtime permission result, and are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public Html37411() { }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37411_activity_title);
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

    /**
     * Invokes the named no-argument method on {@link #webView} via reflection, ignoring any failure.
     */
    private void callWebViewMethod(String methodName) {
        // The method is looked up by name with no arguments, so only public no-argument WebView
        // methods can be called; any lookup or invocation failure is swallowed and the call does
        // nothing.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Updates the refresh menu item to reflect that a page is loading.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            // Expands the refresh item's action view; onPageFinished collapses it again when the
            // load ends.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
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

    /**
     * Overrides {@link #onCreate(Bundle)}.
     * <p/>
     * Sets up the {@link WebView} and loads the requested page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html37411_activity_title);
        // Creates the sync manager first, since onResume, onPause and onPageFinished all call
        // CookieSyncManager.getInstance(), which needs an existing instance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for package com.EltaLio it becomes
        // /data/data/com.EltaLio/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are only set from API 21, where these methods
        // first exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on only above API 7, that is from API 8.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type; if none
        // exists, IntentLauncher.openUrlOrToast gets the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        // getStringExtra returns null when the extra is absent, so pageName may become null and is
        // checked before use.
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String uri = "file:///android_asset/Html37411" + pageName;
            webView.loadUrl(uri);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html37411_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Overrides {@link #onCreateOptionsMenu(android.view.Menu)}.
     * <p/>
     * If a refresh menu item is found, it is saved for later use.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If onPageStarted ran before the menu existed, its updateRefreshItem call found no item,
        // so the loading state is applied here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Overrides {@link AndromoActivity#onDelayedAdLoad()}.
     * <p/>
     * The current changes ensure the content ad is refreshed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate once the base class signals a delayed ad load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Overrides {@link #onKeyDown(int, KeyEvent)}.
     * <p/>
     * If the back key is pressed and the {@link WebView} exists and has navigation history, the user is redirected to
     * the previous page instead of exiting the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only if the inherited goBackOverErrorPages reports that it
        // navigated; otherwise default handling runs, which may close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Overrides {@link #onOptionsItemSelected(MenuItem)}.
     * <p/>
     * Refreshes the {@link WebView} if the user selected the refresh menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // Reloads pageUrl instead of calling reload(), because after an error the WebView
            // shows about:blank, and reload() would only reload that blank page.
            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    /**
     * Overrides {@link #onPause()}.
     * <p/>
     * The only change is adding respective code to handle the {@link WebView}.
     */
    @Override
    public void onPause() {
        super.onPause();
        // WebView pause is reached by reflection; clearing resumed stops retry dialogs from
        // appearing while the activity is in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked geolocation prompt is handled here; any other result
        // goes to the superclass unchanged.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Callback: do we have permission?
        boolean allowed = false;
        // An empty result array, as when the request is interrupted, counts as denied; otherwise
        // every permission must be granted, so fine granted with coarse denied yields false.
        if (grantResults.length > 0) {
            allowed = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        // The last argument false asks the WebView not to remember the decision; clearing both
        // fields afterwards sends any later code-1 result to the superclass.
        pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Overrides {@link #onResume()}.
     * <p/>
     * The only change is adding respective code to handle the {@link WebView}.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: WebView resume by reflection, cookie sync restarted, and retry dialogs
        // allowed again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Saves the {@link WebView} if one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView state is only saved while a WebView exists.
        if (webView != null) {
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
        // Supplies the layout that contains webView1 and contentAdLayout, which onCreate looks up
        // by id.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles browser-level events: storage quota requests and geolocation permission prompts.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size regardless of the current quota; an estimate
            // of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When both location permissions are already held, the origin is allowed at once;
            // otherwise the prompt is parked and runtime permission is requested.
            if (geolocationEnabled) {
                // Check if we already have location permission.
                if (ContextCompat.checkSelfPermission(Html37411.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html37411.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Invoke right away.
                    callback.invoke(origin, true, false);
                } else {
                    // Check if we should display a message to show a permission request context.
                    pendingGeoCallback = callback;
                    // The prompt is stored before any dialog or request, so that
                    // onRequestPermissionsResult and the dialog listeners can answer it later.
                    pendingGeoOrigin = origin;
                    // A rationale is shown first if the system says the user should see one for
                    // either permission; OK then requests both permissions, and Cancel or
                    // dismissing the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37411.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html37411.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html37411.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Notify request denied.
                                        pendingGeoCallback.invoke(pendingGeoOrigin,
                                                false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Notify request denied.
                                pendingGeoCallback.invoke(pendingGeoOrigin,
                                        false, false);
                            }
                        };
                        // The same click listener serves both buttons and tells them apart by the
                        // which value in its switch.
                        Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(Html37411.this).setMessage(message)
                                .setPositiveButton( android.R.string.ok, onDialogClickListener).setNegativeButton( android.R.string.cancel, onDialogClickListener).setOnCancelListener(onCancelListener).create();
                        alertDialog.show();
                    } else {
                        // With no rationale needed, permission is requested directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html37411.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is turned off for this activity, so every origin is denied and the
                // choice is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Handles page navigation: scheme routing, load progress for the refresh item, cookie syncing,
     * load errors and renderer loss.
     */
    final class PageWebClient extends WebViewClient {
        /**
         * Holds the last URL that handleUrlScheme loaded or handed to another app; a later
         * about:blank navigation replays it.
         */
        String lastUrl = "";

        private PageWebClient() {
        }

        private void showRetryDialog(final WebView view, String url) {
            // Failures of any URL other than pageUrl, such as subresources or other frames, are
            // ignored; since onPageStarted skips about:blank, pageUrl still holds the real page
            // after the blank load.
            if (pageUrl != null && pageUrl.equals(url)) {
                // Don't let errors to be displayed within the WebView.
                view.loadUrl("about:blank");

                // Display a try again dialog if the activity is not finishing.
                if (resumed && !isFinishing()) {
                    // A dialog is built only while the activity is resumed and not finishing, so
                    // failures in the background leave only the blank page.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37411.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // pageUrl is read when Retry is tapped, so it reloads whatever page
                            // most recently started loading.
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        private boolean startExternalActivity(Uri uri, String scheme) {
            // lastUrl is recorded before launching, so it changes even if no app can take the
            // intent; any exception shows a toast and returns false.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, false to
         * let the WebView load it; checks run in order: app links, tel, sms, mailto, geo, market,
         * vnd.youtube, the external-scheme block, then the asset and about:blank cases.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();
            // App links are always consumed, even when launching fails; a toast then shows the
            // display form of the URL.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37411.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are handled here only while external schemes are disabled; otherwise
            // they fall through to the generic external block.
            if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalActivity(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs are left to the WebView; any other URI is converted and opened outside, and
            // an exception shows a toast naming the best URL known at that point.
            if (externalSchemesEnabled) {
                Uri gatewayUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // gatewayUri stays null until the conversion succeeds, which lets the catch
                    // block tell a failed conversion from a failed launch.
                    gatewayUri = IntentFactory.toExternalUri(uri);
                    try {
                        // Call startActivity using the final URL.
                        IntentLauncher.openUrl(view.getContext(), gatewayUri.toString());
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = gatewayUri.toString();
                    return true;
                } catch (Exception ignored) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    } else if (gatewayUri != null) {
                        // Use the final URL in the fallback warning.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                        UriUtils.getDisplayUrl(gatewayUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = gatewayUri.toString();
                        return true;
                    } else {
                        // Use the original URL in the fallback warning.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    }
                }
            }
            // The webkit asset directory URL is left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    boolean isSpecialScheme = ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme));
                    if (isSpecialScheme) {
                        handleUrlScheme(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Any other URL is recorded and loaded by the WebView itself.
            lastUrl = urlString;
            return false;
        }

        /**
         * Records the URL, tries the intent and returns whether it started; a warningResourceId of
         * 0 suppresses the toast on failure.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int warningResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (warningResourceId != 0) {
                    Toast.makeText(getApplicationContext(), warningResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag, collapses the refresh item and pushes cookies from memory
            // to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap icon) {
            // about:blank is skipped so that pageUrl keeps the page that failed after
            // showRetryDialog blanks the view.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Older error callback: only the failing URL is compared against pageUrl.
            showRetryDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer error callback: the request URL goes through the same pageUrl check, so
            // subresource failures do not trigger a retry.
            showRetryDialog(webView, request.getUrl().toString());
        }

        /**
         * Uses the activity's webView field, not the view parameter: it detaches and destroys the
         * WebView and nulls the field, which the null checks in callWebViewMethod, onKeyDown,
         * onOptionsItemSelected and onSaveInstanceState guard against; returning true reports the
         * crash as handled.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroy the WebView whose renderer is gone.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Request-based variant: the request's Uri goes straight to handleUrlScheme.
            return handleUrlScheme(webView, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed without loading and is recorded in lastUrl as given.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(webView, uri);
        }
    }
}
