/*
 * Shows bundled or configured HTML content in a WebView inside a toolbar activity. onCreate loads
 * one of three things: an asset page named by an intent extra, a restored WebView state, or a URL
 * read from a string resource. AppWebViewClient passes every navigation through handleUrlScheme,
 * which sends special schemes to other apps and, in external-links mode, sends non-local pages out
 * as well. It keeps lastUrl so that a later about:blank navigation can replay the previous target.
 * Page callbacks share pageLoading, currentUrl and refreshItem with the options menu, which drive
 * the refresh indicator and retries. AppWebChromeClient holds geolocation prompts in geoCallback
 * and geoOrigin until onRequestPermissionsResult delivers the runtime permission outcome.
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

public class Html37461 extends AndromoActivity {
	/**
	 * Assigned in onCreate and set to null in onRenderProcessGone, so the key, menu, save-state
	 * and lifecycle handlers check it before use.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, so every
	 * use is null-checked.
	 */
	MenuItem refreshItem;

	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static final String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * -1 marks the theme as unresolved, so onCreate resolves it only once.
	 */
	int themeResId = -1;
	private int requestCode = -1;

	/**
	 * While false, sms and smsto links go through startExternalIntent, and handleUrlScheme takes
	 * its about:blank replay branch instead of the external branch.
	 */
	private boolean externalLinksMode = false;

	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
	 * indicator.
	 */
	private boolean pageLoading = false;

	/**
	 * False here, so onCreate never turns on WebView geolocation and the chrome client denies
	 * every location prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;


	/**
	 * Last started URL other than about:blank; used by refresh and Retry, and compared with
	 * failing URLs.
	 */
	private String currentUrl;


	/**
	 * Set by onResume and cleared by onPause; the load-error dialog appears only while this is
	 * true.
	 */
	private boolean resumed;

	/**
	 * Pending WebView geolocation callback and its origin, held across the asynchronous permission
	 * request.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37461_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * One static instance shared by all instances of this activity for the parent reachability
	 * check.
	 */
	private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Done after super.onCreate and before building the view, so the theme is known before any
		// UI work.
		if (themeResId == -1) themeResId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Html37461_activity_title);

		//--------- Init

		CookieSyncManager.createInstance(this);

		// Both clients are attached before any loadUrl below, so the first navigation already goes
		// through handleUrlScheme.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Lets scripts open windows without a user gesture.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		//Mixed content mode and third-party cookies only on Android versions 5.0 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets a secure page load some insecure content; third-party
			// cookies for this WebView are accepted too.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, e.g. package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Only runs when the API level is above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps pinch zoom while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		//Overview mode enabled (allows zooming to show full page)
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an ACTION_VIEW intent carrying the URL and MIME type. If no
		// activity accepts it, IntentLauncher.openUrlOrToast is called with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});

		//--------- Load content
		boolean loaded = false;

		String navigationPage = "";
		Intent intent = Html37461.this.getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, hence the null check below.
			navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String pageUrl = "file:///android_asset/Html37461" + navigationPage;
			webView.loadUrl(pageUrl);

			loaded = true;
		}

		// Priority is the navigation page, then restored state, then the default URL; restored
		// state is ignored when an extra is present.
		if (!loaded) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html37461_webview_content));
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Captured here for the page callbacks. If a load is already running, the indicator is
		// started at once because onPageStarted could not expand a missing item.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
			this.startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is used for in-page history only when the WebView can go back and
		// goBackOverErrorPages reports it handled the key; otherwise the default back behaviour
		// runs.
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
					// The page is reloaded from currentUrl rather than with reload(), because
					// after a failed load the WebView shows about:blank and reload() would only
					// reload that.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView state is saved.
		if (webView != null) {
			// Written into the same bundle that onCreate passes to restoreState.
			webView.saveState(outState);
		}
	}

	final class AppWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or sent out; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is recorded before the launch, so it changes even when the launch fails. Any
		 * exception, not only a missing activity, shows the toast and returns false. Callers in
		 * handleUrlScheme ignore the result.
		 */
		boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				//No application can handle this request or requires approval
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A fallbackResId of 0 means a failure shows no toast.
		 */
		boolean startIntentWithFallback(String intentAction, Uri data, int fallbackResId) {
			lastUrl = data.toString();

			try {
				Intent intent = new Intent(intentAction, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				//No application can handle this request
				if (fallbackResId != 0) {
					Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself and false when it should. The
		 * checks run in a set order: app links first, then tel, sms/smsto (only outside
		 * external-links mode), mailto, geo, market and vnd.youtube.
		 */
		boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.launchUri(Html37461.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The phone number is extracted and rebuilt into a new URI before the dialer
				// intent is sent.
				startIntentWithFallback(Intent.ACTION_DIAL,
						IntentFactory.buildUri(UriUtils.getPhoneNumber(uri),
								5432),
						R.string.dialer_not_available);

				return true;
			} else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri parsedUri = IntentFactory.buildUri(uri, 5432);
				this.startExternalIntent(parsedUri, scheme);

				return true;
			} else if ("mailto".equals(scheme)) {
				//Open Android Email app
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri,
								5418),
						R.string.no_email_clients_configured);

				return true;
			} else if ("geo".equals(scheme)) {
				//Open map
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri,
								5418),
						R.string.no_app_found_to_open_map_location);

				return true;
			} else if ("market".equals(scheme)) {
				//Open Android Market app
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri,
								5432),
						R.string.no_app_found_to_open_market_link);

				return true;
			} else if("vnd.youtube".equals(scheme)) {
				//Open YouTube app
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);

				return true;
			}

			// In external-links mode, every URL not caught above leaves the app unless
			// UriUtils.isWebUri accepts it; the result is true except for local URLs, so the
			// WebView itself only loads local content.
			if(externalLinksMode) {
				// Open all other links externally
				String uriString = null;
				Uri parsedUri = null;

				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					// A missing activity only shows a toast and the URL still counts as handled.
					// Any other exception, including one from toExternalUri, is swallowed by the
					// outer catch and falls through to the toasts below.
					parsedUri = IntentFactory.toExternalUri(uri);
					uriString = parsedUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						//No application can handle this request or requires approval
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;

				} catch (Exception e) { }

				// After a swallowed exception there are three cases. A web URI shows a toast.
				// Otherwise, if conversion succeeded, the toast shows the converted URI and
				// lastUrl takes it. If not, the toast shows the original URI. All three paths
				// block the load.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
				} else {
					if (parsedUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(parsedUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();
					}
				}

				lastUrl = url;
				return true;
			} else {
				// Open blank page
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						scheme = lastUri.getScheme();
					} else {
						scheme = "null";
					}
					boolean useLastUrl = false;
					if ("andromo".equals(scheme)) {
						useLastUrl = true;
					} else if ("tel".equals(scheme)) {
						useLastUrl = true;
					} else if ("mailto".equals(scheme)) {
						useLastUrl = true;
					} else if ("geo".equals(scheme)) {
						useLastUrl = true;
					} else if ("market".equals(scheme)) {
						useLastUrl = true;
					} else if ("vnd.youtube".equals(scheme)) {
						useLastUrl = true;
					} else if ("sms".equals(scheme) || "smsto".equals(scheme)) {
						useLastUrl = true;
					}

					if (useLastUrl)
						handleUrlScheme(view, lastUri);
					else
						view.loadUrl(lastUrl);

					return true;
				}
			}

			// Anything not matched is recorded and loaded by the WebView.
			lastUrl = url;
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is blocked before Uri.parse is reached.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlScheme(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
			// API 24 and later deliver the request object here; both overloads go through
			// handleUrlScheme.
			return handleUrlScheme(view, url.getUrl());
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the indicator by collapsing the action view, then flushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped because the error path loads it, which keeps the failed URL
			// for Retry and refresh.
			if (!url.equals("about:blank")) {
				// Preserve URL for retry purposes
				currentUrl = url;
			}

			pageLoading = true;
			// Has no effect until the menu exists; onCreateOptionsMenu catches up through
			// pageLoading.
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(WebView view, String url) { }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		private void showLoadErrorDialog(final WebView view, final String failedUrl) {
			// Only a failure of the page itself, whose URL equals currentUrl, is handled; errors
			// for other URLs are ignored.
			if (failedUrl == null || currentUrl == null || !currentUrl.equals(failedUrl)) {
				return;
			}

			// The blank page replaces the error page even when no dialog is shown.
			view.loadUrl("about:blank");

			// No dialog is shown while the activity is paused or finishing.
			if (!resumed || isFinishing()) {
				return;
			}

			//Unable to load site, show dialog
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37461.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");

			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null) {
						// currentUrl still holds the failed URL because onPageStarted skipped the
						// about:blank load.
						view.loadUrl(currentUrl);
					}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});


			android.support.v7.app.AlertDialog dlg = builder.create();
			dlg.show();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback form; both overloads go through showLoadErrorDialog.
			showLoadErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Extract the failing URL, and error code.
			final int errorCode = error.getErrorCode();
			final String failurl = request.getUrl().toString();
			showLoadErrorDialog(view, failurl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			//Prevent crash in case WebView renderer process is killed by the system

			// destroy the corrupted WebView
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				// After this, webView is null and the guarded handlers do nothing; returning true
				// tells the system the app dealt with the loss instead of crashing.
				webView.destroy();
				webView = null;
			}

			// Return true, as the RenderProcessGone event is handled
			return true;
		}

	}

	final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 1,048,576 bytes gives a quota
			// of 2,097,152.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37461.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html37461.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Allows only when both permissions are already granted; retain false means
					// the decision is not remembered, so the prompt can come again.
					callback.invoke(origin, true, false);
				} else {
					// Runtime permission request handling
					geoCallback = callback;
					geoOrigin = origin;

					// The system dialog is requested directly unless a rationale should be shown
					// for either permission, in which case a dialog asks first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Html37461.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(
							Html37461.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No explanation needed, request the permission.
						ActivityCompat.requestPermissions(
								Html37461.this,
								locationPermissions,
								1);
					} else {
						// Provide an additional rationale to the user. This would happen if the user denied the
						// request previously, but didn't check the "Don't ask again" checkbox.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Html37461.this,
												locationPermissions,
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling the rationale dialog denies the
										// origin.
										geoCallback.invoke(geoOrigin, false, false);
										break;
									default:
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

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37461.this);
						builder.setMessage(message).setPositiveButton( android.R.string.ok, listener).setNegativeButton( android.R.string.cancel, listener).setOnCancelListener(cancelListener);

						android.support.v7.app.AlertDialog dlg = builder.create();
						dlg.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing when
	 * webView is null, and lookup or invocation errors are ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			Method method;
			try {
				method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignored
			} catch (IllegalAccessException e) {
				// ignored
			} catch (InvocationTargetException e) {
				// ignored
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// WebView pause, cookie sync stop and the resumed flag change together, so no error dialog
		// appears while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the same content ad as onCreate into the same layout.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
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
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected final void startRefreshAnimation() {
		if(refreshItem != null) {
			// Expanding the action view is the loading indicator; onPageFinished collapses it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending callback is handled here; other requests go to the
		// superclass.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
			//Handle result of the runtime permission request dialog
			// If request is cancelled, the result arrays are empty.
			boolean permissionsGranted = grantResults.length > 0;
			// An empty result array means the request was cancelled and counts as denied.
			// [GRANTED, DENIED] also gives false, because every entry must be granted.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					permissionsGranted = false;
				}
			}

			geoCallback.invoke(geoOrigin, permissionsGranted, false);

			// The pending prompt is cleared so a later result cannot answer it twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
