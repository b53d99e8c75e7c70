/*
 * Shows bundled HTML pages, or a page named by a string resource, in a WebView inside a toolbar
 * activity with a content ad. onCreate configures the WebView and installs two inner clients: the
 * chrome client answers geolocation prompts and storage quota requests, and the view client tracks
 * the current page, sends special URI schemes to other apps and offers a retry dialog when the
 * main page fails. The fields currentUrl, pageLoading and refreshMenuItem are shared between the
 * clients and the menu code to drive the refresh indicator and the refresh action.
 * pendingGeoCallback and pendingGeoOrigin carry one geolocation prompt across a permission request
 * until onRequestPermissionsResult answers it.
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

public class Html37256 extends AndromoActivity {
	/**
	 * Assigned in onCreate and set back to null when the renderer process is lost, so every later
	 * use checks it for null first.
	 */
	WebView webView;

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		// After renderer loss webView is null and nothing is called.
		if (webView != null) {
			try {
				// Only public methods with no parameters are found this way; it is used with
				// "onPause" and "onResume".
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
	 */
	int styleId = -1;

	// Last page URL that started loading, other than about:blank.
	private String currentUrl = null;
	private int lastErrorCode = -1;

	/**
	 * When true, handleUrl routes non-special links out of the WebView, and sms links take that
	 * same external path instead of their own branch.
	 */
	private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
	 * menu built mid-load still shows the loading state.
	 */
	private boolean pageLoading = false;

	/**
	 * Read both in onCreate, to switch on WebView geolocation, and in the chrome client, which
	 * refuses every prompt while it is false.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * One switch for all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both are requested together with request code 1, the code onRequestPermissionsResult
	 * matches.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Holds a prompt's callback while the rationale dialog or the permission request is open;
	 * cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Null until onCreateOptionsMenu runs, so updateRefreshState and onPageFinished check it
	 * before use.
	 */
	MenuItem refreshMenuItem;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is only resolved while styleId still holds its -1 default.
		if (styleId == -1) {
			styleId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html37256_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		// Without this setting pages get no location, and the chrome client refuses prompts anyway
		// while the flag is false.
		if (geolocationEnabled) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database path in the app's private data folder, for example
		// /data/data/com.EltaLio/databases/ for that package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Permit mixed content and 3rd party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is set only on API level 8 and above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays on but the on-screen zoom buttons are hidden, leaving pinch zoom.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to another app as a view of its URL with the server's MIME type;
		// if no app takes it, IntentLauncher gets the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				i.setDataAndType(uri, mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});

		// The start page is chosen in order: the navigation extra, then saved WebView state, then
		// the default page from resources.
		String url = "";
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html37256" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html37256_webview_content));
		}

		// onDelayedAdLoad repeats this same load into the same layout.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// onPageStarted may have run before the menu existed, so a load already in progress
		// expands the refresh item here.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateRefreshState();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static helper shared by every instance of this activity.
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37256_activity_title);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history only when it has one; if goBackOverErrorPages
		// returns false the key falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			if (goBackOverErrorPages(webView)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// currentUrl never holds about:blank, so after an error page was replaced by
				// about:blank this reloads the real page, where reload() would only reload the
				// blank one.
				if (this.currentUrl != null) {
					webView.loadUrl(this.currentUrl);
				} else {
					webView.reload();
				}
			}
			// The refresh item is consumed even when the WebView is gone.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Grants page geolocation requests only when enabled and the location permissions are held,
	 * asking for them (with a rationale dialog if needed) otherwise.
	 */
	class ArchiveChromeClient extends WebChromeClient {
		/**
		 * Grants twice the size the page estimates, e.g. an estimate of 5 MB raises the quota to
		 * 10 MB.
		 */
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Refused without retaining the decision, so the page may prompt again later.
			if (!Html37256.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				// If either location permission is missing, the callback and origin are stored and
				// answered later, by the dialog or by onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(Html37256.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						||
						ContextCompat.checkSelfPermission(Html37256.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					Html37256.this.pendingGeoCallback = callback;
					Html37256.this.pendingGeoOrigin = origin;
					// A rationale dialog comes first when the system says one should be shown for
					// either permission; otherwise the permissions are requested at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37256.this,
							"android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html37256.this,
							"android.permission.ACCESS_COARSE_LOCATION")) {
						String title = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The answer arrives in onRequestPermissionsResult under
										// request code 1.
										ActivityCompat.requestPermissions(Html37256.this,
												locationPermissions,
												1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel refuses the prompt at once, with no permission
										// request.
										Html37256.this.pendingGeoCallback.invoke(
												Html37256.this.pendingGeoOrigin,
												false, false);
										break;

									default:
										break;
								}
							}
						};
						// Closing the dialog with back or by touching outside it also refuses the
						// prompt.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Html37256.this.pendingGeoCallback.invoke(
										Html37256.this.pendingGeoOrigin,
										false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html37256.this)
								.setMessage(title)
								.setPositiveButton(android.R.string.ok, onButtonClick)
								.setNegativeButton(android.R.string.cancel, onButtonClick)
								.setOnCancelListener(onCancel)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html37256.this, locationPermissions, 1);
					}
				} else {
					// Both permissions are already held, so the origin is allowed for this request
					// only.
					callback.invoke(origin, true, false);
				}
			}
		}
	}

	/*
	 * Hands special URI schemes (tel, sms, mailto, geo, market, YouTube, intents) to other apps
	 * and shows a retry dialog when the main page fails to load.
	 */
	class ArchiveWebViewClient extends WebViewClient {
		// Last URL handled by this client.
		String lastUrl = "";

		/**
		 * Only a failure of the page in currentUrl counts, so failing sub-resources such as images
		 * never raise the dialog. The error page is replaced by about:blank, which onPageStarted
		 * does not record, so currentUrl keeps the failed URL for Retry and for the refresh item.
		 * No dialog is built while the activity is paused or finishing.
		 */
		private void showNoInternetDialog(final WebView webView, String url) {
			// Only a failure of the current page shows the dialog.
			if (currentUrl != null && currentUrl.equals(url)) {
				webView.loadUrl("about:blank");
				if (isResumed && !Html37256.this.isFinishing()) {
					new android.support.v7.app.AlertDialog.Builder(Html37256.this)
							.setTitle("No Internet connection")
							.setMessage("Please check your connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (currentUrl != null) {
										webView.loadUrl(currentUrl);
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
							.create()
							.show();
				}
			}
		}

		public void onLoadResource(WebView webView, String url) {
		}

		/**
		 * Ends the loading state begun in onPageStarted and pushes cookies from memory to storage.
		 */
		public void onPageFinished(WebView view, String url) {
			Html37256.this.pageLoading = false;
			if (Html37256.this.refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html37256.this.refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * about:blank is skipped so loading the blank error page does not overwrite the URL to
		 * retry.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				Html37256.this.currentUrl = url;
			}
			Html37256.this.pageLoading = true;
			Html37256.this.updateRefreshState();
		}

		/**
		 * Older error callback; it and the newer overload below both end in showNoInternetDialog.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			this.showNoInternetDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView webView, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String url = request.getUrl().toString();
			// The request URL is compared with currentUrl, so only main-page failures show the
			// dialog.
			this.showNoInternetDialog(webView, url);
		}

		/**
		 * Returning true tells the WebView the loss was handled, so the app process is not ended.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy the WebView so the app keeps running without the lost renderer.
			if (Html37256.this.webView != null) {
				((ViewGroup) Html37256.this.webView.getParent()).removeView(Html37256.this.webView);
				Html37256.this.webView.destroy();
				// From here on, back key, refresh, save state, pause and resume all skip the
				// WebView through their null checks.
				Html37256.this.webView = null;
			}
			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A null or empty URL is recorded and consumed, so the WebView loads nothing.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				this.lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Returns true when this code has dealt with the URI and the WebView must not load it,
		 * false to let the WebView load it. Branches are tried in order, so an app link wins over
		 * any scheme test; e.g. "mailto:x@y" goes to launchAction and returns true even when no
		 * mail app opens it.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			String url;
			String scheme = uri.getScheme();
			url = uri.toString();

			// An app link is consumed whether or not an app opened it; a failure only adds a
			// toast.
			if (UriUtils.isAppLink(uri)) {
				if (IntentLauncher.launchUri(Html37256.this, uri)) {
					this.lastUrl = uri.toString();
					return true;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is extracted from the URI before the dial intent is built.
				uri = UriUtils.getPhoneNumber(uri);
				launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(uri, 5432), R.string.dialer_not_available);
				return true;
			} else if (!Html37256.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.buildUri(uri, 5432);
				launchUri(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (Html37256.this.openExternally) {
				Uri browserUri = null;
				String browserUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						this.lastUrl = url;
						return false;
					}
					browserUri = IntentFactory.toExternalUri(uri);
					browserUrl = browserUri.toString();
					try {
						IntentLauncher.openUrl(webView.getContext(), browserUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = browserUrl;
					return true;
				} catch (Exception e) {
				}
				// After a failure the toast names the original web URI if it was one, else the
				// converted URI if conversion got that far, else the original URI.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
					return true;
				}
				if (browserUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
					this.lastUrl = browserUrl;
					return true;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				this.lastUrl = url;
				return true;
			} else {
				boolean loadLastUrl = false;
				// Navigation to this exact asset folder URL is left to the WebView.
				if ("file:///android_asset/webkit/".equals(url)) {
					// Left to the WebView itself.
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// A blank page replaces the last URL: hand it to its app again if it was an
					// external scheme, otherwise load it in the WebView.
					uri = Uri.parse(this.lastUrl);
					// If the last URL used an external scheme, handleUrl runs again on it, e.g.
					// lastUrl "tel:123" opens the dialer again; any other last URL is loaded in
					// the WebView instead of the blank page.
					if (uri != null) {
						scheme = uri.getScheme();
						if ("andromo".equals(scheme) ||
								"tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) ||
								"vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
							loadLastUrl = true;
						}
					}
					if (loadLastUrl) {
						handleUrl(webView, uri);
					} else {
						webView.loadUrl(this.lastUrl);
					}
					return true;
				}
				// Ordinary links are recorded and loaded by the WebView.
				this.lastUrl = url;
				return false;
			}
		}

		/**
		 * The URI is recorded before the launch so a later about:blank can replay it even if this
		 * launch failed. Any exception, such as a missing activity, is caught; an errorStringId of
		 * 0 means no toast.
		 */
		private boolean launchAction(String action, Uri uri, int errorStringId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Sends sms and smsto URIs through IntentLauncher.createIntent; any failure shows a toast
		 * and returns false.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	/**
	 * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
	 * it again.
	 */
	protected final void updateRefreshState() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwards the pause to the WebView, stops cookie syncing and clears isResumed so no error
		// dialog is shown while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	/**
	 * False until the first onResume, which keeps showNoInternetDialog from opening a dialog
	 * before then.
	 */
	private boolean isResumed;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
			boolean allGranted = false;
			// All requested permissions need to be granted.
			if (grantResults.length > 0) {
				allGranted = true;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
			// Clearing the pending prompt makes a later stray result with code 1 go to the
			// superclass.
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's state goes into the bundle.
		if (webView != null) {
			// onCreate restores this state only when no navigation extra names a page.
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

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability reachabilityHelper = new AndromoActivity.ParentReachability();
}
