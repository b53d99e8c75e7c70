/*
 * Hosts a WebView screen that loads either a page from the app's asset folder or a start page from
 * resources, and routes each link to the WebView or to another app. ArchiveWebClient decides for
 * each URL whether the WebView loads it or an intent is launched. It also tracks the last URL and
 * the page to reload, and shows a retry dialog when that page fails. ArchiveChromeClient answers
 * geolocation prompts, parking the WebView callback in shared fields until
 * onRequestPermissionsResult delivers the runtime permission outcome. Lifecycle methods pause and
 * resume the WebView and cookie syncing and keep the resumed flag the error dialog reads, while
 * the refresh menu item follows the loading flag set by page start and finish.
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
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html37422 extends AndromoActivity
{
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int themeId = -1;
    /**
     * Assigned in onCreate and set back to null in onRenderProcessGone, which is why later users
     * test it for null first.
     */
    android.webkit.WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so showLoading and onPageFinished skip the menu
     * before then.
     */
    MenuItem refreshItem;
    /**
     * URL of the last page that started loading, never about:blank. Refresh and Retry reload it,
     * and handleLoadError compares failing URLs against it.
     */
    private String reloadUrl;
    private int pendingRequestCode = -1;
    /**
     * When true, handleUrl hands non-web links to external apps and skips the dedicated sms/smsto
     * branch.
     */
    private boolean openExternally = false;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * True from onPageStarted to onPageFinished, so a menu built mid-load can restore the loading
     * state.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to every geolocation
     * prompt; while false each prompt is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
     */
    private boolean zoomEnabled = true;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so it is shared by all instances; only isParentReachable uses it.
     */
    private static ParentReachability activityHelper = new ParentReachability();
    /**
     * Holds the WebView's geolocation callback while a rationale dialog or permission request is
     * outstanding; onRequestPermissionsResult answers it and clears it along with the origin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Extends the default WebView chrome behaviour with a larger database quota and
     * runtime-permission-aware geolocation prompts.
     */
    final class ArchiveChromeClient extends WebChromeClient
    {
        // Grow the database quota to twice the estimated size
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // For example, an estimated size of 5 MB asks for a 10 MB quota; currentQuota and
            // totalQuota are not consulted.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers at once when the feature is off or both permissions are already held. Otherwise
         * it stores the callback and asks the user, showing a rationale dialog first if the system
         * suggests one. The third invoke argument false means the decision is not retained for the
         * origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Make sure geolocation is enabled
            if (geolocationEnabled) {
                // Make sure permissions are granted
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37422.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html37422.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permission is available
                    callback.invoke(origin, true, false);
                } else {
                    // We will get the result in onRequestPermissionsResult
                    pendingGeoCallback = callback;
                    // The origin is stored with the callback so the later answer names the same
                    // origin; a second prompt before the answer overwrites both.
                    pendingGeoOrigin = origin;

                    // A rationale is shown if the system suggests one for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37422.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html37422.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Need to show request permission rationale
                        String message = getString(R.string.location_permission_request);
                        // OK starts the system request, whose result arrives in
                        // onRequestPermissionsResult; Cancel refuses the stored request
                        // immediately.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html37422.this, locationPermissions, 1);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Reject request
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };

                        // Dismissing the dialog without a button, for example with Back, also
                        // counts as a refusal, so the page is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reject request
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37422.this)
                                .setMessage(message)
                                .setPositiveButton( android.R.string.ok, listener)
                                .setNegativeButton( android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        // Just request permission
                        ActivityCompat.requestPermissions(Html37422.this, locationPermissions, 1);
                    }
                }
            } else {
                // Reject request
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides where each navigation goes and reacts to page start, finish, load errors and
     * renderer loss.
     */
    final class ArchiveWebClient extends WebViewClient
    {
        /**
         * URL last loaded or handed off. It starts empty, and the about:blank branch of handleUrl
         * reopens it.
         */
        String lastUrl = "";

        /**
         * Only a failure of reloadUrl, the page most recently started, triggers the blank page and
         * dialog; errors for any other URL are ignored.
         */
        private void handleLoadError(final android.webkit.WebView view, String url) {
            if (reloadUrl != null && reloadUrl.equals(url)) {

                // Replace the failed page with a blank one.
                view.loadUrl("about:blank");

                // Only show the dialog while the activity is still visible.
                if (resumed && !isFinishing()) {
                    // The Retry handler reads reloadUrl when clicked, not when the dialog is
                    // built, so it reloads whatever page last started.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37422.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (reloadUrl != null) {
                                view.loadUrl(reloadUrl);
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
        }

        /**
         * lastUrl is updated before the attempt, so it changes whether or not an app is found. An
         * errId of 0 suppresses the toast on failure. Callers ignore the returned flag.
         */
        private boolean launchIntent(String actionName, Uri launchUri, int errId) {
            lastUrl = launchUri.toString();
            try {
                Intent i = new Intent(actionName, launchUri);
                startActivity(i);
                return true;
            } catch (Exception exc) {
                if (errId != 0) {
                    Toast.makeText(getApplicationContext(), errId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Unlike launchIntent, this always shows the no-app toast when the intent cannot be
         * started.
         */
        private boolean launchUriIntent(Uri launchUri, String scheme) {
            lastUrl = launchUri.toString();
            try {
                // Build an intent for this URL and hand it to another app
                Intent i = IntentLauncher.createIntent(launchUri, scheme);
                startActivity(i);
                return true;
            } catch (Exception exc) {
                // No app found to handle URL
            }

            // Tell the user that no application can handle this type of URL
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Returns true when the link is consumed (handed to an app, or loaded or re-dispatched
         * manually) and false to let the WebView load it. The branches are tried in order: app
         * links, fixed schemes, the openExternally path, then in-WebView handling.
         */
        private boolean handleUrl(final android.webkit.WebView view, Uri uri) {
            // First check if this is a link the app opens itself.
            String scheme = uri.getScheme();
            String urlValue = uri.toString();
            // App links are consumed even when launching fails; the failure shows only a toast
            // naming the display URL.
            if (UriUtils.isAppLink(uri)) {
                if (IntentLauncher.launchUri(Html37422.this, uri) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Whatever IntentFactory returns is dialled, not the original uri.
                Uri number = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                // The dialled Uri is the one returned by IntentFactory.buildUri from the extracted
                // phone number.
                launchIntent(Intent.ACTION_DIAL, number, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // mailto and geo links pass through IntentFactory.buildUri with the same argument
                // before ACTION_VIEW is started.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri intentUri = null;
                String intentUrl = null;
                try {

                    // Returning false here lets the WebView load http/https itself while still
                    // recording it as lastUrl.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlValue;
                        return false;
                    }

                    // Hand the link to an external app.
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    // A missing handler is reported by toast but still treated as consumed, and
                    // lastUrl becomes the converted URL.
                    try {
                        IntentLauncher.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ex) {
                        // Tell the user that no application can handle this type of URL
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (intentUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = intentUrl;
                            return true;
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlValue;
                    return true;
                }
            } else {
                // Launch in the web view.
                if ("file:///android_asset/webkit/".equals(urlValue)) {
                    // Let the WebView load this URL itself.
                } else if ("about:blank".equalsIgnoreCase(urlValue)) {
                    // lastUrl holds the last URL before about:blank; open it again.
                    Uri lastUri = Uri.parse(lastUrl);
                    // For example, if lastUrl was a mailto link, the mail app is launched again
                    // through handleUrl; if it was an https page, the WebView reloads it directly.
                    boolean excludedHandling = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // These schemes match the ones given special handling above, so
                        // re-dispatching through handleUrl sends them to the same apps.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            excludedHandling = true;
                        }
                    }
                    if (excludedHandling) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    // Returning true stops the WebView from showing about:blank itself.
                    return true;
                } else {
                    // Any other URL loads in the WebView and becomes the new lastUrl.
                    lastUrl = urlValue;
                    return false;
                }
            }
            // Reached only by the asset URL case above.
            return false;
        }

        /**
         * Used on API 24 and later, where the request object carries the URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Each page start, including a Retry or refresh, sets the loading flag and expands the
         * refresh item.
         */
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap icon) {
            // Don't store about:blank as a reload URL.
            if (url.equals("about:blank") == false) {
                reloadUrl = url;
            }
            loading = true;
            showLoading();
        }

        /**
         * Pre-API-24 path. A null or empty URL is consumed without loading, and lastUrl takes that
         * value.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onLoadResource(android.webkit.WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            // Passes every request through to default WebView loading unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Clears the loading flag, collapses the refresh item and pushes cookies to storage after
         * every finished page.
         */
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Relies on the CookieSyncManager instance created in onCreate.
            CookieSyncManager.getInstance().sync();

        }

        /**
         * Returning true tells the system the app has dealt with the lost renderer. The WebView is
         * detached and destroyed, and every later use checks webView for null.
         */
        @Override
        public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail) {
            // Drop the WebView whose renderer is gone and report it as handled.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Legacy callback, reporting only the failing URL string.
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * The API 24 callback also fires for subresources, which is why handleLoadError compares
         * the URL with reloadUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the request URL is used to decide how to handle the error.
            error.getErrorCode();
            String badUrl = request.getUrl().toString();
            handleLoadError(view, badUrl);
        }

    }

    @Override
    protected void setContentView() {
        // Supplies the WebView layout that onCreate then looks up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both clients are installed before any load so that the first navigation already goes
        // through them.
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37422_activity_title);
        // Must run before the getInstance calls in onPause, onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (android.webkit.WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());
        // The setting is enabled only when geolocationEnabled is true and otherwise left at its
        // default.
        if (geolocationEnabled == true) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView databases under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed HTTP/HTTPS content and third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies are configured only on API 21 and later.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are switched on only above API 7.
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        // Pinch zoom and overview mode follow zoomEnabled; the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle people trying to download a file
        webView.setDownloadListener(new DownloadListener() {
            // Opens the download with an app registered for its MIME type, falling back to
            // IntentLauncher.openUrlOrToast when no such app exists.
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Construct a MIME type specific intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // No app for this MIME type, open the URL instead
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so both null and empty fall
        // through to restore or start-page loading.
        if (pageName != null && pageName.equals("") == false) {
            String url = "file:///android_asset/Html37422" + pageName;
            webView.loadUrl(url);
        } else {
            // Restore the previous WebView state
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Starting a new session - load the default start page.
                webView.loadUrl(getString(R.string.Html37422_webview_content));
            }
        }

        // Loads a banner into the contentAdLayout placeholder.
        LinearLayout adPlaceHolderReg = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adPlaceHolderReg, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same placeholder once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout adPlaceHolderReg = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adPlaceHolderReg, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onPause() {
        // Pauses the WebView, stops cookie syncing and clears resumed so load errors stop raising
        // dialogs.
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onResume() {
        // Mirrors onPause: resumes the WebView and cookie syncing and re-enables the error dialog.
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    // Calls a no-argument WebView method by name through reflection.
    private void invokeWebViewMethod(String name) {
        // Does nothing when the WebView is gone. Only the three reflection exceptions are caught;
        // a missing method is silently skipped.
        if (webView != null) {
            try {
                Method m = android.webkit.WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException ex) {
                /* Ignore */
            } catch (IllegalAccessException ex) {
                /* Ignore */
            } catch (InvocationTargetException ex) {
                /* Ignore */
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores WebView history in the bundle so onCreate can restore it when no navigation extra
        // is present.
        super.onSaveInstanceState(outState);
        // Save the WebView state for webView.restoreState
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page is still loading when the menu is first built, the refresh item is expanded
        // here, since showLoading skipped it earlier.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh loads reloadUrl rather than the current page, so after a failure it reopens the
     * failed page instead of about:blank; it falls back to reload when nothing has started yet.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (reloadUrl != null) {
                        webView.loadUrl(reloadUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Permission is granted only when the result array is non-empty and every entry is granted.
     * For example, [GRANTED, DENIED] gives false, and an empty array gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Check the requestCode and see if this is handling a request from The WebView.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // Done with request.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields stops a later result from answering a stale callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            // Just give parent class chance to handle it.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only while the WebView has history and goBackOverErrorPages reports
        // it handled the key; otherwise default handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (goBackOverErrorPages(webView)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the string "material" and this activity.
        return activityHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for analytics.
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title reuses the toolbar title string.
        return getString(R.string.Html37422_activity_title);
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void showLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

}
