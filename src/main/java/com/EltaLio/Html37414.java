/*
 * Shows one WebView screen whose first page comes from an intent extra, from saved state or from a
 * string resource, and decides for each link whether the WebView loads it or another app opens it.
 * PageWebViewClient.handleUrlOverride makes that choice: returning false lets the WebView load the
 * URL, and returning true means it was handed off, with a toast if that failed. lastUrl records
 * the last target so an about:blank navigation can replay it. onPageStarted and onPageFinished
 * keep currentUrl and isLoading, which drive the refresh item, Refresh and the retry dialog. Page
 * geolocation prompts become runtime permission requests with code 1, and the pending callback and
 * origin wait in fields until answered.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Html37414 extends AndromoActivity {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * -1 means the theme is not yet resolved; onCreate resolves it only while it is still -1.
	 */
	int themeId = -1;
	private int requestCode = -1;
	/**
	 * When true, sms and smsto skip their own branch in handleUrlOverride, and every scheme
	 * without a branch of its own goes to the external-browser branch instead of the WebView.
	 */
	private boolean externalSchemeMode = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it in case the
	 * menu is built while a page is already loading.
	 */
	private boolean isLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate, so one flag turns pinch zoom, overview
	 * mode and wide viewport on or off together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Last non-blank URL whose load started; Refresh and the retry dialog reload it, and
	 * showRetryDialog compares errors against it.
	 */
	private String currentUrl;
	/**
	 * False between onPause and onResume, which keeps showRetryDialog from opening a dialog while
	 * the screen is not in front.
	 */
	private boolean isResumed;
	/**
	 * Pending geolocation answer, set while a permission request or rationale dialog is open and
	 * cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	
	WebView webView;
	MenuItem refreshMenuItem;

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
    }
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection, and ignores lookup,
	 * access and invocation failures. A platform without the method simply skips it, and a null
	 * webView does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch(NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}

	public String[] getParentClassNamesArray() {
		  return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Both location permissions are requested together under code 1, and
	 * onRequestPermissionsResult grants the page access only if both are granted.
	 */
	private static String[] locationPermissions = new String[] {

		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result counts as a grant only if grantResults is non-empty and every entry is
		// granted. For example, fine denied and coarse granted gives false, and an empty array
		// from an interrupted request also gives false.
		boolean permissionsGranted = false;

		if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
			if (grantResults.length > 0) {
				permissionsGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false;
						break;
					}
				}
			}
			
			// The last argument false means WebView does not remember the decision for this
			// origin. Clearing both fields afterwards stops a later result from answering the same
			// prompt again.
			geolocationCallback.invoke(geolocationOrigin, permissionsGranted, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	final class ChromeWebViewClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates: an estimated 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied at once and the user is never asked.
			if (Html37414.this.geolocationEnabled) {
				// If both permissions are already held, the origin is allowed with no prompt.
				if (ContextCompat.checkSelfPermission(Html37414.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(Html37414.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, false);
					return;
				}

				// Stored before either request path so that onRequestPermissionsResult or the
				// dialog buttons below can answer the page later.
				geolocationCallback = callback;
				geolocationOrigin = origin;
				
				// With no rationale due for either permission, the system request is made straight
				// away; otherwise an explanation dialog comes first and the request is made only
				// on OK.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37414.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
					!ActivityCompat.shouldShowRequestPermissionRationale(Html37414.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					
					ActivityCompat.requestPermissions(Html37414.this, locationPermissions, 1);
					return;
				}
				
				String prompt = getString(R.string.location_permission_request);
				final DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html37414.this, locationPermissions, 1);
								break;
	
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel denies the pending origin without asking the system for
								// permissions; dismissing the dialog with Back does the same
								// through dialogCancel.
								geolocationCallback.invoke(geolocationOrigin, false, false);
								break;
						}
					}
				};
				
				final DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						geolocationCallback.invoke(geolocationOrigin, false, false);
					}
				};
	
				new AlertDialog.Builder(Html37414.this).setMessage(prompt).setPositiveButton( android.R.string.ok, dialogClick).setNegativeButton( android.R.string.cancel, dialogClick).setOnCancelListener(dialogCancel).create().show();
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or handed off, starting empty; the about:blank branch of
		 * handleUrlOverride loads or re-dispatches it.
		 */
		String lastUrl = "";

		private void showRetryDialog(final WebView view, String failingUrl) {
			// Acts only when the failing URL is the page in currentUrl, so errors for other
			// resources on the page, which the request-based onReceivedError also reports, are
			// ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// The error page is replaced with a blank page first, which Back in onKeyDown steps
				// over, while onPageStarted keeps currentUrl on the failed page so Retry can reload
				// it.
				view.loadUrl("about:blank");
				
				// The blank page is still loaded when the screen is paused or finishing; only the
				// dialog is skipped.
				if (!isResumed || isFinishing()) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Html37414.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() { 
			     	@Override
				    public void onClick(DialogInterface dialog, int which) {            	  
						// currentUrl still names the failed page, because onPageStarted ignored
						// the blank load, so Retry loads it again.
						if (currentUrl != null) { view.loadUrl(currentUrl); } 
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
		private boolean startExternalActivity(Uri uri, String scheme) {
			// Recorded before the launch is tried, so an about:blank replay repeats the hand-off
			// even when no app was found.
			lastUrl = uri.toString();

			try {
				// Any exception from building or starting the intent shows a toast and returns
				// false; the callers in handleUrlOverride return true either way.
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		/**
		 * Same pattern as startExternalActivity, but with a plain action intent; an
		 * errorResourceId of 0 means failure shows no toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorResourceId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		private boolean handleUrlOverride(WebView view, Uri url) {
			String scheme = url.getScheme();			// Can be null
			String fullUrl = url.toString();
			
			// App links are always handled outside the WebView: a failed launch shows a toast but
			// still returns true, so the WebView never loads them.
			if (UriUtils.isAppLink(url)) {
				if (!IntentLauncher.launchUri(Html37414.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = url.toString();
				return true;
			}
			
			// Each comparison calls equals on the literal, so a null scheme passes every branch
			// and reaches the final one. For tel, only the phone number is passed to ACTION_DIAL,
			// which opens the dialer without placing a call.
			if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(url), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalActivity(IntentFactory.buildUri(url, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalSchemeMode) {
				// Non-web URIs are handed to an external browser when possible
				String browserUrl = fullUrl;
				Uri browserUri = null;
				boolean useExternalBrowser = false;
				
				try {
					// Web URIs are still loaded in the WebView even in this mode.
					if (UriUtils.isWebUri(url)) {
						lastUrl = fullUrl;
						return false;
					}
					
					// If the conversion throws, useExternalBrowser stays false and browserUri may
					// stay null; the checks below use those values to pick which failure toast to
					// show.
					browserUri = IntentFactory.toExternalUri(url);
					browserUrl = browserUri.toString();
					useExternalBrowser = true;
				}
				catch (Exception ex) {
				}
				
				// A missing browser app still counts as handled after its toast; any other
				// exception falls through to the toast fallbacks below.
				if (useExternalBrowser) {
					try {
						try {
							IntentLauncher.openUrl(view.getContext(), browserUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						lastUrl = browserUrl;
						return true;
					}
					catch (Exception e) {
					}
				}

				// Every fallback from here shows a failure toast naming the best display form
				// available and returns true, so this branch never lets the WebView load the URI.
				if (UriUtils.isWebUri(url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
					
					lastUrl = fullUrl;
					return true;
				}

				if (browserUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
					
					lastUrl = browserUrl;
					return true;
				}
				
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
				
				lastUrl = fullUrl;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(fullUrl)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(fullUrl)) {
				// Reload the last URL instead
				Uri lastUri = Uri.parse(lastUrl);
	            String lastScheme = null;
	            boolean isExternalScheme = false;
	            
	            if (lastUri != null) {
	            	lastScheme = lastUri.getScheme();
	            	// These schemes are ones opened outside the WebView. For example, after a
	            	// mailto link lastUrl holds that mailto URI, so a blank navigation reopens the
	            	// mail app instead of loading mailto: into the WebView.
	            	isExternalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
	            }

				if (isExternalScheme) {
					// Pretend we are loading the old URI again
					handleUrlOverride(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				
				return true;
			}
			else {
				// Any other URL is recorded and left to the WebView to load.
				lastUrl = fullUrl;
				return false;
			}
		}
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are swallowed without loading, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ entry point; it runs the same handleUrlOverride logic on the request URI.
			return handleUrlOverride(view, request.getUrl());
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Application will exit if false is returned
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				// After teardown webView is null; the null checks in refresh, back, save-state and
				// invokeWebViewMethod then skip it.
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			isLoading = false;
			// Collapsing the refresh action view ends the loading indicator that updateRefreshItem
			// started, and the sync writes cookies from this load to storage.
			if (refreshMenuItem != null) { MenuItemCompat.collapseActionView(refreshMenuItem); }
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is ignored so that, after showRetryDialog loads a blank page, currentUrl
			// still points at the failed page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			isLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override 
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override 
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { 
			int errorCode = error.getErrorCode();
			
			// The request URI is turned into a string so the comparison with currentUrl works as
			// it does for the older callback.
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resolved only on the first creation path where no theme was preset.
		if (themeId == -1) { themeId = ThemeResolver.resolve(this); }
		setToolbarTitle(R.string.Html37414_activity_title);
		
		// The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
		// call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, so each app that hosts this screen
		// gets its own directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			// A download is offered to any app that views the URL with its MIME type; if none
			// exists, IntentLauncher.openUrlOrToast handles the URL.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});
		
		// Optional start page passed in the launching intent
		String startUrl = "";
		Intent intent = getIntent();
		
		if (intent != null) {
			startUrl = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}

		// The start page is chosen in this order: the intent extra if it is non-empty, then saved
		// WebView state, then the default URL from resources.
		if (startUrl != null && !startUrl.equals("")) {
			String assetPath = "file:///android_asset/Html37414";
			
			webView.loadUrl(assetPath + startUrl);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html37414_webview_content));
		}
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// A banner ad goes into contentAdLayout here, and onDelayedAdLoad repeats the same call
		// later.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.BANNER);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37414_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.BANNER);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be built after a page has started loading, so the loading indicator is
		// started here too.
		if (isLoading) { updateRefreshItem(); }
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses of the action bar items
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Refresh loads currentUrl, which may be a failed page, so it also works as Retry;
				// without a known URL it falls back to a plain reload.
				if (currentUrl == null) {
					webView.reload();
				} else {
					webView.loadUrl(currentUrl);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows loading; onPageFinished collapses it again.
	 */
	protected final void updateRefreshItem() {
		if (refreshMenuItem != null) { MenuItemCompat.expandActionView(refreshMenuItem); }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is saved to the bundle.
		if (webView != null) { webView.saveState(outState); }
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
	    // Back first tries to step back through WebView history with goBackOverErrorPages; only if
	    // that fails or there is no history does the activity's default handling run.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        if (goBackOverErrorPages(webView)) {
	            return true;
	        }
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The WebView is paused through reflection and cookie syncing stops until onResume starts
		// both again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		isResumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		isResumed = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
