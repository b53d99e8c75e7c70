/*
 * Shows bundled HTML content in a WebView inside a toolbar activity, with an ad loaded into a
 * content layout. onCreate configures the WebView and picks the first page from an intent extra,
 * then saved state, then a string resource. AppWebViewClient decides for each navigation whether
 * the WebView loads it or another app handles it. It tracks currentUrl (the last non-blank page
 * started) and lastUrl (the last link it dispatched), which the refresh item, the retry dialog and
 * the about:blank replay rely on. AppChromeClient answers storage quota and geolocation prompts. A
 * geolocation prompt that needs a runtime permission parks its callback and origin in fields that
 * onRequestPermissionsResult later answers and clears.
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

public class Html37455 extends AndromoActivity {
   /**
    * Fine and coarse location are requested together under request code 1, the only code
    * onRequestPermissionsResult handles itself.
    */
   private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
   private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
   WebView webView;
   MenuItem refreshItem;
   /**
    * Set in onPageStarted for every URL except about:blank, so it keeps naming the real page after
    * the retry path blanks the view; refresh and Retry both reload it.
    */
   private String currentUrl;
   /**
    * True between onResume and onPause; the retry dialog is only shown while it is true.
    */
   private boolean resumed;
   /**
    * -1 means not yet resolved; onCreate resolves it once and keeps any value already set.
    */
   int themeId = -1;
   private int fallbackId = -1;
   /**
    * When true, sms links and every non-web URI go through the external-handler branch of
    * handleUrl, while web URIs load in the WebView.
    */
   private boolean useNativeHandler = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
    * can still show the loading state.
    */
   private boolean pageLoading = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and the grant path of the prompt;
    * while false, every prompt is denied.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the five zoom and viewport settings together in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Filled only while a permission request or rationale dialog is pending;
    * onRequestPermissionsResult answers the callback and then clears both fields.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   // Calls a WebView method by name via reflection; failures are ignored.
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            // getMethod with no parameter types finds only a public no-argument method; onPause
            // and onResume pass "onPause" and "onResume".
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // ignored
         }
      }

   }

   /**
    * Expanding the action view marks a load in progress, and onPageFinished collapses it again.
    * The item is null until the options menu has been built.
    */
   protected final void updateRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Html37455_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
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

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.themeId == -1) {
         this.themeId = ThemeResolver.resolve(this);
      }

      this.setToolbarTitle(R.string.Html37455_activity_title);
      // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished call
      // getInstance.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Html37455.AppChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Html37455.AppWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // The path is built from the package name, so a package "com.example.app" gives
      // "/data/data/com.example.app/databases/".
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Mixed-content mode and third-party cookie control exist only from Lollipop on, so older
      // versions skip both calls.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // Hands the download URL and MIME type to any app that can view them. If none can,
      // IntentLauncher takes the URL with the WebView's context instead.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Html37455.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               IntentLauncher.openUrlOrToast(Html37455.this.webView.getContext(), url);
            }

         }
      });
      // getStringExtra returns null when the extra is absent, which is why the check below tests
      // for null as well as empty.
      String navigationPage = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
      }

      if(navigationPage != null && !navigationPage.equals("")) {
         this.webView.loadUrl("file:///android_asset/Html37455" + navigationPage);
      } else if(savedInstanceState != null) {
         // A navigation extra wins over saved state, and saved state wins over the default page.
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html37455_webview_content));
      }

      // The same ad placement is loaded again in onDelayedAdLoad.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // If a load started before the menu existed, updateRefreshItem found no item then, so the
      // loading state is applied here.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.pageLoading) {
         this.updateRefreshItem();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The back key walks WebView history first and closes the
      // activity only when there is no history left.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         // When goBackOverErrorPages reports that no step was taken, the key falls through to the
         // default handling, which closes the activity.
         if (goBackOverErrorPages(this.webView)) {
            return true;
         }
      }

      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Refresh reloads currentUrl rather than calling reload(), because after a failed load the
      // view shows about:blank and reload() would only reload that blank page.
      if(item.getItemId() != R.id.refresh) {
         return super.onOptionsItemSelected(item);
      }

      if(this.webView != null) {
         if(this.currentUrl != null) {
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
      // Clearing resumed here keeps retry dialogs from opening while the activity is in the
      // background.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Other request codes, or a result that arrives with no prompt pending, are left to the
      // superclass.
      if(requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }

      // Granted only if every requested permission was granted.
      boolean granted = grantResults.length > 0;
      // An empty result array, as when the request was interrupted, counts as denied.
      for(int result : grantResults) {
         if(result != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
         }
      }

      // The last argument, retain, is false, so the answer is not remembered and the same origin
      // is asked again on its next prompt.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
      // Clearing the fields keeps a later result from answering a callback that has already been
      // used.
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
   }

   @Override
   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.webView != null) {
         // Pairs with restoreState in onCreate, which is used when no navigation extra is given.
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
      this.setContentView(R.layout.webview_main);
   }

   final class AppWebViewClient extends WebViewClient {
      /**
       * Holds the last URL dispatched, either to the WebView or to another app; it starts empty
       * and the about:blank replay reads it.
       */
      String lastUrl = "";

      // On a failed load of the current page, blanks the view and offers a retry.
      private void showRetryDialog(final WebView view, String failingUrl) {
         // The newer error callback also fires for subresources, and matching against currentUrl
         // keeps those failures from blanking the page. Blanking hides the WebView's own error
         // page, while currentUrl stays unchanged because onPageStarted skips about:blank.
         if(Html37455.this.currentUrl != null && Html37455.this.currentUrl.equals(failingUrl)) {
            view.loadUrl("about:blank");
            // The dialog is skipped in the background or while finishing, so no dialog is attached
            // to an activity that is going away.
            if(Html37455.this.resumed && !Html37455.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37455.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     if(Html37455.this.currentUrl != null) {
                        view.loadUrl(Html37455.this.currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      /**
       * Records lastUrl before trying, so the about:blank replay sees the scheme even when the
       * launch fails; any exception gives a toast and false.
       */
      private boolean startUriIntent(Uri uri, String scheme) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentLauncher.createIntent(uri, scheme);
            Html37455.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(Html37455.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the link is consumed and the WebView must not load it, false to let the
       * WebView load it. The checks run in order: app links, then fixed schemes, then the external
       * handler, then the asset page, then the about:blank replay, then the default load.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         // A failed app-link launch only shows a toast; the link is still consumed.
         if(UriUtils.isAppLink(uri)) {
            if(!IntentLauncher.launchUri(Html37455.this, uri)) {
               Toast.makeText(Html37455.this.getApplicationContext(),
                     Html37455.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         }

         if("tel".equals(scheme)) {
            // The tel link goes through UriUtils.getPhoneNumber before IntentFactory.buildUri, unlike
            // the other schemes, and it opens the dialer with ACTION_DIAL, so no call starts
            // without the user.
            this.startIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
            return true;
         }

         // sms and smsto reach this branch only while useNativeHandler is false; otherwise they
         // fall to the external-handler branch below.
         if(!Html37455.this.useNativeHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
            return true;
         }

         // The mailto, geo, market and vnd.youtube branches share startIntentWithFallback, each
         // with its own toast, and consume the link whether or not an app opened.
         if("mailto".equals(scheme)) {
            this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }

         if("geo".equals(scheme)) {
            this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }

         if("market".equals(scheme)) {
            this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }

         if("vnd.youtube".equals(scheme)) {
            this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }

         // Web URIs load in the WebView. Other URIs are converted by toExternalUri and opened
         // outside it, and an exception during conversion drops to the toasts below.
         if(Html37455.this.useNativeHandler) {
            String externalUrl = null;
            Uri externalUri = null;

            try {
               if(UriUtils.isWebUri(uri)) {
                  this.lastUrl = url;
                  return false;
               }

               externalUri = IntentFactory.toExternalUri(uri);
               externalUrl = externalUri.toString();

               try {
                  // A missing app only shows a toast; the link is still consumed and recorded.
                  IntentLauncher.openUrl(view.getContext(), externalUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(Html37455.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = externalUrl;
               return true;
            } catch (Exception e) {
               // reported below
            }

            // Reached only after an exception. A web URI gets a formatted display URL. A non-web
            // URI whose conversion succeeded reports the converted URL. Otherwise the raw display
            // URL is shown.
            Object displayName;
            if(UriUtils.isWebUri(uri)) {
               displayName = UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri));
            } else {
               if(externalUri != null) {
                  Toast.makeText(Html37455.this.getApplicationContext(),
                        Html37455.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = externalUrl;
                  return true;
               }

               displayName = UriUtils.getDisplayUrl(uri);
            }

            Toast.makeText(Html37455.this.getApplicationContext(),
                  Html37455.this.getString(R.string.failed_to_open_url, displayName), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
            return true;
         }

         // This asset URL loads in the WebView directly, without updating lastUrl.
         if("file:///android_asset/webkit/".equals(url)) {
            return false;
         }

         // A blank page follows a link handled outside the WebView: dispatch that link again or reload it.
         if("about:blank".equalsIgnoreCase(url)) {
            // With lastUrl "geo:0,0" the scheme matches, so handleUrl sends the map intent again.
            // With an https lastUrl, the WebView loads that page instead.
            Uri previousUri = Uri.parse(this.lastUrl);
            boolean externalScheme = false;
            if(previousUri != null) {
               String previousScheme = previousUri.getScheme();
               if("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                     || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                     || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                  externalScheme = true;
               }
            }

            if(externalScheme) {
               this.handleUrl(view, previousUri);
            } else {
               view.loadUrl(this.lastUrl);
            }

            return true;
         }

         // Default path: record the URL and let the WebView load it.
         this.lastUrl = url;
         return false;
      }

      /**
       * An errorMessageId of 0 suppresses the toast. lastUrl is recorded before the attempt, so a
       * replay sees it even on failure.
       */
      private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            Html37455.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            if(errorMessageId != 0) {
               Toast.makeText(Html37455.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      @Override
      public final void onLoadResource(WebView view, String url) {}

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Clears the loading state and collapses the refresh item. Syncing stores the cookies the
         // page set.
         Html37455.this.pageLoading = false;
         if(Html37455.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Html37455.this.refreshItem);
         }

         CookieSyncManager.getInstance().sync();

      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is skipped so that blanking after an error, and the refresh that follows,
         // keep the real page URL.
         if(!url.equals("about:blank")) {
            Html37455.this.currentUrl = url;
         }

         Html37455.this.pageLoading = true;
         Html37455.this.updateRefreshItem();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Both error overloads route to showRetryDialog, which ignores any URL other than
         // currentUrl.
         this.showRetryDialog(view, failingUrl);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         this.showRetryDialog(view, request.getUrl().toString());
      }

      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // The dead view is detached and destroyed, and the field is nulled. Returning true tells
         // the system the app handled the crash, so the app process keeps running. Later code
         // checks webView for null before using it.
         if(Html37455.this.webView != null) {
            ((ViewGroup) Html37455.this.webView.getParent()).removeView(Html37455.this.webView);
            Html37455.this.webView.destroy();
            Html37455.this.webView = null;
         }

         return true;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrl(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         if(url != null && !url.equals("")) {
            return this.handleUrl(view, Uri.parse(url));
         }

         // A null or empty URL is recorded and consumed, so the WebView loads nothing.
         this.lastUrl = url;
         return true;
      }
   }

   final class AppChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
         quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(Html37455.this.geolocationEnabled) {
            // With both permissions already granted, the origin is allowed at once and nothing is
            // stored as pending.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Html37455.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                  && android.support.v4.content.ContextCompat.checkSelfPermission(Html37455.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
               callback.invoke(origin, true, false);
               return;
            }

            // Stored so the answer can be given later, from the dialog or from
            // onRequestPermissionsResult.
            Html37455.this.pendingGeoCallback = callback;
            Html37455.this.pendingGeoOrigin = origin;
            // When neither permission needs a rationale, the system request is made directly;
            // otherwise the rationale dialog comes first.
            if(!ActivityCompat.shouldShowRequestPermissionRationale(Html37455.this, "android.permission.ACCESS_FINE_LOCATION")
                  && !ActivityCompat.shouldShowRequestPermissionRationale(Html37455.this, "android.permission.ACCESS_COARSE_LOCATION")) {
               ActivityCompat.requestPermissions(Html37455.this, Html37455.locationPermissions, 1);
               return;
            }

            String message = Html37455.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // The negative button denies the request. The positive button asks the
                  // system, and the answer then arrives in onRequestPermissionsResult with
                  // request code 1.
                  case DialogInterface.BUTTON_NEGATIVE:
                     Html37455.this.pendingGeoCallback.invoke(Html37455.this.pendingGeoOrigin, false, false);
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Html37455.this, Html37455.locationPermissions, 1);
                     return;
                  default:
                     break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Dismissing the dialog by cancelling it also denies the origin.
                  Html37455.this.pendingGeoCallback.invoke(Html37455.this.pendingGeoOrigin, false, false);
               }
            };
            new android.support.v7.app.AlertDialog.Builder(Html37455.this).setMessage(message).setPositiveButton( android.R.string.ok, clickListener).setNegativeButton( android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
            return;
         }

         // Geolocation is disabled here, so every prompt is denied.
         callback.invoke(origin, false, false);
      }
   }
}
