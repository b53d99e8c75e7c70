/*
 * Shows bundled HTML pages in a WebView inside an activity with a toolbar, a refresh menu item and
 * an ad slot. onCreate configures the WebView and attaches two clients: a chrome client that
 * handles storage quota and geolocation prompts, and a view client that tracks loading, shows
 * error dialogs and routes links. It then loads the page named by the launching intent, or the
 * saved state, or a default URL from resources. The view client writes reloadUrl and pageLoading,
 * which the refresh menu and error handling read, while lifecycle callbacks pause and resume the
 * WebView and cookie sync. A geolocation prompt parks its callback and origin in fields until
 * onRequestPermissionsResult answers it for request code 1.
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

public class Html37458 extends AndromoActivity {

	WebView webView;
	/** Menu item that changes depending on whether a page is being refreshed, or the displayed page is freshly loaded */
	MenuItem refreshMenuItem;

	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it only while it still holds
	 * -1.
	 */
	int themeId = -1;

	/**
	 * URL that can be used to reload the current page. Originally this is the HTML page loaded,
	 * but as page changes this variable also changes.
	 */
	private String reloadUrl;
	/** [{@link android.Manifest.permission#ACCESS_FINE_LOCATION}, {@link android.Manifest.permission#ACCESS_COARSE_LOCATION}] */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so a single checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
	private int pendingRequestCode = -1;
	/** GeolocationPermissions.Callback instance saved while we're waiting for permissions with requestCode 1 */
	private GeolocationPermissions.Callback pendingGeoCallback;
	/** Origin string corresponding to pendingGeoCallback */
	private String pendingGeoOrigin;

	/**
	 * When false, sms and smsto links go through startExternalActivity. When true,
	 * handleUrlOverride lets web links load in the WebView and sends other links out through a
	 * converted URI.
	 */
	private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it because
	 * the menu can be built after a load has already started.
	 */
	private boolean pageLoading = false;
	/** Indicates whether onResume was called most recently, without the subsequent call to onPause */
	private boolean resumed;

	/** Indicates whether geolocation is enabled in the WebView */
	private boolean geolocationEnabled = false;
	/** Indicates whether zoom is enabled in the WebView */
	private boolean zoomEnabled = true;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. Lookup and
	 * invocation exceptions are caught and ignored, and nothing happens once webView is null, for
	 * example after onRenderProcessGone clears it.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Updates the refresh menu item to show that a page is loading.
	 */
	protected final void updateRefreshMenuItem() {
		// refreshMenuItem stays null until onCreateOptionsMenu runs, so calls made before the menu
		// exists do nothing.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html37458_activity_title);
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
		// Delegates to the shared static checker with the fixed string "material".
		return reachabilityChecker.isReachable(this, "material");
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

		if (this.themeId == -1) {
			this.themeId = ThemeResolver.resolve(this);
		}

		this.setToolbarTitle(R.string.Html37458_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so this must run before those callbacks.
		CookieSyncManager.createInstance(this);

		// The view comes from the layout set in setContentView(), which inflates webview_main.
		this.webView = (WebView) this.findViewById(R.id.webView1);

		this.webView.setWebChromeClient(this.new AppWebChromeClient());

		// geolocationEnabled starts false, so this stays off, and the chrome client then denies
		// every geolocation prompt.
		if (this.geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);

		this.webView.setWebViewClient(this.new AppWebViewClient());

		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so the package com.EltaLio gives
		// /data/data/com.EltaLio/databases/.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		this.webView.getSettings().setDatabasePath(databasePath);
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are set only on Lollipop and later, because
		// those settings exist only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives four zoom and viewport settings together, while the on-screen zoom
		// buttons stay hidden either way.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Hands each download URL and MIME type to another app with ACTION_VIEW. If no activity
		// matches, it falls back to IntentLauncher with the bare URL.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					Html37458.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentLauncher.openUrlOrToast(Html37458.this.webView.getContext(), url);
				}
			}
		});

		// Picks the first page source that applies: a non-empty navigation extra, then saved
		// WebView state, then the default URL resource.
		String navigationPage = "";
		Intent launchingIntent = this.getIntent();
		if (launchingIntent != null)
			navigationPage = launchingIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		if ((navigationPage != null) && !navigationPage.equals("")) {
			String fullNavigationPage = "file:///android_asset/Html37458" + navigationPage;
			this.webView.loadUrl(fullNavigationPage);
		} else if (savedInstanceState != null) {
			// Restores the history written by onSaveInstanceState. It runs only when no navigation
			// page was passed.
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Html37458_webview_content));
		}

		// onDelayedAdLoad repeats this same call into the same layout and placement.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Saved so the view client can expand and collapse it. If a load is already under way, the
		// loading state is shown at once.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.pageLoading)
			this.updateRefreshMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when the WebView has history does goBackOverErrorPages get a chance to consume the
		// back key. Otherwise, or if it returns false, the key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			if (goBackOverErrorPages(this.webView)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called when an item on the options menu is selected
	 * 
	 * @param item
	 *            The menu item that was selected
	 * @return boolean Return <code>false</code> to allow normal menu processing
	 *         to proceed, <code>true</code> to consume it here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (this.webView != null) {
				// reloadUrl is preferred over reload(). After a load error the WebView shows
				// about:blank, and reload() would reload the blank page, while reloadUrl keeps the
				// last non-blank URL that started loading.
				if (this.reloadUrl != null)
					this.webView.loadUrl(this.reloadUrl);
				else
					this.webView.reload();
			}
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Clearing resumed here makes handleLoadError skip its dialog while the activity is in the
		// background.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1, and only while both a callback and an origin are pending.
		// Every other result goes to the superclass.
		if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// An empty result array, as when the request is interrupted, counts as denied. A single
		// denial among the results also denies.
		boolean permissionsGranted = grantResults.length > 0;
		if (permissionsGranted) {
			for (int grantResult : grantResults)
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					permissionsGranted = false;
					break;
				}
		}
		// The final false tells the WebView not to retain the decision, so the origin is asked
		// again next time.
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionsGranted, false);

		// Cleared so that a later code-1 result with nothing pending goes to the superclass.
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Restarts the WebView and cookie syncing, then marks the activity resumed so error
		// dialogs may show again.
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	/**
	 * The WebView state goes into outState, and onCreate restores it only when no navigation
	 * page was passed in.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is saved
		if (this.webView != null)
			this.webView.saveState(outState);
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

	/**
	 * Answers WebView requests for more database storage and for geolocation access on behalf of
	 * the activity.
	 */
	final class AppWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!Html37458.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both the fine and coarse permissions must already be granted to allow access without
			// asking.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html37458.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html37458.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any request so onRequestPermissionsResult, or the dialog below, can
			// answer the WebView later.
			Html37458.this.pendingGeoCallback = callback;
			Html37458.this.pendingGeoOrigin = origin;

			// If neither permission needs a rationale, the system request is made directly.
			// Otherwise an explanatory dialog comes first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37458.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html37458.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html37458.this, Html37458.locationPermissions, 1);
				return;
			}

			String message = Html37458.this.getString(R.string.location_permission_request);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK moves on to the system permission request, and Cancel denies the origin
					// at once.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Html37458.this, Html37458.locationPermissions, 1);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Html37458.this.pendingGeoCallback.invoke(Html37458.this.pendingGeoOrigin, false, false);
						break;
					}
				}
			};

			// Dismissing the dialog by back or an outside tap also denies, so the WebView always
			// gets an answer.
			DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Html37458.this.pendingGeoCallback.invoke(Html37458.this.pendingGeoOrigin, false, false);
				}
			};

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37458.this);
			builder.setMessage(message).setPositiveButton( android.R.string.ok, dialogClickListener).setNegativeButton( android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
		}
	}

	/**
	 * Tracks page loading for the refresh item, turns main-page load failures into a retry dialog,
	 * and decides which links stay in the WebView and which go to other apps.
	 */
	final class AppWebViewClient extends WebViewClient {

		/**
		 * Last URL let through or sent out. When the WebView asks for about:blank,
		 * handleUrlOverride uses it to restore the previous page or reopen the previous external
		 * link.
		 */
		String lastNavigatedUrl = "";

		private void handleLoadError(final WebView view, String failingUrl) {
			// Acts only when the failing URL is the page being loaded, so a failed image or script
			// does not blank the page. onPageStarted ignores about:blank, so reloadUrl still holds
			// the failed URL for Retry and refresh.
			if ((Html37458.this.reloadUrl != null) && Html37458.this.reloadUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// The page is still blanked, but no dialog is shown while the activity is paused
				// or finishing.
				if (!Html37458.this.resumed || Html37458.this.isFinishing())
					return;

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37458.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				// Retry reloads reloadUrl. If that load fails again, the same dialog appears
				// again.
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Html37458.this.reloadUrl != null)
							view.loadUrl(Html37458.this.reloadUrl);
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

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Html37458.this.pageLoading = false;
			if (Html37458.this.refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(Html37458.this.refreshMenuItem);

			// Pushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps reloadUrl pointing at the real page after handleLoadError
			// blanks the view.
			if (!url.equals("about:blank"))
				Html37458.this.reloadUrl = url;
			Html37458.this.pageLoading = true;
			Html37458.this.updateRefreshMenuItem();
		}

		// Deprecated in API level 23
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback, which reports only the failing URL.
			this.handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// This callback fires for subresources too. handleLoadError filters them by comparing
			// the URL with reloadUrl.
			String failingUrl = request.getUrl().toString();
			this.handleLoadError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { // API level 26; this handler ensures WebView crash doesn't crash our app
			// Removes and destroys the dead WebView, then nulls the field so later null checks
			// skip it. Returning true tells the system the app has dealt with the lost renderer.
			if (Html37458.this.webView != null) {
				((ViewGroup) Html37458.this.webView.getParent()).removeView(Html37458.this.webView);
				Html37458.this.webView.destroy();
				Html37458.this.webView = null;
			}
			return true;
		}

		/**
		 * Records the URI before launching so an about:blank request can reopen it. Any exception
		 * yields false, plus a toast unless errorMessageId is 0.
		 */
		private boolean startActivityWithFallback(String action, Uri uri, int errorMessageId) {
			// Record the originally requested URL in lastNavigatedUrl
			this.lastNavigatedUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				Html37458.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(Html37458.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Like startActivityWithFallback, but IntentLauncher builds the intent from the URI and
		 * scheme, and a failure always shows the no-app toast.
		 */
		private boolean startExternalActivity(Uri uri, String scheme) {
			// Record the originally requested URL in lastNavigatedUrl
			this.lastNavigatedUrl = uri.toString();

			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				Html37458.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html37458.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link is handled here and the WebView must not load it, and false
		 * to let the WebView load it. The checks run in a fixed order, so earlier ones win: app
		 * links, tel, sms (only when not opening externally), mailto, geo, market, vnd.youtube,
		 * external mode, the asset folder, then about:blank.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.launchUri(Html37458.this, uri))
					Toast.makeText(Html37458.this.getApplicationContext(), Html37458.this.getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				this.lastNavigatedUrl = uri.toString();
				return true;
			}

			// Dials the number extracted from the link. The result is true even when no dialer
			// exists, because startActivityWithFallback shows the toast.
			if ("tel".equals(scheme)) {
				Uri displayedNumber = UriUtils.getPhoneNumber(uri);
				this.startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(displayedNumber, 5432), R.string.dialer_not_available);
				return true;
			}

			if (!Html37458.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				this.startExternalActivity(smsUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				Uri emailUri = IntentFactory.buildUri(uri, 5418);
				this.startActivityWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.buildUri(uri, 5418);
				this.startActivityWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				this.startActivityWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				Uri youTubeUri = IntentFactory.buildUri(uri, 5383);
				this.startActivityWithFallback(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode, web links return false and load in place. Other links are
			// converted with toExternalUri and opened in another app. Any exception falls through
			// to the toast logic below.
			if (Html37458.this.openExternally) {
				Uri browserUri = null;
				String browserUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						this.lastNavigatedUrl = url;
						return false;
					}

					browserUri = IntentFactory.toExternalUri(uri);
					browserUrl = browserUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), browserUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html37458.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastNavigatedUrl = browserUrl;
					return true;
				} catch (Exception e) {
					// Fall through to the error message below
				}

				// If the conversion worked but opening failed, the toast shows the converted URI
				// and browserUrl is recorded. Otherwise the toast shows the original link and url
				// is recorded.
				if (UriUtils.isWebUri(uri))
					Toast.makeText(Html37458.this.getApplicationContext(),
							Html37458.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				else if (browserUri != null) {
					Toast.makeText(Html37458.this.getApplicationContext(),
							Html37458.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
					this.lastNavigatedUrl = browserUrl;
					return true;
				} else
					Toast.makeText(Html37458.this.getApplicationContext(), Html37458.this.getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				this.lastNavigatedUrl = url;
				return true;
			}

			// This exact asset folder URL always loads in the WebView.
			if ("file:///android_asset/webkit/".equals(url))
				return false;

			// A blank page is never loaded directly. If the last URL was mailto:x,
			// handleUrlOverride sends it to the mail app again, while a normal page is reloaded
			// from lastNavigatedUrl instead.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri previousUri = Uri.parse(this.lastNavigatedUrl);
				boolean restoreExternalLinkPage = false;
				if (previousUri != null) {
					String previousUrlScheme = previousUri.getScheme();
					restoreExternalLinkPage = "andromo".equals(previousUrlScheme) || "tel".equals(previousUrlScheme) ||
							"mailto".equals(previousUrlScheme) || "geo".equals(previousUrlScheme) ||
							"market".equals(previousUrlScheme) || "vnd.youtube".equals(previousUrlScheme) ||
							"sms".equals(previousUrlScheme) || "smsto".equals(previousUrlScheme);
				}
				if (restoreExternalLinkPage)
					this.handleUrlOverride(view, previousUri);
				else
					view.loadUrl(this.lastNavigatedUrl);
				return true;
			}

			// Any other link loads in the WebView and becomes the page to restore.
			this.lastNavigatedUrl = url;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ variant. It passes the request URI to the same routing as the string
			// variant.
			Uri uri = request.getUrl();
			return this.handleUrlOverride(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and still recorded as lastNavigatedUrl.
			if ((url == null) || url.equals("")) {
				this.lastNavigatedUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return this.handleUrlOverride(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Adds no interception; every request gets the default response.
			return super.shouldInterceptRequest(view, url);
		}
	}
}
