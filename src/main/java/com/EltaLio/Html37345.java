/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity. It sends links with special
 * schemes to other apps and handles location prompts, downloads and load errors. onCreate sets up
 * the view and then picks the first page in this order: the launching intent's navigation extra,
 * the saved state, or a string resource. WebViewClientImpl keeps the activity's currentUrl and its
 * own lastUrl up to date as pages start and links are routed; the refresh item and the retry
 * dialog reload currentUrl. ChromeClientImpl and onRequestPermissionsResult pass a pending
 * location prompt between them through geoCallback and geoOrigin, matched by request code 1.
 */
package com.EltaLio;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html37345 extends AndromoActivity {
  /**
   * Last URL that onPageStarted reported other than about:blank; null until the first page starts.
   * Refresh reloads it, and handleLoadError compares against it to tell a main-page failure from a
   * failed subresource.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
   */
  private boolean resumed;
  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

  /**
   * -1 means not yet resolved; onCreate resolves it only in that case, so a value set earlier is
   * kept.
   */
  int themeResId = -1;

  private int pendingIndex = -1;

  /**
   * When true, handleUrl skips its sms branch and opens every remaining non-web URI through
   * IntentLauncher; web URIs still load in the view. Initialized false and not reassigned in this
   * class.
   */
  private boolean useExternalHandler = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to expand the
   * refresh item if a load began before the menu existed.
   */
  private boolean loading = false;
  /**
   * Read in onCreate to switch on the WebView setting and again in each prompt; while false every
   * location prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
   */
  private boolean zoomEnabled = true;
  /**
   * Together with geoOrigin, holds a WebView location prompt while a permission request or
   * rationale dialog is open; both non-null means an answer is still owed.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * Fine and coarse location are requested together; the prompt is allowed only if every requested
   * permission is granted.
   */
  private static String[] locationPermissions = new String[]{
      android.Manifest.permission.ACCESS_FINE_LOCATION,
      android.Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Looks up a public no-argument WebView method by name and invokes it, ignoring missing-method,
   * access and invocation failures; does nothing once webView is null, as after
   * onRenderProcessGone.
   */
  private void callWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method callMethod = WebView.class.getMethod(methodName);
        callMethod.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Assigned in onCreate and set to null by onRenderProcessGone, so later callbacks check it
   * before use.
   */
  WebView webView;
  /**
   * Null until onCreateOptionsMenu runs, so every use is guarded.
   */
  MenuItem refreshItem;

  /**
   * Expands the refresh item's action view; onPageFinished collapses it, so an expanded item marks
   * a load in progress.
   */
  protected final void refreshMenuIcon() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html37345_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    // Parent activity class names come from an array resource rather than from code.
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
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

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (themeResId == -1) themeResId = ThemeResolver.resolve(this);

    setToolbarTitle(R.string.Html37345_activity_title);

    // Initialize web views
    CookieSyncManager.createInstance(this);


    // Needs the layout set by setContentView; the CookieSyncManager created above is the instance
    // that getInstance returns later in onPause, onResume and onPageFinished.
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClientImpl());
    // The setting is applied only here, so changing the flag after onCreate affects prompts but
    // not this setting.
    if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }
    webView.setWebViewClient(new WebViewClientImpl());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Built from the package name; for com.EltaLio this gives /data/data/com.EltaLio/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled is
    // true.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Offers each download to an app that can view the URL with the reported MIME type; if none
    // exists, openUrlOrToast tries the plain URL.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        i.setDataAndType(uri, mimeType);
        try {
          startActivity(i);
        }
        catch (ActivityNotFoundException e) {
          IntentLauncher.openUrlOrToast(webView.getContext(), url);
        }
      }
    });

    // Load the appropriate URL
    String navPage = "";

        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            navPage = launchingIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html37345" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores history saved by onSaveInstanceState when there is no navigation extra.
            webView.restoreState(savedInstanceState);
        } else {
            // With no extra and no saved state, the start page comes from a string resource.
            webView.loadUrl(getString(R.string.Html37345_webview_content));
        }

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    // Ads go into contentAdLayout; onDelayedAdLoad loads into the same layout again.
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // If a page started loading before the menu existed, refreshMenuIcon found refreshItem null
    // then, so the item is expanded here instead.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      refreshMenuIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back goes through WebView history only when there is history. If goBackOverErrorPages
    // returns false, the default handling runs, which may close the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      if (goBackOverErrorPages(webView)) {
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Reloads currentUrl instead of calling reload(), because after an error the view shows
          // about:blank; currentUrl still holds the failed page because onPageStarted skips
          // about:blank.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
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
  public void onPause() {
    super.onPause();
    // Pauses the view, stops cookie sync and clears resumed so that load errors in the background
    // show no dialog.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 is the code that ChromeClientImpl uses for its requests, and a pending prompt must
    // exist; anything else goes to the superclass.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      // Any single denial, or an empty result when the request was interrupted, denies the prompt;
      // in both cases the pending fields are cleared so the callback is answered only once.
      if (grantResults.length > 0) {
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            geoCallback.invoke(geoOrigin, false, false);
            geoCallback = null;
            geoOrigin = null;
            return;
          }
        }
      } else {
        geoCallback.invoke(geoOrigin, false, false);
        geoCallback = null;
        geoOrigin = null;
        return;
      }
      // Reached only when every result was granted; false as the last argument means the decision
      // is not retained for the origin.
      geoCallback.invoke(geoOrigin, true, false);
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause: resumes the view and cookie sync, then allows error dialogs again.
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The WebView state is written, so the page history
    // survives recreation.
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
    // Supplies the layout that onCreate queries for webView1 and contentAdLayout.
    setContentView(R.layout.webview_main);
  }

  /**
   * Grows database quotas on request and answers WebView location prompts using Android runtime
   * permissions.
   */
  final class ChromeClientImpl extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota, which leaves room
      // before the next quota request.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both permissions already held: the prompt is allowed at once, with no stored state.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37345.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && android.support.v4.content.ContextCompat.checkSelfPermission(Html37345.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Stored so that onRequestPermissionsResult or the dialog listeners below can answer
          // later.
          geoCallback = callback;
          geoOrigin = origin;
          // With no rationale needed for either permission, the system request is made directly;
          // otherwise a dialog explains first, and OK makes the request while Cancel or dismissal
          // denies.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37345.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
              && !ActivityCompat.shouldShowRequestPermissionRationale(Html37345.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Html37345.this, locationPermissions, 1);
          } else {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html37345.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html37345.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
          }
        }
      } else {
        // Location is off, so every origin is refused without asking the user.
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Routes each navigation: special schemes go to other apps, and other URLs load in place.
   * lastUrl records the last URL routed or handed off, and handleUrl replays it when the view is
   * sent to about:blank.
   */
  final class WebViewClientImpl extends WebViewClient {
    String lastUrl = "";

    /**
     * Acts only when the failing URL is currentUrl, so failed images or scripts are ignored. It
     * swaps the page for about:blank, which does not overwrite currentUrl, and shows a retry
     * dialog only while the activity is resumed and not finishing.
     */
    private void handleLoadError(final WebView view, String url) {
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37345.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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
    }

    /**
     * Records the URI as lastUrl before trying, so it is recorded even if no app can open it; any
     * failure shows a toast and returns false.
     */
    private boolean launchIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();

      try {
        Intent intent = IntentLauncher.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    /**
     * Returns true when the WebView must not load the URI itself and false to let it load. The
     * checks run in order: app links, tel, sms, mailto, geo, market, vnd.youtube, the
     * external-handler block, the asset root and about:blank, and finally a plain load.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // Links launched directly by the app
      if (UriUtils.isAppLink(uri)) {


        // The toast shows the display form of the link when no app accepts it.
        if (!IntentLauncher.launchUri(Html37345.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                  UriUtils.getDisplayUrl(uri)),
              Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // tel: links
        launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      }


      // sms: links
      if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // Skipped when useExternalHandler is set, so that sms links fall into the external-handler
        // block instead.
        Uri intentUri = IntentFactory.buildUri(uri, 5432);
        launchIntent(intentUri, scheme);
        return true;
      }

      // mailto: links
      if ("mailto".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }

      // Map links
      if ("geo".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }

      // Market links
      if ("market".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }

      // YouTube intent links
      if ("vnd.youtube".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      if (useExternalHandler) {
        String intentUrl = null;
        Uri intentUri = null;
        try {
          // Web URIs still load in the WebView; only the other schemes are handed to external
          // apps.
          if (UriUtils.isWebUri(uri)) {
            lastUrl = url;
            return false;
          } else {
            intentUri = IntentFactory.toExternalUri(uri);
            intentUrl = intentUri.toString();

            try {
              IntentLauncher.openUrl(view.getContext(), intentUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            lastUrl = intentUrl;
            return true;
          }
        } catch (Exception e) {
          // fall through to the error messages below
        }

        if (UriUtils.isWebUri(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
              UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        } else if (intentUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
              UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
          lastUrl = intentUrl;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
              UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
        }

        // Every path through the external-handler block that gets past the try consumes the URL.
        return true;
      }

      // WebKit asset root and blank pages
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        // about:blank replays lastUrl: if its scheme is one that goes to another app, it is routed
        // through handleUrl again; otherwise lastUrl is loaded in the view.
        Uri lastUri = Uri.parse(lastUrl);
        boolean isSpecial = false;
        if (lastUri != null) {
          String schemeName = lastUri.getScheme();
          isSpecial = ("andromo".equals(schemeName)
              || "tel".equals(schemeName)
              || "mailto".equals(schemeName)
              || "geo".equals(schemeName)
              || "market".equals(schemeName)
              || "vnd.youtube".equals(schemeName)
              || "sms".equals(schemeName)
              || "smsto".equals(schemeName)
          );
        }
        if (isSpecial) {
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }

      // Any other URL is recorded and loaded in the view.
      lastUrl = url;
      return false;
    }

    /**
     * Records the URI as lastUrl, then starts the action; an errorMessageRes of 0 suppresses the
     * failure toast.
     */
    private boolean launchAction(String action, Uri uri, int errorMessageRes) {
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
      }

      if (errorMessageRes != 0) {
        Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Ends the loading state that onCreateOptionsMenu reads, collapses the refresh item and
      // flushes cookies to storage.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is skipped so the blank page from handleLoadError keeps the failed URL for
      // Retry and Refresh.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }

      loading = true;
      refreshMenuIcon();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older form of the error callback; both forms pass the failing URL to handleLoadError.
      handleLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      // Only the request URL is used to decide whether the main page failed.
      Uri requestUri = request.getUrl();
      String url = requestUri.toString();
      handleLoadError(view, url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Removes and destroys the dead view and clears the field; returning true tells the system
      // the crash is handled, so the app process is not killed.
      if(webView != null){
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Newer platforms pass a request object; its URL goes through the same routing.
      Uri requestUri = request.getUrl();
      return handleUrl(view, requestUri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked and recorded as lastUrl without routing.
      if(url == null || url.equals("")){
        lastUrl = url;
        return true;
      }else{
        Uri requestUri = Uri.parse(url);
        return handleUrl(view, requestUri);
      }
    }
  }
}
