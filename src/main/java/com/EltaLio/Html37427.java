/*
 * Shows a web page in a WebView and decides, for each link tapped, whether the WebView loads it or
 * another app opens it. The page is either a local asset named by an intent extra or a default
 * page from resources. The WebViewClient keeps pageUrl (the current main page) and lastUrl (the
 * last link handled), shows a retry dialog when the main page fails, and drives the refresh action
 * view while a page loads. The chrome client answers geolocation prompts at once when it can, and
 * otherwise parks the callback until onRequestPermissionsResult answers it under request code 1.
 * Lifecycle methods pause and resume the WebView and cookie syncing and set the resumed flag that
 * gates the error dialog.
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

public class Html37427 extends AndromoActivity {
	/**
	 * Requested together under request code 1; onRequestPermissionsResult reports success only if
	 * every entry in the result came back granted.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	/**
	 * One instance shared by every activity of this class, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it once per instance.
	 */
	int themeId = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last URL that started loading, with about:blank left out. Refresh and the error dialog use
	 * it to know which page is the main page.
	 */
	private String pageUrl;
	/**
	 * resumed gates the error dialog. loading lets a menu built mid-load start the refresh
	 * animation. useExternalHandler sends non-web links out to other apps. geolocationEnabled
	 * decides whether location prompts are answered at all.
	 */
	private boolean resumed, useExternalHandler = false, loading = false, geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held between a location prompt and the permission answer; set together in the chrome client
	 * and cleared together after the answer.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	final class HtmlChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Raises the quota to twice the estimated size, so an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Deny immediately if not allowed.
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse must already be granted; if only one is, the code falls through
			// and asks for both again.
			if (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html37427.this, "android.permission.ACCESS_FINE_LOCATION") &&
					PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Html37427.this, "android.permission.ACCESS_COARSE_LOCATION")) {
				// Allow if we already have permission.
				callback.invoke(origin, true, false);
				return;
			}

			// Otherwise try to obtain permission.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			if(ActivityCompat.shouldShowRequestPermissionRationale(Html37427.this, "android.permission.ACCESS_FINE_LOCATION")
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html37427.this, "android.permission.ACCESS_COARSE_LOCATION")) {
				// Only show rationale if user has denied location permissions before (or explicitly denied).
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel denies without asking the system; OK starts the system request,
						// whose result returns to onRequestPermissionsResult with code 1.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html37427.this, locationPermissions, 1);
								break;
						}
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html37427.this)
						.setMessage(getString(R.string.location_permission_request))
						.setPositiveButton( android.R.string.ok, onClickListener)
						.setNegativeButton( android.R.string.cancel, onClickListener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Dismissing the dialog with back or an outside tap counts as a
							// denial.
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						})
						.create()
						.show();
			} else {
				// No rationale is due, so the system request goes out directly.
				ActivityCompat.requestPermissions(Html37427.this, locationPermissions, 1);
			}
		}
	}

	final class HtmlWebViewClient extends WebViewClient {
		/**
		 * Last link handed to another app or to the WebView. When the WebView later arrives at
		 * about:blank, handleUrl replays it. It starts empty.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL is the main page, so failed sub-resources are ignored.
		 * Loading about:blank first keeps pageUrl intact, because onPageStarted skips about:blank,
		 * so Retry reloads the address that failed.
		 */
		private void showErrorDialog(final WebView webView, String failingUrl) {
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
				webView.loadUrl("about:blank");
				// The dialog appears only while the activity is in front and not finishing, so it
				// is never attached to a window that is going away.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37427.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								webView.loadUrl(pageUrl);
							}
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
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Marks the load as done, collapses the refresh view if the menu exists, and flushes
			// cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank stops the error page from replacing the real page address.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback; it carries the failing URL directly.
			showErrorDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Newer callback, which also fires for sub-resources; the request URL is passed on so
			// showErrorDialog can filter by pageUrl.
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Detaches and destroys the crashed WebView. Returning true lets the app keep running.
			// Afterwards webView is null, which onKeyDown, refresh, state saving and
			// callWebViewMethod check before use.
			if (webView != null) {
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

		/**
		 * Returns true when the link was dealt with here (another app, a toast or a replay) and
		 * false to let the WebView load it. Order matters: app links are checked first, then the
		 * fixed schemes, then the external-handler branch, then the asset root and about:blank.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// App links always leave the WebView, with a toast if no launch succeeds; lastUrl
			// records the link either way.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.launchUri(Html37427.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// If it's a phone number, open the default dial app
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// sms and smsto are handled here only when the external handler is off. With it on,
			// they fall through to the external branch below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				// If it's an email address, open the default email app
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				// If it's a map location, open the default map app
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				// If it's the Market Application, open the default market app
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With the external handler on, web URIs stay in the WebView and every other URI is
			// converted and opened by another app.
			if (useExternalHandler) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						// Let the WebView load these itself.
						lastUrl = urlString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), externalUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			}
			// The asset root loads in the WebView without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			// For example, after the WebView loads a plain page, lastUrl is that page's URL, so a
			// jump to about:blank reloads it. If lastUrl used one of the listed schemes that leave
			// the app, handleUrl runs it again instead.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Replay the last request that led to the blank page
				Uri lastUriRequest = Uri.parse(lastUrl);
				boolean shouldOpen = false;
				if (lastUriRequest != null) {
					String lastScheme = lastUriRequest.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
							|| "smsto"
							.equals(lastScheme))
						shouldOpen = true;
				}
				if (shouldOpen) {
					handleUrl(view, lastUriRequest);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other link is recorded and left for the WebView to load.
			lastUrl = urlString;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is stored in lastUrl and swallowed by returning true, so the
			// WebView loads nothing.
			if (url != null && !url.equals("")) {		
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
				}
			lastUrl = url;
			return true;
		}

		/**
		 * Sets lastUrl before launching so an about:blank replay can run the intent again. On
		 * failure it shows the toast only when errorResourceId is nonzero, then returns false.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorResourceId) {
			lastUrl = uri.toString();
			try {
				Intent phoneIntent = new Intent(action, uri);
				startActivity(phoneIntent);
			} catch (Exception e) {
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
			return true;
		}

		/**
		 * Like launchIntentWithFallback, but IntentLauncher builds the intent from the URI and
		 * scheme, and failure always shows the generic toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
	}

	/**
	 * Looks up a no-argument WebView method by name and calls it, so a method missing on the
	 * running Android version is skipped quietly. It does nothing when webView is null.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// We ignore these exceptions as the methods simply don't exist in some versions of Android
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37427_activity_title);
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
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
		
		// Resolved only while still -1, so the theme is looked up once per instance.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html37427_activity_title);

		// CookieSyncManager must be created before getInstance is used in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Places the WebView database under this app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Lollipop and later: mixed-content compatibility mode, and third-party cookies accepted
		// for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives four settings at once; pinch zoom follows it, while the on-screen
		// zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			// Tries to open the downloaded URL in an app that handles its MIME type. If none
			// exists, IntentLauncher gets the plain URL.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});

		String requestedPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			requestedPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}

		if (requestedPage == null || requestedPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html37427_webview_content));
			}
		} else {
			String localPage = "file:///android_asset/Html37427" + requestedPage;
			webView.loadUrl(localPage);
		}

		{
			// The content ad is loaded here and again in onDelayedAdLoad.
			LinearLayout contentAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdLoader.loadAd(this, contentAdsLayout, AdConfig.AdPlacement.CONTENT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The refresh item exists only after the menu is built. A page may already be loading by
		// then, so the animation is started here too.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		{
			LinearLayout contentAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdLoader.loadAd(this, contentAdsLayout, AdConfig.AdPlacement.CONTENT);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history by way of goBackOverErrorPages. The default back
		// action runs when there is no history or that method returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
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
					// pageUrl is loaded rather than reload() so that after an error, when the
					// WebView shows about:blank, refresh fetches the page that failed.
					if (pageUrl != null) {
						webView.loadUrl(pageUrl);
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
		// Pauses the WebView and cookie syncing, then clears resumed so error dialogs stay hidden
		// while paused.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked geolocation callback is handled here; anything else
		// goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result, as from an interrupted request, counts as denied, and any single denial
		// denies; {GRANTED, DENIED} gives false.
		boolean granted = grantResults.length > 0;

		// Ensure all permissions were granted before we tell the callback.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		// Cleared so a later result cannot answer the same prompt twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing, then sets resumed so the error
		// dialog may show again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView state is saved only while a WebView exists; after a renderer crash webView is null.
		if (webView != null) {
			// The saved history is what onCreate restores when no page extra is given.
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
		setContentView(R.layout.webview_main);
	}

	/**
	 * Shows the refresh item's action view as a loading indicator; before the menu exists it does
	 * nothing.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
