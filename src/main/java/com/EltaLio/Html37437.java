/*
 * Displays bundled HTML content in a WebView inside a toolbar activity. It routes link clicks to
 * other apps by URI scheme, asks for location permission on behalf of pages, and offers a retry
 * dialog when the current page fails to load. ContentWebViewClient keeps the page URL and loading
 * flag, which the refresh menu item, Retry and back handling read. ChromeWebViewClient stores a
 * pending geolocation callback and origin, which onRequestPermissionsResult or its own dialog
 * later answers. onCreate configures the WebView and loads a page named by the launching intent,
 * restored state or a default URL resource, in that order of preference.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html37437 extends AndromoActivity {
  /**
   * Tracks page loading for the activity and decides, per URI scheme, whether a navigation stays
   * in the WebView or goes to another app.
   */
  final class ContentWebViewClient extends WebViewClient {
    /**
     * Records the last URL passed through the override logic, including URLs handed to other apps,
     * so that a later about:blank navigation can replay it.
     */
    String lastUrl = "";
    
    @Override
    public final void onLoadResource (final WebView view, final String url) {
    }
    
    @Override
    public final void onPageFinished (final WebView view, final String url) {
      // Undoes what onPageStarted set up: it clears the loading flag and collapses the refresh
      // item's action view. The cookie sync then writes cookies set by the finished page to
      // storage.
      Html37437.this.loading = false;
      if (Html37437.this.refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Html37437.this.refreshMenuItem);
      }
      CookieSyncManager.getInstance().sync();
    }
    
    @Override
    public final void onPageStarted (final WebView view, final String url, final Bitmap favicon) {
      // about:blank is excluded because showRetryDialog loads it to stop a failed load. Recording
      // it would overwrite the URL that Retry and the refresh item reload.
      if (!url.equals("about:blank")) {
        Html37437.this.pageUrl = url;
      }
      // The flag is set before refreshMenuItemState so that, if the options menu does not exist
      // yet, onCreateOptionsMenu sees loading and expands the item itself.
      Html37437.this.loading = true;
      Html37437.this.refreshMenuItemState();
    }
    
    @Override
    public final void onReceivedError (final WebView view, final int errorCode, final String description, final String failingUrl) {
      // Both error overloads funnel into showRetryDialog with the failing URL.
      this.showRetryDialog(view, failingUrl);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
      error.getErrorCode();
      // showRetryDialog compares this URL with pageUrl, so errors for a page's subresources are
      // ignored and only a failing main page triggers the dialog.
      this.showRetryDialog(view, request.getUrl().toString());
    }
    
    @Override
    public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
      // the WebView can't be used any more once its render process is gone
      if (Html37437.this.webView != null) {
        ((ViewGroup) Html37437.this.webView.getParent()).removeView(Html37437.this.webView);
        // Nulling the field makes invokeWebViewMethod, onKeyDown, onOptionsItemSelected and
        // onSaveInstanceState skip the view from now on.
        Html37437.this.webView.destroy();
        Html37437.this.webView = null;
      }
      
      // Returning true tells the framework the loss was handled, so the app process is not
      // terminated along with the renderer.
      return true;
    }
    
    @Override
    public final WebResourceResponse shouldInterceptRequest (final WebView view, final String url) {
      return super.shouldInterceptRequest(view, url);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      // The API 24+ overload already has a Uri. The string overload below parses one first, and
      // both share handleUrlOverride.
      final Uri uri = request.getUrl();
      return this.handleUrlOverride(view, uri);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading (final WebView view, final String url) {
      // A null or empty URL cancels the navigation (true) without any handling, and that value is
      // still recorded as lastUrl.
      if ((url == null) || url.equals("")) {
        this.lastUrl = url;
        return true;
      }
      
      final Uri uri = Uri.parse(url);
      return this.handleUrlOverride(view, uri);
    }
    
    /**
     * Acts only when the failing URL is the current main page. Loading about:blank replaces the
     * error page, and pageUrl keeps the failed URL for Retry. The dialog appears only while the
     * activity is resumed and not finishing, so no dialog is built for an activity in the
     * background.
     */
    private void showRetryDialog(final WebView view, final String url) {
      // retry
      if ((Html37437.this.pageUrl != null) && Html37437.this.pageUrl.equals(url)) {
        // stop loading
        view.loadUrl("about:blank");
        
        // ask to retry
        if (Html37437.this.resumed && !Html37437.this.isFinishing()) {
          final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37437.this);
          
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              // Retry reads pageUrl at click time, not the URL captured when the error arrived.
              if (Html37437.this.pageUrl != null) {
                view.loadUrl(Html37437.this.pageUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          });
          
          builder.create().show();
        }
      }
    }
    
    private boolean handleUrlOverride(final WebView view, final Uri uri) {
      final String scheme = uri.getScheme();
      
      final String uriStr = uri.toString();
      
      // App links are consumed whether or not the launch works. On failure a toast shows the
      // link's display form.
      if (UriUtils.isAppLink(uri)) {
        if (!IntentLauncher.launchUri(Html37437.this, uri)) {
          final Context context = Html37437.this.getApplicationContext();
          final CharSequence text = Html37437.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
          final int duration = Toast.LENGTH_SHORT;
          
          final Toast toast = Toast.makeText(context, text, duration);
          toast.show();
        }
        
        this.lastUrl = uri.toString();
        return true;
      }
      
      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        // Both outcomes return true, because a failed launch has already been reported by
        // launchIntentAction's toast.
        if (this.launchIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available)) {
          return true;
        }
        
        return true;
      }
      
      // sms and smsto are handled here only when externalAppMode is off. With it on, they reach
      // the generic external-app block below.
      if (!Html37437.this.externalAppMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        if (this.launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme)) {
          return true;
        }
        
        return true;
      }
      
      // mailto, geo, market and vnd.youtube follow the same pattern. Each launches ACTION_VIEW
      // with its own not-found message and consumes the navigation either way.
      if ("mailto".equals(scheme)) {
        if (this.launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured)) {
          return true;
        }
        
        return true;
      }
      
      if ("geo".equals(scheme)) {
        if (this.launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location)) {
          return true;
        }
        
        return true;
      }
      
      if ("market".equals(scheme)) {
        if (this.launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link)) {
          return true;
        }
        
        return true;
      }
      
      if ("vnd.youtube".equals(scheme)) {
        if (this.launchIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url)) {
          return true;
        }
        
        return true;
      }
      
      // URIs that UriUtils counts as web URIs stay in the WebView (false). Others are converted to
      // an external form and opened, with a toast if no activity can take them. Any other
      // exception from the conversion or launch skips to the error handling below.
      if (Html37437.this.externalAppMode) {
        // try to open this URL in an external application
        
        Uri externalUri = null;
        String externalUrl = null;
        try {
          if (UriUtils.isWebUri(uri)) {
            this.lastUrl = uriStr;
            return false;
          }
          
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          
          try {
            IntentLauncher.openUrl(view.getContext(), externalUrl);
          } catch (final ActivityNotFoundException e) {
            final Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
            toast.show();
          }
          
          this.lastUrl = externalUrl;
          return true;
        } catch (final Exception e) {
          // fall through to the error handling below
        }
        
        // error handling code
        final String errorMessage;
        // The message depends on how far the try got. A web URI shows its formatted display URL.
        // If an external URI was built, it shows that URI's display form and records externalUrl.
        // Otherwise it shows the original URI's display form.
        if (UriUtils.isWebUri(uri)) {
          errorMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri)));
        } else if (externalUri != null) {
          errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri));
          
          final Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
          toast.show();
          
          this.lastUrl = externalUrl;
          return true;
        } else {
          errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
        }
        
        final Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
        toast.show();
        
        this.lastUrl = uriStr;
        return true;
      }
      
      // This exact asset path is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(uriStr)) {
        return false;
      }
      
      // about:blank replays lastUrl. If lastUrl's scheme is one of the listed app schemes, it runs
      // through handleUrlOverride again and is handed back to an app. Otherwise the WebView loads
      // it. For example, lastUrl "tel:123" makes an about:blank navigation reopen the dialer. The
      // recursive call cannot loop here, because the URI it gets is not about:blank.
      if ("about:blank".equalsIgnoreCase(uriStr)) {
        boolean mapped_scheme = false;
        
        final Uri lastUri = Uri.parse(this.lastUrl);
        if (lastUri != null) {
          final String last_scheme = lastUri.getScheme();
          
          if (
            "andromo".equals(last_scheme) ||
            "tel".equals(last_scheme) ||
            "mailto".equals(last_scheme) ||
            "geo".equals(last_scheme) ||
            "market".equals(last_scheme) ||
            "vnd.youtube".equals(last_scheme) ||
            "sms".equals(last_scheme) ||
            "smsto".equals(last_scheme)
          ) {
            mapped_scheme = true;
          }
        }
        
        if (mapped_scheme) {
          this.handleUrlOverride(view, lastUri);
        } else {
          view.loadUrl(this.lastUrl);
        }
        
        return true;
      }
      
      // Any other URI is recorded and returned as false, so the WebView loads it itself.
      this.lastUrl = uriStr;
      
      return false;
    }
    
    /**
     * lastUrl is set before the try so that a replay works even when the launch fails. The intent
     * comes from IntentLauncher.createIntent. Any exception shows a generic toast and returns
     * false.
     */
    private boolean launchUriIntent(final Uri uri, final String scheme) {
      String uriStr = uri.toString();
      
      this.lastUrl = uriStr;
      
      try {
        final Intent intent = IntentLauncher.createIntent(uri, scheme);
        Html37437.this.startActivity(intent);
        return true;
        
      } catch (final Exception e) {
        final Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
        toast.show();
        
        return false;
      }
    }
    
    /**
     * Same pattern as launchUriIntent, but with the caller's intent action. A strId of 0
     * suppresses the failure toast.
     */
    private boolean launchIntentAction(final String action, final Uri uri, final int strId) {
      String uriStr = uri.toString();
      
      this.lastUrl = uriStr;
      
      try {
        final Intent intent = new Intent(action, uri);
        
        startActivity(intent);
        return true;
        
      } catch (final Exception e) {
        if (strId != 0) {
          final Toast toast = Toast.makeText(getApplicationContext(), strId, Toast.LENGTH_SHORT);
          toast.show();
        }
        
        return false;
      }
    }
  }
  
  /**
   * Handles the browser-level callbacks this activity needs: database quota requests and
   * geolocation prompts.
   */
  final class ChromeWebViewClient extends WebChromeClient {
    /**
     * Only estimatedSize is used. For example, estimatedSize 5,000,000 grants a quota of
     * 10,000,000, while currentQuota and totalUsedQuota are not consulted.
     */
    @Override
    public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
      // grant double the estimated size
      quotaUpdater.updateQuota(estimatedSize * 2L);
    }
    
    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Both the fine and the coarse permission must already be granted for the origin to be
      // allowed at once. If either is missing, the request or a rationale dialog follows. Every
      // answer passes retain=false, so the WebView asks again on the next request.
      if (Html37437.this.geolocationEnabled) {
        if (
          (android.support.v4.content.ContextCompat.checkSelfPermission(Html37437.this,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
          ||
          (android.support.v4.content.ContextCompat.checkSelfPermission(Html37437.this,
            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
          ) {
          // Stored in activity fields so that onRequestPermissionsResult or the dialog handlers
          // can answer later. A newer prompt replaces an older pending one, and only the stored
          // pair is answered.
          Html37437.this.geoCallback = callback;
          Html37437.this.geoOrigin = origin;
          
          // Should we show an explanation?
          if (
            (!ActivityCompat.shouldShowRequestPermissionRationale(Html37437.this,
              Manifest.permission.ACCESS_FINE_LOCATION)) &&
            (!ActivityCompat.shouldShowRequestPermissionRationale(Html37437.this,
              Manifest.permission.ACCESS_COARSE_LOCATION))
            ) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Html37437.this, Html37437.locationPermissions, PERMISSIONS_REQUEST_LOCATION);
          } else {
            // Show an explanation to the user; after the user
            // sees the explanation, request the permission again.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                // OK repeats the system permission request. Cancel denies the origin. Dismissing
                // the dialog goes through onCancel below and also denies it, so the page is never
                // left waiting.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html37437.this, Html37437.locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                    break;
                  
                  case DialogInterface.BUTTON_NEGATIVE:
                    Html37437.this.geoCallback.invoke(Html37437.this.geoOrigin, false, false);
                    break;
                }
              }
            };
            
            final String message = getString(R.string.location_permission_request);
            
            new android.support.v7.app.AlertDialog.Builder(Html37437.this)
              .setMessage(message)
              .setPositiveButton( android.R.string.ok, dialogClickListener)
              .setNegativeButton( android.R.string.cancel, dialogClickListener)
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                  Html37437.this.geoCallback.invoke(Html37437.this.geoOrigin, false, false);
                }
              })
              .create()
              .show();
          }
        } else {
          // Geolocation permissions are OK
          callback.invoke(origin, true, false);
        }
      } else {
        // Denied geolocation permissions entirely
        callback.invoke(origin, false, false);
      }
    }
  }
  
  /**
   * Null after onRenderProcessGone destroys the view. refreshMenuItem stays null until
   * onCreateOptionsMenu runs.
   */
  WebView webView;
  MenuItem refreshMenuItem;
  
  /**
   * Request code matched in onRequestPermissionsResult to find the geolocation answer.
   */
  private static final int PERMISSIONS_REQUEST_LOCATION = 1;
  /**
   * Same two permissions that onGeolocationPermissionsShowPrompt checks, requested together.
   */
  private static String[] locationPermissions = {
    "android.permission.ACCESS_FINE_LOCATION",
    "android.permission.ACCESS_COARSE_LOCATION"
  };
  
  /**
   * Static, so one helper is shared by every instance. isParentReachable asks it about the
   * "material" style.
   */
  private static AndromoActivity.ParentReachability navigationHelper = new ParentReachability();
  
  /** resolved theme, -1 until set */
  int themeRes = -1;
  
  /**
   * True between onResume and onPause. showRetryDialog requires it before showing a dialog.
   */
  private boolean resumed;
  
  /**
   * Last non-blank URL seen by onPageStarted. Retry and the refresh item reload it instead of the
   * about:blank shown after an error.
   */
  private String pageUrl;
  
  private int pendingIndex = -1;
  
  /**
   * Initialized here. externalAppMode selects the sms branch or the generic external-app block in
   * handleUrlOverride. geolocationEnabled gates both the WebView setting and prompt approval.
   * zoomEnabled drives the zoom and viewport settings in onCreate.
   */
  private boolean externalAppMode = false;
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  
  /**
   * Pending geolocation request. Both fields are set together and cleared together once the
   * permission result answers them.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.webview_main);
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html37437_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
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
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }
  
  /**
   * Looks up a public no-argument WebView method by name and calls it. If the method is absent or
   * the call fails, the exception is swallowed and nothing happens. A null webView is skipped.
   */
  private void invokeWebViewMethod(final String methodName) {
    if (this.webView != null) {
      try {
        Method m = WebView.class.getMethod(methodName);
        m.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The theme is resolved only once. A value already set is kept.
    if (this.themeRes == -1) {
      this.themeRes = ThemeResolver.resolve(Html37437.this);
    }
    
    setToolbarTitle(R.string.Html37437_activity_title);
    
    // Creates the sync manager that onPageFinished, onPause and onResume reach through
    // getInstance().
    CookieSyncManager.createInstance(this);
    
    this.webView = (WebView)this.findViewById(R.id.webView1);
    
    // Setup WebKit settings
    final ChromeWebViewClient chromeWebViewClient = new ChromeWebViewClient();
    this.webView.setWebChromeClient(chromeWebViewClient);
    
    // Geolocation is switched on in the WebView only when the flag allows it, matching the check
    // in onGeolocationPermissionsShowPrompt.
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    
    this.webView.setWebViewClient(new ContentWebViewClient());
    
    this.webView.getSettings().setJavaScriptEnabled(true);
    
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database storage path built from the app's package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    
    this.webView.getSettings().setDomStorageEnabled(true);
    
    // From Lollipop on, mixed content runs in compatibility mode and third-party cookies are
    // accepted for this view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    // With zoomEnabled, pinch zoom works but the on-screen zoom buttons stay hidden, and pages
    // load zoomed out to a wide viewport.
    this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(zoomEnabled);
    
    //handle downloads
    this.webView.setDownloadListener(new DownloadListener() {
      // Downloads are offered to an app that can view the URL with its MIME type. If none exists,
      // IntentLauncher.openUrlOrToast takes the URL instead.
      @Override
      public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, mimetype);
        try {
          startActivity(intent);
        } catch (final ActivityNotFoundException e) {
          IntentLauncher.openUrlOrToast(webView.getContext(), url);
        }
      }
    });
    
    String targetPage = "";
    
    final Intent intent = this.getIntent();
    if (intent != null) {
      targetPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
    }
    
    if ((targetPage != null) && !targetPage.equals("")) {
      final String url = "file:///android_asset/Html37437" + targetPage;
      
      this.webView.loadUrl(url);
    } else if (savedInstanceState != null) { //restore state
      webView.restoreState(savedInstanceState);
    } else { //no state to be restored, initialize
      final String url = this.getString(R.string.Html37437_webview_content);
      
      this.webView.loadUrl(url);
    }
    
    // Ad placed in contentAdLayout. onDelayedAdLoad repeats the same call.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    
    // If a page began loading before the menu existed, the item is expanded now so the indicator
    // matches the load in progress.
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    if (this.loading) {
      refreshMenuItemState();
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * The expanded action view serves as the loading indicator, and onPageFinished collapses it.
   */
  protected final void refreshMenuItemState() {
    if (this.refreshMenuItem != null) { // null until the options menu is created
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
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
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      // goBackOverErrorPages is consulted only when history exists. If it returns false, the key
      // falls through to the default behavior.
      if (goBackOverErrorPages(webView)) {
        return true;
      }
    }
    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Other items go to the superclass. The refresh item is always consumed, even when there is no
    // WebView.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    
    if (this.webView != null) {
      // After an error the WebView shows about:blank, so pageUrl is reloaded. reload() is used
      // only when no page has started yet.
      if (this.pageUrl != null) {
        this.webView.loadUrl(this.pageUrl);
      } else {
        this.webView.reload();
      }
    }
    return true;
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // Pauses the WebView and stops cookie syncing. resumed is cleared so no retry dialog appears
    // while the activity is in the background.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    
    this.resumed = false;
  }
  
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Permission is granted only if the result array is non-empty and every entry is granted. An
    // empty array from a cancelled request denies. For example, {GRANTED, DENIED} gives false. A
    // pending pair is answered and cleared without calling super. With no pending pair, the result
    // goes to the superclass.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_LOCATION: {
        // If request is cancelled, the result arrays are empty.
        if ((this.geoCallback != null) && (this.geoOrigin != null)) {
          boolean allPermitted = false;
          if (grantResults.length > 0) {
            allPermitted = true;
            
            for (int grantResult : grantResults) {
              if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allPermitted = false;
                break;
              }
            }
          }
          
          this.geoCallback.invoke(this.geoOrigin, allPermitted, false);
          this.geoCallback = null;
          this.geoOrigin = null;
          
          return;
        }
        
        break;
      }
    }
    
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity
    // resumed.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    
    this.resumed = true;
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // The WebView may be null after its render process was lost, in which case it is not saved.
    if (this.webView != null) {
      // Saved into the same Bundle that onCreate passes to restoreState when no page extra is
      // given.
      this.webView.saveState(outState);
    }
  }
  
  /**
   * onStart and onStop only delegate to the superclass.
   */
  @Override
  public void onStart() {
    super.onStart();
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }
}
