/*
 * Shows HTML content, either packaged app assets or a page named by a string resource, in a
 * WebView inside a toolbar activity, and routes taps on non-web links to other apps. onCreate
 * configures the WebView and attaches UrlClient for navigation and load errors, and ChromeClient
 * for storage quota and location prompts. It then loads a page taken from the intent extra, the
 * saved state, or a string resource, in that order. UrlClient records the last page in reloadUrl
 * and lastUrl, which the refresh item, the Retry dialog and the about:blank replay read back. The
 * loading flag and refreshItem link page-load callbacks to the menu, and geoCallback and geoOrigin
 * carry a pending location prompt across the runtime permission request into
 * onRequestPermissionsResult.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html37410 extends AndromoActivity {
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();
	/**
	 * -1 means no theme resolved yet; onCreate fills it in once.
	 */
	int themeStyle = -1;
	private int pendingCode = -1;
	/**
	 * Last URL whose load started, never about:blank; the refresh item reloads it, and
	 * showConnectionError only reacts to failures of this URL.
	 */
	private String reloadUrl;
	WebView webView;
	/**
	 * Chooses between two link-routing paths in handleUrl: when true, non-web links go to outside
	 * apps; when false, sms and smsto links go through startIntent and other links load in the
	 * WebView.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the loading state.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and ChromeClient denies every location
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; showConnectionError opens its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	MenuItem refreshItem;
	/**
	 * Pending location callback, paired with geoOrigin, kept while the runtime permission request
	 * is outstanding; onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; a missing method throws
				// NoSuchMethodException, which is ignored, so the call becomes a no-op.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Nothing to do
			} catch (IllegalAccessException e) {
				// Nothing to do
			} catch (InvocationTargetException e) {
				// Nothing to do
			}
		}
	}
	/**
	 * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
	 * again; does nothing before onCreateOptionsMenu has set refreshItem.
	 */
	protected final void invalidateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37410_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only resolves the theme when no value has been set yet.
		if (themeStyle == -1) {
			themeStyle = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Html37410_activity_title);
		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance.
		CookieSyncManager.createInstance(this);
		// webView1 must be in the layout set by setContentView; if it is missing, the cast gives
		// null and the next call throws.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Path is built from the package name; for package com.EltaLio it becomes
		// /data/data/com.EltaLio/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and the third-party cookie call exist only from Lollipop on, so older
		// devices skip them.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// On-screen zoom buttons stay hidden even when zoom is on, leaving pinch zoom only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download is handed to an ACTION_VIEW intent with the server's MIME type; if no
		// activity accepts it, IntentLauncher.openUrlOrToast gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});
		// Start page priority: a non-empty NAVIGATION_PAGE extra, then saved WebView state, then
		// the content string resource.
		String pageToOpen = "";
		{
			Intent intent = getIntent();
			if (intent != null) {
				// getStringExtra gives null when the extra is absent, which the null check below
				// covers.
				pageToOpen = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
			}
		}
		if (pageToOpen != null && !pageToOpen.equals("")) {
			String url = "file:///android_asset/" + "Html37410" + pageToOpen;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			// Brings back the page and back/forward history that onSaveInstanceState stored.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html37410_webview_content));
		}
		// onDelayedAdLoad repeats this same banner load into contentAdLayout.
		AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page-load callbacks can expand and collapse the item.
		refreshItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed shows its loading state now.
		if (this.loading) {
			invalidateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; the key is consumed only when
		// goBackOverErrorPages returns true, otherwise default handling leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.webView != null && this.webView.canGoBack()) {
				if (goBackOverErrorPages(this.webView)) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// HANDLE MENU
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch(id) {
			// Reloads reloadUrl rather than the current URL, so after showConnectionError has
			// swapped in about:blank, refresh returns to the page that failed; with no reloadUrl
			// it falls back to a plain reload.
			case R.id.refresh: {
				if (this.webView != null) {
					if (this.reloadUrl != null) {
						this.webView.loadUrl(this.reloadUrl);
					} else {
						this.webView.reload();
					}
				}
				return true;
			}
		} // switch
		return super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in ChromeClient; any other code, or
		// no pending prompt, goes to the default handling.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			// Grants only if the array is non-empty and every entry is granted; {GRANTED, DENIED}
			// gives false, and an empty array, as when the request is interrupted, also denies.
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The false third argument means the WebView does not keep the decision, so the origin
			// is asked again next time.
			geoCallback.invoke(geoOrigin, granted, false);
			// Clearing both stops a later result from answering a prompt that has already been
			// answered.
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * The WebView state goes into the bundle.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override public void onStart() {
		super.onStart();
	}

	@Override public void onStop() {
		super.onStop();
	}

	@Override protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	// This web client is intended to handle external navigation, intents and
	// other non-standard URL operations
	final class UrlClient extends WebViewClient {
		String lastUrl = "";
		/**
		 * Reacts only when the failing URL is the page in reloadUrl, so failures of other URLs are
		 * ignored. The error page is replaced with about:blank, which onPageStarted does not
		 * store, so Retry and refresh still aim at the failed page.
		 */
		private void showConnectionError(final WebView view, final String failingUrl) {
			// Show connectivity message, if it's the fetched URL which failed
			if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// No dialog is built for a paused or finishing activity; the blank page stays
				// either way.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html37410.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							if (reloadUrl != null) {
								// reloadUrl is read at click time, not when the dialog was built.
								view.loadUrl(reloadUrl);
							}
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}
		/**
		 * Stores the URI in lastUrl before launching so the about:blank path can replay it; any
		 * exception shows a toast and returns false, though handleUrl ignores the result.
		 */
		private boolean startIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		/**
		 * Returns true when the app took the URL and false to let the WebView load it. Branch
		 * order matters: app links first, then tel, sms and smsto only when intentHandlingEnabled
		 * is false, then mailto, geo, market and vnd.youtube, and last either the external-app
		 * path or the in-WebView path.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String strUrl = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.launchUri(Html37410.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				// lastUrl is updated whether or not the launch succeeded.
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in instead of placing the
				// call.
				Uri telUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
				startActionIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
			}
			else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				startIntent(smsUri, scheme);
			}
			else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme)) {
				Uri mapUri = IntentFactory.buildUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				startActionIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
				startActionIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
			}
			else if (intentHandlingEnabled) {
				Uri externalUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = strUrl;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					String externalUrl = externalUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
				}
				catch (Exception e) {
					// The toast text depends on how far the attempt got; only when an external URI
					// was already built does it return early with lastUrl set to that URI, while
					// other failures store the original URL and fall through to return true.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)),
							Toast.LENGTH_SHORT).show();
						lastUrl = externalUri.toString();
						return true;
					}
					else
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = strUrl;
				}
			}
			else {
				// This asset URL is left to the WebView without touching lastUrl.
				if ("file:///android_asset/webkit/".equals(strUrl)) {
					// Do nothing
					return false;
				}
				// A navigation to about:blank is caught and turned into a replay. If lastUrl had
				// one of the listed schemes, it is sent through handleUrl again, so a last URL of
				// tel:123 dials again; any other last URL, such as an http page, is reloaded in
				// the WebView.
				if ("about:blank".equalsIgnoreCase(strUrl)) {
					// Re-dispatch the last special-scheme URL, or reload the last page
					Uri lastUri = Uri.parse(lastUrl);
					boolean shouldOpen = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme))
							shouldOpen = true;
					}
					if (shouldOpen) {
						handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(lastUrl);
					}
				}
				else {
					// Ordinary links are remembered and left to the WebView.
					lastUrl = strUrl;
					return false;
				}
			}
			return true;
		}
		/**
		 * Sets lastUrl before launching; a messageId of 0 suppresses the failure toast, and any
		 * exception returns false.
		 */
		private boolean startActionIntent(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
		@Override public final void onLoadResource(WebView view, String url) {
		}
		@Override public final void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh item, and flushes cookies to
			// storage.
			loading = false;
			if (Html37410.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html37410.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		@Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps reloadUrl on the page that showConnectionError blanked
			// out.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			invalidateRefreshItem();
		}
		@SuppressWarnings("deprecation")
		@Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// This older callback and the request-based one below both route to
			// showConnectionError.
			showConnectionError(view, failingUrl);
		}
		@TargetApi(Build.VERSION_CODES.N)
		@Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}
		/**
		 * Returning true tells the WebView the app handled the renderer crash. The dead WebView is
		 * destroyed and the field is nulled. After that, onKeyDown, the refresh menu item and
		 * onSaveInstanceState check for null.
		 */
		@Override public final boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			if (Html37410.this.webView != null) {
				((ViewGroup) Html37410.this.webView.getParent()).removeView(Html37410.this.webView);
				Html37410.this.webView.destroy();
				Html37410.this.webView = null;
			}
			return true;
		}
		@Override public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@TargetApi(Build.VERSION_CODES.N)
		@Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		@Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: true stops any load and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}
	final class ChromeClient extends WebChromeClient {
		@Override public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded, it grants twice the estimated size; an estimate of
			// 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		/**
		 * With geolocation off, the prompt is denied at once; with both location permissions held,
		 * it is allowed at once. Otherwise the callback is stored and permissions are requested,
		 * first behind a rationale dialog when the system asks for one, where OK requests and
		 * Cancel or dismissing denies.
		 */
		@Override public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37410.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html37410.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37410.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html37410.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Code 1 must match the check in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html37410.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										geoCallback.invoke(geoOrigin, false, false);
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37410.this);
						builder.setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html37410.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}
	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult allows the
	 * prompt only if every one is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
}
