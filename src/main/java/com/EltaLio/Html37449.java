/*
 * Shows a bundled HTML page in a WebView with JavaScript, DOM storage and zoom turned on, and adds
 * a refresh menu item, a banner ad and back-key navigation. AppWebViewClient decides for each
 * navigation whether the WebView loads it or it is handed to another app. It also tracks
 * currentUrl and lastUrl and replaces a failed page with about:blank and a retry dialog.
 * AppChromeClient answers geolocation prompts, sometimes after a runtime permission request that
 * onRequestPermissionsResult finishes through the saved geoCallback and geoOrigin. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and they set the resumed flag that
 * gates the error dialog.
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

public class Html37449 extends AndromoActivity
{
    /**
     * -1 means no theme yet; onCreate asks ThemeResolver only while it still holds -1.
     */
    int themeId = -1;

    private static final int LOCATION_REQUEST = 1;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult reports success only
     * if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    WebView webView;
    /**
     * URL of the last page that started loading, other than about:blank; refresh, the Retry button
     * and the error check all read it.
     */
    private String currentUrl;
    MenuItem refreshItem;
    private int pendingIndex = -1;
    /**
     * Chooses the branch in handleUrl: while false, sms links go through launchIntent and any URL
     * not matched earlier loads in the WebView.
     */
    private boolean legacyUrlHandling = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
     * can be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every site prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    /**
     * Holds the pending site prompt while the permission dialog is up, so the answer can be
     * delivered later; onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current view. A missing method, an access failure or an exception thrown inside the method
     * is swallowed, so the call then does nothing. It is also skipped when webView is null, for
     * example after onRenderProcessGone dropped the view.
     */
    private void invokeWebViewMethod(String requestedMethodName)
    {
        if (webView != null)
        {
            try
            {
                Class wclass = WebView.class;
                Method method = null;

                method = wclass.getMethod(requestedMethodName);

                //Call the method
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading, and onPageFinished collapses it
     * again. Before the menu exists this does nothing, and onCreateOptionsMenu catches up using
     * the loading flag.
     */
    protected final void startLoading()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Html37449_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared checker with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    final class AppChromeClient extends WebChromeClient
    {
        /**
         * With an estimated size of 3,000,000 bytes the database is granted 6,000,000 bytes,
         * whatever the current or total quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Set the quota to twice the estimated size of the database.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Three outcomes are possible: deny at once when geolocation is off, allow at once when
         * both permissions are held, or defer the answer until the user responds to a rationale
         * dialog or the system permission request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Both fine and coarse location must already be granted to answer immediately; the
                // last argument false keeps the WebView from remembering the grant for the origin.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html37449.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (android.support.v4.content.ContextCompat.checkSelfPermission(Html37449.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Saved before any dialog or request is shown, so the listeners below and
                    // onRequestPermissionsResult can answer the same prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the system wants a rationale for either permission, the explanation
                    // dialog comes first: OK starts the request, and Cancel denies the prompt.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Html37449.this, Manifest.permission.ACCESS_FINE_LOCATION))
                            || (ActivityCompat.shouldShowRequestPermissionRationale(Html37449.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions(Html37449.this, locationPermissions, LOCATION_REQUEST);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }

                            }
                        };

                        // Dismissing the dialog with back or by touching outside it also counts as
                        // a denial, so the page still gets an answer.
                        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37449.this);
                        builder.setMessage(message)
                                .setPositiveButton( android.R.string.ok, dialogClickListener)
                                .setNegativeButton( android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelClickListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // Without a rationale the system request starts directly, and the answer
                        // arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html37449.this, locationPermissions, LOCATION_REQUEST);
                    }
                }
            }
            else
            {
                // Not retained, so the same origin is asked again on its next prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient
    {
        /**
         * Acts only when the failing URL equals currentUrl, so a failed image or script with a
         * different URL leaves the page alone. The page is then replaced by about:blank, and
         * because onPageStarted ignores about:blank, currentUrl keeps the failed address for Retry
         * and refresh. The dialog is skipped while the activity is paused or finishing, because it
         * is only safe to show on a visible window.
         */
        private void handleLoadError(final WebView view, String errorUrl)
        {
            if ((currentUrl != null) && currentUrl.equals(errorUrl))
            {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37449.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (currentUrl != null)
                                    {
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });

                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            }
        }

        /**
         * Last URL that was either handed to another app or allowed into the WebView; the
         * about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI in lastUrl before trying, so the entry exists even if the launch fails.
         * Any exception becomes false, with a toast unless sorryMessageId is 0. The callers in
         * handleUrl ignore the result and report the link as handled either way.
         */
        private boolean launchAction(String action, Uri intentUri, int sorryMessageId)
        {
            lastUrl = intentUri.toString();

            try
            {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (sorryMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), sorryMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Works like launchAction, but the Intent comes from IntentLauncher.createIntent for the
         * given scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent newIntent = IntentLauncher.createIntent(uri, scheme);
                startActivity(newIntent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself. The checks run in order: app
         * links, tel, sms/smsto (non-legacy only), mailto, geo, market and vnd.youtube, and each
         * of these launches outside and returns true. Example: "tel:555" is handed to ACTION_DIAL
         * and returns true even if no dialer exists. After those, the legacy or non-legacy branch
         * decides what remains.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            final String url = uri.toString();

            // Andromo links are handled outside the WebView.
            if (UriUtils.isAppLink(uri))
            {
                // The failure toast shows the display form of the link, but lastUrl is updated and
                // true returned in both cases.
                if (!IntentLauncher.launchUri(Html37449.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // The number is taken out of the URI and rebuilt before dialing, and ACTION_DIAL
                // opens the dialer without placing the call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // In legacy mode sms links skip this step and are converted by
            // IntentFactory.toExternalUri in the legacy branch instead.
            if ((!legacyUrlHandling) && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Legacy mode loads only web URIs in the WebView; every other URI is converted and
            // opened outside it.
            if (legacyUrlHandling)
            {
                Uri launchUri = null;
                String launchUrl = null;

                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    // Convert, then open it outside the WebView
                    launchUri = IntentFactory.toExternalUri(uri);
                    launchUrl = launchUri.toString();

                    try
                    {
                        IntentLauncher.openUrl(view.getContext(), launchUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = launchUrl;
                    return true;
                }
                catch (Exception e)
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (launchUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                        // return true here because otherwise it will be loaded into the WebView, which will not help.
                        lastUrl = launchUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }
            else
            {
                // This asset URL loads in the WebView without becoming lastUrl.
                if ("file:///android_asset/webkit/".equals(url))
                {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(url))
                {
                    // Uri.parse on an empty lastUrl yields a URI with no scheme, which falls to
                    // the loadUrl branch.
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastUriScheme = null;

                    if (lastUri != null)
                    {
                        lastUriScheme = lastUri.getScheme();
                    }

                    if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
                    {
                        handleUrl(view, lastUri);
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }
                }
                else
                {
                    // Any other URL, such as a plain http page, loads normally and becomes the one
                    // to replay.
                    lastUrl = url;
                    return false;
                }

                return true;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Clears the loading flag, hides the indicator and pushes cookies to storage once each
         * page finishes.
         */
        @Override
        public final void onPageFinished(WebView view, String url)
        {
            loading = false;

            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that the page swapped in by handleLoadError does not
            // overwrite the failed address that Retry and refresh need.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            startLoading();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            handleLoadError(view, failingUrl);
        }

        /**
         * Newer overload of the error callback; like the older one, it passes the failing
         * request's URL to handleLoadError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Removes the dead view from its parent, destroys it and nulls the field, so later
         * lifecycle calls and refresh skip it. Returning true tells the system the crash was
         * handled, so the app process is not killed.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is blocked by returning true, and lastUrl is still set to it.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if ((url == null) || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            else
            {
                return handleUrl(view, Uri.parse(url));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The remaining steps use webView, which is only found after this call.
        super.onCreate(savedInstanceState);

        if (themeId == -1)
        {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html37449_activity_title);
        // Creates the cookie sync singleton that onResume, onPause and onPageFinished later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppChromeClient());

        // Needed together with the chrome client's prompt handling; without this setting the page
        // cannot request location.
        if (this.geolocationEnabled)
        {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        // Enable database and DOM storage
        this.webView.getSettings().setDatabaseEnabled(true);
        // Storage path built from the package name, for example /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed-content loading and third-party cookies are off by default, so
        // they are turned on here explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugin state is set only on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom on page
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are offered to an app that can view the URL with its MIME type; if none
        // exists, IntentLauncher.openUrlOrToast handles the URL.
        this.webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException activityNotFoundException)
                {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        String startingPage = "";

        Intent intent = this.getIntent();

        if (intent != null)
            startingPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");

        if ((startingPage != null) && (startingPage.equals("") == false))
        {
            String url = "file:///android_asset/Html37449" + startingPage;
            this.webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
            this.webView.restoreState(savedInstanceState);
        else
            this.webView.loadUrl(this.getString(R.string.Html37449_webview_content));

        // Ad is placed in the content slot of the layout, and onDelayedAdLoad repeats the same
        // call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so that startLoading and onPageFinished can toggle the loading view on this item.
        this.refreshItem = menu.findItem(R.id.refresh);

        // Show as loading
        if (this.loading)
        {
            this.startLoading();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only when the WebView has history; if goBackOverErrorPages reports that it handled the
        // key, the event is consumed, otherwise default back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            if (goBackOverErrorPages(webView))
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (this.webView != null)
                {
                    // Loading currentUrl instead of reloading restores the real page after an
                    // error replaced it with about:blank; reload is used only before any page has
                    // started.
                    if (this.currentUrl != null)
                        this.webView.loadUrl(this.currentUrl);
                    else
                        this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie syncing and clears resumed, so no
        // error dialog opens while the activity is in the background.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Runs only for this request code with a prompt still pending; everything else goes to the
        // superclass.
        if ((requestCode == LOCATION_REQUEST) && (this.geoCallback != null) && (this.geoOrigin != null))
        {
            boolean result = false;

            // Granted only if every requested permission was granted
            if (grantResults.length > 0)
            {
                result = true;
                for (int r : grantResults)
                {
                    if (r != PackageManager.PERMISSION_GRANTED)
                    {
                        result = false;
                        break;
                    }
                }
            }

            this.geoCallback.invoke(geoOrigin, result, false);
            // Cleared after answering so that a later result cannot answer the same prompt twice.
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        if (this.webView != null)
            this.webView.saveState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // Layout that provides the webView1 view and the contentAdLayout ad container used in
        // onCreate.
        setContentView(R.layout.webview_main);
    }
}
