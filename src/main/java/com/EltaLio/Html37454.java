/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity, sends non-web links to other
 * apps, and turns failed page loads into a retry dialog. onCreate sets up the WebView, installs
 * the page client and the chrome client, then loads one of three things: a page path from the
 * intent, the saved WebView state, or a default URL resource. The page client records currentUrl
 * when a page starts, and refresh, retry and error matching all read that field. pageLoading and
 * refreshItem tie page progress to the refresh menu item's expanded action view. Geolocation
 * prompts are held in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers them under request code 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html37454 extends AndromoActivity {
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * allows location only if every result comes back granted.
	 */
	private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();
	/**
	 * Null until onCreateOptionsMenu runs, which is why startRefreshAnimation and onPageFinished
	 * both check it before use.
	 */
	MenuItem refreshItem;
	/**
	 * A value of -1 means the theme is not resolved yet, so onCreate resolves it only once.
	 */
	int themeId = -1;
	private int pendingIndex = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl and fall into the
	 * external-handler branch along with every other non-web link.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu created in the middle of a
	 * load can still start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer given in
	 * onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	WebView webView;
	/**
	 * The last URL that started loading other than about:blank. Refresh and the retry dialog
	 * reload it, and error handling compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause, and the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by reflection, ignoring it when unavailable.
	private void callWebViewMethod(String methodName) {
		// webView is null after onRenderProcessGone, and in that case the reflective call is
		// skipped.
		if(this.webView != null) {
			try {
				Method method;
				(method = WebView.class.getMethod(methodName)).invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// method not available on this WebView
			}

		}
	}

	/**
	 * The matching collapse happens in onPageFinished, so the animation runs for exactly one page
	 * load.
	 */
	protected final void startRefreshAnimation() {
		if(this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource also serves as the toolbar title in onCreate.
		return this.getString(R.string.Html37454_activity_title);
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
		return navigationHelper.isReachable(this, "material");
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
		// The theme is resolved only when no value was set before onCreate, so a themeId assigned
		// earlier is kept.
		if(this.themeId == -1) {
			this.themeId = ThemeResolver.resolve(this);
		}

		this.setToolbarTitle(R.string.Html37454_activity_title);
		// Creates the sync manager instance that onPause, onResume and onPageFinished later fetch
		// with getInstance, so it must exist before those callbacks run.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView)this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new Html37454.HtmlChromeClient()); if(this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new Html37454.HtmlPageClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so for com.EltaLio it becomes
		// /data/data/com.EltaLio/databases/.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
		// pages are laid out on a wide viewport zoomed out to fit.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to a VIEW intent that carries the URL and MIME type. If no activity
		// can take it, IntentLauncher.openUrlOrToast gets the URL instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent viewIntent;
				(viewIntent = new Intent("android.intent.action.VIEW")).setDataAndType(Uri.parse(url), mimeType);

				try {
					Html37454.this.startActivity(viewIntent);
				} catch(ActivityNotFoundException e) {
					IntentLauncher.openUrlOrToast(Html37454.this.webView.getContext(), url);
				}

			}
		});
		// getStringExtra can return null here, so the check below tests for both null and empty.
		String page = "";
		Intent intent;
		if((intent = this.getIntent()) != null) {
			page = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}

		if(page != null && !page.equals("")) {
			page = "file:///android_asset/Html37454" + page;
			this.webView.loadUrl(page);
		} else if(savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Html37454_webview_content));
		}

		// The ad goes into contentAdLayout, and onDelayedAdLoad repeats the same call for
		// placements that load later.
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		// If the menu is built while a page is already loading, the animation starts here to
		// match.
		if(this.pageLoading) {
			this.startRefreshAnimation();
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
		// Back steps through WebView history before leaving the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
			// If the helper reports that it did not navigate, the key falls through to the default
			// handling.
			if (goBackOverErrorPages(this.webView)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.refresh:
			if(this.webView != null) {
				// currentUrl is used rather than reload() because after an error the WebView shows
				// about:blank, while currentUrl still holds the failed page. reload() is used only
				// when no page has started yet.
				if(this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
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
		// Pauses the WebView, stops cookie syncing and clears resumed, so no error dialog opens
		// while the activity is in the background.
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending geolocation prompt is handled here, and every other
		// result goes to the superclass.
		if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			// location is allowed only when every requested permission was granted
			boolean granted = true;
			// An empty result array counts as a denial. For example, results {GRANTED, DENIED}
			// stop the loop at index 1 with granted false.
			if(grantResults.length > 0) {
				int count = grantResults.length;
				int index = 0;

				while(true) {
					if(index >= count) {
						break;
					}

					// Any result other than PERMISSION_GRANTED denies.
					if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}

					++index;
				}
			} else {
				granted = false;
			}

			// The decision is passed back with retain set to false, so the WebView asks again next
			// time. The pending fields are then cleared so a later result cannot answer the same
			// prompt twice.
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history, which onCreate restores only when the intent carries no page
		// path.
		if(this.webView != null) {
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

	final class HtmlPageClient extends WebViewClient {
		/**
		 * The last URL this client let load or sent elsewhere, used to recover when about:blank is
		 * requested. It starts empty.
		 */
		String lastLoadedUrl = "";

		/**
		 * Records the URI, builds the intent for the given scheme and starts it. Any exception
		 * shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			this.lastLoadedUrl = uri.toString();

			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				Html37454.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html37454.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessageId of 0 suppresses the toast, and false is returned whenever the activity
		 * cannot start.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
			this.lastLoadedUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				Html37454.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if(errorMessageId != 0) {
					Toast.makeText(Html37454.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private void showErrorRetryDialog(final WebView view, String failingUrl) {
			// Only a failure of the page in currentUrl counts, so errors for other URLs, such as
			// subresources, are ignored. The page is replaced by about:blank, and the dialog opens
			// only while the activity is resumed and not finishing.
			if(Html37454.this.currentUrl != null) {
				if(Html37454.this.currentUrl.equals(failingUrl)) {
					view.loadUrl("about:blank");
					if(Html37454.this.resumed) {
						if(!Html37454.this.isFinishing()) {
							AlertDialog dialog = (new AlertDialog.Builder(Html37454.this)).setTitle("No Internet connection").setMessage("Please check your connection and try again.").setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialogInterface, int which) {
									if(Html37454.this.currentUrl != null) {
										// onPageStarted skips about:blank, so currentUrl still
										// holds the failed page and Retry reloads it.
										view.loadUrl(Html37454.this.currentUrl);
									}

								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();
								}
							}).create();
							dialog.show();
						}
					}
				}
			}
		}

		/**
		 * Returns true when the link was handled here and the WebView must not load it, and false
		 * to let the WebView load it. The checks run in order: app links, tel, sms, mailto, geo,
		 * market, vnd.youtube, external handler, the webkit asset URL, about:blank, and then plain
		 * loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if(UriUtils.isAppLink(uri)) {
				if(!IntentLauncher.launchUri(Html37454.this, uri)) {
					Toast.makeText(Html37454.this.getApplicationContext(), Html37454.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				this.lastLoadedUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// The phone number is pulled out of the tel URI and rebuilt before the dialer
				// intent is sent. startIntentWithFallback records the rebuilt URI as
				// lastLoadedUrl.
				this.startIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!Html37454.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				this.startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(Html37454.this.useExternalHandler) {
				// Web URIs load in the WebView. Other URIs are converted and opened externally,
				// and if the conversion throws, control leaves the labelled block for the toast
				// messages below.
				String resolvedUrl = null;
				Uri resolvedUri = null;

				openExternally: {
					try {
						if(UriUtils.isWebUri(uri)) {
							this.lastLoadedUrl = url;
							return false;
						}

						resolvedUri = IntentFactory.toExternalUri(uri);
						resolvedUrl = resolvedUri.toString();
					} catch (Exception e) {
						break openExternally;
					}

					try {
						try {
							// When no activity is found, a toast appears but the link still counts
							// as handled and true is returned.
							IntentLauncher.openUrl(view.getContext(), resolvedUrl);
						} catch (ActivityNotFoundException notFound) {
							Toast.makeText(Html37454.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						this.lastLoadedUrl = resolvedUrl;
						return true;
					} catch (Exception e) {
						// reported below
					}
				}

				// the link could not be opened externally
				if(UriUtils.isWebUri(uri)) {
					Toast.makeText(Html37454.this.getApplicationContext(), Html37454.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					this.lastLoadedUrl = url;
					return true;
				}

				// A non-null resolvedUri means the conversion worked but opening failed, so the
				// message shows the converted URI.
				if(resolvedUri != null) {
					Toast.makeText(Html37454.this.getApplicationContext(), Html37454.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
					this.lastLoadedUrl = resolvedUrl;
					return true;
				}

				Toast.makeText(Html37454.this.getApplicationContext(), Html37454.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				this.lastLoadedUrl = url;
				return true;
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// return to the link that led to the blank page
				Uri previousUri = Uri.parse(this.lastLoadedUrl);
				boolean handledScheme = false;
				if(previousUri != null) {
					String previousScheme = previousUri.getScheme();
					// If the link before the blank page used one of the schemes handled above, it
					// is dispatched again through handleUrl. Otherwise lastLoadedUrl is loaded in
					// the WebView.
					if("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
						handledScheme = true;
					}
				}

				if(handledScheme) {
					this.handleUrl(view, previousUri);
				} else {
					view.loadUrl(this.lastLoadedUrl);
				}

				return true;
			} else {
				this.lastLoadedUrl = url;
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state, collapses the refresh animation and flushes cookies to
			// storage.
			Html37454.this.pageLoading = false;
			if(Html37454.this.refreshItem != null) {
				MenuItemCompat.collapseActionView(Html37454.this.refreshItem);
			}

			CookieSyncManager.getInstance().sync();

		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that the error path's blank page does not overwrite the
			// URL that refresh and Retry reload.
			if(!url.equals("about:blank")) {
				Html37454.this.currentUrl = url;
			}

			Html37454.this.pageLoading = true;
			Html37454.this.startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			this.showErrorRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// The request-based variant passes the request URL, and it is compared with currentUrl
			// in the same way as the older callback.
			this.showErrorRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the render process dies, the WebView is detached and destroyed and the field
			// is nulled, which makes the null checks elsewhere skip it. Returning true tells the
			// system the app has handled the loss.
			if(Html37454.this.webView != null) {
				((ViewGroup) Html37454.this.webView.getParent()).removeView(Html37454.this.webView);
				Html37454.this.webView.destroy();
				Html37454.this.webView = null;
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
			// Newer platform path, which hands the request URL to the same routing logic.
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything and is recorded as
			// lastLoadedUrl.
			if(url != null && !url.equals("")) {
				return this.handleUrl(view, Uri.parse(url));
			} else {
				this.lastLoadedUrl = url;
				return true;
			}
		}
	}

	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// While geolocation is disabled, every request is denied at once.
			if(Html37454.this.geolocationEnabled) {
				// When both permissions are already held, location is allowed immediately, without
				// retaining the decision.
				if(ContextCompat.checkSelfPermission(Html37454.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html37454.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are stored before asking, so that
					// onRequestPermissionsResult or the dialog can answer later.
					Html37454.this.pendingGeoCallback = callback;
					Html37454.this.pendingGeoOrigin = origin;
					// The system request is shown directly unless the platform says a rationale
					// should come first, in which case an explanatory dialog appears before it.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Html37454.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Html37454.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						ActivityCompat.requestPermissions(Html37454.this, Html37454.locationPermissions, 1);
					} else {
						String message = Html37454.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch(which) {
								// A positive answer defers the reply to
								// onRequestPermissionsResult.
								case DialogInterface.BUTTON_NEGATIVE:
									// The Cancel button denies location for the pending origin.
									Html37454.this.pendingGeoCallback.invoke(Html37454.this.pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html37454.this, Html37454.locationPermissions, 1);
								}

							}
						};
						(new AlertDialog.Builder(Html37454.this)).setMessage(message).setPositiveButton( android.R.string.ok, listener).setNegativeButton( android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								// Dismissing the dialog by back or an outside touch also denies
								// location, the same as Cancel.
								Html37454.this.pendingGeoCallback.invoke(Html37454.this.pendingGeoOrigin, false, false);
							}
						}).create().show();
					}

				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
